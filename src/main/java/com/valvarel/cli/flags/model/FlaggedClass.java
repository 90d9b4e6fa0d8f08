/*
 * Holds what Configuration extracted from one class: its commands, an optional default command,
 * its flagged fields, and its lifecycle methods grouped by annotation type. The getters return the
 * live collections, which Configuration fills and sorts in place.
 */
package com.valvarel.cli.flags.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model object for a class with relevant annotations.
 */
public class FlaggedClass {
  private final List<FlaggedCommand> commands = new ArrayList<>();
  private FlaggedCommand defaultCommand;
  /**
   * Keys keep the order in which they were first added. The LinkedHashSet drops a method added
   * twice under the same annotation while keeping insertion order.
   */
  private final Map<Class<? extends Annotation>, Set<Method>> executableMethods =
      new LinkedHashMap<>();
  private final List<FlaggedField> fields = new ArrayList<>();
  private final Class<?> type;

  public FlaggedClass(Class<?> clazz) {
    type = clazz;
  }

  /**
   * Commands are visited before fields. endVisit runs even when visit returns false.
   */
  public void accept(ModelVisitor v) {
    if (v.visit(this)) {
      for (FlaggedCommand c : commands) {
        c.accept(v);
      }
      for (FlaggedField f : fields) {
        f.accept(v);
      }
    }
    v.endVisit(this);
  }

  /**
   * Creates the set for an annotation type the first time that type is seen.
   */
  public void addExecutableMethod(Class<? extends Annotation> clazz, Method m) {
    Set<Method> methods = executableMethods.get(clazz);
    if (methods == null) {
      methods = new LinkedHashSet<>();
      executableMethods.put(clazz, methods);
    }

    methods.add(m);
  }

  public List<FlaggedCommand> getCommands() {
    return commands;
  }

  public FlaggedCommand getDefaultCommand() {
    return defaultCommand;
  }

  public Map<Class<? extends Annotation>, Set<Method>> getExecutableMethods() {
    return executableMethods;
  }

  public List<FlaggedField> getFields() {
    return fields;
  }

  public Class<?> getType() {
    return type;
  }

  public void setDefaultCommand(FlaggedCommand defaultCommand) {
    this.defaultCommand = defaultCommand;
  }
}
