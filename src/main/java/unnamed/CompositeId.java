package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A composite identifier.
 *
 * Provides:
 *
 * - byte[] serialization
 */
public final class CompositeId {
  /** contains the item id in 24MSB and the subtype 8LSB */
  private int packed;

  /** the value of id. */
  private int value;

  private String text;

  public CompositeId() {
    this.packed = 0;
    this.value = 0;
    this.text = null;
  }

  /**
   * @param itemId the id of the folder or message.
   * @param uid the message uid or zero.
   * @param subtype the subtype.
   */
  public CompositeId(int itemId, int uid, byte subtype) {
    // Masking the subtype stops a negative byte from sign-extending: without it, subtype -1 would
    // set all 32 bits. itemId 0x123 with subtype 5 gives 0x12305; the top 8 bits of itemId are
    // lost.
    this.packed = ((itemId << 8) | (subtype & 0xff));
    this.value = uid;
    this.text = buildString();
  }

  public CompositeId(final byte[] b, int start) {
    readFrom(b, start);
    this.text = buildString();
  }

  /**
   * Shallow copy constructor.
   *
   * @param other the object to be shallow copyed.
   */
  public CompositeId(final CompositeId other) {
    this.packed = other.packed;
    this.value = other.value;
    // The text is rebuilt instead of shared.
    this.text = buildString();
  }

  public CompositeId(final CompositeId other, byte newSubtype) {
    this.packed = ((other.packed & 0xffffff00) | (newSubtype & 0xff));
    this.value = other.value;
    this.text = buildString();
  }

  /**
   * Writes 8 bytes, packed then value, in the same layout as toBytes(); an IOException is only
   * printed.
   */
  public final void writeTo(DataOutputStream out) {
    try {
      out.writeInt(packed);
      out.writeInt(value);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public final void writeTo(byte[] b, int off) {
    ByteUtils.writeInt(packed, b, off);
    ByteUtils.writeInt(value, b, off + 4);
  }

  public final byte[] toBytes() {
    byte[] b = new byte[8];
    ByteUtils.writeInt(packed, b, 0);
    ByteUtils.writeInt(value, b, 4);

    return b;
  }

  /**
   * Read the state from the byte array.
   *
   * @param b the byte array.
   * @param off the offset in the byte array.
   */
  public final void readFrom(byte[] b, int off) {
    packed = ByteUtils.readInt(b, off);
    value = ByteUtils.readInt(b, off + 4);
    text = null;
  }

  /**
   *
   * @param b byte array expected to contains the serialized data.
   */
  public final void readFrom(byte[] b) {
    readFrom(b, 0);
  }

  public final boolean equals(Object o) {
    if (o instanceof CompositeId) {
      CompositeId other = (CompositeId)o;

      // text is ignored. hashCode uses only the id and value, so equal objects hash the same.
      return ((packed == (other).packed) &&
          (value == (other).value));
    }

    return false;
  }

  /**
   * Shallow copy of the state.
   *
   * @param other get the value from the other composite id.
   */
  public final void copyFrom(CompositeId other) {
    this.packed = other.packed;
    this.value = other.value;
    this.text = buildString();
  }

  /**
   * Get the item id, this is either the message id or the folder id.
   *
   */
  public final int getId() {
    // The arithmetic shift keeps the sign of bit 31.
    return (packed >> 8);
  }

  public final int getValue() {
    return this.value;
  }

  public final void clearSubtype(byte mask) {
    this.packed &= 0xffffff00;
    this.text = buildString();
  }

  public final byte getSubtype() {
    // Returns the low 8 bits as a signed byte.
    return (byte)this.packed;
  }

  /**
   * Mixes the id and the value into a hash code.
   *
   * @return the hash code.
   */
  public final int hashCode() {
    int h = (packed >> 8) + value;
    h +=  ~(h << 9);
    h ^=  (h >> 14);
    h +=  (h << 4);
    h ^=  (h >> 10);

    return h;
  }

  public final boolean equalsIgnoreSubtype(CompositeId other) {
    return (((packed & 0xffffff00) == (other.packed & 0xffffff00)) &&
        (value == other.value));
  }

  public final String toString() {
    // Built on first use: after the no-argument constructor and after readFrom.
    if (this.text == null) {
      this.text = buildString();
    }

    return this.text;
  }

  private String buildString() {
    StringBuffer sb = new StringBuffer();

    sb.append(Integer.toHexString(packed >> 8)).append("-");
    sb.append(Integer.toHexString(this.value)).append("-");
    // A subtype of 0x80 or above is negative here, so it prints as "ffffff80".
    sb.append(Integer.toHexString(getSubtype()));

    return sb.toString();
  }
}
