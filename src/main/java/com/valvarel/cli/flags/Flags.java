package com.valvarel.cli.flags;

import com.valvarel.cli.classpath.Search;
import com.valvarel.cli.flags.model.Configuration;
import com.valvarel.cli.flags.model.FlaggedClass;
import com.valvarel.cli.flags.model.FlaggedCommand;
import com.valvarel.cli.flags.model.FlaggedField;
import com.valvarel.cli.flags.model.FlaggedOption;
import com.valvarel.cli.flags.model.ModelVisitor;
import com.valvarel.cli.text.Indenter;
import com.valvarel.cli.text.WriterIndenter;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sets the global flags, runs a command with its options and explains both, over one
 * {@link Configuration}.
 */
public class Flags {
  /**
   * Collects the classes of a {@link Configuration} and names its main type.
   */
  public static class Builder {
    private final Set<Class<?>> classes = new HashSet<Class<?>>();
    private Class<?> mainClass;

    public Flags build() {
      Configuration configuration = new Configuration(mainClass);
      for (Class<?> clazz : classes) {
        configuration.addClass(clazz);
      }
      return new Flags(configuration);
    }

    /**
     * Adds every class under the package that declares a {@link Flag} field or a lifecycle
     * method, found in one scan.
     */
    public Builder withClassesFromClasspath(String packageName) {
      Set<Member> found = new HashSet<Member>();
      Search<Field> search =
          Search.forFields().inPackage(packageName).withAnnotation(Flag.class).into(found);
      for (Class<? extends Annotation> lifecycle : Arrays.asList(PostGlobals.class,
          PreCommand.class, PostCommand.class)) {
        search.also(Search.forMethods().inPackage(packageName).withAnnotation(lifecycle)
            .into(found));
      }
      search.execute();
      for (Member member : found) {
        classes.add(member.getDeclaringClass());
      }
      return this;
    }

    public Builder withMainClass(Class<?> mainClass) {
      this.mainClass = mainClass;
      return this;
    }
  }

  /**
   * The outcome of {@link Flags#process}: SUCCESS, or a failure or a fatal result with its
   * message. A fatal result, where the tool's own annotations cannot be honoured, is a failure
   * too.
   */
  public static final class ProcessResult {
    public static final ProcessResult SUCCESS = new ProcessResult(null, false);

    private final boolean fatal;
    private final String message;

    private ProcessResult(String message, boolean fatal) {
      this.message = message;
      this.fatal = fatal;
    }

    public String getMessage() {
      return message;
    }

    public boolean isFailure() {
      return this != SUCCESS;
    }

    public boolean isFatal() {
      return fatal;
    }
  }

  /**
   * Carries a failure or fatal result out of the parsing steps.
   */
  private static class ResultException extends Exception {
    private final ProcessResult result;

    ResultException(String message, boolean fatal) {
      super(message);
      result = new ProcessResult(message, fatal);
    }
  }

  /**
   * The main type's commands, then its superclasses'.
   */
  private final List<FlaggedCommand> commands = new ArrayList<FlaggedCommand>();
  private final Configuration configuration;
  private FlaggedCommand defaultCommand;
  private final Map<String, FlaggedField> globalFlags = new LinkedHashMap<String, FlaggedField>();
  /**
   * The lifecycle methods of every class, by annotation, in the Configuration's order.
   */
  private final Map<Class<? extends Annotation>, List<Method>> lifecycleMethods =
      new HashMap<Class<? extends Annotation>, List<Method>>();

  Flags(Configuration configuration) {
    this.configuration = configuration;
    for (Class<?> c = configuration.getMainType().getType(); c != null; c = c.getSuperclass()) {
      FlaggedClass clazz = configuration.getFlaggedClass(c);
      commands.addAll(clazz.getCommands());
      if (defaultCommand == null) {
        defaultCommand = clazz.getDefaultCommand();
      }
    }
    configuration.accept(new ModelVisitor() {
      @Override
      public boolean visit(FlaggedClass x) {
        for (Map.Entry<Class<? extends Annotation>, Set<Method>> entry : x.getExecutableMethods()
            .entrySet()) {
          List<Method> methods = lifecycleMethods.get(entry.getKey());
          if (methods == null) {
            methods = new ArrayList<Method>();
            lifecycleMethods.put(entry.getKey(), methods);
          }
          methods.addAll(entry.getValue());
        }
        return true;
      }

      @Override
      public boolean visit(FlaggedField x) {
        globalFlags.put(x.getOption().getDisplayTag(), x);
        return false;
      }
    });
  }

