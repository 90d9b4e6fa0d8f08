/*
 * Pairs an annotated field with the option built from its @Flag annotation, so visitors see the
 * field first and then its option.
 */
package com.valvarel.cli.flags.model;

import com.valvarel.cli.flags.Flag;

import java.lang.reflect.Field;

/**
 * Model object for a field annotated with an {@link Flag} annotation.
 */
public class FlaggedField {
  private final Field field;
  private final FlaggedOption option;

  public FlaggedField(Field field) {
    this.field = field;
    // The field must carry @Flag. Configuration only creates instances for fields it has already
    // checked.
    option = new FlaggedOption(field.getAnnotation(Flag.class));
  }

  public void accept(ModelVisitor v) {
    if (v.visit(this)) {
      option.accept(v);
    }
    v.endVisit(this);
  }

  public Field getField() {
    return field;
  }

  public FlaggedOption getOption() {
    return option;
  }
}
