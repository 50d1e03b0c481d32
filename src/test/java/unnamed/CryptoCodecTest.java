package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Digests, HMAC and the codec 32 (zlib) / codec 64 (AES-CBC) streams against the JDK's.
 * Uses only classes without a LogViewer field: the streams are stacked directly, as
 * StreamUtil.wrapOutput and CipherStreams.encryptStream build them.
 */
public class CryptoCodecTest {
    private static final Random RND = new Random(7);
    private static CounterCipher counterCipher;

    @BeforeClass
    public static void setUp() {
        // CryptoUtil does this once in the program; EncryptingOutputStream needs the counter.
        counterCipher = new CounterCipher(new DigestRandom());
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /** Feeds data to the digest in uneven pieces. */
    private static byte[] digest(BlockDigest d, byte[] data) {
        int off = 0;
        int step = 1;
        while (off < data.length) {
            int n = Math.min(step, data.length - off);
            d.update(data, off, n);
            off += n;
            step = step % 7 + 2;
        }
        byte[] out = new byte[d.getDigestLength()];
        assertEquals(out.length, d.doFinal(out, 0));
        return out;
    }

    @Test
    public void md5AndSha1MatchJdk() throws Exception {
        BlockDigest md5 = new MD5Digest();
        BlockDigest sha1 = new Sha1Digest();
        for (int len = 0; len < 300; len++) {
            byte[] data = random(len);
            // The same objects are reused: doFinal resets them.
            assertArrayEquals("MD5 " + len, MessageDigest.getInstance("MD5").digest(data), digest(md5, data));
            assertArrayEquals("SHA-1 " + len, MessageDigest.getInstance("SHA-1").digest(data), digest(sha1, data));
        }
    }

    @Test
    public void hmacMd5MatchesJdk() throws Exception {
        int[] keyLengths = {1, 16, 20, 64, 65, 100};
        for (int k = 0; k < keyLengths.length; k++) {
            byte[] key = random(keyLengths[k]);
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            HmacContext hmac = new HmacContext(new MD5Digest());
            hmac.setKey(new ByteArrayHolder(key));
            for (int len = 0; len < 150; len += 37) {
                byte[] data = random(len);
                byte[] expected = mac.doFinal(data);
                assertArrayEquals(expected, counterCipher.computeCmac(key, data));
                // The same context signs the next message without setKey again.
                hmac.update(data, 0, data.length);
                byte[] out = new byte[16];
                hmac.doFinal(out, 0);
                assertArrayEquals(expected, out);
            }
        }
    }

    /**
     * Profile codecs [32, 64] as AbstractPacketConnection.sendPacket stacks them: 64 wraps the
     * payload buffer, 32 wraps that; closing is CompressingOutputStream.close2's finish, then the
     * cipher stream's close2 (without the StreamUtil statistics).
     */
    private static byte[] clientEncode(byte[] key, byte[] body) throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        EncryptingOutputStream enc = new EncryptingOutputStream(key, wire);
        CompressingOutputStream zout = new CompressingOutputStream(enc);
        zout.write(body, 0, body.length);
        zout.flush();
        zout.finish();
        enc.close2();
        return wire.toByteArray();
    }

    /** Descriptor table 0x40 0x20, wrapped in table order as handlePayload does. */
    private static byte[] clientDecode(byte[] key, byte[] wire, int len) throws Exception {
        InputStream in = new DataInputStream(new ByteArrayInputStream(wire));
        in = new DecryptingInputStream(key, in);
        in = new DecompressingInputStream(in);
        byte[] body = new byte[len];
        new DataInputStream(in).readFully(body);
        assertEquals(-1, in.read(new byte[16], 0, 16));
        return body;
    }

    private static byte[] body(int len, boolean text) {
        if (!text) {
            return random(len);
        }
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) "Subject: hello\r\nsome mail text ".charAt(i % 31);
        }
        return b;
    }

    private static Cipher jdkAes(int mode, byte[] key) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return aes;
    }

    @Test
    public void zlibOverAesRoundTripsAndMatchesJdk() throws Exception {
        byte[] key = random(16);
        int[] lengths = {0, 1, 4, 15, 16, 17, 31, 32, 33, 100, 511, 512, 513, 4000, 20000};
        for (int i = 0; i < lengths.length * 2; i++) {
            int len = lengths[i / 2];
            byte[] body = body(len, i % 2 == 0);
            byte[] wire = clientEncode(key, body);

            assertArrayEquals("client " + len, body, clientDecode(key, wire, len));

            // The JDK: AES/CBC/PKCS5Padding with a zero IV, drop the first block, then Inflater.
            byte[] plain = jdkAes(Cipher.DECRYPT_MODE, key).doFinal(wire);
            Inflater inflater = new Inflater();
            inflater.setInput(plain, 16, plain.length - 16);
            byte[] out = new byte[len + 1];
            assertEquals(len, inflater.inflate(out));
            assertEquals(true, inflater.finished());
            byte[] copy = new byte[len];
            System.arraycopy(out, 0, copy, 0, len);
            assertArrayEquals("jdk " + len, body, copy);
            assertEquals(16 + 16 * ((plain.length - 16) / 16 + 1), wire.length);

            // And the other way: what a server builds with the JDK reads back through the client.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(body);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            z.write(random(16));
            byte[] buf = new byte[512];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            byte[] serverWire = jdkAes(Cipher.ENCRYPT_MODE, key).doFinal(z.toByteArray());
            assertArrayEquals("server " + len, body, clientDecode(key, serverWire, len));
        }
    }

    @Test
    public void badKeyFailsWhenTheStreamIsBuilt() {
        // CipherStreams turns this into null.
        try {
            new EncryptingOutputStream(new byte[0], new ByteArrayOutputStream());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
