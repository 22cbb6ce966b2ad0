/*
 * Holds a whole database file in memory and serves it through DbFile reads and seeks. Load reads
 * everything from the URL, growing the array as it fills, then sets the read pointer to 0. After
 * that, moveTo sets the pointer and readnoeof returns successive unsigned bytes, or -1 outside the
 * data. startUsing and stopUsing do nothing.
 */
package COM.sydaren.spy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MemoryDbFile implements DbFile {
    private Caller caller;
    private byte[] buffer;
    private int bufferptr;
    private int buffersize;

    /**
     * read 1 unsigned byte
     */
    public int readnoeof () throws IOException {
	    int ch;
	    // This catches both a pointer that moveTo set out of range and an unloaded buffer, where
	    // buffersize is 0.
	    if (bufferptr<0 || bufferptr>=buffersize) {
	        return -1;
	    }
	    ch = buffer[bufferptr++];
	    // Java bytes are signed, so the mask maps byte -1 back to 255.
	    if (ch<0) ch=ch&255;
        return ch;
    }

    public MemoryDbFile () {};

    public boolean Load (URL dbURL) {
	    InputStream is = null;
	    try {
	        is=dbURL.openStream();
            boolean endoffound = false;

	    	int start=0, request=0;
	    	int remaining = 10000;
            int len = 0, left, received;
	        buffer = new byte[remaining];
	        if (buffer==null) {
		        return false;
	        }
	        received=0;
	        left=remaining;
	        while (!endoffound) {
                if (left==0) {
                    // buffer full: grow it fourfold
		            remaining=remaining<<2;
                    // A shift past the int range turns negative, and the load then fails.
                    if (remaining<0)
		                return false;
                    byte b [] = new byte[remaining];
		            if (b == null)
        		        return false;
        	    	System.arraycopy (buffer,0,b,0,received);
                	buffer=b;
        	    	start = received;
                    left = remaining - received;
                }

                request = left;
                len = is.read(buffer, start, request);

	            if (len==-1)
        		    endoffound = true;
	            else {
	        	    received += len;
                    left -= len;
                    start += len;

                    if (caller!=null)
                	    caller.ReportTotalBytesReceived(received);
	            }
	        }
	        buffersize=received;
    	    bufferptr=0;

        	is.close();

        	// Trims the array to exactly the bytes received.
        	byte b[] = buffer;
	    	buffer = new byte [received];
	    	if (buffer == null)
		    return false;

            System.arraycopy(b,0,buffer,0,received);
	        return true;
    	}
	    catch (Exception e) {
        	if (caller != null)
        	    caller.ReportException(e);
        	else
		        e.printStackTrace();
            return false;
	    }
	    finally {
	        try { if (is != null) is.close(); } catch (IOException e) {}
	    }
    }

    public MemoryDbFile (Caller caller) {
        this.caller=caller;
    };

    public void startUsing () throws IOException {};

    public void stopUsing () throws IOException {};

    /**
     * The pointer is stored even when the check fails, and later reads then return -1.
     */
    public boolean moveTo (int ptr) throws IOException {
        bufferptr=ptr;
	    if (bufferptr>=0 && bufferptr<buffersize) {
	        return true;
	    }
	    return false;
    }
}
