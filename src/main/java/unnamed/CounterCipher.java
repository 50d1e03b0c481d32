package unnamed;

/**
 * Holds a shared 16-byte counter and computes 16-byte keyed hashes.
 */
public final class CounterCipher {

    private static byte[] counter = null;

    private static byte[] zeroIv = null;

    private SyncBuffer cipher = null;

    private DigestRandom random = null;

    /**
     * @param digestRandom random bytes generator
     */
    CounterCipher(DigestRandom digestRandom) {
        this.cipher = new SyncBuffer(digestRandom, 16);
        this.random = new DigestRandom();
        counter = new byte[16];
        digestRandom.fillBytes(counter);
        zeroIv = new byte[16];
        for (int i = 0; i < 16; i++){
            zeroIv[i] = 0;
        };
    }

    /**
     * Next counter block.
     * 
     * @param block
     * @param offset
     */
    public static void nextCounterBlock(byte[] block, int offset) {
        // increment the counter, carrying into the following members
        int i = 0;
        while (i < 16 && ++counter[i] == 0) {
            i++;
        }

        System.arraycopy(counter, 0, block, offset, 16);
    }

    /**
     * @param key
     * @param blocks
     * @return byte[]
     */
    byte[] computeCmac(byte[] key, byte[] blocks) {
        MD5Digest hash = new MD5Digest();
        HmacContext hmac = new HmacContext(hash);
        hmac.setKey(new ByteArrayHolder(key));
        hmac.update(blocks, 0, blocks.length);
        byte[] cmac = new byte[16];
        hmac.doFinal(cmac, 0);
        hmac.reset();
        if (cmac != null && cmac.length > 16) {
            byte[] shrinkedHash = new byte[16];
            System.arraycopy(cmac, 0, shrinkedHash, 0, 
                16);
            return shrinkedHash;
        }

        return cmac;
    }
}
