import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SpyCDTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File dir;
    static URL page;
    AppletHarness h;

    @BeforeClass
    public static void makeSite() throws Exception {
        dir = tmp.getRoot();
        AppletHarness.site(dir, "site", "site/idx", "Fruit site", new String[] {
            "a.htm", "<HTML><HEAD><TITLE>Apple pie</TITLE></HEAD><BODY>Fresh apple recipes with cinnamon.<P><A NAME=\"bake\">Baking</A> the pie takes time. Write to the e-mail desk.</BODY></HTML>",
            "b.htm", "<HTML><TITLE>Orchard notes</TITLE>Pears and apple trees grow in the orchard. Visit NASA today.</HTML>",
            "c.htm", "<HTML><TITLE>Citrus</TITLE>Lemon and orange. The nasa logo.</HTML>",
        });
        page = new File(dir, "search.htm").toURI().toURL();
    }

    @After
    public void tearDown() {
        if (h != null)
            h.stop();
    }

    @Test
    public void startShowsIndexSummary() throws Exception {
        h = new AppletHarness(page).param("index1", "site/idx").start();
        String text = h.waitFor("Fruit site");
        assertTrue(text, text.indexOf("3 pages and") != -1);
    }

    @Test
    public void searchOperators() throws Exception {
        h = new AppletHarness(page).param("index1", "site/idx").start();
        h.search("apple");
        assertEquals("a.htm b.htm", h.results());
        h.waitFor("2 pages found");
        h.search("apple AND pears");
        assertEquals("b.htm", h.results());
        h.search("apple or lemon");
        assertEquals("a.htm b.htm c.htm", h.results());
        h.search("apple NOT pears");
        assertEquals("a.htm", h.results());
        h.search("(pears OR lemon) AND orange");
        assertEquals("c.htm", h.results());
    }
}
