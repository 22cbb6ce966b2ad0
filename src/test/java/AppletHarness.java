/*
 * Runs SpyCD inside a Frame with this object as both its AppletStub and AppletContext, so tests
 * can drive it without a browser. A test builds a site with site, sets parameters with param, then
 * calls start, which resets static state, lays out the applet and waits for its database thread.
 * It then acts through search, press, key and click, and reads back through text, results, get and
 * the shown and status fields. Reflection reaches the private SpyCD fields, and every wait polls a
 * bounded number of times, so a stuck applet fails or moves on rather than hangs.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import static org.junit.Assert.fail;

/**
 * Hosts SpyCD as the browser would: parameters, document and code base, and a context that records
 * showDocument and showStatus.
 */
class AppletHarness implements AppletStub, AppletContext {
    /**
     * Parameter values by name, returned by getParameter; a name never put gives null.
     */
    Hashtable params = new Hashtable();
    URL docBase;
    /**
     * One "url target" string per showDocument call, in call order, so tests can check the last
     * page opened and how many were opened.
     */
    Vector shown = new Vector();
    String status = "";
    SpyCD cd;
    Frame frame;

    AppletHarness(URL docBase) {
        this.docBase = docBase;
    }

    /**
     * Creates any missing parent folders first, and writes the text as UTF-8 bytes.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Writes the pages (name, html pairs) under dir/folder and indexes them as dir/index. */
    static void site(File dir, String folder, String index, String description, String[] pages) throws Exception {
        // Even slots hold page names and odd slots their html, so the array length must be even or
        // pages[i + 1] runs past the end.
        for (int i = 0; i < pages.length; i += 2)
            write(new File(dir, folder + "/" + pages[i]), pages[i + 1]);
        // The index builder gets three arguments: the index file to write, its description, and
        // the folder of pages.
        IndexBuilder.main(new String[] { new File(dir, index).getPath(), description, new File(dir, folder).getPath() });
    }

    AppletHarness param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /** init and start, then waits until the databases are read (or init gives up). */
    AppletHarness start() throws Exception {
        // LastSearch and ResultsPanel.firstLine are static, so they outlive one applet; clearing
        // them keeps one test's search and scroll position from leaking into the next.
        Field last = SpyCD.class.getDeclaredField("LastSearch");
        last.setAccessible(true);
        last.set(null, null);
        ResultsPanel.firstLine = 0;
        cd = new SpyCD();
        cd.setStub(this);
        frame = new Frame();
        frame.add("Center", cd);
        cd.init();
        cd.start();
        frame.setSize(800, 600);
        frame.show();
        // The join waits at most 20 seconds; a null thread means no read was started.
        Thread t = (Thread) get("ReadDbThread");
        if (t != null)
            t.join(20000);
        return this;
    }

    void stop() {
        if (frame != null)
            frame.dispose();
    }

    /**
     * Reads a private SpyCD field of the current applet by reflection, so start must already have
     * set cd.
     */
    Object get(String field) throws Exception {
        Field f = SpyCD.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(cd);
    }

    ResultsPanel panel() {
        Component[] cs = cd.getComponents();
        for (int i = 0; i < cs.length; i++)
            if (cs[i] instanceof ResultsPanel)
                return (ResultsPanel) cs[i];
        return null;
    }

    /**
     * Rebuilds the shown text from the panel's words: a WORD_NOSPACE word joins the one before
     * without a space, words with null text are skipped, and non-breaking spaces become plain
     * spaces so tests can match ordinary strings.
     */
    String text() {
        StringBuffer sb = new StringBuffer();
        Vector ws = panel().words;
        for (int i = 0; i < ws.size(); i++) {
            ResultsWord w = (ResultsWord) ws.elementAt(i);
            if (w.word != null)
                sb.append(w.special == ResultsWord.WORD_NOSPACE ? "" : " ").append(w.word.replace('\u00a0', ' '));
        }
        return sb.toString().trim();
    }

