package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A value written by Serializer reads back equal, with the same Java type, for every type the
 * wire format carries.
 */
public class SerializerTest {

   @BeforeClass
   public static void setUpDevice() throws Exception {
      relay.RelayServer.setUpDevice(); // OrderedMap logs through LogViewer, a Canvas
   }

   @Test
   public void everyTypeReadsBackEqual() throws Exception {
      ObjectList codecs = new ObjectList();
      codecs.add(new Short((short) 32));
      codecs.add(new Integer(32));
      OrderedMap ordered = new OrderedMap();
      ordered.put("k", new Long(-1L));
      AttributeSet inner = new AttributeSet((IntObjectMap) null);
      inner.put(108, new Integer(16500));

      Object[] values = {
         null, Boolean.TRUE, new Byte((byte) -7), new Short((short) -300), new Integer(0xC0060005),
         new Long(Long.MIN_VALUE), "Gr\u00fc\u00dfe \u20ac", "", new byte[] {0, -1, 127},
         new Date(1234567890123L), new CompositeId(0x123, 77, (byte) 5), codecs, ordered, inner,
         new ServiceException(EventCode.Code101, ValueType.CODE_6_4, "bad",
               new ServiceException(EventCode.Code0)),
      };
      IntObjectMap map = new IntObjectMap();
      for (int i = 0; i < values.length; i++) {
         map.put(Keys.k_SYNC_VERSION + i, values[i]);
      }

      byte[] wire = Serializer.write(map);
      IntObjectMap back = (IntObjectMap) Serializer.read(wire);

      // Same bytes again means same keys, order, tags and contents all the way down.
      assertArrayEquals(wire, Serializer.write(back));
      assertEquals(values.length, back.size());
      for (int i = 0; i < values.length; i++) {
         Object v = values[i];
         Object r = back.get2(Keys.k_SYNC_VERSION + i);
         if (v == null) {
            assertNull(r);
         } else if (v instanceof IntObjectMap) {
            assertSame(IntObjectMap.class, r.getClass());
         } else {
            assertSame(v.getClass(), r.getClass());
         }
         if (v instanceof byte[]) {
            assertArrayEquals((byte[]) v, (byte[]) r);
         } else if (v instanceof ServiceException) {
            ServiceException e = (ServiceException) r;
            assertEquals(EventCode.Code101, e.code);
            assertEquals(ValueType.CODE_6_4, e.result);
            assertEquals("bad", e.description);
            assertEquals(EventCode.Code0, e.cause.code);
         } else if (v instanceof String || v instanceof Number || v instanceof Boolean
               || v instanceof Date || v instanceof CompositeId) {
            assertEquals(v, r);
         } else if (v != null) {
            assertEquals(v.toString(), r.toString());
         }
      }

      // The instance form neither buffers nor reads ahead, so raw fields can sit between values.
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      new Serializer(buf).writeObject("v");
      new DataOutputStream(buf).writeShort(9);
      new Serializer(buf).writeObject(codecs);
      ByteArrayInputStream in = new ByteArrayInputStream(buf.toByteArray());
      assertEquals("v", new Serializer(in).readObject());
      assertEquals(9, new DataInputStream(in).readShort());
      assertEquals(codecs.toString(), Serializer.read(in).toString());
      assertEquals(0, in.available());
   }
}