  /**
   * Prints the global flags and then the commands with their options.
   */
  public void generateHelp(final boolean showAll) {
    final Indenter out = new WriterIndenter(new PrintWriter(System.out));
    for (final boolean listCommands : new boolean[] {false, true}) {
      out.println(listCommands ? "Commands:" : "Global flags:");
      out.indent();
      configuration.accept(new ModelVisitor() {
        @Override
        public boolean visit(FlaggedCommand x) {
          if (listCommands && (showAll || x.getCommand().displayed())) {
            out.println(x.getMethod().getName() + ": " + x.getCommand().help());
            out.indent();
            for (FlaggedOption option : x.getOptions()) {
              describe(out, option,
                  (option.isList() ? "list of " : "") + option.getType().getSimpleName());
            }
            out.outdent();
          }
          return false;
        }

        @Override
        public boolean visit(FlaggedField x) {
          if (!listCommands) {
            describe(out, x.getOption(), x.getField().getType().getSimpleName());
          }
          return false;
        }
      });
      out.outdent();
    }
  }

  public ProcessResult process(Object target, String... args) {
    return process(target, true, args);
  }

  /**
   * Sets the leading global flags when globals is true, then runs the named command, or the
   * default one, with its options. An exception thrown by a command reaches the caller.
   */
  public ProcessResult process(Object target, boolean globals, String... args) {
    try {
      int next = 0;
      if (globals) {
        next = setGlobals(target, args);
        run(PostGlobals.class, target);
      }
      FlaggedCommand command = defaultCommand;
      if (next < args.length) {
        command = findCommand(args[next++]);
      } else if (command == null) {
        throw new ResultException("No command given", false);
      }
      Object[] values = readOptions(command, args, next);
      run(PreCommand.class, target);
      invoke(command.getMethod(), target, values);
      run(PostCommand.class, target);
      return ProcessResult.SUCCESS;
    } catch (ResultException e) {
      return e.result;
    }
  }

  /**
   * Converts a string to the type, through a static valueOf(String) or a (String) constructor;
   * a primitive converts through its wrapper.
   */
  private static Object convert(FlaggedOption option, Class<?> type, String value)
      throws ResultException {
    // The class of a primitive's boxed empty value is its wrapper.
    Class<?> boxed = type.isPrimitive() ? emptyValue(type).getClass() : type;
    try {
      if (boxed == Character.class) {
        if (value.length() != 1) {
          throw new IllegalArgumentException(value);
        }
        return value.charAt(0);
      }
      Method valueOf = null;
      try {
        valueOf = boxed.getMethod("valueOf", String.class);
      } catch (NoSuchMethodException e) {
        // Try the constructor
      }
      if (valueOf != null && Modifier.isStatic(valueOf.getModifiers())) {
        return valueOf.invoke(null, value);
      }
      return boxed.getConstructor(String.class).newInstance(value);
    } catch (InvocationTargetException | IllegalArgumentException e) {
      throw new ResultException("Bad value for --" + option.getDisplayTag() + ": " + value, false);
    } catch (ReflectiveOperationException e) {
      throw new ResultException("No conversion from a string to " + type.getName() + " for --"
          + option.getDisplayTag(), true);
    }
  }

  private static void describe(Indenter out, FlaggedOption option, String type) {
    out.println("--" + option.getDisplayTag() + " <" + type + ">, "
        + option.getFlag().required().name().toLowerCase() + ": " + option.getFlag().help());
  }

  /**
   * Null, false or 0: the value of a type's array element before it is set.
   */
  private static Object emptyValue(Class<?> type) {
    return Array.get(Array.newInstance(type, 1), 0);
  }

  private static void invoke(Method method, Object target, Object... args)
      throws ResultException {
    try {
      method.setAccessible(true);
      method.invoke(target, args);
    } catch (InvocationTargetException e) {
      Flags.<RuntimeException> rethrow(e.getCause());
    } catch (IllegalAccessException e) {
      throw new ResultException("Cannot call " + method, true);
    }
  }

  /**
   * Reads the value that follows args[at], a --tag. A boolean takes none and is set to true.
   */
  private static Object readValue(FlaggedOption option, Class<?> type, String[] args, int at)
      throws ResultException {
    if (!takesValue(type)) {
      return Boolean.TRUE;
    }
    if (at + 1 >= args.length) {
      throw new ResultException("Missing value for --" + option.getDisplayTag(), false);
    }
    return convert(option, type, args[at + 1]);
  }

