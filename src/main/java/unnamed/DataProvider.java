package unnamed;

/**
 * Source side of a data transfer: answers info, chunk and cancel requests for a download.
 */
public interface DataProvider
{
    ValueType getInfo();

    ValueType getChunk();

    ValueType cancelDownload();
}
