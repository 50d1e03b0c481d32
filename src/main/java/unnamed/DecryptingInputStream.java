/*
 * Decrypts a byte stream in 16-byte blocks and hands out plain bytes through the usual InputStream
 * read calls. The constructor builds a cipher from the given secret in decrypt mode. Each time the
 * buffered plain bytes run out, fillBuffer pulls whole 16-byte blocks from the underlying stream.
 * It reads one byte ahead to find the last block, finishes the cipher there, and strips and checks
 * the padding. The first 16 decrypted bytes are dropped and never returned.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends InputStream
{
    private DataInputStream dataIn;
    private BufferedCipher cipher;
    /**
     * The raw ciphertext block and the decrypted output share the size of 16; readPos and validEnd
     * index into outputBlock.
     */
    private byte[] inputBlock = new byte[16];
    private byte[] outputBlock = new byte[16];
    private boolean firstBlock = true;
    private int readPos = 0;
    private int validEnd = 0;
    private boolean endOfData = false;
    private int totalRead = 0;
    /**
     * A byte read ahead from the underlying stream, or -1 when there is none yet; it becomes byte
     * 0 of the next input block.
     */
    private int peeked = -1;

    public DecryptingInputStream(byte[] secret, InputStream in)
    {
        // Reuses the caller's stream when it already is a DataInputStream so that readFully is
        // available without adding another layer.
        dataIn = (in instanceof DataInputStream) ? (DataInputStream) in : new DataInputStream(in);
        cipher = new BufferedCipher(new CbcBlockCipher(new DigestAlg()));
        cipher.init(false, new ByteArrayHolder(secret));
    }

    public final int available()
    {
        int x = validEnd - readPos;
        // Reports 1 when the buffer is empty but the end has not been reached, so a caller polling
        // available does not treat the stream as finished before the next block is decrypted.
        if (x == 0 && !endOfData)
            x = 1;
        return x;
    }

    public final int read() throws IOException
    {
        if (readPos == validEnd)
        {
            if (endOfData)
            {
                return -1;
            }
            else
            {
                fillBuffer();
                // fillBuffer can still leave nothing to read, for example when padding removes
                // every byte of the last block.
                if (readPos == validEnd)
                {
                    return -1;
                }
            }
        }
        return 0xFF & outputBlock[readPos++];
    }

    public final int read(byte[] buf, int offset, int len) throws IOException
    {
        if (readPos == validEnd)
        {
            if (endOfData)
            {
                System.out.println("Total bytes read = " + totalRead);
                return -1;
            }
            else
            {
                fillBuffer();
                if (readPos == validEnd)
                {
                    return -1;
                }
            }
        }

        // Copies at most what remains in the current block, so a call can return fewer than len
        // bytes even when more data follows.
        int actuallyRead = Math.min(len, validEnd - readPos);
        System.arraycopy(outputBlock, readPos, buf, offset, actuallyRead);
        readPos += actuallyRead;
        return actuallyRead;
    }

    public final void close() throws IOException
    {
        dataIn.close();
    }

    private void fillBuffer() throws IOException
    {
        readPos = 0;
        validEnd = 0;
        if (firstBlock)
        {
            firstBlock = false;
            readPos = 16; // skip the first decrypted block
        }
        boolean last = false;
        while (validEnd == 0)
        {
            try
            {
                // After the first block, each block starts with the look-ahead byte, so only 15
                // more bytes are read here.
                if (peeked >= 0)
                {
                    inputBlock[0] = (byte) peeked;
                    dataIn.readFully(inputBlock, 1, 15);
                }
                else
                {
                    dataIn.readFully(inputBlock);
                }
                totalRead += inputBlock.length;
            }
            catch (EOFException e)
            {
                throw new IOException("missing padding");
            }

            // The last block is recognised only when the underlying stream has no byte after it.
            peeked = dataIn.read();
            last = peeked == -1; // stream is all done
            try
            {
                // Output is appended at validEnd; validEnd grows by whatever processBytes returns,
                // which can be 0 while the cipher holds data back.
                validEnd += cipher.processBytes(inputBlock, 0, 16, outputBlock, validEnd);
                if (last)
                {
                    validEnd += cipher.doFinal(outputBlock, validEnd);
                }
            }
            catch (Exception e)
            {
                throw new IOException("failed to decrypt: " + e.getMessage());
            }

            // if all thats available is the initial block fetch more
            if (readPos > 0 && validEnd - readPos == 0)
            {
                // Resets an output that held only the skipped first block so the loop decrypts
                // another block instead of returning empty.
                readPos = validEnd = 0;
            }
        }

        if (last)
        {
            // get the padlen from last byte and validate
            byte padlen = outputBlock[validEnd - 1];
            // The pad length must lie between 0 and 16 because a block holds 16 bytes.
            if (padlen < 0 || padlen > 16)
            {
                throw new IOException("bad padlen");
            }

            // validate the padding
            for (int i = validEnd - padlen + 1; i < validEnd; i++)
            {
                // If the last block ends in 4,4,4,4, padlen is 4 and the three bytes before the
                // final one must also equal 4.
                if (outputBlock[i] != padlen)
                {
                    throw new IOException("bad padding ERRR");
                }
            }

            // update the end position of the data
            validEnd -= padlen;
            endOfData = true;
        }
    }
}
