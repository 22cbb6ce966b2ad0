package COM.sydaren.spy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the values of a database file through a DbFile. Numbers are stored low byte first; a
 * string is its UTF-8 bytes followed by a 0 byte. Every read throws EOFException at the end of the
 * data.
 */
public class VirtualDbFile {
    private DbFile file;

    /**
     * If the file cannot be loaded this throws, so a constructed object never holds an unloaded
     * file.
     */
    public VirtualDbFile(DbFile file, URL url) throws IOException {
        this.file = file;
        if (!file.Load(url))
            throw new IOException("Could not load " + url);
    }

    public void startUsing() throws IOException {
        file.startUsing();
    }

    public void stopUsing() throws IOException {
        file.stopUsing();
    }

    public boolean moveTo(int off) throws IOException {
        return file.moveTo(off);
    }

    /**
     * One unsigned byte.
     */
    public int readeof() throws IOException {
        // DbFile reports the end of data as a negative value; throwing here spares every caller
        // that check.
        int ch = file.readnoeof();
        if (ch < 0)
            throw new EOFException();
        return ch;
    }

    public byte ReadByte() throws IOException {
        return (byte) readeof();
    }

    public short ReadWord() throws IOException {
        // The two bytes are cast to short, so 0xff 0xff gives -1.
        return (short) ReadUnsignedInt(2);
    }

    public int ReadDword() throws IOException {
        return ReadUnsignedInt(4);
    }

    /**
     * Reads 1 to 4 bytes as an unsigned number; 4 bytes may give a negative int.
     */
    public int ReadUnsignedInt(int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++)
            value |= readeof() << (8 * i);
        return value;
    }

    public String ReadString() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch;
        // The 0 terminator is consumed but not kept.
        while ((ch = readeof()) != 0)
            bytes.write(ch);
        // Decoding waits until all bytes are read, so a multi-byte character is never split.
        return bytes.toString("UTF8");
    }

    /**
     * Reads a string from a stream. A stream that ends inside the string gives what was read; one
     * that ends before the string starts throws EOFException when eofIfNone is true.
     */
    public static String ReadString(InputStream is, boolean eofIfNone) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch = is.read();
        // A 0 byte as the first byte gives "" without an exception. With eofIfNone false, an empty
        // stream also gives "".
        if (ch < 0 && eofIfNone)
            throw new EOFException();
        while (ch > 0) {
            bytes.write(ch);
            ch = is.read();
        }
        return bytes.toString("UTF8");
    }
}
