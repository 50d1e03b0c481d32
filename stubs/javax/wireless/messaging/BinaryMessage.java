// Stands in for javax.wireless.messaging.BinaryMessage of JSR-120 (Wireless Messaging API), which MicroEmulator
// 2.0.4 does not ship. The program reads the payload.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();
}
