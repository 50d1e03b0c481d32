/*
 * Computes an HMAC over a digest with a 64-byte block. setKey builds the inner and outer padded
 * keys and primes the digest with the inner pad. update feeds message bytes, and doFinal hashes
 * the outer pad with the inner hash to write the tag. update and doFinal assume setKey has already
 * run.
 */
package unnamed;

public final class HmacContext {
    private BlockDigest digest;
    public int digestSize;
    private byte[] ipad;
    private byte[] opad;
    
    public HmacContext(BlockDigest digest) {
        this.ipad = new byte[64];
        this.opad = new byte[64];
        this.digest = digest;
        this.digestSize = digest.getDigestLength();
    }

    public final void setKey(ByteSource key) {
        this.digest.reset();
        // The key must be a ByteArrayHolder. Keys longer than 64 bytes are hashed first, so only
        // digestSize bytes of the pad carry key material.
        byte[] keyBytes = ((ByteArrayHolder)key).data;
        if (keyBytes.length > 64) {
            this.digest.update(keyBytes, 0, keyBytes.length);
            this.digest.doFinal(this.ipad, 0);
            for (int i = this.digestSize; i < this.ipad.length; i++) {
                this.ipad[i] = 0;
            }
        } else {
            System.arraycopy(keyBytes, 0, this.ipad, 0, keyBytes.length);
            for (int i = keyBytes.length; i < this.ipad.length; i++) {
                this.ipad[i] = (byte)0;
            }
        }
        this.opad = new byte[this.ipad.length];
        System.arraycopy(this.ipad, 0, this.opad, 0, this.ipad.length);
        // XOR with 0x36 and 0x5C turns the one zero-padded key into the HMAC inner and outer pads.
        for (int i = 0; i < this.ipad.length; i++) {
            this.ipad[i] = (byte)(this.ipad[i] ^ 0x36);
        }
        for (int i = 0; i < this.opad.length; i++) {
            this.opad[i] = (byte)(this.opad[i] ^ 0x5C);
        }
        this.digest.update(this.ipad, 0, this.ipad.length);
    }

    public final void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    public final int doFinal(byte[] signature, int offset) {
        byte[] innerHash = new byte[this.digestSize];
        digest.doFinal(innerHash, 0);

        digest.update(this.opad, 0, this.opad.length);
        digest.update(innerHash, 0, innerHash.length);

        int retval = this.digest.doFinal(signature, offset);
        // The digest is re-primed with the same inner pad, so the next message can go straight to
        // update.
        reset();
        return retval;
    }

    public final void reset() {
        digest.reset();
        digest.update(this.ipad, 0, this.ipad.length);
    }
}
