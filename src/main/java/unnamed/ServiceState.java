package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class ServiceState implements serialization methods. 
 */
public final class ServiceState {

    private LogViewer log = LogViewer.getDefault();

    private short serviceId = 0;

    private byte flags = (byte)0;

    /**
     * Constructor.
     */
    public ServiceState() {
    }

    /**
     * Full constructor.
     * 
     * @param serviceId short -- Service identifier
     * @param flags byte -- Service state flags
     */
    public ServiceState(short serviceId, byte flags) {
        this.serviceId = serviceId;
        this.flags = flags;
    }

    /**
     * Returns the serviceId.
     * 
     * @return short
     */
    public final short getServiceId(){
        return this.serviceId;
    }

    /**
     * Returns the flags.
     * 
     * @return byte
     */
    public final byte getFlags(){
        return this.flags;
    }

    /**
     * Set the flags.
     * 
     * @param flags
     */
    public final void setFlags(byte flags){
        this.flags = flags;
    }

    /**
     * Serializes a content.
     * 
     * @param OutputStream os - stream itself
     */
    public final ValueType writeTo(OutputStream os){

        DataOutputStream dos = new DataOutputStream(os);
        ValueType retVal = ValueType.NULL_CODE; 
        try{
            dos.writeShort(this.serviceId);
            dos.writeByte(this.flags);
        } catch(IOException ex){
            log.error("error serializing Z7ServiceState", ex);
            retVal = ValueType.CODE_2_3; 
        };

        return retVal;
    }

    /**
     * Deserializes a content.
     * 
     * @param InputStream is - The reader itself
     */
    public final ValueType readFrom(InputStream is){

        DataInputStream dis = new DataInputStream(is);
        ValueType retVal = ValueType.NULL_CODE; 
        try{
            this.serviceId = dis.readShort();
            this.flags = dis.readByte();
        } catch(IOException ex){
            log.error("error deserializing Z7ServiceState", ex);
            retVal = ValueType.CODE_2_4; 
        };

        return retVal;
    }
}
