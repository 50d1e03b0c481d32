/*
 * Holds a setting identified by three numbers and writes or reads it as a short followed by two
 * ints. Read and write failures are logged and reported through the returned ValueType status
 * rather than thrown. Two settings are equal when all three numbers match, and hashCode mixes the
 * same three.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Setting identified by content, context and property; serialized as a short and two ints.
 */
public class Setting
{
    protected LogViewer log = LogViewer.getDefault();

    public short content = 0;

    int context;

    public int property;

    public Setting(short content, int context, int property)
    {
        this.content = content;
        this.context = context;
        this.property = property;
    }

    public Setting()
    {

    }

    public final short getContent()
    {
        return content;
    }

    public final int getContext()
    {
        return context;
    }

    public final int getProperty()
    {
        return property;
    }

    /**
     * Writes exactly 10 bytes (2 + 4 + 4) in big-endian order and returns NULL_CODE on success or
     * CODE_2_3 if a write fails.
     */
    public ValueType serialize(OutputStream out)
    {
        DataOutputStream dout = new DataOutputStream(out);
        ValueType status = ValueType.NULL_CODE;
        try
        {
            dout.writeShort(content);
            dout.writeInt(context);
            dout.writeInt(property);
        }
        catch (IOException e)
        {
            log.warn("error serializing Z7Setting", e);
            status = ValueType.CODE_2_3;
        }

        return status;
    }

    /**
     * Reads the fields in the same order that serialize writes them; if the stream ends partway,
     * the fields read so far keep their new values and CODE_2_4 is returned.
     */
    public ValueType deserialize(InputStream in)
    {
        DataInputStream dis = new DataInputStream(in);

        ValueType status = ValueType.NULL_CODE;
        try
        {
            content = dis.readShort();
            context = dis.readInt();
            property = dis.readInt();
        }
        catch (IOException e)
        {
            log.warn("error deserializing Z7Setting", e);
            status = ValueType.CODE_2_4;
        }

        return status;
    }

    public int hashCode()
    {
        // Uses the same fields as equals, so equal settings hash alike; for content 1, context 2
        // and property 3 the result is 3 + 26 + 69 = 98.
        return content * 3 + context * 13 + property * 23;
    }

    public boolean equals(Object obj)
    {
        if ((obj instanceof Setting) == false)
        {
            return false;
        }
        else
        {
            Setting tmp = (Setting)obj;
            return (content == tmp.content) && (context == tmp.context) && (property == tmp.property);
        }
    }

    public String toString()
    {
        return "Z7Setting[content=" + content + ",context=" + context + ",property=" + property + "]";
    }
}
