package unnamed;

/**
 * Data transfer service (service id 254). Answers download and upload
 * requests through the registered providers and receivers, and passes
 * responses and send failures on to the registered listeners.
 *
 * Commands: 1/2/3 download info, 4/5/6 download chunk, 7/8/9 download cancel,
 * 10/11/12 upload info, 13/14/15 upload chunk, 16/17/18 upload cancel
 * (request / success / denial).
 *
 * Content tags: 1 service id, 2 object id, 3 object info, 4 status,
 * 5 total size, 6 offset, 7 size, 8 last chunk flag, 9 data.
 */
public class DataTransferService implements RequestHandler, SendListener{

    private LogViewer log = LogViewer.getInstance();

    private short serviceId = 0;

    private AbstractPacketConnection sender = null;

    private byte channel = (byte)0;

    private ObjectList chunkListeners = null;

    private ObjectList statusListeners = null;

    private ObjectList receivers = null;

    private ObjectList providers = null;

    private ContextMap requestTracker = null;

    /**
     * @param serviceId - data transfer service identifier
     * @param sender - interface to send request
     * @param channel - channel for data transfer
     */
    public DataTransferService(short serviceId, AbstractPacketConnection sender, byte channel) {
        chunkListeners = null;
        statusListeners = null;
        receivers = null;
        providers = null;
        requestTracker = null;

        this.serviceId = serviceId;
        this.sender = sender;
        this.channel = channel;

        this.chunkListeners = new ObjectList();
        this.statusListeners = new ObjectList();
        this.receivers = new ObjectList();
        this.providers = new ObjectList();

        this.requestTracker = new ContextMap();
    }

    /**
     * Send a request to download a chunk of data.
     * 
     * @param objectId -- object's identifier
     * @param address -- to whom to download from
     * @param offset -- offset of a chunk to download
     * @param size -- size of a chunk to download
     * @return ValueType -- status of operation
     */
    public final ValueType requestDownloadChunk(Object objectId, CompositeId address, int offset, int size) {

        IntObjectMap requestParams = new IntObjectMap();
        requestParams.put(1, new Short(this.serviceId));
        requestParams.put(2, objectId);
        requestParams.put(6, new Integer(offset));
        requestParams.put(7, new Integer(size));

        this.requestTracker.put(requestParams, new Short((short) 4));

        ValueType status = this.sender.sendBasic(this.channel, address,
            (short) 254, (short) 4, requestParams, this, requestParams);
        if (ValueType.isFlagged(status)) {
            log.warn("Failed to send download chunk request, error " + status);

            this.requestTracker.remove(requestParams);
        }

        return status;
    }

    /**
     * Send a request to upload a chunk of data.
     * 
     * @param objectId -- object's identifier
     * @param address -- to whom to upload to
     * @param offset -- offset of a chunk to upload
     * @param data -- data to upload
     * @param totalSize -- total size of data to upload
     * @param lastChunk -- flag determines whether there were more chunks to upload
     * @return ValueType -- status of operation
     */
    public final ValueType requestUploadChunk(Object objectId, CompositeId address, int offset, byte[] data, int totalSize, boolean lastChunk) {

        IntObjectMap requestParamsInfo = new IntObjectMap();
        requestParamsInfo.put(1, new Short(this.serviceId));
        requestParamsInfo.put(2, objectId);
        requestParamsInfo.put(6, new Integer(offset));
        requestParamsInfo.put(5, new Integer(totalSize));
        requestParamsInfo.put(8, new Boolean(lastChunk));

        IntObjectMap requestParamsData = requestParamsInfo.deepCopy();
        requestParamsData.put(9, data);
        requestParamsInfo.put(7, new Integer(data.length));

        this.requestTracker.put(requestParamsInfo, new Short((short) 13));

        ValueType status = this.sender.sendBasic(this.channel, address,
            (short) 254, (short) 13, requestParamsData, this, requestParamsInfo);
        if (ValueType.isFlagged(status)) {
            log.warn("Failed to send upload chunk request, error " + status);

            this.requestTracker.remove(requestParamsInfo);
        }

        return status;
    }

    /**
     * Add a new SyncListener.
     * 
     * @param listener
     */
    public final void addHandler(SyncListener listener) {
        this.chunkListeners.add(listener);
    }

    /**
     * Remove SyncListener by an object reference
     * 
     * @param listener
     */
    public final void removeHandler(SyncListener listener) {
        this.chunkListeners.remove(listener);
    }

    /**
     * Remove all AttachmentTransfer and SyncListener listeners.
     */
    public final void clearListeners() {
        this.statusListeners.clear();
        this.chunkListeners.clear();
    }

