/*
 * Declares a sender that transmits requests, with or without a byte payload, and keeps registries
 * of sync listeners and attachment-transfer observers.
 */
package unnamed;

public interface RequestSink
{

    ValueType send(
            Object profilehint,
            int contentType,
            int requestType);

    ValueType sendWithData(
            Object profilehint,
            int contentType,
            byte[] data,
            int payloadtype,
            boolean temporarychannel);

    void addHandler(SyncListener listener);

    void removeHandler(SyncListener listener);

    void addObserver(AttachmentTransfer obs);

    void removeObserver(AttachmentTransfer obs);
}
