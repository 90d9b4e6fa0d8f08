/*
 * Provides a no-op visitor over the model tree. Subclasses override only the nodes they care
 * about; returning false from visit skips that node's children, while endVisit still runs.
 */
package com.valvarel.cli.flags.model;

public class ModelVisitor {

  public void endVisit(Configuration x) {}

  public void endVisit(FlaggedClass x) {}

  public void endVisit(FlaggedCommand x) {}

  public void endVisit(FlaggedField x) {}

  public void endVisit(FlaggedOption x) {}

  public boolean visit(Configuration x) {
    return true;
  }

  public boolean visit(FlaggedClass x) {
    return true;
  }

  public boolean visit(FlaggedCommand x) {
    return true;
  }

  public boolean visit(FlaggedField x) {
    return true;
  }

  public boolean visit(FlaggedOption x) {
    return true;
  }
}
