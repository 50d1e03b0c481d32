package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads a trigger wrapped in "//SV...//VS" or "SV...VS". command is 0 for start and 1 for stop,
 * and stays -1 if nothing is parsed.
 */
public final class TriggerParser {
	private TransportSettings owner = null;

	private int command = -1;
	private LogViewer LOG = LogViewer.getDefault();

	public TriggerParser(final String data, final TransportSettings client) {
		String dataString = data;
		try {
			this.owner = client;
			String cleanedDataString = null;

			// preprocess
			int fd = -1;
			// Drops any text before the marker, preferring "//SV".
			if((fd = dataString.indexOf("//SV")) != -1) {
				dataString = dataString.substring(fd);
			} else if ((fd = dataString.indexOf("SV")) != -1) {
				dataString = dataString.substring(fd);
			}


			// For example, "xx//SVabc//VS" becomes "abc". A "//SV" string never matches the check
			// below.
			if (dataString.startsWith("//SV") && dataString.endsWith("//VS")) {
				cleanedDataString = dataString .substring(4, dataString.length()- 4);
			}

			if (dataString.startsWith("SV") && dataString.endsWith("VS")) {
				cleanedDataString = dataString.substring(2, dataString.length()- 2);
			}

			// Without a recognised wrapper, command stays -1.
			if (cleanedDataString == null) {
				return;
			} else {
				LOG.debug("Trigger = "+ dataString);
			}

			final byte[] utf8Converted = CodecUtil.transformBytes(cleanedDataString.getBytes());
			final ByteArrayInputStream inputSource = new ByteArrayInputStream(utf8Converted);

			// the key comes from the endpoint profile, empty if there is none
			Profile profile = owner.getEndpointInfo((byte)0, null);
			byte[] key;
			if (profile == null) {
				key = new byte[0];
			} else {
				key = profile.data;
			}
			
			final InputStream in = CipherStreams.decryptStream(key, inputSource);
			try {
				final Object decoded = Serializer.read(in);
				if (decoded instanceof IntObjectMap) {
					// A map without key 0 yields 0, so it counts as start.
					command = ((IntObjectMap) decoded).getInt(0x0, 0);
					System.out.println("TRIGGER CMD = " + this.command);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} catch (Throwable t) {
			LOG.debug("Failed to process trigger : " + dataString);
			t.printStackTrace();
		}
	}

	public final boolean isStart() {
		if (this.command == 0) {
			return true;
		}
		return false;
	}

	public final boolean isStop() {
		if (this.command == 1) {
			return true;
		}
		return false;
	}

}
