/*
 * Holds the finished, read-only StackFrame that Source-style builders fill through package-private
 * fields. The protected constructor leaves every value null until StackFrame.Builder writes them.
 * Traversal exposes the four properties in the builder's order but ignores any replacements. The
 * digest is computed at most once and backs both hashCode and equals.
 */
package com.valvarel.cli.logging.model;

import org.jsonddl.impl.Digested;

class StackFrameImpl implements org.jsonddl.impl.Traversable<StackFrame>, org.jsonddl.impl.Digested, StackFrame {
  /**
   * Stays null until the first computeDigest call stores the visitor's digest here.
   */
  private byte[] digest;
  java.lang.String ClassName;

  java.lang.String FileName;

  java.lang.Integer LineNumber;

  java.lang.String MethodName;

  protected StackFrameImpl() {
  }

  public java.lang.Class<StackFrame> getDdlObjectType() {
    return StackFrame.class;
  }

  /**
   * Uses a non-mutable object context and returns the traversal's result without keeping it.
   */
  public StackFrame accept(org.jsonddl.JsonDdlVisitor visitor) {
    return new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<StackFrame>()
        .withValue(this)
        .withKind(org.jsonddl.model.Kind.DDL).build().traverse(visitor);
  }

  /**
   * Copies the values into a builder over a new impl, so changes made through that builder never
   * reach this instance.
   */
  public StackFrame.Builder builder() {
    return newInstance().from(this);
  }

  public StackFrame.Builder newInstance() {
    return new StackFrame.Builder();
  }

  public java.util.Map<String, Object> toJsonObject() {
    return org.jsonddl.impl.JsonMapVisitor.toJsonObject(this);
  }

  /**
   * Each property, including the Integer lineNumber, goes to the visitor in a context without
   * mutability. Whatever comes back is discarded.
   */
  public StackFrame traverse(org.jsonddl.JsonDdlVisitor visitor) {
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("className").withValue(ClassName).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("fileName").withValue(FileName).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<Integer>()
        .withKind(org.jsonddl.model.Kind.INTEGER)
        .withLeafType(Integer.class).withProperty("lineNumber").withValue(LineNumber).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("methodName").withValue(MethodName).build()
        .traverse(visitor);
    return this;
  }

  public byte[] computeDigest() {
    if (digest == null) {
      // The empty placeholder stops recursion: a nested computeDigest call during accept returns
      // the empty array rather than visiting again.
      digest = new byte[0];
      org.jsonddl.impl.DigestVisitor v = new org.jsonddl.impl.DigestVisitor();
      accept(v);
      digest = v.getDigest();
    }
    return digest;
  }

  public int hashCode() {
    // Makes sure the digest field is populated, because the expression below reads the field
    // directly.
    computeDigest();
    return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Digested)) {
      return false;
    }
    byte[] d1 = computeDigest();
    byte[] d2 = ((Digested) o).computeDigest();
    for (int i = 0, j = d1.length; i < j; i++) {
      if (d1[i] != d2[i]) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    return org.jsonddl.impl.JsonMapVisitor.toString(this);
  }

  public String getClassName() {
    return ClassName;
  }

  public String getFileName() {
    return FileName;
  }

  public Integer getLineNumber() {
    return LineNumber;
  }

  public String getMethodName() {
    return MethodName;
  }
}
