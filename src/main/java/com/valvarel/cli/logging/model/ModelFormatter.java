/*
 * Renders messages and their exception chains as plain-text lines through java.util.Formatter,
 * each ending in a literal newline. The Formatter overloads append to the given Formatter and
 * return it, so calls can be chained. The String overloads create a fresh Formatter and return its
 * text.
 */
package com.valvarel.cli.logging.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

public class ModelFormatter {

  public static Formatter format(Formatter out, Message message) {
    // Writes the layout timestamp [thread] LEVEL - text; a null level throws NullPointerException
    // from name().
    out.format("%s [%s] %s - %s\n", formatTimestamp(message), message.getThreadName(), message.getLevel().name(), message.getMessage());
    // The event id and the stack trace appear only when a Thrown is attached.
    if (message.getThrown() != null) {
        out.format("Event id: %s\n", message.getUuid());
        format(out, message.getThrown());
    }
    return out;
  }
  
  public static Formatter format(Formatter out, Source source, Message message) {
    // Uses the same layout with the source hostname placed before the thread name inside the
    // brackets.
    out.format("%s [%s - %s] %s - %s\n", formatTimestamp(message), source.getHostname(), message.getThreadName(), message.getLevel().name(), message.getMessage());
    if (message.getThrown() != null) {
      out.format("Event id: %s\n", message.getUuid());
      format(out, message.getThrown());
    }
    return out;
  }
  
  public static Formatter format(Formatter out, Thrown t) {
    // The first throwable prints with no header; each cause after it is preceded by a Caused by:
    // line.
    boolean needsCausedBy = false;
      while (t != null) {
          if (needsCausedBy) {
            out.format("Caused by:\n");
          } else {
              needsCausedBy = true;
          }
          out.format("  %s: %s\n", t.getType(), t.getMessage());
          if (t.getStackTrace() != null) {
              for (StackFrame f : t.getStackTrace()) {
                // Null frame fields print as placeholder text: a frame with only the method name
                // run prints at Unknown class.run(Unknown file:Unknown line number).
                out.format("    at %s.%s(%s:%s)\n",
                      f.getClassName() == null ? "Unknown class" : f.getClassName(),
                      f.getMethodName() == null ? "Unknown method" : f.getMethodName(),
                      f.getFileName() == null ? "Unknown file" : f.getFileName(),
                      f.getLineNumber() == null ? "Unknown line number" : f.getLineNumber());
              }
          }
          t = t.getCause();
      }
      return out;
  }
  
  public static String format(Message message) {
    return format(new Formatter(), message).out().toString();
  }
  
  public static String format(Source source, Message message) {
    return format(new Formatter(), source, message).out().toString();
  }

  public static String format(Thrown t) {
    return format(new Formatter(), t).out().toString();
  }
  
  public static String formatTimestamp(Message message) {
    // The timestamp must be epoch milliseconds as a decimal string, or Long.parseLong throws
    // NumberFormatException. For example, 1500 formats as one and a half seconds after the epoch
    // in the default time zone, ending in .500. A new SimpleDateFormat is made per call, so no
    // instance is shared between threads.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        .format(new Date(Long.parseLong(message.getTimestamp())));
  }
  
  private ModelFormatter() {
    // Prevent instantiation
  }
}
