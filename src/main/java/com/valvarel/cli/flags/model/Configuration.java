/*
 * Builds a model of the annotated command-line surface by reflecting over classes. Each class
 * added, together with its superclasses and interfaces, becomes a FlaggedClass stored in a map
 * sorted by class name. Each entry holds its @Flag fields, its @Command methods with their
 * parameter options, and its lifecycle methods. accept then walks that tree with a ModelVisitor.
 * The main type and its whole superclass chain are treated as the main class. Other types
 * contribute only static flags, shown under a prefixed tag.
 */
package com.valvarel.cli.flags.model;

import com.valvarel.cli.flags.Command;
import com.valvarel.cli.flags.DefaultCommand;
import com.valvarel.cli.flags.Flag;
import com.valvarel.cli.flags.PostCommand;
import com.valvarel.cli.flags.PostGlobals;
import com.valvarel.cli.flags.PreCommand;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A collection of {@link FlaggedClass} objects.
 */
public class Configuration {
  /**
   * Class is not Comparable, so entries are ordered by fully qualified name. That makes visitor
   * traversal alphabetical, for example com.a.X before com.b.A.
   */
  private final Map<Class<?>, FlaggedClass> classes = new TreeMap<Class<?>, FlaggedClass>(
      new Comparator<Class<?>>() {
        @Override
        public int compare(Class<?> o1, Class<?> o2) {
          return o1.getName().compareTo(o2.getName());
        }
      });

  private final FlaggedClass mainType;

  /**
   * The type must be added before the lookup, otherwise mainType would be null.
   */
  public Configuration(Class<?> mainType) {
    addClass(mainType, true);
    this.mainType = getFlaggedClass(mainType);
  }

  /**
   * endVisit runs even when visit returns false. Only the children are skipped.
   */
  public void accept(ModelVisitor v) {
    if (v.visit(this)) {
      for (FlaggedClass c : classes.values()) {
        c.accept(v);
      }
    }
    v.endVisit(this);
  }

  /**
   * Add support for an handler class to the configuration.
   */
  public void addClass(Class<?> receiverType) {
    addClass(receiverType, false);
  }

  /**
   * Return the FlaggedClass for a Class, or {@code null} if it has not been added.
   */
  public FlaggedClass getFlaggedClass(Class<?> clazz) {
    if (clazz == null) {
      return null;
    }
    return classes.get(clazz);
  }

  public FlaggedClass getMainType() {
    return mainType;
  }

  /**
   * Each class is put in the map before its interfaces are recursed into, and the walk stops at
   * any class already present. Shared interfaces, or Object reached a second time, are therefore
   * processed once. The mainType flag applies to every class in the superclass chain, so an
   * inherited ShellBase contributes its commands too. Interfaces are always added as non-main.
   */
  private void addClass(Class<?> receiverType, boolean mainType) {
    Class<?> searchIn = receiverType;

    /*
     * Avoid infinite recursion, skip interfaces and superclasses that have been setup. Otherwise,
     * construct a new FlaggedClass entry.
     */
    while (searchIn != null && !classes.containsKey(searchIn)) {
      FlaggedClass clazz = new FlaggedClass(searchIn);
      classes.put(searchIn, clazz);

      // Generate a flag for annotated fields that are static, or for any annotated main-type field
      extractFields(clazz, mainType);

      if (mainType) {
        extractCommandMethods(clazz);
      }

      // Extract lifecycle methods of the type
      extractExecutableMethods(clazz);

      // Recursively add superclasses and interfaces
      for (Class<?> intf : searchIn.getInterfaces()) {
        addClass(intf, false);
      }

      searchIn = searchIn.getSuperclass();
    }
  }

  private FlaggedCommand createFlaggedCommand(Method method) {
    FlaggedCommand toReturn = new FlaggedCommand(method);
    Class<?>[] types = method.getParameterTypes();
    int idx = 0;
    for (Annotation[] array : method.getParameterAnnotations()) {
      Class<?> paramType = types[idx++];
      for (Annotation a : array) {
        if (Flag.class.equals(a.annotationType())) {
          Flag flag = (Flag) a;
          FlaggedOption option = new FlaggedOption(flag);
          toReturn.getOptions().add(option);

          if (List.class.equals(paramType)) {
            // A list-type option
            option.setList(true);
            ParameterizedType type =
                (ParameterizedType) method.getGenericParameterTypes()[idx - 1];

            option.setType((Class<?>) type.getActualTypeArguments()[0]);
          } else {
            option.setType(paramType);
          }
        }
      }
    }
    return toReturn;
  }

  /**
   * Support for sub-commands.
   */
  private void extractCommandMethods(FlaggedClass clazz) {
    for (Method m : clazz.getType().getDeclaredMethods()) {
      if (m.isAnnotationPresent(Command.class)) {
        FlaggedCommand command = createFlaggedCommand(m);
        clazz.getCommands().add(command);

        if (m.isAnnotationPresent(DefaultCommand.class) && clazz.getDefaultCommand() == null) {
          clazz.setDefaultCommand(command);
        }
      }
    }

    Collections.sort(clazz.getCommands(), new Comparator<FlaggedCommand>() {
      @Override
      public int compare(FlaggedCommand a, FlaggedCommand b) {
        return a.getMethod().getName().compareTo(b.getMethod().getName());
      }
    });
  }

  /**
   * A method carrying more than one of these annotations is registered under each of them.
   */
  private void extractExecutableMethods(FlaggedClass clazz) {
    List<Class<? extends Annotation>> lookFor = Arrays.asList(PostGlobals.class, PreCommand.class,
        PostCommand.class);
    for (Method m : clazz.getType().getDeclaredMethods()) {
      for (Class<? extends Annotation> ann : lookFor) {
        if (m.isAnnotationPresent(ann)) {
          clazz.addExecutableMethod(ann, m);
        }
      }
    }
  }

  private void extractFields(FlaggedClass clazz, boolean mainClass) {
    for (Field f : clazz.getType().getDeclaredFields()) {
      Flag flag = f.getAnnotation(Flag.class);

      // Non-main classes yield only static fields, because there is no instance of them to set.
      if (flag != null && (Modifier.isStatic(f.getModifiers()) || mainClass)) {
        FlaggedField field = new FlaggedField(f);

        if (!mainClass) {
          // For example, a static flag tagged verbose in class Foo is displayed as Foo.verbose.
          field.getOption().setDisplayTag(clazz.getType().getSimpleName() + "." + flag.tag());
        }

        clazz.getFields().add(field);
      }
    }
  }
}
