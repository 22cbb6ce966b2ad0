/*
 * Checks that, with a browser identity set through system properties, opening a result prints a
 * script that calls highlight instead of asking the context to show the page. It also checks that
 * highlight wraps each search word outside tags in an anchor, a marked span and a link to the next
 * or previous match. The properties are cleared and System.out restored after each test so they
 * don't reach other tests.
 */
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Marking the search words in a page, in a browser whose JavaScript bridge answers (the stand-in
 * is told which browser it is).
 */
public class HighlightTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    AppletHarness h;
    PrintStream out = System.out;

    @After
    public void tearDown() {
        System.setOut(out);
        System.clearProperty("navigator.appName");
        System.clearProperty("navigator.appVersion");
        System.clearProperty("window.name");
        if (h != null)
            h.stop();
    }

    @Test
    public void searchWordsAreMarkedInIE() throws Exception {
        System.setProperty("navigator.appName", "Microsoft Internet Explorer");
        System.setProperty("navigator.appVersion", "5.0");
        System.setProperty("window.name", "search");
        AppletHarness.site(tmp.getRoot(), "site", "site/idx", "Pears", new String[] {
            "b.htm", "<TITLE>Pears</TITLE>Pears grow here.", "c.htm", "<TITLE>Lemons</TITLE>Pears and lemon.",
        });
        URL page = new File(tmp.getRoot(), "search.htm").toURI().toURL();
        h = new AppletHarness(page).param("index1", "site/idx").param("target", "main").start();
        // Lemon is excluded, so only b.htm, which has pears without lemon, is found.
        h.search("pears NOT lemon");
        assertEquals("b.htm", h.results());
        // opening a result hands the browser a script that calls highlight on the page
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // The script goes to standard output, so it is captured here to be searched.
        System.setOut(new PrintStream(script));
        h.click("ppl:0");
        assertTrue(script.toString(), script.toString().indexOf("document.SpyCD.highlight(html,true,false)") != -1);
        assertEquals(0, h.shown.size());
        // Matches inside tag attributes, CLASS=pears and pears.htm, stay unchanged, and both case
        // forms of the word are marked. The first match links forward to spycd2 with ">" and the
        // second back to spycd1 with "<"; lemon, an excluded word, isn't marked.
        String html = h.cd.highlight("<TITLE>Pears</TITLE><P CLASS=pears>Pears, <A HREF=\"pears.htm\">lemon</A> and pears.</P>", true, false);
        assertEquals("<TITLE>Pears</TITLE><P CLASS=pears><A NAME=\"spycd1\"></A><SPAN STYLE=\"background: yellow;\"><FONT COLOR=red><B>Pears"
            + "</B></FONT></SPAN><A HREF=\"#spycd2\">&gt;</A>, <A HREF=\"pears.htm\">lemon</A> and <A NAME=\"spycd2\"></A>"
            + "<A HREF=\"#spycd1\">&lt;</A><SPAN STYLE=\"background: yellow;\"><FONT COLOR=red><B>pears</B></FONT></SPAN>.</P>", html);
        assertEquals("spycd1", h.cd.highlightFirstAnchor());

    }
}
