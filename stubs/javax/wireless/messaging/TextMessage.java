// Stands in for javax.wireless.messaging.TextMessage of JSR-120 (Wireless Messaging API), which MicroEmulator 2.0.4
// does not ship. Only the members the program calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
