/*
 * Holds one resource's identity, content type, locale, timestamp and raw bytes in public fields,
 * with no checks. toString prints every field for logging.
 */
package unnamed;

import java.util.Date;

public final class Resource
{
    public Resource()
    {
        // Every field starts null.
        resourceUid = null;
        contentType = null;
        provisioningId = null;
        locale = null;
        lastModified = null;
        data = null;
    }

    public Resource(final String resourceUid, final String contentType, final String provisioningId, final String locale, final Date lastModified, final byte[] data)
    {
        this.resourceUid = resourceUid;
        this.contentType = contentType;
        this.provisioningId = provisioningId;
        this.locale = locale;
        this.lastModified = lastModified;
        // The array is stored as given, not copied, so later changes by the caller show through.
        this.data = data;
    }

    public String toString()
    {
        // data.length is shown only when data is set; otherwise "null" is shown.
        return "Z7Resource: resourceUid=" + resourceUid + " contentType=" + contentType + " provisioningId=" + provisioningId + " locale=" + locale + " lastModified=" + lastModified + " data.length=" + (data == null ? "null" : String.valueOf(data.length));
    }

    public String resourceUid;
    public String contentType;
    public String provisioningId;
    public String locale;
    public Date lastModified;
    public byte data[];
}
