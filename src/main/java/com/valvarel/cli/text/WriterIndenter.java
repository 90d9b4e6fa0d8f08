package com.valvarel.cli.text;

import java.io.PrintWriter;

/**
 * An {@link Indenter} over a PrintWriter. Each level indents a line by two spaces, and every call
 * flushes the writer.
 */
public class WriterIndenter implements Indenter {
  private boolean atLineStart = true;
  private int level;
  private final PrintWriter writer;

  public WriterIndenter(PrintWriter writer) {
    this.writer = writer;
  }

  @Override
  public void indent() {
    level++;
  }

  @Override
  public void indentln(String format, Object... args) {
    indent();
    println(String.format(format, args));
  }

  @Override
  public void outdent() {
    level--;
  }

  @Override
  public void print(String text) {
    if (atLineStart) {
      for (int i = 0; i < level; i++) {
        writer.print("  ");
      }
    }
    writer.print(text);
    atLineStart = false;
    writer.flush();
  }

  @Override
  public void println(String text) {
    print(text);
    writer.println();
    atLineStart = true;
    writer.flush();
  }

  @Override
  public void reset() {
    level = 0;
  }
}
