package com.valvarel.cli.logging.model;

import java.util.List;
import java.util.Map;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.impl.Digested;

/**
 * A throwable in a log record: its type, message, stack trace and cause.
 */
public interface Thrown extends JsonDdlObject<Thrown> {
  /**
   * Mutable form of Thrown. It writes straight into a ThrownImpl until build() hands that instance
   * out.
   */
  class Builder implements org.jsonddl.JsonDdlObject.Builder<Thrown>,
      org.jsonddl.impl.Traversable<Thrown>, org.jsonddl.impl.Digested, Thrown {
    /**
     * Set by the first build(). After that, obj is null, so this builder must not be used again.
     */
    private Thrown built;
    private ThrownImpl obj;

    public Builder() {
      this(new ThrownImpl());
    }

    Builder(ThrownImpl instance) {
      obj = instance;
    }

    /**
     * Traverses with mutability on, then takes the impl behind whatever the traversal returned.
     */
    public Thrown.Builder accept(org.jsonddl.JsonDdlVisitor visitor) {
      obj =
          new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<Thrown>()
              .withValue(this)
              .withKind(org.jsonddl.model.Kind.DDL).withMutability(true).build().traverse(visitor)
              .builder().obj;
      return this;
    }

    public Thrown build() {
      // Repeated calls return the same instance, not a copy.
      if (built != null) {
        return built;
      }
      ThrownImpl toReturn = obj;
      built = toReturn;
      obj = null;
      toReturn.Cause = org.jsonddl.impl.Protected.object(toReturn.Cause);
      toReturn.StackTrace = org.jsonddl.impl.Protected.object(toReturn.StackTrace);
      return toReturn;
    }

    public Thrown.Builder builder() {
      return this;
    }

    /**
     * Copies all four properties in the same order as traverse.
     */
    public Thrown.Builder from(Thrown copyFrom) {
      withCause(copyFrom.getCause());
      withMessage(copyFrom.getMessage());
      withStackTrace(copyFrom.getStackTrace());
      withType(copyFrom.getType());
      return this;
    }

    /**
     * Fields are set by running accept with a visitor built from the map.
     */
    public Thrown.Builder from(Map<String, Object> map) {
      accept(org.jsonddl.impl.JsonMapVisitor.fromJsonMap(map));
      return this;
    }

    public java.lang.Class<Thrown> getDdlObjectType() {
      return Thrown.class;
    }

    public Thrown.Builder newInstance() {
      return new Thrown.Builder();
    }

    public java.util.Map<String, Object> toJsonObject() {
      return obj.toJsonObject();
    }

    /**
     * Mutable traversal: each property is written back with the value the visitor returns. The
     * order is cause, message, stackTrace, then type.
     */
    public Thrown.Builder traverse(org.jsonddl.JsonDdlVisitor visitor) {
      withCause(new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<Thrown>()
          .withKind(org.jsonddl.model.Kind.DDL).withLeafType(Thrown.class)
          .withMutability(true).withProperty("cause").withValue(obj.Cause).build()
          .traverse(visitor));
      withMessage(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("message").withValue(obj.Message).build()
          .traverse(visitor));
      withStackTrace(new org.jsonddl.impl.ContextImpl.ListContext.Builder<StackFrame>()
          .withKind(org.jsonddl.model.Kind.LIST)
          .withNestedKinds(java.util.Arrays.asList(org.jsonddl.model.Kind.DDL))
          .withLeafType(StackFrame.class).withMutability(true).withProperty("stackTrace")
          .withValue(obj.StackTrace).build().traverse(visitor));
      withType(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("type").withValue(obj.Type).build()
          .traverse(visitor));
      return this;
    }

    /**
     * Not cached, because the builder can still change.
     */
    public byte[] computeDigest() {
      org.jsonddl.impl.DigestVisitor v = new org.jsonddl.impl.DigestVisitor();
      accept(v);
      return v.getDigest();
    }

    public int hashCode() {
      final byte[] digest = computeDigest();
      // Mixes four digest bytes, so the digest must be at least 20 bytes long.
      return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
    }

    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Equality goes by digest alone, whatever the other object's class.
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

    /**
     * Converts the stored cause to its builder and stores that back, so edits through the returned
     * builder change this one. Returns null when no cause is set.
     */
    public Thrown.Builder getCause() {
      Thrown.Builder toReturn = obj.Cause == null ? null : obj.Cause.builder();
      obj.Cause = toReturn;
      return toReturn;
    }

    public String getMessage() {
      return obj.Message;
    }

    public List<StackFrame> getStackTrace() {
      return obj.StackTrace;
    }

    public String getType() {
      return obj.Type;
    }

    public Thrown.Builder withCause(Thrown value) {
      obj.Cause = value;
      return this;
    }

    public Thrown.Builder withMessage(String value) {
      obj.Message = value;
      return this;
    }

    public Thrown.Builder withStackTrace(List<StackFrame> value) {
      obj.StackTrace = value;
      return this;
    }

    public Thrown.Builder withType(String value) {
      obj.Type = value;
      return this;
    }
  }

  Thrown.Builder builder();

  Thrown getCause();

  String getMessage();

  List<StackFrame> getStackTrace();

  String getType();

  Thrown.Builder newInstance();
}
