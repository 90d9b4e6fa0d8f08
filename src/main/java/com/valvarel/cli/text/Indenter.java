package com.valvarel.cli.text;

/**
 * Prints lines indented by a nesting level.
 */
public interface Indenter {
  /**
   * Goes one level deeper.
   */
  void indent();

  /**
   * Goes one level deeper and prints the formatted line there.
   */
  void indentln(String format, Object... args);

  /**
   * Goes one level back.
   */
  void outdent();

  /**
   * Prints without ending the line.
   */
  void print(String text);

  /**
   * Prints and ends the line.
   */
  void println(String text);

  /**
   * Goes back to level 0.
   */
  void reset();
}
