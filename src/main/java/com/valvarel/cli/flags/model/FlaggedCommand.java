/*
 * Wraps one command method together with its @Command annotation and the options built from its
 * @Flag parameters, which Configuration adds in parameter order.
 */
package com.valvarel.cli.flags.model;

import com.valvarel.cli.flags.Command;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Model object for a method annotated as a {@link Command}.
 */
public class FlaggedCommand {
  private final Command command;
  private final Method method;
  private final List<FlaggedOption> options = new ArrayList<>();

  public FlaggedCommand(Method method) {
    this.method = method;
    // Reflection returns null here if the method lacks @Command.
    command = method.getAnnotation(Command.class);
  }

  /**
   * Visits options in parameter order, and calls endVisit whether or not the children were
   * visited.
   */
  public void accept(ModelVisitor v) {
    if (v.visit(this)) {
      for (FlaggedOption o : options) {
        o.accept(v);
      }
    }
    v.endVisit(this);
  }

  public Command getCommand() {
    return command;
  }

  public Method getMethod() {
    return method;
  }

  public List<FlaggedOption> getOptions() {
    return options;
  }
}