  @SuppressWarnings("unchecked")
  private static <X extends Throwable> void rethrow(Throwable t) throws X {
    throw (X) t;
  }

  private static boolean takesValue(Class<?> type) {
    return type != boolean.class && type != Boolean.class;
  }

  private FlaggedCommand findCommand(String name) throws ResultException {
    for (FlaggedCommand command : commands) {
      if (command.getMethod().getName().equals(name)) {
        return command;
      }
    }
    throw new ResultException("Unknown command: " + name, false);
  }

  /**
   * Reads the command's options from args[next] on and returns the method's arguments.
   */
  @SuppressWarnings("unchecked")
  private Object[] readOptions(FlaggedCommand command, String[] args, int next)
      throws ResultException {
    Method method = command.getMethod();
    Map<String, FlaggedOption> byTag = new HashMap<String, FlaggedOption>();
    for (FlaggedOption option : command.getOptions()) {
      byTag.put(option.getDisplayTag(), option);
    }
    Map<FlaggedOption, Object> given = new HashMap<FlaggedOption, Object>();
    while (next < args.length) {
      FlaggedOption option =
          args[next].startsWith("--") ? byTag.get(args[next].substring(2)) : null;
      if (option == null) {
        throw new ResultException("Unknown option of " + method.getName() + ": " + args[next],
            false);
      }
      Object value = readValue(option, option.getType(), args, next);
      if (option.isList()) {
        List<Object> list = (List<Object>) given.get(option);
        if (list == null) {
          list = new ArrayList<Object>();
          given.put(option, list);
        }
        list.add(value);
      } else {
        given.put(option, value);
      }
      next += takesValue(option.getType()) ? 2 : 1;
    }

    // The options stand in the order of the method's @Flag parameters.
    Class<?>[] types = method.getParameterTypes();
    Annotation[][] annotations = method.getParameterAnnotations();
    Iterator<FlaggedOption> options = command.getOptions().iterator();
    Object[] values = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      values[i] = emptyValue(types[i]);
      boolean flagged = false;
      for (Annotation a : annotations[i]) {
        flagged |= a instanceof Flag;
      }
      if (!flagged) {
        continue;
      }
      FlaggedOption option = options.next();
      if (given.containsKey(option)) {
        values[i] = given.get(option);
      } else if (option.getFlag().required() == Requirement.REQUIRED) {
        throw new ResultException("Missing required option: --" + option.getDisplayTag(), false);
      } else if (option.isList()) {
        values[i] = new ArrayList<Object>();
      }
    }
    return values;
  }

  /**
   * Runs the lifecycle methods of every class. Instance methods of classes that the target is not
   * an instance of belong to other tools and are left out.
   */
  private void run(Class<? extends Annotation> lifecycle, Object target)
      throws ResultException {
    List<Method> methods = lifecycleMethods.get(lifecycle);
    if (methods == null) {
      return;
    }
    for (Method method : methods) {
      if (Modifier.isStatic(method.getModifiers())
          || method.getDeclaringClass().isInstance(target)) {
        invoke(method, target);
      }
    }
  }

  /**
   * Sets the leading --tag arguments as global flags and returns the index of the first other
   * argument.
   */
  private int setGlobals(Object target, String[] args) throws ResultException {
    Set<FlaggedField> given = new HashSet<FlaggedField>();
    int next = 0;
    while (next < args.length && args[next].startsWith("--")) {
      FlaggedField field = globalFlags.get(args[next].substring(2));
      if (field == null) {
        throw new ResultException("Unknown flag: " + args[next], false);
      }
      Field f = field.getField();
      Object value = readValue(field.getOption(), f.getType(), args, next);
      try {
        f.setAccessible(true);
        // A static field ignores the target.
        f.set(target, value);
      } catch (IllegalAccessException e) {
        throw new ResultException("Cannot set --" + field.getOption().getDisplayTag(), true);
      }
      given.add(field);
      next += takesValue(f.getType()) ? 2 : 1;
    }
    for (FlaggedField field : globalFlags.values()) {
      if (field.getOption().getFlag().required() == Requirement.REQUIRED
          && !given.contains(field)) {
        throw new ResultException(
            "Missing required flag: --" + field.getOption().getDisplayTag(), false);
      }
    }
    return next;
  }
}
