package unnamed;

/**
 * Inflate state of a ZStream; the work is done by JZlib's own ZStream.
 */
final class Inflate {
    final com.jcraft.jzlib.ZStream lib = new com.jcraft.jzlib.ZStream();

    /**
     * Window bits 15 expect a zlib header, -15 raw deflate data.
     */
    final int initialize(ZStream z, int windowBits) {
        return lib.inflateInit(windowBits);
    }

    static int decompress(ZStream z, int flush) {
        return DeflateState.run(z, z.inflateState.lib, false, flush);
    }

    final int end(ZStream z) {
        return lib.inflateEnd();
    }
}
