/*
 * Builds two sites once for the class: a four-page fruit site with a rule file, and a 51-page site
 * for the display limit and long result lists. Each test starts an applet on one of them through
 * AppletHarness, searches, and checks the page names found, the text shown or the pages passed to
 * showDocument; tearDown disposes the frame. One test reaches the index files through its own URL
 * handler, so it can slow or block their reads.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Font;
import java.awt.TextField;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The applet's jobs on one small site: start, search, rules, opening a result, stop and history,
 * help, reordering, a query in the page address, and memory or disk files.
 */
public class SpyCDTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File dir;
    static URL page;
    /**
     * Volatile because the URL handler reads these on the applet's reading thread while the test
     * thread sets them.
     */
    static volatile boolean slow, stuck;
    AppletHarness h;

    @BeforeClass
    public static void makeSite() throws Exception {
        dir = tmp.getRoot();
        AppletHarness.site(dir, "site", "site/idx", "Fruit site", new String[] {
            "a.htm", "<HTML><HEAD><TITLE>Apple pie</TITLE></HEAD><BODY>Fresh apple recipes with cinnamon and citrus.<P><A NAME=\"bake\">Baking</A> the pie takes time. Write to the e-mail desk.</BODY></HTML>",
            "b.htm", "<HTML><TITLE>Orchard notes</TITLE>Pears and apple trees grow in the orchard. Visit NASA today.</HTML>",
            "c.htm", "<HTML><TITLE>Citrus</TITLE>Lemon and orange. The nasa logo. Lemon, lemon.</HTML>",
            "d.htm", "<HTML><TITLE>Garden</TITLE>A berry bush beside the car and the color wheel.</HTML>",
        });
        // The rule lines make berries match berry, auto match car, and colour match color, as
        // ruleSetWidensSearch checks.
        AppletHarness.write(new File(dir, "rules.txt"), "1\nen\nTest rules\n*ies, *y\ncar, auto\ncolour > color\n");
        String[] pages = new String[102];
        for (int i = 0; i < 51; i++) {
            // Names are zero-padded so they sort in page order, p00 to p50; only p00 holds
            // "first", only p50 holds "zebra", and every page holds "common".
            pages[2 * i] = "p" + (i < 10 ? "0" : "") + i + ".htm";
            pages[2 * i + 1] = "<TITLE>Page " + i + "</TITLE>common " + (i == 0 ? "first" : i == 50 ? "zebra" : "");
        }
        AppletHarness.site(dir, "big", "big/idx", "Big site", pages);
        page = new File(dir, "search.htm").toURI().toURL();
    }

    @After
    public void tearDown() {
        if (h != null)
            h.stop();
    }

    /**
     * Starts the fruit-site applet, adding one more parameter only when name isn't null.
     */
    AppletHarness start(String name, String value) throws Exception {
        h = new AppletHarness(page).param("index1", "site/idx");
        if (name != null)
            h.param(name, value);
        return h.start();
    }

    @Test
    public void startShowsIndexSummary() throws Exception {
        String text = start(null, null).waitFor("Fruit site");
        // The word count depends on the index builder, so only its form is matched.
        assertTrue(text, text.matches(".*Contains: 4 pages and [0-9]+ words\\..*"));
    }

    @Test
    public void startWithoutIndexParameter() throws Exception {
        h = new AppletHarness(page).start();
        assertEquals("No 'index1' parameter", h.get("ErrorMsg"));
    }

    @Test
    public void searchOperators() throws Exception {
        start(null, null);
        h.search("apple");
        assertEquals("a.htm b.htm", h.results());
        h.search("apple AND pears");
        assertEquals("b.htm", h.results());
        // Operators match in any case, since a lower-case "or" behaves as OR.
        h.search("apple or lemon");
        assertEquals("a.htm b.htm c.htm", h.results());
        h.search("apple NOT pears");
        assertEquals("a.htm", h.results());
        h.search("(pears OR lemon) AND orange");
        assertEquals("c.htm", h.results());
    }

    @Test
    public void searchPhrasesCaseAndWildcards() throws Exception {
        start(null, null);
        h.search("\"apple trees\"");
        assertEquals("b.htm", h.results());
        // The reversed phrase's words are each found, but not in that order, so nothing is listed
        // and a message names the order.
        assertTrue(h.search("\"trees apple\""), h.text().indexOf("not in this order:  trees apple") != -1);
        h.search("e-mail");
        assertEquals("a.htm", h.results());
        // Single quotes match case exactly: 'NASA' finds only the upper-case NASA, while nasa
        // finds both pages.
        h.search("'NASA'");
        assertEquals("b.htm", h.results());
        h.search("nasa");
        assertEquals("b.htm c.htm", h.results());
        // The * stands for any ending and the ? for one character.
        h.search("app*");
        assertEquals("a.htm b.htm", h.results());
        h.search("?emon");
        assertEquals("c.htm", h.results());
        // a title hit is listed before a body hit
        h.search("citrus");
        assertEquals("c.htm a.htm", h.results());
        // a phrase joined by a separator ends with its group
        h.search("(pears OR e-mail)(apple)");
        assertEquals("a.htm b.htm", h.results());
    }

    @Test
    public void searchMessages() throws Exception {
        start(null, null);
        assertTrue(h.search("pears"), h.text().startsWith("1 page found"));
        assertTrue(h.search("apple"), h.text().startsWith("2 pages found"));
        assertTrue(h.search("banana"), h.text().indexOf("not found in any pages: banana") != -1);
        assertTrue(h.search("\"apple"), h.text().indexOf("mismatched double-quotes") != -1);
        assertTrue(h.search("'apple"), h.text().indexOf("mismatched single-quotes") != -1);
        assertTrue(h.search("(apple"), h.text().indexOf("mismatched parentheses") != -1);
        // A full-width closing parenthesis counts as a parenthesis, so on its own it is unmatched
        // too.
        assertTrue(h.search("apple\uff09"), h.text().indexOf("mismatched parentheses") != -1);
        // A query of only spaces shows this message and nothing else.
        assertEquals("Nothing to search for", h.search(" "));
    }

    @Test
    public void ruleSetWidensSearch() throws Exception {
        start("rules", "rules.txt");
        h.search("berries");
        assertEquals("d.htm", h.results());
        h.search("auto");
        assertEquals("d.htm", h.results());
        h.search("colour");
        assertEquals("d.htm", h.results());
    }

    @Test
    public void openResult() throws Exception {
        start(null, null);
        h.search("baking");
        h.click("ppl:0");
        // "Baking" sits inside the bake anchor, so the opened address points at it.
        assertEquals(new URL(page, "site/a.htm#bake") + " _self", h.shown.lastElement());
        h.stop();
        // DontUseAnchors takes effect even with an empty value, and the layout template sets what
        // each result line shows.
        h = new AppletHarness(page).param("index1", "site/idx").param("DontUseAnchors", "")
            .param("ResultsLayout", "<NUMBER>: <FILENAME_LINK> (<WORDCOUNT>)").start();
        assertEquals("1: a.htm (0)", h.search("baking").substring(h.text().indexOf("1:")));
        h.click("ppl:0");
        assertEquals(new URL(page, "site/a.htm") + " _self", h.shown.lastElement());
    }

    @Test
    public void evaluationLicenceRefusesPage50() throws Exception {
        h = new AppletHarness(page).param("index1", "big/idx").start();
        // Page p50 is the 51st page, past the limit: opening it shows the licence message and adds
        // nothing to shown, while p00 opens.
        h.waitFor("THE DISPLAY LIMIT IS 50 FILES");
        h.search("first");
        h.click("ppl:0");
        assertEquals(1, h.shown.size());
        h.search("zebra");
        h.click("ppl:0");
        h.waitFor("in Free/Personal version");
        assertEquals(1, h.shown.size());
    }

    @Test
    public void longResultsKeepTheirLinesAndScroll() throws Exception {
        // ResultsLines "1,1" with a bold Serif 12 font; with 51 results the list runs past the
        // panel.
        h = new AppletHarness(page).param("index1", "big/idx").param("ResultsLines", "1,1").param("font", "Serif,12,bold").start();
        h.search("common");
        ResultsPanel p = h.panel();
        // Waits up to five seconds for the panel's first child component to become visible.
        for (int i = 0; i < 100 && !p.getComponent(0).isVisible(); i++)
            Thread.sleep(50);
        assertTrue(p.getComponent(0).isVisible());
        String lines = "";
        for (int i = 0; i < p.words.size(); i++) {
            ResultsWord w = (ResultsWord) p.words.elementAt(i);
            if ("1.".equals(w.word) || "2.".equals(w.word) || "first".equals(w.word))
                lines += w.lineno + " ";
            if ("first".equals(w.word)) // the font parameter's style is kept
                assertEquals(p.getFontMetrics(new Font("Serif", Font.BOLD, 12)).stringWidth("first"), w.width);
        }
        // one line a result and one blank line between results: the abstract is past the first line
        assertEquals("1 -1 3 ", lines);
    }

    @Test(timeout = 60000)
    public void escStopsSearchAndRecallsEarlierQuery() throws Exception {
        // While slow is set, reading any .hiq file waits up to 40 times 50 ms, about two seconds,
        // or for as long as stuck stays set; the data is then read from the plain file URL.
        URLStreamHandler handler = new URLStreamHandler() {
            protected URLConnection openConnection(final URL u) throws IOException {
                return new URLConnection(u) {
                    public void connect() {
                    }

                    public InputStream getInputStream() throws IOException {
                        for (int i = 0; slow && u.getFile().endsWith(".hiq") && (stuck || i < 40); i++) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                            }
                        }
                        return new URL("file", "", u.getFile()).openStream();
                    }
                };
            }
        };
        // The page URL carries the handler, so URLs built relative to it are read through the
        // handler too.
        h = new AppletHarness(new URL("file", "", -1, new File(dir, "search.htm").getPath(), handler));
        h.param("index1", "site/idx").start();
        TextField field = (TextField) AppletHarness.find(h.cd, null, TextField.class);
        slow = true;
        field.setText("apple");
        // Key 10, Enter, starts the search, and 27, Escape, stops it while the slowed read is
        // still waiting.
        h.key(10);
        Thread.sleep(500);
        h.key(27);
        slow = false;
        assertEquals("Search aborted", h.text());
        h.search("pears");
        // With no search running, Escape puts the earlier query back into the field.
        h.key(27);
        assertEquals("apple", field.getText());
        // a search stuck in a read is stopped after the longest wait
        slow = stuck = true;
        h.key(10);
        Thread.sleep(500);
        // The thread is taken before Escape, since the field may be cleared once the search stops.
        Thread t = (Thread) h.get("SearchThread");
        h.key(27);
        slow = stuck = false;
        // Escape must end even a thread blocked in a read, so the thread is no longer alive
        // afterwards.
        assertTrue(t != null && !t.isAlive());
    }

    @Test
    public void helpButtonAndF1() throws Exception {
        start(null, null);
        h.search("apple");
        h.press("Help");
        h.waitFor("Enter your search text");
        h.search("apple");
        // Key 1008 is F1 among AWT's Event constants; it shows the same help as the button.
        h.key(1008);
        h.waitFor("Enter your search text");
        h.stop();
        // With help off there is no Help button, and F1 leaves the results in place.
        start("help", "off");
        assertNull(h.button("Help"));
        h.search("apple");
        h.key(1008);
        assertEquals("a.htm b.htm", h.results());
        h.stop();
        start("help", "myhelp.htm");
        h.press("Help");
        // A help page parameter opens in a new window, resolved against the page's address.
        assertEquals(new URL(page, "myhelp.htm") + " _blank", h.shown.lastElement());
    }

    @Test
    public void reorderResults() throws Exception {
        // Pairs of a ReorderResults value and the page order it gives for the same query.
        String[] orders = { "title ascending", "a.htm c.htm b.htm", "title descending", "b.htm c.htm a.htm",
            "filename descending", "c.htm b.htm a.htm", "wordcount descending", "c.htm a.htm b.htm",
            "wordcount ascending", "b.htm a.htm c.htm" };
        for (int i = 0; i < orders.length; i += 2) {
            start("ReorderResults", orders[i]);
            h.search("apple OR lemon");
            assertEquals(orders[i], orders[i + 1], h.results());
            h.stop();
        }
    }

    @Test
    public void queryInPageAddressIsSearchedAtStart() throws Exception {
        // The q value in the page address is searched at start without any key press.
        h = new AppletHarness(new URL(page, "search.htm?q=pears")).param("index1", "site/idx").start();
        h.waitFor("1 page found");
        assertEquals("b.htm", h.results());
    }

    @Test
    public void memoryAndDiskFilesGiveSameResults() throws Exception {
        String[] found = new String[2];
        for (int i = 0; i < 2; i++) {
            start("LoadAllDbs", i == 0 ? "yes" : "no");
            h.search("\"apple trees\" OR baking");
            // Result 1 is a.htm, found by baking, so its anchor is kept in both modes.
            h.click("ppl:1");
            found[i] = h.results() + " " + h.shown.lastElement();
            h.stop();
        }
        // LoadAllDbs yes and no must give the same results and the same opened address.
        assertEquals("b.htm a.htm " + new URL(page, "site/a.htm#bake") + " _self", found[0]);
        assertEquals(found[0], found[1]);
    }
}
