/*
 * Checks the low-level readers: PHDStringTokenizer on a comma list, the number and string reads of
 * VirtualDbFile over a memory file with its end-of-file rules, and seeking back on a disk file.
 */
import COM.sydaren.spy.MemoryDbFile;
import COM.sydaren.spy.VirtualDbFile;
import COM.sydaren.util.PHDStringTokenizer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The rules that reading parameters and index files rest on.
 */
public class ReadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tokenizerGivesEmptyAndTrimmedTokens() {
        // With the flag true, spaces around each token are trimmed and the empty token between two
        // commas is returned; past the last token, nextToken gives null rather than throwing.
        PHDStringTokenizer st = new PHDStringTokenizer(" *ies , *y,,car ", ",", true);
        assertEquals("*ies", st.nextToken());
        assertEquals("*y", st.nextToken());
        assertEquals("", st.nextToken());
        assertEquals("car", st.nextToken());
        assertEquals(false, st.hasMoreTokens());
        assertNull(st.nextToken());
    }

    URL file(byte[] bytes) throws Exception {
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f.toURI().toURL();
    }

    @Test
    public void numbersAreLowByteFirstAndEndThrowsEOF() throws Exception {
        // The reads expected, in order: a word low byte first, a signed byte, a double word low
        // byte first, and a zero-ended string whose two-byte sequence reads as one character.
        byte[] bytes = { 0x34, 0x12, (byte) 0xff, 0x01, 0x02, 0x03, (byte) 0x84, 'a', (byte) 0xc3, (byte) 0xa9, 0 };
        VirtualDbFile f = new VirtualDbFile(new MemoryDbFile(), file(bytes));
        assertEquals(0x1234, f.ReadWord());
        assertEquals(-1, f.ReadByte());
        assertEquals(0x84030201, f.ReadDword());
        assertEquals("a\u00e9", f.ReadString());
        // Once every byte is used, one more read throws EOFException.
        try {
            f.ReadByte();
            fail("no EOFException");
        } catch (EOFException e) {
        }
        // A string cut off by the end of the stream still comes back, but a stream with no bytes
        // at all throws EOFException.
        assertEquals("x", VirtualDbFile.ReadString(new ByteArrayInputStream(new byte[] { 'x' }), true));
        try {
            VirtualDbFile.ReadString(new ByteArrayInputStream(new byte[0]), true);
            fail("no EOFException");
        } catch (EOFException e) {
        }
    }

    @Test
    public void diskFileSeeksBack() throws Exception {
        VirtualDbFile f = new VirtualDbFile(new DiskDbFile(), file(new byte[] { 10, 20, 30, 40 }));
        // The file is opened by startUsing and closed by stopUsing; moveTo in between can go back
        // to an earlier offset.
        f.startUsing();
        f.moveTo(2);
        assertEquals(30, f.ReadByte());
        f.moveTo(1);
        assertEquals(20, f.ReadByte());
        f.stopUsing();
    }
}
