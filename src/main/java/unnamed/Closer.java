/*
 * Declares a single close2 operation that may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface Closer
{
    void close2() throws IOException;
}
