package unnamed;

// holds a copy of a byte array
public final class ByteArrayHolder
    implements ByteSource {

    public byte[] data;

    public ByteArrayHolder(byte[] data) {
        this(data, 0, data.length);
    }

    private ByteArrayHolder(byte[] source, int pos, int length) {
        this.data = new byte[length];
        System.arraycopy(source, pos, this.data, 0, length);
    }
}