    String waitFor(String expected) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, then fails with the text it last saw.
        for (int i = 0; i < 200 && text().indexOf(expected) == -1; i++)
            Thread.sleep(50);
        if (text().indexOf(expected) == -1)
            fail("'" + expected + "' not shown in: " + text());
        return text();
    }

    /**
     * Depth-first search through nested containers; a null label takes the first component of the
     * type, otherwise only a Button with exactly that label matches.
     */
    static Component find(Container c, String label, Class type) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i]) && (label == null || cs[i] instanceof Button && ((Button) cs[i]).getLabel().equals(label)))
                return cs[i];
            if (cs[i] instanceof Container) {
                Component found = find((Container) cs[i], label, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    Button button(String label) {
        return (Button) find(cd, label, Button.class);
    }

    void press(String label) throws Exception {
        // Sends the action event straight to the applet with the button as its target, as a real
        // press would.
        cd.action(new Event(button(label), Event.ACTION_EVENT, null), null);
    }

    /** Types the query and presses Search, then waits for the search to end. */
    String search(String query) throws Exception {
        ((TextField) find(cd, null, TextField.class)).setText(query);
        press("Search");
        // the search thread clears SearchThread before it ends, and sets the button's label last
        for (int i = 0; i < 400; i++) {
            // Both must hold, since a cleared SearchThread alone may come before the label is
            // reset and the results could be read half-drawn. The loop gives up after 400 times 25
            // ms, about ten seconds, without failing.
            if (get("SearchThread") == null && ((Button) get("SearchStop")).getLabel().equals(cd.Lang((byte) 0)))
                break;
            Thread.sleep(25);
        }
        return text();
    }

    void key(int key) {
        // Sends a KEY_PRESS carrying the key code both in the event and as the keyDown argument.
        cd.keyDown(new Event(cd, 0, Event.KEY_PRESS, 0, 0, key, 0), key);
    }

    /** The page names of the results, in order. */
    String results() {
        StringBuffer sb = new StringBuffer();
        Vector found = cd.PplPagesFound;
        for (int i = 0; found != null && i < found.size(); i++) {
            COM.sydaren.spy.PrioritisedPageList ppl = (COM.sydaren.spy.PrioritisedPageList) found.elementAt(i);
            // Each found entry names a database and a page within it; only the part after the last
            // slash is kept, so "site/a.htm" becomes "a.htm".
            String name = cd.getDb(ppl.dbno).pages[ppl.pageno].Name;
            sb.append(i == 0 ? "" : " ").append(name.substring(name.lastIndexOf('/') + 1));
        }
        return sb.toString();
    }

    /** Clicks the first shown word of the link or checkbox with this href. */
    void click(String href) throws Exception {
        ResultsPanel p = panel();
        for (int tries = 0; tries < 200; tries++) {
            Vector ws = p.words;
            for (int i = 0; i < ws.size(); i++) {
                ResultsWord w = (ResultsWord) ws.elementAt(i);
                // A word is clickable only if it belongs to a link and has a line number of zero
                // or more; a word with lineno -1 isn't laid out on a line.
                if (w.linkno >= 0 && w.lineno >= 0 && href.equals(p.links.elementAt(w.linkno))) {
                    Thread.sleep(600); // DisplayPage ignores a second click within half a second
                    // The y lands one pixel below the top of the word's line: a 4-pixel top margin
                    // plus the lines above it, counted from the first shown line; x is one pixel
                    // into the word.
                    p.mouseDown(null, w.x + 1, 4 + (w.lineno - ResultsPanel.firstLine) * p.lineHeight + 1);
                    return;
                }
            }
            Thread.sleep(50);
        }
        // After 200 tries of 50 ms the link never appeared.
        fail("no link " + href + " in: " + text());
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return docBase; }
    /**
     * Both bases are the page's URL, so whichever one the applet resolves against gives the same
     * result.
     */
    public URL getCodeBase() { return docBase; }
    public String getParameter(String name) { return (String) params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return new Vector().elements(); }
    /**
     * With no target, the page is recorded as opened in "_self".
     */
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { shown.addElement(url + " " + target); }
    public void showStatus(String s) { status = s; }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
