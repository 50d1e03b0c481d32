/*
 * Passes byte arrays through Codec's static decode and encode, building the decoded String with
 * the platform default charset.
 */
package unnamed;

public final class CodecUtil
{
	private static Codec codec = null;
	
	public static String decodeToString(byte[] inputArray)
	{
		if (codec == null)
			codec = new Codec();
		byte[] t = Codec.decode(inputArray);
		String cs = new String(t);
		return cs;
	}
	
	public static byte[] transformBytes(byte[] inputArray)
	{
		if (codec == null)
			codec = new Codec();
		byte[] t = Codec.encode(inputArray);
		return t;
	}
}
