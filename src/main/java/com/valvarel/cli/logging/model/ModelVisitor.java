/*
 * Base visitor for the logging model types. Each typed visit overload forwards to defaultVisit and
 * each typed endVisit overload forwards to defaultEndVisit, so a subclass can override one generic
 * pair to handle every type, or override a single typed overload to handle one type.
 */
package com.valvarel.cli.logging.model;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.JsonDdlVisitor;

public class ModelVisitor implements JsonDdlVisitor {

  public void endVisit(Message x, Context<Message> ctx) throws Exception {
    defaultEndVisit(x, ctx);
  }

  public void endVisit(MessageBundle x, Context<MessageBundle> ctx) throws Exception {
    defaultEndVisit(x, ctx);
  }

  public void endVisit(Source x, Context<Source> ctx) throws Exception {
    defaultEndVisit(x, ctx);
  }

  public void endVisit(StackFrame x, Context<StackFrame> ctx) throws Exception {
    defaultEndVisit(x, ctx);
  }

  public void endVisit(Thrown x, Context<Thrown> ctx) throws Exception {
    defaultEndVisit(x, ctx);
  }

  public boolean visit(Message x, Context<Message> ctx) throws Exception {
    return defaultVisit(x, ctx);
  }

  public boolean visit(MessageBundle x, Context<MessageBundle> ctx) throws Exception {
    return defaultVisit(x, ctx);
  }

  public boolean visit(Source x, Context<Source> ctx) throws Exception {
    return defaultVisit(x, ctx);
  }

  public boolean visit(StackFrame x, Context<StackFrame> ctx) throws Exception {
    return defaultVisit(x, ctx);
  }

  public boolean visit(Thrown x, Context<Thrown> ctx) throws Exception {
    return defaultVisit(x, ctx);
  }

  /**
   * Does nothing by default, and every typed endVisit overload lands here.
   */
  protected <T extends JsonDdlObject<T>> void defaultEndVisit(T x, Context<T> ctx) {}

  /**
   * Returns true for every type, and the typed visit overloads pass this result back to the
   * traversal unchanged.
   */
  protected <T extends JsonDdlObject<T>> boolean defaultVisit(T x, Context<T> ctx) {
    return true;
  }
}
