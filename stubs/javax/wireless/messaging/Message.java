// Stands in for javax.wireless.messaging.Message of JSR-120 (Wireless Messaging API), which MicroEmulator 2.0.4
// does not ship. The program uses it only as a type; see org.microemu.cldc.sms.Connection for the messages.
package javax.wireless.messaging;

public interface Message {
}
