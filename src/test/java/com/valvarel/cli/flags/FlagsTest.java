/*
 * Tests a shell base class: a tool subclass declares global flags as annotated fields, commands as
 * annotated methods whose parameters are flags, and hook methods, and exec parses arguments, runs
 * the command and reports success as a boolean. Each test has capture swap System.out and
 * System.err for byte buffers, and restore put the saved streams back, so printed help, prompts
 * and error messages can be compared as strings. A static flag on another class, such as
 * Settings.depth, acts as a global addressed by its class-qualified tag.
 */
package com.valvarel.cli.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FlagsTest {
  /**
   * A tool as a user would write one.
   */
  public static class Tool extends ShellBase {
    /**
     * Records the order in which hooks and commands run, so tests can compare it with an expected
     * list.
     */
    final List<String> calls = new ArrayList<String>();

    @Flag(tag = "name", help = "A name", required = Requirement.OPTIONAL)
    String name;

    @Command(help = "Adds items")
    public void add(@Flag(tag = "item", help = "An item") List<String> items,
        @Flag(tag = "times", help = "How often", required = Requirement.OPTIONAL) int times,
        @Flag(tag = "loud", help = "Loudly", required = Requirement.OPTIONAL) boolean loud) {
      // Options left out keep their Java defaults, so a bare add records times 0 and loud false.
      calls.add("add " + items + " " + times + " " + loud);
    }

    @Command(help = "Fails")
    public void fail() {
      // Nested causes let the shell test check that each cause prints one level deeper than the
      // last.
      throw new IllegalStateException("outer", new IOException("inner"));
    }

    /**
     * No string converts to Object, which yields the conversion error checked in
     * badInputPrintsAMessageAndFails.
     */
    @Command(help = "Takes an option that no string converts to")
    public void odd(@Flag(tag = "thing", help = "A thing") Object thing) {
    }

    @PostGlobals
    void postGlobals() {
      // Records name, which is null when --name was not given.
      calls.add("postGlobals " + name);
    }

    @PostCommand
    void postCommand() {
      calls.add("post");
    }

    @PreCommand
    void preCommand() {
      calls.add("pre");
    }
  }

  /**
   * A tool with a required global flag.
   */
  public static class Strict extends ShellBase {
    /**
     * Without a required attribute the flag is required, so Strict fails unless --token is passed.
     */
    @Flag(tag = "token", help = "A token")
    String token;
  }

  /**
   * Another class's static flag: a global of every tool.
   */
  static class Settings {
    /**
     * Static, so the value set by one test stays for later tests in the same run.
     */
    @Flag(tag = "depth", help = "A depth", required = Requirement.OPTIONAL)
    static int depth;
  }

  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private InputStream stdin;
  private PrintStream stderr;
  private PrintStream stdout;

  @Before
  public void capture() {
    stdin = System.in;
    stdout = System.out;
    stderr = System.err;
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
  }

  @After
  public void restore() {
    // Shell tests replace System.in, so it is restored along with the output streams.
    System.setIn(stdin);
    System.setOut(stdout);
    System.setErr(stderr);
  }

  @Test
  public void runsACommandWithGlobalsOptionsAndHooks() {
    Tool tool = new Tool();
    // --loud takes no value, while the repeated --item values collect into one list, [a, b].
    assertTrue(tool.exec("--name", "n", "--Settings.depth", "4", "add", "--item", "a", "--loud",
        "--item", "b", "--times", "3"));
    assertEquals(Arrays.asList("postGlobals n", "pre", "add [a, b] 3 true", "post"), tool.calls);
    assertEquals(4, Settings.depth);
  }

  @Test
  public void explainsFlagsAndCommands() {
    // With no arguments exec prints help and succeeds; the exit command is listed only under help
    // --showAll.
    assertTrue(new Tool().exec());
    String help = out.toString();
    assertTrue(help, help.startsWith("Global flags:\n"));
    assertTrue(help, help.contains("  --name <String>, optional: A name\n"));
    assertTrue(help, help.contains("  add: Adds items\n    --item <list of String>, required"));
    assertFalse(help, help.contains("exit:"));
    out.reset();
    assertTrue(new Tool().exec("help", "--showAll"));
    assertTrue(out.toString().contains("  exit: Cleanly terminate the shell\n"));
  }

  @Test
  public void shellRunsLinesUntilExit() {
    // The quoted words become a single item, the blank line runs nothing, and exit stops the shell
    // before the last line, so add --item never never runs.
    System.setIn(new ByteArrayInputStream(
        "add --item \"two words\"\n\nfail\nnosuch\nexit\nadd --item never\n".getBytes()));
    Tool tool = new Tool();
    assertTrue(tool.exec("shell"));
    // Every line gets a "Tool > " prompt; the blank line adds a bare prompt, fail prints EXCEPTION
    // with its causes, nosuch prints ERROR and exit prints OK.
    assertEquals("Tool > OK\n"
        + "Tool > Tool > EXCEPTION\n"
        + "  Caused by IllegalStateException: outer\n"
        + "    Caused by IOException: inner\n"
        + "Tool > ERROR\n"
        + "Tool > OK\n", out.toString());
    // The shell's own hooks wrap those of each line; a failing line runs no hook after it.
    assertEquals(Arrays.asList("postGlobals null", "pre", "pre", "add [two words] 0 false", "post",
        "pre", "pre", "post", "post"), tool.calls);
  }

  @Test
  public void shellEndsAtTheEndOfInput() {
    System.setIn(new ByteArrayInputStream("add --item x".getBytes()));
    assertTrue(new Tool().exec("shell"));
    // A last line without a newline still runs; end of input then leaves one final prompt with
    // nothing after it.
    assertEquals("Tool > OK\nTool > ", out.toString());
  }

  @Test
  public void badInputPrintsAMessageAndFails() {
    // Inputs and messages are parallel arrays: input i must print messages[i] to stderr.
    String[][] inputs = {{"--nosuch", "add"}, {"add"}, {"add", "--item"}, {"nosuch"},
        {"add", "--item", "a", "--times", "x"}, {"add", "--item", "a", "extra"},
        {"odd", "--thing", "x"}};
    String[] messages = {"Unknown flag: --nosuch", "Missing required option: --item",
        "Missing value for --item", "Unknown command: nosuch", "Bad value for --times: x",
        "Unknown option of add: extra",
        "No conversion from a string to java.lang.Object for --thing"};
    for (int i = 0; i < inputs.length; i++) {
      // Cleared each round so only this input's message is compared.
      err.reset();
      assertFalse(new Tool().exec(inputs[i]));
      assertEquals(messages[i] + "\n", err.toString());
    }
  }

  @Test
  public void requiredGlobalsMustBeGiven() {
    // Even exit fails while the required --token flag is missing.
    assertFalse(new Strict().exec("exit"));
    assertEquals("Missing required flag: --token\n", err.toString());
    // Tool's instance hooks belong to another tool and do not run here.
    assertTrue(new Strict().exec("--token", "t", "exit"));
  }
}
