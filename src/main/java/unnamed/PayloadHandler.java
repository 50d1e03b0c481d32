package unnamed;

import java.io.InputStream;

/**
 * Three handlers for a payload arriving on a channel and stream: plain data, a request, and the
 * response to a request sent. Each reads the given stream and returns a result code.
 */
public interface PayloadHandler {
    ValueType handleData(Object context, TransportHeader header, short channel, short streamId, InputStream stream);

    ValueType handleRequest(Object context, TransportHeader header, short channel, short streamId, InputStream stream);

    ValueType handleResponse(Object context, TransportHeader header, short channel, short streamId, InputStream stream);
}
