package unnamed;

import java.io.OutputStream;

/**
 * Discards bytes and counts them, for measuring output size.
 */
public final class CountingOutputStream extends OutputStream {
	public int count = 0;

	public CountingOutputStream() {
		count = 0;
	}

	/**
	 * OutputStream's default array writes call this once per byte, so count stays exact.
	 */
	public final void write(final int nextByte) {
		count++;
	}
}
