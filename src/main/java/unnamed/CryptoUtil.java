package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Key agreement and the keyed helpers of the provisioning protocol, shared by the client and the
 * relay replacement.
 * <p/>
 * Diffie-Hellman over the 1024-bit MODP group of RFC 2409 (second Oakley group, generator 2).
 * Keys and secrets are the bytes of BigInteger.toByteArray() (big-endian, two's complement); a
 * private key is a 256-bit random exponent. Session keys are 16 bytes: HMAC-MD5 keyed with the
 * static secret over the ephemeral secret followed by the 8-byte initiator and responder
 * addresses (each part left out when null). The auth tag is HMAC-MD5 of the challenge. encrypt
 * and decrypt are the codec-64 streams (CBC over a counter block, the data and PKCS#7 padding).
 */
public final class CryptoUtil
{
    private static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);

    private static final BigInteger G = BigInteger.valueOf(2);

    /**
     * The key shared with the relay for what is sent before any key exists: the client's profile
     * and the encrypted challenge of the first registration. The ASCII bytes of "z7RelayDefaultK1".
     */
    public static final byte[] defaultKey = {
        0x7A, 0x37, 0x52, 0x65, 0x6C, 0x61, 0x79, 0x44, 0x65, 0x66, 0x61, 0x75, 0x6C, 0x74, 0x4B, 0x31 };

    private static final DigestRandom random = DigestRandom.create();

    /**
     * Created once: it seeds the counter block that starts every encrypted stream.
     */
    private static final CounterCipher counterCipher = new CounterCipher(random);

    /**
     * @return [0] the private key, [1] the public key
     */
    public static synchronized Object[] generateKeyPair()
    {
        BigInteger x = new BigInteger(256, random);
        return new Object[] { x.toByteArray(), G.modPow(x, P).toByteArray() };
    }

    /**
     * @return peerPublic ^ privateKey mod p, or null when a key is missing
     */
    public static byte[] computeSharedSecret(byte[] privateKey, byte[] peerPublic)
    {
        if (privateKey == null || peerPublic == null)
        {
            return null;
        }
        return new BigInteger(1, peerPublic).modPow(new BigInteger(1, privateKey), P).toByteArray();
    }

    /**
     * Both sides pass the same two secrets and the addresses in the same order: the side that
     * started the exchange first. Null when a secret is missing.
     */
    public static byte[] deriveKey(byte[] ephemeralSecret, byte[] staticSecret, CompositeId initiator, CompositeId responder)
    {
        if (ephemeralSecret == null || staticSecret == null)
        {
            return null;
        }
        ByteArrayOutputStream material = new ByteArrayOutputStream();
        material.write(ephemeralSecret, 0, ephemeralSecret.length);
        if (initiator != null)
        {
            material.write(initiator.toBytes(), 0, 8);
        }
        if (responder != null)
        {
            material.write(responder.toBytes(), 0, 8);
        }
        return counterCipher.computeCmac(staticSecret, material.toByteArray());
    }

    public static byte[] computeAuthTag(byte[] key, byte[] challenge)
    {
        return counterCipher.computeCmac(key, challenge);
    }

    /**
     * @return the encrypted bytes, or null when encryption fails
     */
    public static byte[] encrypt(byte[] key, byte[] data)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            EncryptingOutputStream cipher = new EncryptingOutputStream(key, out);
            cipher.write(data, 0, data.length);
            cipher.close2();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * @return the decrypted bytes, or null when they do not decrypt (wrong key, bad padding)
     */
    public static byte[] decrypt(byte[] key, byte[] data)
    {
        try
        {
            InputStream in = new DecryptingInputStream(key, new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf, 0, buf.length)) != -1)
            {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static synchronized byte[] randomBytes(int n)
    {
        byte[] bytes = new byte[n];
        random.fillBytes(bytes);
        return bytes;
    }
}
