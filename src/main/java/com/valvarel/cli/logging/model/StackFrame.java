/*
 * Defines one stack frame of a log record: class name, file name, method name and an Integer line
 * number. A Builder edits a StackFrameImpl in place through its with* and set* methods. build()
 * hands out that same impl and then drops it, so each builder yields one object. traverse visits
 * className, fileName, lineNumber and methodName in that order and writes each result back, which
 * is how accept, from(Map) and computeDigest read or change values through visitors. Equality and
 * hashing compare jsonddl digests.
 */
package com.valvarel.cli.logging.model;

import java.util.Map;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.impl.Digested;

public interface StackFrame extends JsonDdlObject<StackFrame> {
  class Builder implements org.jsonddl.JsonDdlObject.Builder<StackFrame>,
      org.jsonddl.impl.Traversable<StackFrame>, org.jsonddl.impl.Digested, StackFrame {
    /**
     * Remembers the first build() result, so repeated build() calls return the same StackFrame.
     */
    private StackFrame built;
    /**
     * Holds the impl being filled. build() nulls it, so the getters, with* methods and traverse
     * must run before build().
     */
    private StackFrameImpl obj;

    public Builder() {
      this(new StackFrameImpl());
    }

    Builder(StackFrameImpl instance) {
      obj = instance;
    }

    /**
     * Traverses this builder inside a mutable DDL context and keeps the object that comes back.
     * This means a visitor that substitutes a different StackFrame changes what the builder holds.
     */
    public StackFrame.Builder accept(org.jsonddl.JsonDdlVisitor visitor) {
      obj =
          new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<StackFrame>()
              .withValue(this)
              .withKind(org.jsonddl.model.Kind.DDL).withMutability(true).build().traverse(visitor)
              .builder().obj;
      return this;
    }

    public StackFrame build() {
      if (built != null) {
        return built;
      }
      // No copy is taken: the caller receives the very impl that the with* calls wrote into.
      StackFrameImpl toReturn = obj;
      built = toReturn;
      obj = null;
      return toReturn;
    }

    public StackFrame.Builder builder() {
      return this;
    }

    /**
     * Copies each value through the with* setters, so a null lineNumber stays null in the copy.
     */
    public StackFrame.Builder from(StackFrame copyFrom) {
      withClassName(copyFrom.getClassName());
      withFileName(copyFrom.getFileName());
      withLineNumber(copyFrom.getLineNumber());
      withMethodName(copyFrom.getMethodName());
      return this;
    }

    /**
     * Populates this builder by visiting it with the visitor that JsonMapVisitor makes from the
     * given map.
     */
    public StackFrame.Builder from(Map<String, Object> map) {
      accept(org.jsonddl.impl.JsonMapVisitor.fromJsonMap(map));
      return this;
    }

    public java.lang.Class<StackFrame> getDdlObjectType() {
      return StackFrame.class;
    }

    public StackFrame.Builder newInstance() {
      return new StackFrame.Builder();
    }

    public java.util.Map<String, Object> toJsonObject() {
      return obj.toJsonObject();
    }

    /**
     * The value each visit returns replaces the stored value, so a visitor can rewrite any of the
     * four properties.
     */
    public StackFrame.Builder traverse(org.jsonddl.JsonDdlVisitor visitor) {
      withClassName(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("className").withValue(obj.ClassName).build()
          .traverse(visitor));
      withFileName(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("fileName").withValue(obj.FileName).build()
          .traverse(visitor));
      // lineNumber is the only INTEGER leaf. It is null until set, and that null is passed to the
      // visitor as is.
      withLineNumber(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<Integer>()
          .withKind(org.jsonddl.model.Kind.INTEGER).withLeafType(Integer.class)
          .withMutability(true).withProperty("lineNumber").withValue(obj.LineNumber).build()
          .traverse(visitor));
      withMethodName(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("methodName").withValue(obj.MethodName).build()
          .traverse(visitor));
      return this;
    }

    /**
     * Recomputed on every call, since the builder's values can still change between calls.
     */
    public byte[] computeDigest() {
      org.jsonddl.impl.DigestVisitor v = new org.jsonddl.impl.DigestVisitor();
      accept(v);
      return v.getDigest();
    }

    /**
     * ORs digest[0] << 3, digest[1] << 2, digest[18] << 1 and digest[19], so the digest must have
     * at least 20 bytes. For example, bytes 0, 0, 1 and 1 give 0 | 0 | 2 | 1 = 3. A negative byte
     * sign-extends and sets the high bits.
     */
    public int hashCode() {
      final byte[] digest = computeDigest();
      return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
    }

    /**
     * Equality holds against any Digested instance whose digest matches byte by byte over this
     * digest's length, regardless of its class.
     */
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
      return obj.ClassName;
    }

    public String getFileName() {
      return obj.FileName;
    }

    public Integer getLineNumber() {
      return obj.LineNumber;
    }

    public String getMethodName() {
      return obj.MethodName;
    }

    public void setClassName(String value) {
      withClassName(value);
    }

    public void setFileName(String value) {
      withFileName(value);
    }

    /**
     * Delegates to withLineNumber, so a null value is stored as is.
     */
    public void setLineNumber(Integer value) {
      withLineNumber(value);
    }

    public void setMethodName(String value) {
      withMethodName(value);
    }

    public StackFrame.Builder withClassName(String value) {
      obj.ClassName = value;
      return this;
    }

    public StackFrame.Builder withFileName(String value) {
      obj.FileName = value;
      return this;
    }

    public StackFrame.Builder withLineNumber(Integer value) {
      obj.LineNumber = value;
      return this;
    }

    public StackFrame.Builder withMethodName(String value) {
      obj.MethodName = value;
      return this;
    }
  }

  StackFrame.Builder builder();

  String getClassName();

  String getFileName();

  Integer getLineNumber();

  String getMethodName();

  StackFrame.Builder newInstance();
}
