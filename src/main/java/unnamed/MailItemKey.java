package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Key of a mail item, made of its native id and its parent folder.
 *
 */
public final class MailItemKey extends Payload{
    public int nativeId;
    private int parentFolder;
    public int position;

    public MailItemKey(int nativeId, int parentFolder, int position) {
        this.nativeId = nativeId;
        this.parentFolder = parentFolder;
        this.position = position;
    }

    /**
     * Reads in a MailItemKey
     */
    public final ValueType read(InputStream in) {
        try {
            // Each field takes a single byte, 0 to 255; the end of the stream fails. position is
            // not read.
            this.nativeId = in.read();
            this.parentFolder = in.read();
            if (this.parentFolder < 0) {
                return ValueType.CODE_2_4;
            }
        } catch (IOException ioe) {
            return ValueType.CODE_2_4;
        }

        return ValueType.NULL_CODE;
    }

    /**
     * Writes a MailItemKey
     */
    public final ValueType write(OutputStream out) {
        try {
            // write(int) sends only the low 8 bits, matching the single-byte read; position is not
            // written.
            out.write(this.nativeId);
            out.write(this.parentFolder);
        } catch (IOException ioe) {
            return ValueType.CODE_2_3;
        }

        return ValueType.NULL_CODE;
    }

    public final short getType() {
        return 101;
    }

    public final int hashCode() {
        // The folder fills the top bits and the low 24 bits of nativeId the rest. For example,
        // folder 2 and id 5 give 0x02000005. It uses the same fields as equals.
        return (this.parentFolder << 24) | (this.nativeId & 0x00ffffff); // use low bits as hash
    }

    public final int getNativeId() {
        return this.nativeId;
    }

    public final int getPosition() {
        return this.position;
    }
    
    public final boolean isEqualTo(Payload p) {
        return this.equals(p);
    }

    // Equals implementation to ensure that we can compare mail item keys properly
    public final boolean equals(Object o) {
        if (o instanceof MailItemKey) {
            MailItemKey m = (MailItemKey) o;

            // position is ignored, so keys differing only in position are equal.
            if (m.parentFolder == this.parentFolder && m.nativeId == this.nativeId)
                return true;
        }

        return false;
    }

    public final String toString() {
        return "parent folder = " + this.parentFolder + " mail native id = " + this.nativeId;
    }
}
