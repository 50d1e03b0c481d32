// Stands in for javax.wireless.messaging.BinaryMessage of JSR-120 (Wireless Messaging API), which MicroEmulator
// 2.0.4 does not ship. The program reads the payload; setPayloadData fills a message made by newMessage(BINARY_MESSAGE).
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
