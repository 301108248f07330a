package svc.creative.aidlservice;

/**
 * The event that USBAccessoryManager posts to its handler, as the message's obj.
 */
public class USBAccessoryManagerMessage {
    public enum MessageType {
        READ, CONNECTED, READY, DISCONNECTED
    }

    public MessageType type;

    public USBAccessoryManagerMessage(MessageType type) {
        this.type = type;
    }
}
