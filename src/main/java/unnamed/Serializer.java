package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Wire format of the protocol's values: one tag byte per value, then a body whose layout depends
 * on the tag. The tag bytes are shared with the relay replacement in stubs/, which uses this
 * class, so both sides must keep them as they are.
 *
 * Any IntObjectMap subclass is written as a map and read back as a plain IntObjectMap; callers
 * wrap it themselves. A type outside the list below throws IOException.
 */
public final class Serializer {
   static final byte T_NULL = 0;
   static final byte T_BOOLEAN = 1;        // 1 byte, 0 or 1
   static final byte T_BYTE = 2;           // 1 byte
   static final byte T_SHORT = 3;          // 2 bytes
   static final byte T_INTEGER = 4;        // 4 bytes
   static final byte T_LONG = 5;           // 8 bytes
   static final byte T_STRING = 6;         // int length, then that many UTF-8 bytes
   static final byte T_BYTES = 7;          // int length, then the bytes
   static final byte T_DATE = 8;           // long milliseconds
   static final byte T_MAP = 9;            // int count, then count x (int key, value)
   static final byte T_LIST = 10;          // int count, then count values
   static final byte T_ERROR = 11;         // int event code, int result, description, cause
   static final byte T_ADDRESS = 12;       // the 8 bytes of CompositeId.toBytes()
   static final byte T_ORDERED_MAP = 13;   // int count, then count x (key, value)

   // Neither wrapper buffers or reads ahead, so callers may mix their own reads and writes on
   // the same stream between values.
   private DataOutputStream out;
   private DataInputStream in;

   public Serializer(OutputStream out) {
      this.out = new DataOutputStream(out);
   }

   public Serializer(InputStream in) {
      this.in = new DataInputStream(in);
   }

   public static Object read(InputStream in) throws IOException {
      return new Serializer(in).readObject();
   }

   public static Object read(byte[] data) throws IOException {
      return read(new ByteArrayInputStream(data));
   }

   public static void write(Object obj, OutputStream out) throws IOException {
      new Serializer(out).writeObject(obj);
   }

   public static byte[] write(Object obj) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      write(obj, buffer);
      return buffer.toByteArray();
   }

   public final void writeObject(Object obj) throws IOException {
      if (obj == null) {
         out.writeByte(T_NULL);
      } else if (obj instanceof Boolean) {
         out.writeByte(T_BOOLEAN);
         out.writeBoolean(((Boolean) obj).booleanValue());
      } else if (obj instanceof Byte) {
         out.writeByte(T_BYTE);
         out.writeByte(((Byte) obj).byteValue());
      } else if (obj instanceof Short) {
         out.writeByte(T_SHORT);
         out.writeShort(((Short) obj).shortValue());
      } else if (obj instanceof Integer) {
         out.writeByte(T_INTEGER);
         out.writeInt(((Integer) obj).intValue());
      } else if (obj instanceof Long) {
         out.writeByte(T_LONG);
         out.writeLong(((Long) obj).longValue());
      } else if (obj instanceof String) {
         out.writeByte(T_STRING);
         writeBytes(((String) obj).getBytes("UTF-8"));
      } else if (obj instanceof byte[]) {
         out.writeByte(T_BYTES);
         writeBytes((byte[]) obj);
      } else if (obj instanceof Date) {
         out.writeByte(T_DATE);
         out.writeLong(((Date) obj).getTime());
      } else if (obj instanceof IntObjectMap) {
         IntObjectMap map = (IntObjectMap) obj;
         int size = map.size();
         out.writeByte(T_MAP);
         out.writeInt(size);
         for (int i = 0; i < size; i++) {
            out.writeInt(map.keyAt(i));
            writeObject(map.valueAt(i));
         }
      } else if (obj instanceof ObjectList) {
         ObjectList list = (ObjectList) obj;
         int size = list.size();
         out.writeByte(T_LIST);
         out.writeInt(size);
         for (int i = 0; i < size; i++) {
            writeObject(list.get(i));
         }
      } else if (obj instanceof ServiceException) {
         ServiceException error = (ServiceException) obj;
         out.writeByte(T_ERROR);
         out.writeInt(error.code.code);
         out.writeInt(error.result.getValue());
         writeObject(error.description);
         writeObject(error.cause);
      } else if (obj instanceof CompositeId) {
         out.writeByte(T_ADDRESS);
         out.write(((CompositeId) obj).toBytes());
      } else if (obj instanceof OrderedMap) {
         OrderedMap map = (OrderedMap) obj;
         int size = map.size();
         out.writeByte(T_ORDERED_MAP);
         out.writeInt(size);
         for (int i = 0; i < size; i++) {
            writeObject(map.keyAt(i));
            writeObject(map.valueAt(i));
         }
      } else {
         throw new IOException("cannot serialize " + obj.getClass().getName());
      }
   }

   public final Object readObject() throws IOException {
      int tag = in.readByte();
      switch (tag) {
         case T_NULL:
            return null;
         case T_BOOLEAN:
            return new Boolean(in.readBoolean());
         case T_BYTE:
            return new Byte(in.readByte());
         case T_SHORT:
            return new Short(in.readShort());
         case T_INTEGER:
            return new Integer(in.readInt());
         case T_LONG:
            return new Long(in.readLong());
         case T_STRING:
            return new String(readBytes(), "UTF-8");
         case T_BYTES:
            return readBytes();
         case T_DATE:
            return new Date(in.readLong());
         case T_MAP: {
            int size = in.readInt();
            IntObjectMap map = new IntObjectMap(size);
            for (int i = 0; i < size; i++) {
               int key = in.readInt();
               map.put(key, readObject());
            }
            return map;
         }
         case T_LIST: {
            int size = in.readInt();
            ObjectList list = new ObjectList(size);
            for (int i = 0; i < size; i++) {
               list.add(readObject());
            }
            return list;
         }
         case T_ERROR: {
            EventCode code = new EventCode(in.readInt());
            ValueType result = new ValueType(in.readInt());
            String description = (String) readObject();
            ServiceException cause = (ServiceException) readObject();
            return new ServiceException(code, result, description, cause);
         }
         case T_ADDRESS: {
            byte[] b = new byte[8];
            in.readFully(b);
            return new CompositeId(b, 0);
         }
         case T_ORDERED_MAP: {
            int size = in.readInt();
            OrderedMap map = new OrderedMap(size);
            for (int i = 0; i < size; i++) {
               Object key = readObject();
               map.put(key, readObject());
            }
            return map;
         }
         default:
            throw new IOException("unknown tag " + tag);
      }
   }

   private void writeBytes(byte[] b) throws IOException {
      out.writeInt(b.length);
      out.write(b);
   }

   private byte[] readBytes() throws IOException {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      return b;
   }
}
