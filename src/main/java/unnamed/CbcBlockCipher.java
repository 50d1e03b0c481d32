package unnamed;

/**
 * CBC mode over a block engine, starting from an all-zero IV after every configure or reset.
 */
public final class CbcBlockCipher implements CipherEngine {
    private CipherEngine engine;
    private byte[] chain;
    private byte[] next;
    private boolean encrypt;

    public CbcBlockCipher(CipherEngine engine) {
        this.engine = engine;
        this.chain = new byte[engine.getBlockSize()];
        this.next = new byte[engine.getBlockSize()];
    }

    public final void configure(boolean encrypt, ByteSource key) {
        this.encrypt = encrypt;
        engine.configure(encrypt, key);
        reset();
    }

    public final int getBlockSize() {
        return chain.length;
    }

    public final void reset() {
        for (int i = 0; i < chain.length; i++) {
            chain[i] = 0;
        }
        engine.reset();
    }

    public final String getAlgorithm() {
        return engine.getAlgorithm() + "/CBC";
    }

    public final int transform(byte[] input, int inputPtr, byte[] output, int outputPtr) {
        int n = chain.length;
        if (encrypt) {
            // C[i] = E(P[i] ^ C[i-1])
            for (int i = 0; i < n; i++) {
                chain[i] ^= input[inputPtr + i];
            }
            engine.transform(chain, 0, output, outputPtr);
            System.arraycopy(output, outputPtr, chain, 0, n);
        } else {
            // P[i] = D(C[i]) ^ C[i-1]; C[i] is saved first, as input and output may be one array.
            System.arraycopy(input, inputPtr, next, 0, n);
            engine.transform(input, inputPtr, output, outputPtr);
            for (int i = 0; i < n; i++) {
                output[outputPtr + i] ^= chain[i];
            }
            byte[] t = chain;
            chain = next;
            next = t;
        }
        return n;
    }
}
