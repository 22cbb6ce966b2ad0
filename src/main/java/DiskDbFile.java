import COM.sydaren.spy.DbFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A database file read from its URL on demand instead of being held in memory. startUsing opens
 * the stream and stopUsing closes it; moveTo skips forward, reopening the stream to go back.
 */
final class DiskDbFile implements DbFile {
    private URL url;
    private InputStream is;
    private int pos;

    public boolean Load(URL url) {
        this.url = url;
        try {
            // The stream is opened and closed here only to check that the URL can be read. The
            // data is read later, after startUsing.
            url.openStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void startUsing() throws IOException {
        is = new BufferedInputStream(url.openStream());
        pos = 0;
    }

    public void stopUsing() throws IOException {
        if (is != null)
            is.close();
        is = null;
    }

    public boolean moveTo(int off) throws IOException {
        // A stream cannot go back, so a backward move reopens the URL and skips from 0.
        if (off < pos) {
            stopUsing();
            startUsing();
        }
        while (pos < off) {
            long skipped = is.skip(off - pos);
            // skip may return 0 before the end. Reading one byte tells a stalled skip from the end
            // of data, which gives false.
            if (skipped <= 0) {
                if (is.read() < 0)
                    return false;
                skipped = 1;
            }
            pos += (int) skipped;
        }
        return true;
    }

    public int readnoeof() throws IOException {
        int ch = is.read();
        if (ch >= 0)
            pos++;
        return ch;
    }
}
