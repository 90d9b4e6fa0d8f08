package com.valvarel.cli.classpath;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements searching of the classpath. A search instance is constructed and various criteria can
 * be applied to it as a means of filtering the scan results. An accumulator must be provided to
 * {@link #into(Collection)} and {@link #execute()} must be invoked to perform the scan. The
 * results will be posted to the accumulator from worker threads, while {@link #execute()} itself
 * is synchronous.
 */
public abstract class Search<T> {
  private static final Logger logger = LoggerFactory.getLogger(Search.class);

  public static Search<Class<?>> forClasses() {
    return new ClassSearch();
  }

  public static Search<Field> forFields() {
    return new FieldSearch();
  }

  public static Search<Method> forMethods() {
    return new MethodSearch();
  }

  private Collection<? super T> accumulator;

  /**
   * Shared by every search joined through also(); reads and writes hold its own monitor.
   */
  private Map<Type, Set<Type>> allSupertypes = new HashMap<Type, Set<Type>>();
  /**
   * Always contains this instance; every search in the set visits each class that is read.
   */
  private Set<Search<?>> allWork = new LinkedHashSet<Search<?>>();
  private String annotationDesc;
  private Type assignableTo;
  private ClassLoader loader = Thread.currentThread().getContextClassLoader();
  private Integer modifiers;
  private String packagePrefix;
  private ExecutorService svc;
  private Queue<Future<?>> waitFor;

  protected Search() {
    allWork.add(this);
  }

  /**
   * Convenience method; the same results can be achieved by repeatedly invoking
   * {@link #inPackage(String)} and {@link #or()}.
   */
  public Search<T> acrossPackages(List<String> packageNames) {
    Search<T> toReturn = this;
    for (String packageName : packageNames) {
      // The first package goes on this instance; each further one forks a copy via or(). For ["a",
      // "b"], this scans "a/" and a copy scans "b/".
      if (toReturn.packagePrefix == null) {
        toReturn = toReturn.inPackage(packageName);
      } else {
        toReturn = toReturn.or().inPackage(packageName);
      }
    }
    return toReturn;
  }

  /**
   * Returns the given search instance, which will share its pending work and supertype cache with
   * this instance. The searches of both this instance and the returned instance will be executed
   * when either one is executed.
   */
  public <Q> Search<Q> also(Search<Q> parallelWork) {
    allWork.addAll(parallelWork.allWork);
    // After this, both instances hold the same work set and supertype cache.
    parallelWork.allWork = allWork;
    parallelWork.allSupertypes = allSupertypes;
    return parallelWork;
  }

  /**
   * Only match assignments to the given type.
   */
  public Search<T> assignableTo(Class<?> clazz) {
    assignableTo = Type.getType(clazz);
    return this;
  }

  /**
   * Synchronously performs the scan. If multiple searches were added via {@link #also(Search)}, all
   * scans will execute.
   */
  public void execute() {
    long now = System.nanoTime();
    svc = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    waitFor = new ConcurrentLinkedQueue<Future<?>>();
    try {
      Set<URL> urls = new LinkedHashSet<URL>();
      // The empty name finds directory roots; META-INF is looked up to reach jars, which are then
      // read whole.
      urls.addAll(Collections.list(loader.getResources("")));
      urls.addAll(Collections.list(loader.getResources("META-INF")));
      logger.debug("Scanning {}", urls);

      for (URL url : urls) {
        if ("file".equals(url.getProtocol())) {
          File base = new File(url.toURI());
          // Adding 1 also strips the separator. Base "/cp" gives 4, so "/cp/com/x" becomes
          // "com/x".
          scan(base, base.getAbsolutePath().length() + 1);
        } else if ("jar".equals(url.getProtocol())) {
          JarURLConnection conn = (JarURLConnection) url.openConnection();
          scan(conn.getJarFile());
        }
      }

      // A file task offers its own analysis tasks before it finishes, so they are already queued
      // once get() returns. The loop ends only when no work remains.
      Future<?> future = waitFor.poll();
      while (future != null) {
        try {
          future.get();
        } catch (InterruptedException ignored) {
          // Put it back and try again
          waitFor.offer(future);
        } catch (ExecutionException e) {
          // One failing class is logged and does not stop the rest of the scan.
          logger.error("Error during processing", e);
        }
        future = waitFor.poll();
      }
    } catch (IOException e) {
      fail(e);
    } catch (URISyntaxException e) {
      fail(e);
    } finally {
      // Clearing these fields means start() can only be used during execute().
      svc.shutdownNow();
      svc = null;
      waitFor = null;
    }
    logger.debug("Classpath search took {} ms",
        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now));
  }

  /**
   * Use the given ClassLoader to load classes and view their resources. If not specified, the
   * context class loader of the current thread is used.
   */
  public Search<T> inClassLoader(ClassLoader loader) {
    this.loader = loader;
    return this;
  }

  /**
   * Only scan assignments under the given package, as well as any of its subpackages.
   */
  public Search<T> inPackage(String packageName) {
    // "com.foo" becomes "com/foo/"; the trailing slash keeps "com/foobar" from matching.
    packagePrefix = packageName.replace('.', '/') + "/";
    return this;
  }

  /**
   * Set the collection that will contain the results.
   */
  public Search<T> into(Collection<? super T> accumulator) {
    // Worker threads add results concurrently.
    this.accumulator = Collections.synchronizedCollection(accumulator);
    return this;
  }

  /**
   * Constructs a new instance of this Search with the same accumulator, etc. as this instance and
   * calls {@link #also(Search)}.
   *
   * @see #also(Search)
   */
  public Search<T> or() {
    // Criteria are copied and the accumulator shared; later changes to the returned instance
    // affect only it.
    Search<T> or = newInstance();
    or.accumulator = accumulator;
    or.annotationDesc = annotationDesc;
    or.assignableTo = assignableTo;
    or.loader = loader;
    or.modifiers = modifiers;
    or.packagePrefix = packagePrefix;
    return also(or);
  }

  /**
   * Only match assignments of the given annotation type.
   */
  public Search<T> withAnnotation(Class<? extends Annotation> clazz) {
    annotationDesc = Type.getDescriptor(clazz);
    return this;
  }

  /**
   * Only match assignments with the given modifiers.
   */
  public Search<T> withModifiers(int modifiers) {
    this.modifiers = modifiers;
    return this;
  }

  protected Collection<? super T> getAccumulator() {
    return accumulator;
  }

  protected abstract ClassVisitor getVisitor();

  /**
   * Classes are loaded without initializing them, so static initializers do not run. Any failure
   * is rethrown unchecked.
   */
  protected Class<?> load(Type type) {
    try {
      switch (type.getSort()) {
        case Type.VOID:
          return void.class;
        case Type.BOOLEAN:
          return boolean.class;
        case Type.CHAR:
          return char.class;
        case Type.BYTE:
          return byte.class;
        case Type.SHORT:
          return short.class;
        case Type.INT:
          return int.class;
        case Type.FLOAT:
          return float.class;
        case Type.LONG:
          return long.class;
        case Type.DOUBLE:
          return double.class;
        case Type.ARRAY: {
          Class<?> elementType = load(type.getElementType());
          return Array.newInstance(elementType, 0).getClass();
        }
        case Type.OBJECT: {
          return Class.forName(type.getClassName(), false, loader);
        }
        default:
          throw new RuntimeException("Unhandled sort " + type.toString());
      }
    } catch (Throwable e) {
      return fail(e);
    }
  }

  protected Field loadField(Type type, String fieldName) {
    try {
      return load(type).getDeclaredField(fieldName);
    } catch (Throwable e) {
      return fail(e);
    }
  }

  protected Method loadMethod(Type type, String methodName, String methodDesc) {
    org.objectweb.asm.commons.Method methodType = new org.objectweb.asm.commons.Method(methodName,
        methodDesc);
    Type[] args = methodType.getArgumentTypes();
    Class<?>[] parameterTypes = new Class<?>[args.length];
    for (int i = 0, j = args.length; i < j; i++) {
      parameterTypes[i] = load(args[i]);
    }
    try {
      return load(type).getDeclaredMethod(methodName, parameterTypes);
    } catch (Throwable e) {
      return fail(e);
    }
  }

  protected abstract Search<T> newInstance();

  /**
   * A null argument asks whether no annotation filter is set.
   */
  protected boolean testAnnotation(String annotationDesc) {
    return this.annotationDesc == null || this.annotationDesc.equals(annotationDesc);
  }

  protected boolean testAssignable(Type test) {
    if (assignableTo == null) {
      return true;
    }

    // Short-circuit to the easy answer
    if (test.equals(assignableTo)) {
      return true;
    }

    return allSupertypes(test).contains(assignableTo);
  }

  /**
   * Every requested bit must be present, and extra bits are allowed. Requesting PUBLIC|STATIC
   * (0x9) matches access 0x19, which adds FINAL.
   */
  protected boolean testModifiers(int test) {
    if (modifiers == null) {
      return true;
    }
    return (modifiers & test) == modifiers;
  }

  private Set<Type> allSupertypes(Type type) {
    synchronized (allSupertypes) {
      // Primitives and arrays report no supertypes here.
      if (type.getSort() != Type.OBJECT) {
        return Collections.emptySet();
      }
      Set<Type> toReturn = allSupertypes.get(type);
      if (toReturn != null) {
        return toReturn;
      }

      // Prevent cycles
      allSupertypes.put(type, Collections.<Type> emptySet());

      // A class file that cannot be found yields no supertypes, and the empty placeholder stays
      // cached for it.
      InputStream stream = loader.getResourceAsStream(type.getInternalName() + ".class");
      if (stream == null) {
        return Collections.emptySet();
      }

      ClassReader reader;
      try {
        try {
          reader = new ClassReader(stream);
        } finally {
          stream.close();
        }
      } catch (IOException e) {
        return fail(e);
      }

      toReturn = new LinkedHashSet<Type>();
      String superTypeName = reader.getSuperName();
      if (superTypeName != null) {
        Type superType = Type.getObjectType(superTypeName);
        toReturn.add(superType);
        // Recursion re-enters the same monitor, which Java allows.
        toReturn.addAll(allSupertypes(superType));
      }

      String[] intfNames = reader.getInterfaces();
      if (intfNames != null) {
        for (String intf : intfNames) {
          Type intfType = Type.getObjectType(intf);
          toReturn.add(intfType);
          toReturn.addAll(allSupertypes(intfType));
        }
      }
      toReturn = Collections.unmodifiableSet(toReturn);
      allSupertypes.put(type, toReturn);
      return toReturn;
    }
  }

  private void analyze(final ClassReader classReader) throws IOException {
    for (final Search<?> work : allWork) {
      start(new Callable<Void>() {
        public Void call() {
          // Only declarations and annotations are needed, so method bodies are not parsed.
          classReader.accept(work.getVisitor(), ClassReader.SKIP_CODE);
          return null;
        }
      });
    }
  }

  @SuppressWarnings("unchecked")
  private <R, X extends RuntimeException> R fail(Throwable t) throws X {
    fail0(t);
    return null;
  }

  @SuppressWarnings("unchecked")
  private <X extends Throwable> X fail0(Throwable t) throws X {
    throw (X) t;
  }

  private void scan(File file, final int pathPrefixLength) throws IOException {
    for (final File f : file.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() || f.getName().endsWith(".class");
      }
    })) {
      // A directory's relative path gets a trailing slash so it compares in the same form as
      // packagePrefix. A class file's path has none, so it is read only inside a wanted package.
      String packageName =
          f.getAbsolutePath().substring(pathPrefixLength) + (f.isDirectory() ? "/" : "");
      boolean mustScan = false;
      for (Search<?> scan : allWork) {
        // Descend if the directory is above or inside a wanted package. With prefix "com/foo/",
        // directory "com/" is entered.
        if (scan.packagePrefix == null || scan.packagePrefix.startsWith(packageName)
            || packageName.startsWith(scan.packagePrefix)) {
          mustScan = true;
          break;
        }
      }
      if (!mustScan) {
        continue;
      }
      if (f.isDirectory()) {
        scan(f, pathPrefixLength);
      } else {
        start(new Callable<Void>() {
          public Void call() throws Exception {
            InputStream in = new FileInputStream(f);
            try {
              analyze(new ClassReader(in));
            } finally {
              in.close();
            }
            return null;
          }
        });
      }
    }
  }

  private void scan(final JarFile jar) throws IOException {
    for (final JarEntry entry : Collections.list(jar.entries())) {
      // Jar entries are a flat list, so the package check runs on each entry's full path.
      if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
        String path = entry.getName();
        boolean mustScan = false;
        for (Search<?> scan : allWork) {
          if (scan.packagePrefix == null || path.startsWith(scan.packagePrefix)) {
            mustScan = true;
            break;
          }
        }
        if (mustScan) {
          start(new Callable<Void>() {
            public Void call() throws Exception {
              InputStream in = jar.getInputStream(entry);
              try {
                analyze(new ClassReader(in));
              } finally {
                in.close();
              }
              return null;
            }
          });
        }
      }
    }
  }

  private void start(Callable<?> work) {
    // Every future is queued so that execute() waits for it.
    waitFor.offer(svc.submit(work));
  }
}
