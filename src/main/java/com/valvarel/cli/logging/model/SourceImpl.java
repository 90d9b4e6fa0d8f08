/*
 * Holds the built, read-only form of a Source. Its four property fields are package-private so
 * that Source.Builder can fill them, while this class exposes only getters. Traversal passes each
 * value through non-mutable contexts and ignores what comes back. The jsonddl digest is computed
 * once and then reused by hashCode and equals.
 */
package com.valvarel.cli.logging.model;

import org.jsonddl.impl.Digested;

class SourceImpl implements org.jsonddl.impl.Traversable<Source>, org.jsonddl.impl.Digested, Source {
  /**
   * Filled lazily by computeDigest, and null means it has not been computed yet.
   */
  private byte[] digest;
  java.lang.String Environment;

  java.lang.String Hostname;

  java.lang.String ProcessName;

  java.lang.String ProcessUuid;

  protected SourceImpl() {
  }

  public java.lang.Class<Source> getDdlObjectType() {
    return Source.class;
  }

  /**
   * Unlike the builder's accept, this context is not marked mutable, and the traversal result is
   * returned rather than stored.
   */
  public Source accept(org.jsonddl.JsonDdlVisitor visitor) {
    return new org.jsonddl.impl.ContextImpl.ObjectContext.Builder<Source>().withValue(this)
        .withKind(org.jsonddl.model.Kind.DDL).build().traverse(visitor);
  }

  /**
   * Returns a new builder over a fresh SourceImpl holding copied values, so editing that builder
   * leaves this object untouched.
   */
  public Source.Builder builder() {
    return newInstance().from(this);
  }

  public Source.Builder newInstance() {
    return new Source.Builder();
  }

  public java.util.Map<String, Object> toJsonObject() {
    return org.jsonddl.impl.JsonMapVisitor.toJsonObject(this);
  }

  /**
   * Uses the same property order as Source.Builder.traverse, but drops any value the visitor
   * returns.
   */
  public Source traverse(org.jsonddl.JsonDdlVisitor visitor) {
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("environment").withValue(Environment).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("hostname").withValue(Hostname).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("processName").withValue(ProcessName).build()
        .traverse(visitor);
    new org.jsonddl.impl.ContextImpl.ValueContext.Builder<String>()
        .withKind(org.jsonddl.model.Kind.STRING)
        .withLeafType(String.class).withProperty("processUuid").withValue(ProcessUuid).build()
        .traverse(visitor);
    return this;
  }

  public byte[] computeDigest() {
    if (digest == null) {
      // Setting an empty array first means that a computeDigest call made while accept is running
      // sees a non-null digest. It returns the empty array instead of starting another visit.
      digest = new byte[0];
      org.jsonddl.impl.DigestVisitor v = new org.jsonddl.impl.DigestVisitor();
      accept(v);
      digest = v.getDigest();
    }
    return digest;
  }

  public int hashCode() {
    // Called only to make sure the digest field is filled before the next line reads it.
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

  public String getEnvironment() {
    return Environment;
  }

  public String getHostname() {
    return Hostname;
  }

  public String getProcessName() {
    return ProcessName;
  }

  public String getProcessUuid() {
    return ProcessUuid;
  }
}
