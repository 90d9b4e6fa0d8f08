/*
 * Tests logging records built with builders: a Message holding a Thrown with its cause and
 * StackFrame list, and a MessageBundle holding a Source and messages. The tests round-trip records
 * through JSON objects, check that editing a builder made from a record leaves that record alone,
 * compare ModelFormatter text output, and follow a ModelVisitor through the nested records. The
 * message fixture builds a two-level exception whose cause has a frame with only a class name,
 * used by most tests.
 */
package com.valvarel.cli.logging.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LoggingModelTest {
  /**
   * Only the hostname is set; the formatter shows it before the thread name.
   */
  private static final Source SOURCE = new Source.Builder().withHostname("web1").build();

  @Test
  public void recordsGoToJsonMapsAndBack() {
    Message message = message();
    assertEquals(message, new Message.Builder().from(message.toJsonObject()).build());
    MessageBundle bundle = new MessageBundle.Builder().withSource(SOURCE)
        .withMessages(Arrays.asList(message)).withUuid("bundle-1").build();
    MessageBundle back = new MessageBundle.Builder().from(bundle.toJsonObject()).build();
    assertEquals(bundle, back);
    assertEquals("web1", back.getSource().getHostname());
    Thrown thrown = back.getMessages().get(0).getThrown();
    // Index 1 is the frame built as frame("main", 3).
    assertEquals(Integer.valueOf(3), thrown.getStackTrace().get(1).getLineNumber());
    assertEquals("disk", thrown.getCause().getMessage());
  }

  @Test
  public void editsThroughABuilderLeaveTheBuiltRecord() {
    Message message = message();
    Message.Builder builder = message.builder();
    // Changing the cause's message through the builder must leave the built message's cause
    // unchanged.
    builder.getThrown().getCause().withMessage("other");
    assertFalse(message.equals(builder.build()));
    assertEquals("disk", message.getThrown().getCause().getMessage());
  }

  @Test
  public void buildersWithoutNestedRecordsCopyAndFormat() {
    Message.Builder plain = new Message.Builder().withLevel(Level.INFO).withMessage("Saved")
        .withThreadName("main").withTimestamp("0");
    // Copying a builder with no Thrown leaves the copy's Thrown null.
    assertNull(new Message.Builder().from(plain).build().getThrown());
    // formatTimestamp supplies the time text, so the expected string does not depend on how "0" is
    // rendered.
    assertEquals(ModelFormatter.formatTimestamp(plain) + " [main] INFO - Saved\n",
        ModelFormatter.format(plain));
    Thrown noCause = new Thrown.Builder().withType("java.io.IOException").withMessage("disk");
    // A Thrown with no frames or cause formats as a single line indented two spaces.
    assertEquals("  java.io.IOException: disk\n", ModelFormatter.format(noCause));
    assertNull(new MessageBundle.Builder().from(new MessageBundle.Builder()).getSource());
  }

  @Test
  public void formatsMessagesSourcesAndCauses() {
    Message message = message();
    String time = ModelFormatter.formatTimestamp(message);
    // The frame built with only a class name prints placeholders for its method, file and line.
    assertEquals(time + " [main] ERROR - Save failed\n"
        + "Event id: event-1\n"
        + "  java.lang.IllegalStateException: failed\n"
        + "    at app.Main.run(Main.java:10)\n"
        + "    at app.Main.main(Main.java:3)\n"
        + "Caused by:\n"
        + "  java.io.IOException: disk\n"
        + "    at io.Disk.Unknown method(Unknown file:Unknown line number)\n",
        ModelFormatter.format(message));
    // The expected output below has neither the exception lines nor an Event id line.
    Message plain = message.builder().withThrown(null).withLevel(Level.INFO).build();
    // With a source, the hostname and thread name are joined as "web1 - main".
    assertEquals(time + " [web1 - main] INFO - Save failed\n", ModelFormatter.format(SOURCE, plain));
  }

  @Test
  public void visitorSeesEachThrownAndFrame() {
    final List<String> seen = new ArrayList<String>();
    // Returning true from each visit lets the traversal go on into nested records.
    message().accept(new ModelVisitor() {
      @Override
      public boolean visit(Thrown x, Context<Thrown> ctx) {
        seen.add(x.getType());
        return true;
      }

      @Override
      public boolean visit(StackFrame x, Context<StackFrame> ctx) {
        seen.add(x.getClassName() + "." + x.getMethodName());
        return true;
      }
    });
    // A Thrown's cause is visited before its own stack trace.
    assertEquals(Arrays.asList("java.lang.IllegalStateException", "java.io.IOException",
        "io.Disk.null", "app.Main.run", "app.Main.main"), seen);
  }

  /**
   * Every frame built here uses class app.Main and file Main.java; only method and line vary.
   */
  private static StackFrame frame(String method, int line) {
    return new StackFrame.Builder().withClassName("app.Main").withMethodName(method)
        .withFileName("Main.java").withLineNumber(line).build();
  }

  private static Message message() {
    Thrown cause = new Thrown.Builder().withType("java.io.IOException").withMessage("disk")
        .withStackTrace(Arrays.asList(new StackFrame.Builder().withClassName("io.Disk").build()))
        .build();
    Thrown thrown = new Thrown.Builder().withType("java.lang.IllegalStateException")
        .withMessage("failed").withStackTrace(Arrays.asList(frame("run", 10), frame("main", 3)))
        .withCause(cause).build();
    return new Message.Builder().withLevel(Level.ERROR).withMessage("Save failed")
        .withThreadName("main").withTimestamp("0").withUuid("event-1").withThrown(thrown).build();
  }
}