    /**
     * Add a new AttachmentTransfer listener.
     * 
     * @param observer
     */
    public final void addObserver(AttachmentTransfer observer) {
        this.statusListeners.add(observer);
    }

    /**
     * Remove a AttachmentTransfer listener by an object reference.
     * 
     * @param observer
     */
    public final void removeObserver(AttachmentTransfer observer) {
        this.statusListeners.remove(observer);
    }

    /**
     * Entry point for requests to this service.
     * Service delegates the request to a Listener and then sends a response.
     * 
     * @param from -- request source
     * @param channel -- request channel
     * @param context -- local request context
     * @param messageId -- request command
     * @param requestParams -- params
     * @return ValueType -- status of operation
     */
    public final ValueType resolve(CompositeId from, byte channel, Object context, short messageId, IntObjectMap requestParams) {

        short responseId = 0;
        IntObjectMap responseParams = null;

        Object objectId = requestParams.get2(2);

        responseParams = new IntObjectMap();
        responseParams.put(1, new Short(this.serviceId));

        switch (messageId) {
            case 1:
                // getting info requested
            {
                log.debug("Processing download info for object '" + objectId + "'");

                int[] totalSize = { -1 };
                ValueType status = ValueType.RAW_1_1;
                Object[] data = { null };

                for (int i = 0, count = this.providers.size(); (i < count) && status.equals(ValueType.RAW_1_1); i++) {
                    DataProvider listener = (DataProvider) this.providers.get(i);
                    status = listener.getInfo(objectId, totalSize, data);
                }

                if (ValueType.isFlagged(status)) {
                    log.warn("Failed to get object info for object '" + objectId + "', error " + status);

                    responseId = 3;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status));

                } else if (status.equals(ValueType.RAW_1_1)) {
                    log.warn("No provider available for object '" + objectId + "'");

                    responseId = 3;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status,
                        "Data receiver not available"));

                } else {
                    responseId = 2;
                    responseParams.put(5, new Integer(totalSize[0]));
                    responseParams.put(3, data[0]);
                }

                break;
            }
            case 4:
                // getting data chunk requested
            {
                int offset = requestParams.getInt(6, -1);
                int size = requestParams.getInt(7, -1);

                int totalSize = -1;
                ValueType status = ValueType.RAW_1_1;
                byte[][] data = { null };
                boolean[] lastChunk = { false };

                log.debug("Processing download chunk for object '" + objectId + "', offset " + offset + ", size " + size);

                for (int i = 0, count = this.providers.size(); (i < count) && status.equals(ValueType.RAW_1_1); i++) {
                    DataProvider listener = (DataProvider) this.providers.get(i);
                    status = listener.getChunk(objectId, offset, size, data, lastChunk);
                    if(data[0] != null){
                        log.debug("Got " + data[0].length + " bytes of data from data provider");
                    }
                }
                if (ValueType.isFlagged(status)) {
                    log.warn("Failed to get object data for object '" + objectId + "', offset " + offset + ", size " +
                        size + ", total size " + totalSize + ", error " + status);

                    if(status.equals(ValueType.CODE_1_14)){
                        responseId = 6;
                        responseParams.put(4, new ServiceException(EventCode.Code3005, status, 
                                                                           "File size is too big."));
                    }else{
                        responseId = 6;
                        responseParams.put(4, new ServiceException(EventCode.Code100, status));
                    }

                } else if (status.equals(ValueType.RAW_1_1)) {
                    log.warn("No provider available for object '" + objectId + "'");

                    responseId = 6;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status,
                        "Data receiver not available"));

                } else {
                    responseId = 5;
                    responseParams.put(5, new Integer(totalSize));
                    responseParams.put(9, data[0]);
                    responseParams.put(8, new Boolean(lastChunk[0]));
                }

                break;
            }
            case 7:
                // downloading data chunk cancel requested
            {
                log.debug("Processing download cancel for object '" + objectId + "'");

                ValueType status = ValueType.RAW_1_1;

                for (int i = 0, count = this.providers.size(); (i < count) && status.equals(ValueType.RAW_1_1); i++) {
                    DataProvider listener = (DataProvider) this.providers.get(i);
                    status = listener.cancelDownload(objectId);
                }

                if (ValueType.isFlagged(status)) {
                    log.warn("Failed to release provider resources for object '" + objectId + "', error " + status);

                    responseId = 9;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status));

                } else if (status.equals(ValueType.RAW_1_1)) {
                    log.warn("No provider available for object '" + objectId + "'");

                    responseId = 9;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status,
                        "Data provider not available"));

                } else {
                    responseId = 8;
                }

                break;
            }
            case 10:
                // uploading info request
            {
                int totalSize = requestParams.getInt(5, -1);
                Object data = requestParams.get2(3);

                log.debug("Processing upload info for object '" + objectId + "', total size " + totalSize);

                ValueType status = ValueType.RAW_1_1;

                for (int i = 0, count = this.receivers.size(); (i < count) && status.equals(ValueType.RAW_1_1); i++) {
                    StatusSource listener = (StatusSource) this.receivers.get(i);
                    status = listener.setInfo(objectId, totalSize, data);
                }

                if (ValueType.isFlagged(status)) {
                    log.warn("Failed to set object info for object '" + objectId + "', error " + status);

                    responseId = 12;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status));

                } else if (status.equals(ValueType.RAW_1_1)) {
                    log.warn("No receiver available for object '" + objectId + "'");

                    responseId = 12;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status,
                        "Data receiver not available"));

                } else {
                    responseId = 11;
                }

                break;
            }
            case 13:
                // uploading data chunk request
            {
                int offset = requestParams.getInt(6, -1);
                byte[] data = requestParams.getBytes(9);
                int totalSize = requestParams.getInt(5, -1);
                boolean lastChunk = requestParams.getBoolean(8, false);

                log.debug("Processing upload chunk for object '" + objectId + "', offset " + offset + ", size " + 
                    data.length + ", total size " + totalSize + ", last chunk " + lastChunk);

                ValueType status = ValueType.RAW_1_1;

                for (int i = 0, count = this.receivers.size(); (i < count) && status.equals(ValueType.RAW_1_1); i++) {
                    StatusSource listener = (StatusSource) this.receivers.get(i);
                    status = listener.setChunk(objectId, offset, data, totalSize, lastChunk);
                }

                if (ValueType.isFlagged(status)) {
                    log.warn("Failed to set object data for object '" + objectId + "', offset " + offset + ", size " + 
                        data.length + ", total size " + totalSize + ", error " + status);

                    if(status.equals(ValueType.CODE_1_14)){
                        responseId = 15;
                        responseParams.put(4, new ServiceException(EventCode.Code3005, status,
                                                                           "File size is too big."));
                    }else{
                        responseId = 15;
                        responseParams.put(4, new ServiceException(EventCode.Code100, status));
                    }

                } else if (status.equals(ValueType.RAW_1_1)) {
                    log.warn("No receiver available for object '" + objectId + "'");

                    responseId = 15;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status,
                        "Data receiver not available"));

                } else {
                    responseId = 14;
                }

                break;
            }
            case 16:
                // uploading data chunk cancel request
            {
                log.debug("Processing upload cancel for object '" + objectId + "'");

                ValueType status = ValueType.RAW_1_1;

                for (int i = 0, count = this.receivers.size(); (i < count) && status.equals(ValueType.RAW_1_1); i++) {
                    StatusSource listener = (StatusSource) this.receivers.get(i);
                    status = listener.cancelUpload(objectId);
                }

                if (ValueType.isFlagged(status)) {
                    log.warn("Failed to release receiver resources for object '" + objectId + "', error " + status);

                    responseId = 18;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status));

                } else if (status.equals(ValueType.RAW_1_1)) {
                    log.warn("No receiver available for object '" + objectId + "'");

                    responseId = 18;
                    responseParams.put(4, new ServiceException(EventCode.Code100, status,
                        "Data receiver not available"));

                } else {
                    responseId = 17;
                }

                break;
            }
            default:
                log.warn("Received request with invalid command id " + messageId);
                return ValueType.CODE_1_2;
        }

        if (responseId != 0) {
            return this.sender.sendResponseDefault(channel, from, (short) 254, responseId, responseParams, context);
        } else {
            return ValueType.CODE_1_2;
        }
    }

    /**
     * Entry point for responses from another side.
     * Service delegates the response to an Attachment listener.
     * 
     * @param context -- local request context
     * @param messageId -- response command
     * @param responseParams -- params
     * @return ValueType -- status of operation
     */
    public final ValueType resolveDefault(Object context, short messageId, IntObjectMap responseParams) {

        if(!(context instanceof IntObjectMap)){
            return ValueType.CODE_1_2;
        }

        IntObjectMap requestParams = (IntObjectMap)context;

        Short requestId = (Short)this.requestTracker.remove(requestParams);
        if(requestId == null){
            log.warn("Corresponding request not found for a received response");
            return ValueType.CODE_1_2;
        }

        switch(messageId) {
            case 2:
            {
                int totalSize = responseParams.getInt(5, -1);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onFinished();
                }

                break;
            }
            case 3:
            {
                ServiceException status = responseParams.getStatus(4);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onItemReceived(status);
                }

                break;
            }
            case 5:
            {
                int totalSize = responseParams.getInt(5, -1);
                byte[] data = responseParams.getBytes(9);
                boolean lastChunk = responseParams.getBoolean(8, false);
                int offset = requestParams.getInt(6, -1);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onDataReceived(offset, data, lastChunk);
                }

                break;
            }
            case 6:
            {
                ServiceException status = responseParams.getStatus(4);

                int offset = requestParams.getInt(6, -1);
                int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onProgress(offset, size, status);
                }

                break;
            }
            case 8:
                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onError();
                }

                break;
            case 9:
            {
                ServiceException status = responseParams.getStatus(4);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onItemSent(status);
                }

                break;
            }
            case 11:
                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onInfoUploaded();
                }

                break;
            case 12:
            {
                ServiceException status = responseParams.getStatus(4);

                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onInfoUploadFailed(status);
                }

                break;
            }
            case 17:
            {
                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onUploadCanceled();
                }

                break;
            }
            case 18:
            {
                ServiceException status = responseParams.getStatus(4);

                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onUploadCancelFailed(status);
                }

                break;
            }
            case 14:
            {
                int offset = requestParams.getInt(6, -1);
                int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onChunkUploaded(offset, size);
                }

                break;
            }
            case 15:
            {
                ServiceException status = responseParams.getStatus(4);

                int offset = requestParams.getInt(6, -1);
                int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onChunkUploadFailed(offset, size, status);
                }

                break;
            }
            default:
                log.warn("Received response with invalid command id " + messageId);
                return ValueType.CODE_1_2;
        }

        return ValueType.NULL_CODE;
    }

    /**
     * Called when message successfully sent.
     * 
     * @param address
     * @param context
     */
    public final void onSendSucceeded(CompositeId address, Object context) {
        /*
         * do nothing
         */
    }

    /**
     * Called when message failed to send.
     * 
     * @param address
     * @param context
     * @param errorCode
     */
    public final void onSendFailed(CompositeId address, Object context, byte errorCode) {
        if(!(context instanceof IntObjectMap)){
            return;
        }

        IntObjectMap requestParams = (IntObjectMap)context;

        Short requestId = (Short)this.requestTracker.remove(requestParams);
        if(requestId == null){
            return;
        }

        ServiceException status = new ServiceException(EventCode.Code104, ValueType.fromByte(errorCode));

        switch(requestId.shortValue()) {
            case 1:
            {
                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onItemReceived(status);
                }

                break;
            }
            case 4:
            {
                int offset = requestParams.getInt(6, -1);
                int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onProgress(offset, size, status);
                }

                break;
            }
            case 7:
            {
                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onItemSent(status);
                }

                break;
            }
            case 10:
                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onInfoUploadFailed(status);
                }

                break;
            case 16:
                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onUploadCancelFailed(status);
                }

                break;
            case 13:
                final int offset = requestParams.getInt(6, -1);
                final int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onChunkUploadFailed(offset, size, status);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Called when message expired.
     * 
     * @param address
     * @param context
     */
    public final void onSendTimedOut(CompositeId address, Object context) {
        if(!(context instanceof IntObjectMap)){
            return;
        }

        IntObjectMap requestParams = (IntObjectMap)context;

        Short requestId = (Short)this.requestTracker.remove(requestParams);
        if(requestId == null){
            return;
        }

        ServiceException status = new ServiceException(EventCode.Code105, ValueType.CODE_5_6);

        switch(requestId.shortValue()) {
            case 1:
            {
                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onItemReceived(status);
                }

                break;
            }
            case 4:
            {
                int offset = requestParams.getInt(6, -1);
                int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onProgress(offset, size, status);
                }

                break;
            }
            case 7:
            {
                for (int i = 0; i < this.chunkListeners.size(); i++) {
                    SyncListener listener = (SyncListener) this.chunkListeners.get(i);
                    listener.onItemSent(status);
                }

                break;
            }
            case 10:
                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onInfoUploadFailed(status);
                }

                break;
            case 16:
                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onUploadCancelFailed(status);
                }

                break;
            case 13:
                final int offset = requestParams.getInt(6, -1);
                final int size = requestParams.getInt(7, -1);

                for (int i = 0; i < this.statusListeners.size(); i++) {
                    AttachmentTransfer listener = (AttachmentTransfer) this.statusListeners.get(i);
                    listener.onChunkUploadFailed(offset, size, status);
                }

                break;
            default:
                break;
        }
    }
}
