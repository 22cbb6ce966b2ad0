/*
 * Declares the interface a database file offers: loading from a URL, moving to an offset, and
 * reading values.
 */
package COM.sydaren.spy;

import java.io.IOException;
import java.net.URL;

public interface DbFile
{
    int readnoeof() throws IOException;
    boolean Load(URL exe);
    void startUsing() throws IOException;
    void stopUsing() throws IOException;
    boolean moveTo(int off) throws IOException;
}
