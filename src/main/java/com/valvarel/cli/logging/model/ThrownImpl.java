/*
 * Holds the four properties of a thrown value for reading, after Thrown.Builder has filled them.
 * Traversal visits cause, message, stackTrace and type in that order and writes nothing back.
 * builder() copies the properties out for editing. The digest is computed once through accept with
 * a DigestVisitor, and hashCode and equals are derived from it.
 */
package com.valvarel.cli.logging.model;

import java.util.List;

import org.jsonddl.impl.Digested;

/**
 * Instance that Thrown.Builder fills and build() returns. The fields are package-private so the
 * builder can write them directly.
 */
class ThrownImpl implements org.jsonddl.impl.Traversable<Thrown>, org.jsonddl.impl.Digested,
    Thrown {
  /**
   * Null until computeDigest first runs, then kept, so it reflects the fields as they stood at
   * that call.
   */
  private byte[] digest;
  Thrown Cause;

  java.lang.String Message;

  List<StackFrame> StackTrace;

  java.lang.String Type;

  protected ThrownImpl() {
  }

  public java.lang.Class<Thrown> getDdlObjectType() {
    return Thrown.class;
  }

  public Thrown accept(org.jsonddl.JsonDdlVisitor visitor) {
    return new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<Thrown>().withValue(this)
        .withKind(org.jsonddl.model.Kind.DDL).build().traverse(visitor);
  }

  /**
   * Goes through from(), so the new builder shares the cause and the stack trace list by reference
   * but replacing them leaves this instance unchanged.
   */
  public Thrown.Builder builder() {
    return newInstance().from(this);
  }

  public Thrown.Builder newInstance() {
    return new Thrown.Builder();
  }

  public java.util.Map<String, Object> toJsonObject() {
    return org.jsonddl.impl.JsonMapVisitor.toJsonObject(this);
  }

  /**
   * Each property context's result is dropped and this is returned, so a visitor can read
   * properties but not replace them here.
   */
  public Thrown traverse(org.jsonddl.JsonDdlVisitor visitor) {
    new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<Thrown>()
        .withKind(org.jsonddl.model.Kind.DDL).withLeafType(Thrown.class).withProperty("cause")
        .withValue(Cause).build().traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
        .withProperty("message").withValue(Message).build().traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ListContext.Builder<StackFrame>()
        .withKind(org.jsonddl.model.Kind.LIST)
        .withNestedKinds(java.util.Arrays.asList(org.jsonddl.model.Kind.DDL))
        .withLeafType(StackFrame.class).withProperty("stackTrace").withValue(StackTrace).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class).withProperty("type")
        .withValue(Type).build().traverse(visitor);
    return this;
  }

  public byte[] computeDigest() {
    // Cached after the first call; the empty placeholder stops a re-entrant call from looping.
    if (digest == null) {
      digest = new byte[0];
      org.jsonddl.impl.DigestVisitor v = new org.jsonddl.impl.DigestVisitor();
      accept(v);
      digest = v.getDigest();
    }
    return digest;
  }

  public int hashCode() {
    // Called only to fill the field. Indices 18 and 19 need a digest of 20 or more bytes; bytes 1,
    // 0, 0, 2 at 0, 1, 18, 19 give 8|0|0|2 = 10.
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
    // Bounded by this digest's length, so the other digest must be at least as long.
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

  public Thrown getCause() {
    return Cause;
  }

  public String getMessage() {
    return Message;
  }

  public List<StackFrame> getStackTrace() {
    return StackTrace;
  }

  public String getType() {
    return Type;
  }
}
