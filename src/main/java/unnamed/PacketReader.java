package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a framed stream incrementally: 2 magic bytes, 23 header bytes, then a payload whose size
 * the header gives. Short reads are collected in bufferFill until a part is complete.
 */
public final class PacketReader {

	private static final int READ_STATE_MAGIC = 0;

	private static final int READ_STATE_HEADER = 1;

	private static final int READ_STATE_PAYLOAD = 2;

	private static final int PAYLOAD_CHUNK_SIZE = 4096;

	/**
	 * Holds the 2 magic bytes followed by the 23 header bytes. The header is parsed from offset 2.
	 */
	private byte[] headerBytes = new byte[25];

	private byte[] payload = null;

	private int bufferFill = 0;

	private int payloadLength = 0;

	private TransportHeader header = null;

	private AbstractPacketConnection handler = null;

	private int state = READ_STATE_MAGIC;

	public final void setHandler(AbstractPacketConnection handler) {
		this.handler = handler;
	}

	/**
	 * Keeps reading packets from the input stream and reports the magic bytes,
	 * the header and the payload of each one to the handler.
	 * 
	 * @param in
	 *        The input stream to read from.
	 * @throws IOException
	 *         if the stream ends or a packet starts with unknown magic bytes.
	 */
	public final void readPackets(InputStream in) throws IOException {
		// Only an IOException leaves this loop.
		while (true) {
			int bytesRead = 0;
			short magic = 0;

			switch (state) {

				case READ_STATE_MAGIC:

					if ((bytesRead = in.read(headerBytes, bufferFill, 2 - bufferFill)) < 0) {
						throw new IOException("EOF return in InputStream.read");
					}

					bufferFill += bytesRead;

					if (bufferFill >= 2) {
						// Big-endian short from the first two bytes. On the header branch
						// bufferFill stays 2, so the header bytes land after the magic.
						if ((magic = new DataInputStream(new ByteArrayInputStream(
								headerBytes)).readShort()) == 31287) {
							// Notify the handler that a new packet begins.
							this.handler.onStart();

							state = READ_STATE_HEADER;
						} else if (magic == -9510) {
							// It's a ping packet. Report it and keep
							// reading.
							this.handler.onReset();
							// A ping has no header or payload, so the next bytes start a new
							// magic.
							bufferFill = 0;
						} else {
							throw new IOException("unrecognized transport packet magic bytes");
						}
					}

					break;

				case READ_STATE_HEADER:

					if ((bytesRead = in.read(headerBytes, bufferFill, 25
							- bufferFill)) < 0) {
						throw new IOException("EOF return in InputStream.read");
					}
					bufferFill += bytesRead;

					if (bufferFill >= 25) {
						header = new TransportHeader(headerBytes, 2);

						// Report the parsed header to the handler.
						this.handler.onHeader(header);

						payloadLength = header.getPayloadSize();
						if (payloadLength < 0) {
							throw new IOException("invalid transport payload size");
						}
						if (payloadLength > 0) {
							// Starts at no more than 4096 bytes and grows as data arrives, so a
							// large declared size is not allocated up front. A size of zero leaves
							// payload null.
							payload = new byte[Math.min(payloadLength, PAYLOAD_CHUNK_SIZE)];
						}
						// The payload is filled from index 0.
						bufferFill = 0;

						state = READ_STATE_PAYLOAD;
					}

					break;

				case READ_STATE_PAYLOAD:

					ensurePayloadCapacity();
					if (payloadLength > 0 && (bytesRead = in.read(payload, bufferFill,
							(payload == null ? payloadLength : payload.length) - bufferFill)) < 0) {
						throw new IOException("EOF return in InputStream.read");
					}
					bufferFill += bytesRead;

					if (bufferFill >= payloadLength) {
						// The handler gets an empty stream when the payload is empty.
						DataInputStream payloadIn = new DataInputStream(new ByteArrayInputStream(payload != null ? payload : new byte[0]));

						// Report the received payload to the handler.
						this.handler.onPacket(header, payloadIn);

						reset();
					}

					break;
			}
		}

	}

	private void ensurePayloadCapacity() {
		// Grows only when the buffer is full and still shorter than the declared length.
		if (payload == null || bufferFill < payload.length || payload.length >= payloadLength) {
			return;
		}
		// Doubles, capped at payloadLength. For 10000 bytes: 4096, then 8192, then 10000.
		int capacity = payload.length <= payloadLength / 2 ? payload.length * 2 : payloadLength;
		byte[] grown = new byte[capacity];
		System.arraycopy(payload, 0, grown, 0, bufferFill);
		payload = grown;
	}

	public final void reset() {
		bufferFill = 0;
		// 0 is READ_STATE_MAGIC.
		state = 0;
		payloadLength = 0;
		payload = null;
		header = null;
	}

}
