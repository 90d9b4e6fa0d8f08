/*
 * A sample tool built on ShellBase with two commands: classes prints the sorted names of the
 * classes found under the given packages, and log prints one formatted message for each text,
 * stamped with the host flag's value.
 */
package com.valvarel.cli.example;

import com.valvarel.cli.classpath.Search;
import com.valvarel.cli.flags.Command;
import com.valvarel.cli.flags.Flag;
import com.valvarel.cli.flags.Requirement;
import com.valvarel.cli.flags.ShellBase;
import com.valvarel.cli.logging.model.Level;
import com.valvarel.cli.logging.model.Message;
import com.valvarel.cli.logging.model.ModelFormatter;
import com.valvarel.cli.logging.model.Source;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * An example tool: {@code help} lists its flags and commands.
 */
public class Example extends ShellBase {
  public static void main(String[] args) {
    // The boolean from exec becomes the exit status: 0 when it is true, 1 otherwise.
    System.exit(new Example().exec(args) ? 0 : 1);
  }

  @Flag(tag = "host", help = "The host name that messages show", required = Requirement.OPTIONAL)
  private String host = "localhost";

  @Command(help = "List the classes found under the packages")
  public void classes(
      @Flag(tag = "package", help = "A package to search") List<String> packageNames) {
    List<Class<?>> found = new ArrayList<Class<?>>();
    Search.forClasses().into(found).acrossPackages(packageNames).execute();
    // A TreeSet sorts the names and drops repeats, so a class reached through two overlapping
    // packages prints once.
    Set<String> names = new TreeSet<String>();
    for (Class<?> clazz : found) {
      names.add(clazz.getName());
    }
    for (String name : names) {
      getOutput().println(name);
    }
  }

  @Command(help = "Print one log message for each text")
  public void log(@Flag(tag = "text", help = "A message's text") List<String> texts,
      @Flag(tag = "level", help = "The messages' level, INFO by default",
          required = Requirement.OPTIONAL) Level level) {
    // One Source, built from the host flag, is shared by every message of this call.
    Source source = new Source.Builder().withHostname(host).build();
    for (String text : texts) {
      // A level left out arrives as null and falls back to INFO; the timestamp is epoch
      // milliseconds as a string.
      Message message = new Message.Builder().withLevel(level == null ? Level.INFO : level)
          .withMessage(text).withThreadName(Thread.currentThread().getName())
          .withTimestamp(String.valueOf(System.currentTimeMillis())).build();
      getOutput().print(ModelFormatter.format(source, message));
    }
  }
}
