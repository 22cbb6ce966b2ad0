/*
 * Builds two one-page sites, an index list file and a French language file once for the class,
 * then starts an applet per test. The tests cover clearing subsets of a two-database index,
 * switching to a second index listed in a file, and relabelling the buttons from a language file
 * with a parameter overriding one of its labels.
 */
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Several databases in one index (subsets), several indexes, and languages.
 */
public class IndexSetsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static URL page;
    AppletHarness h;

    @BeforeClass
    public static void makeSites() throws Exception {
        File dir = tmp.getRoot();
        AppletHarness.site(dir, "one", "one/idx", "First part", new String[] {
            "a.htm", "<TITLE>Apples</TITLE>Red apple.",
        });
        AppletHarness.site(dir, "two", "two/idx", "Second part", new String[] {
            "b.htm", "<TITLE>Zebras</TITLE>A zebra eats an apple.",
        });
        // The @ prefix in the index2 parameter points at this file; its first line is the name
        // shown in the Indexes list.
        AppletHarness.write(new File(dir, "list.txt"), "Animal index\ntrue\ntwo/idx\n");
        AppletHarness.write(new File(dir, "fr.hil"), "3\nLanguage=fr\nCountry=\nLocalname=Francais\nEnglishname=French\n"
            + "L_SEARCH=Chercher\nL_HELP=Aide\nL_LANGUAGES=Langues\n");
        page = new File(dir, "search.htm").toURI().toURL();
    }

    @After
    public void tearDown() {
        if (h != null)
            h.stop();
    }

    @Test
    public void subsetsLeaveOutClearedDatabases() throws Exception {
        // A semicolon puts both databases in one index, so each becomes a subset, ss:0 and ss:1.
        h = new AppletHarness(page).param("index1", "one/idx;two/idx").start();
        h.search("apple");
        assertEquals("a.htm b.htm", h.results());
        h.press("Subsets");
        h.waitFor("Second part");
        assertEquals("Subsets: Second part", h.cd.StatusForLink("ss:1"));
        // Clicking a subset checkbox turns it off, and the next search then skips that database.
        h.click("ss:1");
        assertTrue(!h.cd.getCheckboxSetting("ss:1"));
        h.search("apple");
        assertEquals("a.htm", h.results());
        h.press("Subsets");
        // With both subsets cleared, a search reports that none is selected instead of searching.
        h.click("ss:0");
        h.search("apple");
        assertTrue(h.text(), h.text().startsWith("No subsets are selected."));
    }

    @Test
    public void secondIndexIsChosenAndSearched() throws Exception {
        h = new AppletHarness(page).param("index1", "one/idx").param("index2", "@list.txt").start();
        // A single-database index offers no Subsets button.
        assertNull(h.button("Subsets"));
        // The Indexes button is enabled only some time after start, so this polls up to 100 times
        // at 50 ms.
        for (int i = 0; i < 100 && !h.button("Indexes").isEnabled(); i++)
            Thread.sleep(50);
        h.press("Indexes");
        h.waitFor("First part");
        h.waitFor("Animal index");
        // Choosing the second index starts a new database read, which must finish before the
        // search.
        h.click("ipdb:1");
        Thread t = (Thread) h.get("ReadDbThread");
        if (t != null)
            t.join(10000);
        h.waitFor("Animal index");
        h.search("zebra");
        assertEquals("b.htm", h.results());
    }

    @Test
    public void languageFileRelabelsButtons() throws Exception {
        h = new AppletHarness(page).param("index1", "one/idx").param("Languages", "fr.hil")
            .param("Lang_fr_1", "L_HELP,Au secours").start();
        h.press("Languages");
        h.waitFor("Francais (French)");
        h.click("lang:0");
        for (int i = 0; i < 100 && h.button("Chercher") == null; i++)
            Thread.sleep(50);
        assertNotNull(h.button("Chercher"));
        assertNotNull(h.button("Langues"));
        assertNotNull(h.button("Au secours"));
    }
}
