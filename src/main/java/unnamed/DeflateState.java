package unnamed;

/**
 * Deflate state of a ZStream (its blocksState); the work is done by JZlib's own ZStream.
 */
final class DeflateState {
    final com.jcraft.jzlib.ZStream lib = new com.jcraft.jzlib.ZStream();
    // Read only by ZStream.flushPending: JZlib keeps its pending output itself.
    int pendingBytes;
    byte[] buffer;
    int readPos;

    final int init(ZStream z, int level, int windowBits) {
        return lib.deflateInit(level, windowBits);
    }

    final int process(ZStream z, int flush) {
        return run(z, lib, true, flush);
    }

    final int end() {
        return lib.deflateEnd();
    }

    /**
     * Hands z's cursors to the JZlib stream, runs one deflate or inflate call and copies the
     * cursors, totals, message and checksum back. Returns JZlib's code (0 ok, 1 stream end, -3
     * data error, -5 no progress).
     */
    static int run(ZStream z, com.jcraft.jzlib.ZStream lib, boolean deflate, int flush) {
        lib.next_in = z.nextIn;
        lib.next_in_index = z.nextInIndex;
        lib.avail_in = z.availIn;
        lib.next_out = z.nextOut;
        lib.next_out_index = z.nextOutIndex;
        lib.avail_out = z.availOut;
        long in = lib.total_in;
        long out = lib.total_out;
        int err = deflate ? lib.deflate(flush) : lib.inflate(flush);
        z.nextInIndex = lib.next_in_index;
        z.availIn = lib.avail_in;
        z.nextOutIndex = lib.next_out_index;
        z.availOut = lib.avail_out;
        z.totalIn += lib.total_in - in;
        z.totalOut += lib.total_out - out;
        z.msg = lib.msg;
        z.adler = lib.adler;
        return err;
    }
}
