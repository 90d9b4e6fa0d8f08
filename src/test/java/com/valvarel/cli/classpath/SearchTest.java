/*
 * Tests Search's fluent queries for classes, fields and methods. They filter by annotation,
 * assignability and modifier bits, and reach classes both in folders and in jars. They also cover
 * combining searches into one scan, package boundaries, a given class loader, and closing every
 * class file that a scan opens. The find helper runs one search into a fresh set, so each test can
 * compare whole result sets.
 */
package com.valvarel.cli.classpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvarel.cli.classpath.fixture.Fixture.Marked;
import com.valvarel.cli.classpath.fixture.Fixture.Polygon;
import com.valvarel.cli.classpath.fixture.Fixture.Shape;
import com.valvarel.cli.classpath.fixture.Fixture.Square;
import com.valvarel.cli.classpath.fixture.Fixture.Triangle;
import com.valvarel.cli.classpath.fixture.sub.Deep;
import com.valvarel.cli.classpath.fixturex.Other;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.model.Kind;
import org.jsonddl.model.Schema;
import org.junit.Test;

public class SearchTest {
  /**
   * fixture.sub lies under this package; fixturex does not, though its name begins with the same
   * text.
   */
  private static final String FIXTURE = "com.valvarel.cli.classpath.fixture";

  @Test
  public void findsClassesInFoldersAndJars() {
    // Deep sits in a subpackage, so a package search also reaches nested packages.
    assertEquals(set(Square.class, Deep.class),
        find(Search.forClasses().inPackage(FIXTURE).withAnnotation(Marked.class)));
    // Through an interface, and through a superclass that implements it.
    assertEquals(set(Shape.class, Polygon.class, Square.class, Triangle.class),
        find(Search.forClasses().inPackage(FIXTURE).assignableTo(Shape.class)));
    // Jars are reached through their META-INF folder, which jsonddl's jar lists.
    assertTrue(find(Search.forClasses().inPackage("org.jsonddl.model")
        .assignableTo(JsonDdlObject.class)).contains(Schema.class));
  }

  @Test
  public void findsFieldsInFoldersAndJars() throws Exception {
    // The expected set is exactly these three String fields of Square.
    assertEquals(set(Square.class.getField("NAME"), Square.class.getField("color"),
        Square.class.getField("label")),
        find(Search.forFields().inPackage(FIXTURE).assignableTo(String.class)));
    assertEquals(set(Square.class.getField("NAME")),
        find(Search.forFields().inPackage(FIXTURE).withAnnotation(Marked.class)));
    // Kind.DDL is a field of a class inside a jar, found by matching its type against Kind.
    assertTrue(find(Search.forFields().inPackage("org.jsonddl.model").assignableTo(Kind.class))
        .contains(Kind.class.getField("DDL")));
  }

  @Test
  public void findsMethodsWithTheirExactOverload() throws Exception {
    // Results are Method objects, so the expected set names the area overload that takes an int.
    assertEquals(set(Square.class.getMethod("area", int.class), Square.class.getMethod("names")),
        find(Search.forMethods().inPackage(FIXTURE).withAnnotation(Marked.class)));
    // Of the fixture's methods, only names matches List.
    assertEquals(set(Square.class.getMethod("names")),
        find(Search.forMethods().inPackage(FIXTURE).assignableTo(List.class)));
    assertTrue(find(Search.forMethods().inPackage("org.jsonddl.model")
        .assignableTo(Schema.Builder.class))
        .contains(Schema.Builder.class.getMethod("withComment", String.class)));
  }

  @Test
  public void runsSeveralSearchesInOneScan() throws Exception {
    Set<Class<?>> classes = new HashSet<Class<?>>();
    Set<Object> methods = new HashSet<Object>();
    // acrossPackages takes several roots at once: Deep comes from fixture.sub and Other from
    // fixturex.
    Search<Class<?>> search = Search.forClasses().withAnnotation(Marked.class).into(classes)
        .acrossPackages(Arrays.asList(FIXTURE + ".sub", "com.valvarel.cli.classpath.fixturex"));
    // also adds a search of another kind with its own sink, and the one execute below runs both.
    search.also(Search.forMethods().inPackage("org.jsonddl.model")
        .assignableTo(Schema.Builder.class).into(methods));
    search.execute();
    // Square, in the fixture root, is left out because only the two listed packages were searched.
    assertEquals(set(Deep.class, Other.class), classes);
    assertTrue(methods.contains(Schema.Builder.class.getMethod("withComment", String.class)));
  }

  @Test
  public void modifiersMatchWhenEveryRequestedBitIsSet() throws Exception {
    // Triangle's access also holds PUBLIC and the class file's SUPER bit.
    assertEquals(set(Triangle.class),
        find(Search.forClasses().inPackage(FIXTURE).withModifiers(Modifier.FINAL)));
    // NAME is FINAL as well; label is not STATIC.
    assertEquals(set(Square.class.getField("NAME"), Square.class.getField("color")), find(
        Search.forFields().inPackage(FIXTURE).withModifiers(Modifier.PUBLIC | Modifier.STATIC)));
  }

  @Test
  public void packageTakesSubpackagesButNeitherParentsNorLongerNames() {
    // Searching the subpackage yields only Deep and nothing from the parent package.
    assertEquals(set(Deep.class), find(Search.forClasses().inPackage(FIXTURE + ".sub")));
    Set<Class<?>> found = find(Search.forClasses().inPackage(FIXTURE));
    assertTrue(found.contains(Deep.class));
    // Other's package shares FIXTURE's text as a prefix, so its absence shows that matching stops
    // at a dot boundary.
    assertFalse(found.contains(Other.class));
  }

  @Test
  public void loadsThroughTheGivenClassLoader() {
    URL root = Deep.class.getProtectionDomain().getCodeSource().getLocation();
    // With a null parent, this loader sees only the folder that holds the test classes, so the
    // classes it loads are distinct from the test's own.
    ClassLoader loader = new URLClassLoader(new URL[] {root}, null);
    Set<Class<?>> found =
        find(Search.forClasses().inClassLoader(loader).inPackage(FIXTURE + ".sub"));
    assertEquals(1, found.size());
    // The one class found was defined by the given loader.
    assertSame(loader, found.iterator().next().getClassLoader());
  }

  @Test
  public void closesEachClassFileReadForItsSupertypes() {
    URL root = Deep.class.getProtectionDomain().getCodeSource().getLocation();
    final Set<InputStream> open = Collections.synchronizedSet(new HashSet<InputStream>());
    // Every stream handed out is tracked, and closing a stream removes it, so any stream left
    // unclosed stays in open.
    ClassLoader loader = new URLClassLoader(new URL[] {root}, null) {
      @Override
      public InputStream getResourceAsStream(String name) {
        InputStream in = super.getResourceAsStream(name);
        if (in == null) {
          return null;
        }
        InputStream tracked = new FilterInputStream(in) {
          @Override
          public void close() throws IOException {
            open.remove(this);
            super.close();
          }
        };
        open.add(tracked);
        return tracked;
      }
    };
    // Finding the four Shape classes makes the scan read class files to follow their supertypes.
    assertEquals(4, find(Search.forClasses().inClassLoader(loader).inPackage(FIXTURE)
        .assignableTo(Shape.class)).size());
    // An empty set shows that each stream opened during the scan was closed.
    assertEquals(Collections.emptySet(), open);
  }

  private static <T> Set<T> find(Search<T> search) {
    Set<T> found = new HashSet<T>();
    search.into(found).execute();
    return found;
  }

  private static Set<Object> set(Object... items) {
    return new HashSet<Object>(Arrays.asList(items));
  }
}
