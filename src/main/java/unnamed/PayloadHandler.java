package unnamed;

import java.io.InputStream;

/**
 * Three handlers for a payload arriving on a channel and stream. Each reads the given stream and
 * returns a result code.
 */
public interface PayloadHandler {
    ValueType handleFirst(Object context, TransportHeader header, short channel, short streamId, InputStream stream);

    ValueType handleSecond(Object context, TransportHeader header, short channel, short streamId, InputStream stream);

    ValueType handleThird(Object context, TransportHeader header, short channel, short streamId, InputStream stream);
}
