/*
 * Matches methods: every declared method other than constructors and static initializers is
 * screened by return type and access flags. Methods that pass get a visitor that gathers
 * annotations and records the method when its visit ends. The method is resolved reflectively from
 * its name and the parameter types decoded from its descriptor.
 */
package com.valvarel.cli.classpath;

import java.lang.reflect.Method;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Locates methods.
 */
class MethodSearch extends Search<Method> {
  @Override
  protected ClassVisitor getVisitor() {
    return new ClassAdapter(new EmptyVisitor()) {
      private Type currentType;

      @Override
      public void visit(int version, int access, String name, String signature, String superName,
          String[] interfaces) {
        currentType = Type.getObjectType(name);
      }

      @Override
      public MethodVisitor visitMethod(int access, final String methodName, final String methodDesc,
          String signature, String[] exceptions) {
        // The return type comes from the descriptor, so for a descriptor of (I)Ljava/lang/String;
        // the assignable filter is tested against String and its supertypes.
        Type returnType = new org.objectweb.asm.commons.Method(methodName, methodDesc).getReturnType();
        if ("<clinit>".equals(methodName) || "<init>".equals(methodName)
            || !testAssignable(returnType) || !testModifiers(access)) {
          return null;
        }

        return new MethodAdapter(new EmptyVisitor()) {
          // This starts true only when no annotation filter is set; otherwise a matching
          // annotation must switch it on.
          private boolean matches = testAnnotation(null);

          @Override
          public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            matches |= testAnnotation(desc);
            return null;
          }

          @Override
          public void visitEnd() {
            if (matches) {
              getAccumulator().add(loadMethod(currentType, methodName, methodDesc));
            }
          }
        };
      }
    };
  }

  @Override
  protected MethodSearch newInstance() {
    return new MethodSearch();
  }
}
