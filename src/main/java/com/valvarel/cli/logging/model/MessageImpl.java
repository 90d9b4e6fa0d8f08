/*
 * Stores one message's eight values in package-visible fields written by Message.Builder, and is
 * the object that builder hands out. Its traverse visits level, name, message, threadName,
 * threadId, thrown, timestamp and uuid in that order, using contexts not marked mutable and
 * discarding each result. The first computeDigest call caches the digest, and hashCode and equals
 * derive from it. equals accepts any Digested object. getThrown returns the stored Thrown as is,
 * unlike the builder's version.
 */
package com.valvarel.cli.logging.model;

import java.util.Map;

import org.jsonddl.JsonDdlVisitor;
import org.jsonddl.impl.ContextImpl.ObjectContext;
import org.jsonddl.impl.ContextImpl.ValueContext;
import org.jsonddl.impl.DigestVisitor;
import org.jsonddl.impl.Digested;
import org.jsonddl.impl.JsonMapVisitor;
import org.jsonddl.impl.Traversable;
import org.jsonddl.model.Kind;

class MessageImpl implements Traversable<Message>, Digested, Message {
  /**
   * Cached after the first computeDigest call and never reset; nothing in this class writes the
   * value fields.
   */
  private byte[] digest;

  Level Level;
  String Name;
  String Message;
  String ThreadName;
  String ThreadId;
  Thrown Thrown;
  String Timestamp;
  String Uuid;

  protected MessageImpl() {
  }

  public Class<Message> getDdlObjectType() {
    return Message.class;
  }

  @Override
  public Message accept(final JsonDdlVisitor visitor) {
    return new ObjectContext.Builder<Message>().withValue(this).withKind(Kind.DDL).build()
        .traverse(visitor);
  }

  @Override
  public Message.Builder builder() {
    // Copies every field by reference into a fresh builder, so the Thrown instance is shared
    // rather than cloned.
    return newInstance().from(this);
  }

  @Override
  public Message.Builder newInstance() {
    return new Message.Builder();
  }

  public Map<String, Object> toJsonObject() {
    return JsonMapVisitor.toJsonObject(this);
  }

  @Override
  public Message traverse(final JsonDdlVisitor visitor) {
    // Same property order as Message.Builder.traverse; keep the two aligned so a message and its
    // builder are visited alike.
    new ValueContext.Builder<Level>().withKind(Kind.ENUM).withLeafType(Level.class)
        .withProperty("level").withValue(Level).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("name").withValue(Name).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("message").withValue(Message).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("threadName").withValue(ThreadName).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("threadId").withValue(ThreadId).build().traverse(visitor);

    new ObjectContext.Builder<Thrown>().withKind(Kind.DDL).withLeafType(Thrown.class)
        .withProperty("thrown").withValue(Thrown).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("timestamp").withValue(Timestamp).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("uuid").withValue(Uuid).build().traverse(visitor);
    return this;
  }

  public byte[] computeDigest() {
    if (digest == null) {
      // Stored before the traversal so that a re-entrant call returns this empty array instead of
      // recursing.
      digest = new byte[0];
      final DigestVisitor v = new DigestVisitor();
      accept(v);
      digest = v.getDigest();
    }
    return digest;
  }

  @Override
  public int hashCode() {
    computeDigest();
    // For example, digest bytes 0, 0, 4, 1 give 0|0|8|1 = 9.
    return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Digested)) {
      return false;
    }
    // Equality rests on digest bytes alone, so a built message and a builder holding equal values
    // compare equal.
    final byte[] d1 = computeDigest();
    final byte[] d2 = ((Digested) o).computeDigest();
    for (int i = 0, j = d1.length; i < j; ++i) {
      if (d1[i] != d2[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return JsonMapVisitor.toString(this);
  }

  public Level getLevel() {
    return Level;
  }

  public String getName() {
    return Name;
  }

  public String getMessage() {
    return Message;
  }

  public String getThreadName() {
    return ThreadName;
  }

  public String getThreadId() {
    return ThreadId;
  }

  /**
   * Returns the stored object unchanged, with no conversion to a builder.
   */
  public Thrown getThrown() {
    return Thrown;
  }

  public String getTimestamp() {
    return Timestamp;
  }

  public String getUuid() {
    return Uuid;
  }

}
