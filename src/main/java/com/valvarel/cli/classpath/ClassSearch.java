/*
 * Matches whole classes: for each class read by the scan, the class's own type is checked against
 * the assignable filter, its access flags against the modifier filter, and its annotations against
 * the annotation filter. The class is loaded and recorded only once visiting it has ended.
 */
package com.valvarel.cli.classpath;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Locates classes.
 */
class ClassSearch extends Search<Class<?>> {
  /**
   * The flags are per class and reset in visit.
   */
  @Override
  protected ClassVisitor getVisitor() {
    return new ClassAdapter(new EmptyVisitor()) {
      private Type currentType;
      boolean assignableTest;
      boolean annotationTest = testAnnotation(null);
      boolean modifiersTest;

      // Called with the class header before any annotation callback, so the flags are recomputed
      // here from this class's own name and access flags.
      @Override
      public void visit(int version, int access, String name, String signature, String superName,
          String[] interfaces) {
        currentType = Type.getObjectType(name);
        assignableTest = testAssignable(currentType);
        annotationTest = testAnnotation(null);
        modifiersTest = testModifiers(access);
      }

      @Override
      public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        annotationTest |= testAnnotation(desc);
        return null;
      }

      @Override
      public void visitEnd() {
        // All three filters must pass, and a filter left unset always passes.
        if (assignableTest && annotationTest && modifiersTest) {
          getAccumulator().add(load(currentType));
        }
      }
    };
  }

  @Override
  protected ClassSearch newInstance() {
    return new ClassSearch();
  }
}
