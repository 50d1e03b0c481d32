/*
 * Attaches one fixed CompositeId to the chunk transfers it issues, sending send calls to the
 * superclass download-chunk request and sendWithData calls to its upload-chunk request.
 */
package unnamed;

/**
 * Requests content of the objects.
 */
public final class BoundRequest extends DataTransferService implements RequestHandler, RequestSink
{
    /**
     * Set only by the constructor and passed unchanged with both kinds of chunk request.
     */
    private CompositeId factory = null;

    public BoundRequest(short serviceType, AbstractPacketConnection names, byte direction, CompositeId factory)
    {
        super(serviceType, names, direction);
        this.factory = factory;
    }

    public final ValueType send(Object source, int flags, int offset)
    {
        return super.requestDownloadChunk(source, factory, flags, offset);
    }

    public final ValueType sendWithData(Object source, int flags, byte bytes[], int dataSize, boolean canCollapse)
    {
        return super.requestUploadChunk(source, factory, flags, bytes, dataSize, canCollapse);
    }
}
