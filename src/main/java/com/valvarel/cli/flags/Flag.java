package com.valvarel.cli.flags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a global flag (a field) or a command's option (a parameter), given as {@code --tag}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER})
public @interface Flag {
  String help();

  Requirement required() default Requirement.REQUIRED;

  String tag();
}
