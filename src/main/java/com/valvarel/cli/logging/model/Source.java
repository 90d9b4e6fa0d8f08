/*
 * Defines where a log record comes from as four string properties, with a mutable Builder that
 * edits a SourceImpl in place. The Builder's with* and set* methods write straight into the held
 * SourceImpl's fields. build() hands out that same object and then drops it, so one builder yields
 * one object. traverse writes each visited value back, and accept, from(Map) and computeDigest all
 * work by running a visitor through it. Equality and hashing compare jsonddl digests, not fields.
 */
package com.valvarel.cli.logging.model;

import java.util.Map;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.impl.Digested;

public interface Source extends JsonDdlObject<Source> {
  class Builder implements org.jsonddl.JsonDdlObject.Builder<Source>,
      org.jsonddl.impl.Traversable<Source>, org.jsonddl.impl.Digested, Source {
    /**
     * Caches the result of the first build() call, so any later build() call returns this same
     * object.
     */
    private Source built;
    /**
     * Holds the object under construction. build() sets it to null, and after that only build()
     * may be called on this builder.
     */
    private SourceImpl obj;

    public Builder() {
      this(new SourceImpl());
    }

    Builder(SourceImpl instance) {
      obj = instance;
    }

    /**
     * Wraps this builder in a mutable DDL object context and traverses it with the visitor. It
     * then keeps the object the traversal returns as the new obj, so a visitor can replace the
     * whole value and not only its properties.
     */
    public Source.Builder accept(org.jsonddl.JsonDdlVisitor visitor) {
      obj =
          new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<Source>().withValue(this)
              .withKind(org.jsonddl.model.Kind.DDL).withMutability(true).build().traverse(visitor)
              .builder().obj;
      return this;
    }

    public Source build() {
      if (built != null) {
        return built;
      }
      // Hands out obj itself without copying it. Clearing obj afterwards keeps this builder from
      // altering the object it has handed out.
      SourceImpl toReturn = obj;
      built = toReturn;
      obj = null;
      return toReturn;
    }

    public Source.Builder builder() {
      return this;
    }

    /**
     * Copies the four values one by one through the with* setters, so null values are copied as
     * null.
     */
    public Source.Builder from(Source copyFrom) {
      withEnvironment(copyFrom.getEnvironment());
      withHostname(copyFrom.getHostname());
      withProcessName(copyFrom.getProcessName());
      withProcessUuid(copyFrom.getProcessUuid());
      return this;
    }

    /**
     * Fills this builder from a JSON-style map by running the visitor that JsonMapVisitor builds
     * from that map.
     */
    public Source.Builder from(Map<String, Object> map) {
      accept(org.jsonddl.impl.JsonMapVisitor.fromJsonMap(map));
      return this;
    }

    public java.lang.Class<Source> getDdlObjectType() {
      return Source.class;
    }

    public Source.Builder newInstance() {
      return new Source.Builder();
    }

    public java.util.Map<String, Object> toJsonObject() {
      return obj.toJsonObject();
    }

    /**
     * Visits the properties in a fixed order: environment, hostname, processName, processUuid.
     * Each value sits in a mutable string context, and whatever the visit returns is stored back
     * through the matching with* setter, so a visitor can rewrite any value.
     */
    public Source.Builder traverse(org.jsonddl.JsonDdlVisitor visitor) {
      withEnvironment(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("environment").withValue(obj.Environment).build()
          .traverse(visitor));
      withHostname(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("hostname").withValue(obj.Hostname).build()
          .traverse(visitor));
      withProcessName(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("processName").withValue(obj.ProcessName).build()
          .traverse(visitor));
      withProcessUuid(new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
          .withKind(org.jsonddl.model.Kind.STRING).withLeafType(String.class)
          .withMutability(true).withProperty("processUuid").withValue(obj.ProcessUuid).build()
          .traverse(visitor));
      return this;
    }

    /**
     * The digest is not cached here because the builder stays mutable. Each call runs a fresh
     * DigestVisitor over the current values.
     */
    public byte[] computeDigest() {
      org.jsonddl.impl.DigestVisitor v = new org.jsonddl.impl.DigestVisitor();
      accept(v);
      return v.getDigest();
    }

    /**
     * Combines digest bytes 0, 1, 18 and 19 into an int, so the digest must be at least 20 bytes
     * long. The bytes are sign-extended. For example, bytes 1, 2, 3 and 4 give 8 | 8 | 6 | 4 = 14,
     * but a value of -1 at index 19 makes the result -1.
     */
    public int hashCode() {
      final byte[] digest = computeDigest();
      return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
    }

    /**
     * Any Digested object can compare equal, whatever its type. The loop checks bytes only up to
     * the length of this object's digest.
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

    public String getEnvironment() {
      return obj.Environment;
    }

    public String getHostname() {
      return obj.Hostname;
    }

    public String getProcessName() {
      return obj.ProcessName;
    }

    public String getProcessUuid() {
      return obj.ProcessUuid;
    }

    /**
     * These bean-style setters just delegate to the chaining with* methods.
     */
    public void setEnvironment(String value) {
      withEnvironment(value);
    }

    public void setHostname(String value) {
      withHostname(value);
    }

    public void setProcessName(String value) {
      withProcessName(value);
    }

    public void setProcessUuid(String value) {
      withProcessUuid(value);
    }

    public Source.Builder withEnvironment(String value) {
      obj.Environment = value;
      return this;
    }

    public Source.Builder withHostname(String value) {
      obj.Hostname = value;
      return this;
    }

    public Source.Builder withProcessName(String value) {
      obj.ProcessName = value;
      return this;
    }

    public Source.Builder withProcessUuid(String value) {
      obj.ProcessUuid = value;
      return this;
    }
  }

  Source.Builder builder();

  String getEnvironment();

  String getHostname();

  String getProcessName();

  String getProcessUuid();

  Source.Builder newInstance();
}
