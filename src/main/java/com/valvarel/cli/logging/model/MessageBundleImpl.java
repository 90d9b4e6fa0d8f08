/*
 * Holds a bundle's values in package-visible fields that MessageBundle.Builder writes directly,
 * and serves as the built bundle. It traverses the same three properties as the builder, but with
 * contexts not marked mutable and with every result discarded. It caches its digest on first use
 * and derives hashCode and equals from it. Changes go through builder(), which copies the fields
 * into a new Builder.
 */
package com.valvarel.cli.logging.model;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jsonddl.JsonDdlVisitor;
import org.jsonddl.impl.ContextImpl.ListContext;
import org.jsonddl.impl.ContextImpl.ObjectContext;
import org.jsonddl.impl.ContextImpl.ValueContext;
import org.jsonddl.impl.DigestVisitor;
import org.jsonddl.impl.Digested;
import org.jsonddl.impl.JsonMapVisitor;
import org.jsonddl.impl.Traversable;
import org.jsonddl.model.Kind;

class MessageBundleImpl implements Traversable<MessageBundle>, Digested, MessageBundle {
  /**
   * Filled by the first computeDigest call and never cleared.
   */
  private byte[] digest;

  List<Message> Messages;
  Source Source;
  String Uuid;

  protected MessageBundleImpl() {
  }

  public Class<MessageBundle> getDdlObjectType() {
    return MessageBundle.class;
  }

  @Override
  public MessageBundle accept(final JsonDdlVisitor visitor) {
    return new ObjectContext.Builder<MessageBundle>().withValue(this).withKind(Kind.DDL).build()
        .traverse(visitor);
  }

  @Override
  public MessageBundle.Builder builder() {
    // Returns a new builder filled by reference from this instance's fields.
    return newInstance().from(this);
  }

  @Override
  public MessageBundle.Builder newInstance() {
    return new MessageBundle.Builder();
  }

  public Map<String, Object> toJsonObject() {
    return JsonMapVisitor.toJsonObject(this);
  }

  @Override
  public MessageBundle traverse(final JsonDdlVisitor visitor) {
    // Contexts omit withMutability(TRUE) and their results are ignored, so nothing a visitor
    // returns is stored back into this instance.
    new ListContext.Builder<Message>().withKind(Kind.LIST).withNestedKinds(Arrays.asList(Kind.DDL))
        .withLeafType(Message.class).withProperty("messages").withValue(Messages).build()
        .traverse(visitor);

    new ObjectContext.Builder<Source>().withKind(Kind.DDL).withLeafType(Source.class)
        .withProperty("source").withValue(Source).build().traverse(visitor);

    new ValueContext.Builder<String>().withKind(Kind.STRING).withLeafType(String.class)
        .withProperty("uuid").withValue(Uuid).build().traverse(visitor);
    return this;
  }

  public byte[] computeDigest() {
    if (digest == null) {
      // The empty array is stored before traversing, so a call that re-enters during the traversal
      // gets that array instead of recursing again.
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
    // Forces computation, then reads the cached field, which needs at least twenty bytes.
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

  public List<Message> getMessages() {
    return Messages;
  }

  public Source getSource() {
    return Source;
  }

  public String getUuid() {
    return Uuid;
  }

}
