/*
 * Runs a command-line program whose flags and commands are found by reflection. exec builds a
 * Flags model from classes under "com.valvarel", with the runtime subclass as the main type, and
 * dispatches the arguments to this instance. The exit, help and shell methods are commands reached
 * through that dispatch. shell reads stdin one line at a time, splits each line into tokens, and
 * feeds them back through the same flags object. Because flags is only assigned in exec, exec must
 * run before help or shell can work.
 */
package com.valvarel.cli.flags;

import com.valvarel.cli.text.Indenter;
import com.valvarel.cli.text.WriterIndenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A crufty base class providing help output and a simple interactive shell.
 */
public class ShellBase {
  private final Indenter error = new WriterIndenter(new PrintWriter(System.err));
  private Flags flags;
  private boolean keepShellRunning = true;
  private final Indenter out = new WriterIndenter(new PrintWriter(System.out));

  /**
   * Returns true only for an exact SUCCESS result. A fatal or failing result prints its message to
   * stderr, and any other result returns false silently.
   */
  public boolean exec(String... args) {
    // getClass() gives the concrete subclass, so its annotated commands and fields become the main
    // type, not ShellBase's alone.
    flags = new Flags.Builder().withClassesFromClasspath("com.valvarel")
        .withMainClass(getClass()).build();

    // Process the command-line arguments
    Flags.ProcessResult res = flags.process(this, args);

    if (Flags.ProcessResult.SUCCESS.equals(res)) {
      return true;
    } else if (res.isFatal()) {
      getError().println(res.getMessage());
    } else if (res.isFailure()) {
      getError().println(res.getMessage());
    }
    return false;
  }

  @Command(help = "Cleanly terminate the shell", displayed = false)
  public void exit() {
    keepShellRunning = false;
  }

  @Command(help = "Display this help message")
  @DefaultCommand
  public void help(
      @Flag(tag = "showAll", help = "Show hidden flags",
          required = Requirement.OPTIONAL) boolean showAll) {
    flags.generateHelp(showAll);
  }

  @Command(help = "Start a lame shell interface")
  public void shell() throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    // The loop ends when exit clears keepShellRunning (checked before the next prompt), or at end
    // of input.
    while (keepShellRunning) {
      getOutput().reset();
      getOutput().print(getClass().getSimpleName() + " > ");
      String line = in.readLine();

      if (line == null) {
        // EOF
        return;
      }
      line = line.trim();

      if (line.isEmpty()) {
        continue;
      }

      // Handle honest-to-goodness command-line tokenization
      List<String> args = new ArrayList<>();

      StringBuilder sb = new StringBuilder();
      boolean inQuote = false;
      // Double quotes group words, so say "a b" c gives three tokens: say, a b and c. An empty
      // pair "" yields no token, because the buffer is still empty when the closing quote arrives.
      for (int i = 0, j = line.length(); i < j; i++) {
        char c = line.charAt(i);
        switch (c) {
          case '\"':
            if (inQuote) {
              // A closing quote ends the current token
              inQuote = false;
            } else if (!inQuote) {
              inQuote = true;
              continue;
            }
            // fall through
          case ' ':
            if (inQuote) {
              sb.append(' ');
            } else if (sb.length() > 0) {
              args.add(sb.toString());
              sb.setLength(0);
            }
            break;
          default:
            sb.append(c);
        }
      }
      // Pick up the buffer
      if (sb.length() > 0) {
        args.add(sb.toString());
      }

      try {
        getOutput().reset();
        // Prints ERROR or OK for each line, and the shell keeps running either way.
        Flags.ProcessResult result =
            flags.process(this, false, args.toArray(new String[args.size()]));
        getOutput().println(result.isFailure() ? "ERROR" : "OK");
      } catch (Throwable e) {
        Throwable t = e;
        getOutput().println("EXCEPTION");
        // Walks the whole cause chain, one indented line per throwable, so the root cause is
        // shown.
        while (t != null) {
          getOutput().indentln("Caused by %s: %s", t.getClass().getSimpleName(), t.getMessage());
          t = t.getCause();
        }
      }
    }
  }

  protected Indenter getError() {
    return error;
  }

  protected Indenter getOutput() {
    return out;
  }
}
