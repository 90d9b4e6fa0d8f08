/*
 * Defines a bundle that groups a list of Messages with one Source and a uuid. Its Builder follows
 * the same life cycle as Message.Builder: it fills a MessageBundleImpl, build() hands out and
 * caches that instance, and the working instance is dropped afterwards. Properties are visited in
 * the order messages, source, uuid, as a list of DDL objects, a DDL object and a string. Map
 * import and the digest run through that traversal. addMessages creates the list lazily and copies
 * it when the current list refuses additions.
 */
package com.valvarel.cli.logging.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsonddl.JsonDdlObject;
import org.jsonddl.JsonDdlVisitor;
import org.jsonddl.impl.ContextImpl.ListContext;
import org.jsonddl.impl.ContextImpl.ObjectContext;
import org.jsonddl.impl.ContextImpl.ValueContext;
import org.jsonddl.impl.DigestVisitor;
import org.jsonddl.impl.Digested;
import org.jsonddl.impl.JsonMapVisitor;
import org.jsonddl.impl.Protected;
import org.jsonddl.impl.Traversable;
import org.jsonddl.model.Kind;

public interface MessageBundle extends JsonDdlObject<MessageBundle> {
  /**
   * The builder implements MessageBundle itself, so it can be read as a bundle and compared by
   * digest with built bundles.
   */
  static class Builder implements JsonDdlObject.Builder<MessageBundle>,
      Traversable<MessageBundle>, Digested, MessageBundle {
    private MessageBundle built;

    private MessageBundleImpl obj;

    public Builder() {
      this(new MessageBundleImpl());
    }

    Builder(final MessageBundleImpl instance) {
      this.obj = instance;
    }

    @Override
    public MessageBundle.Builder accept(final JsonDdlVisitor visitor) {
      obj = new ObjectContext.Builder<MessageBundle>().withValue(this).withKind(Kind.DDL)
          .withMutability(Boolean.TRUE).build().traverse(visitor).builder().obj;
      return this;
    }

    @Override
    public MessageBundle build() {
      if (built != null) {
        return built;
      }
      final MessageBundleImpl toReturn = obj;
      built = toReturn;
      obj = null;
      // The message list and the Source pass through Protected.object; the uuid is a plain string.
      toReturn.Messages = Protected.object(toReturn.Messages);
      toReturn.Source = Protected.object(toReturn.Source);
      return toReturn;
    }

    public MessageBundle.Builder builder() {
      return this;
    }

    @Override
    public MessageBundle.Builder from(final MessageBundle copyFrom) {
      // Shares copyFrom's list object rather than copying it, so a later addMessages here may add
      // into the other bundle's list when that list is modifiable.
      withMessages(copyFrom.getMessages());
      withSource(copyFrom.getSource());
      withUuid(copyFrom.getUuid());
      return this;
    }

    @Override
    public MessageBundle.Builder from(final Map<String, Object> map) {
      accept(JsonMapVisitor.fromJsonMap(map));
      return this;
    }

    public Class<MessageBundle> getDdlObjectType() {
      return MessageBundle.class;
    }

    @Override
    public MessageBundle.Builder newInstance() {
      return new MessageBundle.Builder();
    }

    public Map<String, Object> toJsonObject() {
      return obj.toJsonObject();
    }

    @Override
    public MessageBundle.Builder traverse(final JsonDdlVisitor visitor) {
      // The list context names DDL as its nested kind with Message as leaf type, so each element
      // is visited as a Message; the order must match MessageBundleImpl.traverse.
      withMessages(new ListContext.Builder<Message>().withKind(Kind.LIST)
          .withNestedKinds(Arrays.asList(Kind.DDL)).withLeafType(Message.class)
          .withMutability(Boolean.TRUE).withProperty("messages").withValue(obj.Messages).build()
          .traverse(visitor));

      withSource(new ObjectContext.Builder<Source>().withKind(Kind.DDL).withLeafType(Source.class)
          .withMutability(Boolean.TRUE).withProperty("source").withValue(obj.Source).build()
          .traverse(visitor));

      withUuid(new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
          .withMutability(Boolean.TRUE).withProperty("uuid").withValue(obj.Uuid).build()
          .traverse(visitor));
      return this;
    }

    /**
     * Not cached; recomputed from the current values on each call.
     */
    public byte[] computeDigest() {
      final DigestVisitor v = new DigestVisitor();
      accept(v);
      return v.getDigest();
    }

    @Override
    public int hashCode() {
      final byte[] digest = computeDigest();
      // Same four-byte mix as in Message, so the digest needs at least twenty bytes.
      return digest[0] << 3 | digest[1] << 2 | digest[18] << 1 | digest[19];
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Accepts any Digested object, including a Message, and decides on digest bytes alone.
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

    public MessageBundle.Builder addMessages(Message element) {
      // The list is created on the first add, so getMessages returns null until a message is added
      // or a list is set.
      if (obj.Messages == null) {
        obj.Messages = new ArrayList<Message>();
      }
      // A fixed-size list, such as one from Arrays.asList passed to withMessages, throws on add.
      // The contents are then copied into a new ArrayList and the element is added there,
      // detaching the bundle from the caller's list: for example, a two-element Arrays.asList list
      // becomes a new three-element ArrayList.
      try {
        obj.Messages.add(element);
      } catch (UnsupportedOperationException e) {
        obj.Messages = new ArrayList<Message>(obj.Messages);
        obj.Messages.add(element);
      }
      return this;
    }

    /**
     * Returns the live list, so changes made by callers edit the bundle directly.
     */
    public List<Message> getMessages() {
      return obj.Messages;
    }

    /**
     * Replaces the stored Source with its builder so edits stick; returns null when Source is null.
     */
    public Source.Builder getSource() {
      Source.Builder toReturn = obj.Source == null ? null : obj.Source.builder();
      obj.Source = toReturn;
      return toReturn;
    }

    public String getUuid() {
      return obj.Uuid;
    }

    public void setMessages(List<Message> value) {
      withMessages(value);
    }

    public void setSource(Source value) {
      withSource(value);
    }

    public void setUuid(String value) {
      withUuid(value);
    }

    /**
     * Keeps the caller's list object itself; no copy is made.
     */
    public MessageBundle.Builder withMessages(List<Message> value) {
      obj.Messages = value;
      return this;
    }

    public MessageBundle.Builder withSource(Source value) {
      obj.Source = value;
      return this;
    }

    public MessageBundle.Builder withUuid(String value) {
      obj.Uuid = value;
      return this;
    }
  }

  Builder builder();
  
  List<Message> getMessages();

  Source getSource();

  String getUuid();

  Builder newInstance();
}
