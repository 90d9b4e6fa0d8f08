/*
 * Matches fields: every declared field is screened by its declared type and access flags first.
 * Only fields that pass both get a visitor that collects their annotations, and a field is
 * recorded when its visit ends with the annotation filter met. The field is then looked up by name
 * on the class whose name the header supplied.
 */
package com.valvarel.cli.classpath;

import java.lang.reflect.Field;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.EmptyVisitor;

/**
 * Locates fields.
 */
class FieldSearch extends Search<Field> {
  @Override
  protected ClassVisitor getVisitor() {
    return new ClassAdapter(new EmptyVisitor()) {
      private Type currentType;

      @Override
      public void visit(int version, int access, String name, String signature, String superName,
          String[] interfaces) {
        currentType = Type.getObjectType(name);
      }

      // The field's own descriptor is tested, so a primitive field such as an int has no
      // supertypes and passes only an assignable filter of exactly int.
      @Override
      public FieldVisitor visitField(int access, final String fieldName, String desc,
          String signature, Object value) {
        if (testAssignable(Type.getType(desc)) && testModifiers(access)) {
          return new FieldVisitor() {
            private boolean matches = testAnnotation(null);

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
              matches |= testAnnotation(desc);
              return null;
            }

            @Override
            public void visitAttribute(Attribute attribute) {
            }

            @Override
            public void visitEnd() {
              if (matches) {
                getAccumulator().add(loadField(currentType, fieldName));
              }
            }
          };
        }
        // Returning null here means this field's annotations are never visited.
        return null;
      }
    };
  }

  @Override
  protected FieldSearch newInstance() {
    return new FieldSearch();
  }
}
