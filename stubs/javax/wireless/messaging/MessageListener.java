// Stands in for javax.wireless.messaging.MessageListener of JSR-120 (Wireless Messaging API), which MicroEmulator
// 2.0.4 does not ship.
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection conn);
}
