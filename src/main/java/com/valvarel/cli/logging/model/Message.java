/*
 * Defines a log message with eight properties and a mutable Builder that fills a MessageImpl and
 * then hands out that same instance from build(). The builder and the implementation both expose
 * the properties through a jsonddl traverse that visits them in one fixed order. Map import and
 * the DigestVisitor digest behind equals and hashCode both run through that traversal. A builder
 * is usable only until build(): build nulls its working instance, so any later getter or setter on
 * it throws NullPointerException, while build itself keeps returning the cached result.
 */
package com.valvarel.cli.logging.model;

import java.util.Map;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.JsonDdlVisitor;
import org.jsonddl.impl.ContextImpl.ObjectContext;
import org.jsonddl.impl.ContextImpl.ValueContext;
import org.jsonddl.impl.DigestVisitor;
import org.jsonddl.impl.Digested;
import org.jsonddl.impl.JsonMapVisitor;
import org.jsonddl.impl.Protected;
import org.jsonddl.impl.Traversable;
import org.jsonddl.model.Kind;

public interface Message extends JsonDdlObject<Message> {
  /**
   * Builder also implements Message, so a half-filled builder can be read wherever a Message is
   * expected, and it compares by digest with built messages.
   */
  static class Builder implements JsonDdlObject.Builder<Message>, Traversable<Message>, Digested,
      Message {
    /**
     * Result of the first build(); every later build() call returns it unchanged.
     */
    private Message built;

    /**
     * Working instance that every with* and get* call reads or writes; it is null after build().
     */
    private MessageImpl obj;

    public Builder() {
      this(new MessageImpl());
    }

    Builder(final MessageImpl instance) {
      this.obj = instance;
    }

    @Override
    public Message.Builder accept(final JsonDdlVisitor visitor) {
      // Runs the visitor over this builder inside a mutable DDL context, then takes as the working
      // instance the MessageImpl held by the builder of whatever the traversal returns.
      obj = new ObjectContext.Builder<Message>().withValue(this).withKind(Kind.DDL)
          .withMutability(Boolean.TRUE).build().traverse(visitor).builder().obj;
      return this;
    }

    @Override
    public Message build() {
      if (built != null) {
        return built;
      }
      // Hands out the very instance this builder filled, without copying it, and drops the
      // builder's reference so the instance can no longer be changed through this builder.
      final MessageImpl toReturn = obj;
      built = toReturn;
      obj = null;
      // Only the nested Thrown goes through Protected.object; the other properties are strings and
      // an enum.
      toReturn.Thrown = Protected.object(toReturn.Thrown);
      return toReturn;
    }

    public Message.Builder builder() {
      return this;
    }

    @Override
    public Message.Builder from(final Message copyFrom) {
      withLevel(copyFrom.getLevel());
      withName(copyFrom.getName());
      withMessage(copyFrom.getMessage());
      withThreadName(copyFrom.getThreadName());
      withThreadId(copyFrom.getThreadId());
      withThrown(copyFrom.getThrown());
      withTimestamp(copyFrom.getTimestamp());
      withUuid(copyFrom.getUuid());
      return this;
    }

    @Override
    public Message.Builder from(final Map<String, Object> map) {
      accept(JsonMapVisitor.fromJsonMap(map));
      return this;
    }

    public Class<Message> getDdlObjectType() {
      return Message.class;
    }

    @Override
    public Message.Builder newInstance() {
      return new Message.Builder();
    }

    public Map<String, Object> toJsonObject() {
      return obj.toJsonObject();
    }

    @Override
    public Message.Builder traverse(final JsonDdlVisitor visitor) {
      // Visits properties in the same order as MessageImpl.traverse and writes each context's
      // result back through the matching with* call, which lets a visitor replace values. Keep
      // both orders aligned when adding a property so that a builder and its built message are
      // visited alike.
      withLevel(new ValueContext.Builder<Level>().withKind(Kind.ENUM).withLeafType(Level.class)
          .withMutability(Boolean.TRUE).withProperty("level").withValue(obj.Level).build()
          .traverse(visitor));

      withName(new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
          .withMutability(Boolean.TRUE).withProperty("name").withValue(obj.Name).build()
          .traverse(visitor));

      withMessage(new ValueContext.Builder<String>().withKind(Kind.STRING)
          .withLeafType(String.class).withMutability(Boolean.TRUE).withProperty("message")
          .withValue(obj.Message).build().traverse(visitor));

      withThreadName(new ValueContext.Builder<String>().withKind(Kind.STRING)
          .withLeafType(String.class).withMutability(Boolean.TRUE).withProperty("threadName")
          .withValue(obj.ThreadName).build().traverse(visitor));

      withThreadId(new ValueContext.Builder<String>().withKind(Kind.STRING)
          .withLeafType(String.class).withMutability(Boolean.TRUE).withProperty("threadId")
          .withValue(obj.ThreadId).build().traverse(visitor));

      // Thrown is the only nested DDL object, so it gets an ObjectContext instead of a
      // ValueContext.
      withThrown(new ObjectContext.Builder<Thrown>().withKind(Kind.DDL)
          .withLeafType(Thrown.class).withMutability(Boolean.TRUE).withProperty("thrown")
          .withValue(obj.Thrown).build().traverse(visitor));

      withTimestamp(new ValueContext.Builder<String>().withKind(Kind.STRING)
          .withLeafType(String.class).withMutability(Boolean.TRUE).withProperty("timestamp")
          .withValue(obj.Timestamp).build().traverse(visitor));

      withUuid(new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
          .withMutability(Boolean.TRUE).withProperty("uuid").withValue(obj.Uuid).build()
          .traverse(visitor));
      return this;
    }

    /**
     * Recomputed on every call, unlike the cached digest in MessageImpl, because the builder's
     * values may still change.
     */
    public byte[] computeDigest() {
      final DigestVisitor v = new DigestVisitor();
      accept(v);
      return v.getDigest();
    }

    @Override
    public int hashCode() {
      final byte[] digest = computeDigest();
      // Mixes four digest bytes, so the digest must be at least twenty bytes long. Bytes are
      // sign-extended before the shift: bytes 1, 2, 0, 3 give 8|8|0|3 = 11, while a last byte of
      // -1 makes the whole result -1.
      return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Any Digested object can compare equal, so a builder equals its built message or any
      // MessageImpl with the same values.
      if (!(o instanceof Digested)) {
        return false;
      }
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
      return obj.Level;
    }

    public String getName() {
      return obj.Name;
    }

    public String getMessage() {
      return obj.Message;
    }

    public String getThreadName() {
      return obj.ThreadName;
    }

    public String getThreadId() {
      return obj.ThreadId;
    }

    /**
     * Converts the stored Thrown to its builder and stores that back, so edits through the
     * returned builder change this message. Returns null when no Thrown is set.
     */
    public Thrown.Builder getThrown() {
      Thrown.Builder toReturn = obj.Thrown == null ? null : obj.Thrown.builder();
      obj.Thrown = toReturn;
      return toReturn;
    }

    public String getTimestamp() {
      return obj.Timestamp;
    }

    public String getUuid() {
      return obj.Uuid;
    }

    /**
     * Bean-style setters delegate to the with* methods and drop their fluent return value.
     */
    public void setLevel(Level value) {
      withLevel(value);
    }

    public void setName(String value) {
      withName(value);
    }

    public void setMessage(String value) {
      withMessage(value);
    }

    public void setThreadName(String value) {
      withThreadName(value);
    }

    public void setThreadId(String value) {
      withThreadId(value);
    }

    public void setThrown(Thrown value) {
      withThrown(value);
    }

    public void setTimestamp(String value) {
      withTimestamp(value);
    }

    public void setUuid(String value) {
      withUuid(value);
    }

    public Message.Builder withLevel(Level value) {
      obj.Level = value;
      return this;
    }

    public Message.Builder withName(String value) {
      obj.Name = value;
      return this;
    }

    public Message.Builder withMessage(String value) {
      obj.Message = value;
      return this;
    }

    public Message.Builder withThreadName(String value) {
      obj.ThreadName = value;
      return this;
    }

    public Message.Builder withThreadId(String value) {
      obj.ThreadId = value;
      return this;
    }

    /**
     * Stores the reference as given, so later edits to a Thrown.Builder passed here show up in
     * this message.
     */
    public Message.Builder withThrown(Thrown value) {
      obj.Thrown = value;
      return this;
    }

    public Message.Builder withTimestamp(String value) {
      obj.Timestamp = value;
      return this;
    }

    public Message.Builder withUuid(String value) {
      obj.Uuid = value;
      return this;
    }
  }

  /**
   * A built message copies its values into a new builder; a builder returns itself.
   */
  Builder builder();
  
  Level getLevel();

  String getMessage();

  String getName();

  String getThreadId();

  String getThreadName();

  Thrown getThrown();

  String getTimestamp();

  String getUuid();

  /**
   * Returns a fresh, empty Builder in both implementations shown.
   */
  Builder newInstance();
}
