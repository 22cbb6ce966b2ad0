/*
 * Runs a search box applet that loads prebuilt index databases, searches them for the typed query
 * and lists the matching pages as links. Selected pages open in the browser, with search words
 * optionally highlighted by JavaScript run in the page's window. init reads the licence file,
 * applet parameters, languages and rule sets, builds the widgets with relayout, and starts a
 * thread that reads the databases; a second thread may read index descriptions. Each search runs
 * on its own thread through SearchAllDbs, which moves the shared currentDbNo cursor over the
 * selected databases; getDb(), getSearchWords and setSearchWords all read through that cursor.
 * Menus, help and results are drawn by ResultsPanel from tagged text, and its links use ppl:,
 * ipdb:, lang: and ss: prefixes that DisplayPage dispatches.
 */
import COM.sydaren.lang.Language;
import COM.sydaren.spy.BuildSearchWords;
import COM.sydaren.spy.Caller;
import COM.sydaren.spy.DbFile;
import COM.sydaren.spy.DoSearch;
import COM.sydaren.spy.MemoryDbFile;
import COM.sydaren.spy.Page;
import COM.sydaren.spy.PrioritisedPageList;
import COM.sydaren.spy.RuleSet;
import COM.sydaren.spy.SearchDb;
import COM.sydaren.spy.SearchItem;
import COM.sydaren.spy.VirtualDbFile;
import COM.sydaren.util.PHDStringTokenizer;
import COM.sydaren.util.PHDUtils;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Serves both as the applet and as the Caller that the search library calls back for errors,
 * progress, database files and the current search words; its one run() method serves three
 * different threads, told apart by identity.
 */
public final class SpyCD
    extends Applet
    implements Runnable,
        Caller {
    private static final String AppName = "Spy-CD";
    private String Version = "4.10";
    private static final String VersionDate = "25 February 2002";
    private static final String DocURL = "http://www.vendor.example/spy-cd/";
    private static final String supportEmail = "support@vendor.example";
    private static final char copyrightchar = (char) 169;
    private static final String copyright = "Copyright "+copyrightchar+" 1998-2002 Example Software Co";
    private static String Evaluation = "Free licence";
    private static String Temp = "Temporary licence";
    private static String LookupError = "Lookup error";
    /**
     * HTML appended to a lookup or database-read error only when BrowserIsIE is set.
     */
    private static String IEduffVMmsg =
        "<BLOCKQUOTE>"+
        "If you are running Internet Explorer, then this problem may be caused by a bug in Microsoft's Java Virtual Machine (JVM)."+
        "&nbsp; Please try a more recent version of the VM, available from <A HREF='http://www.microsoft.com/java'>www.microsoft.com/java</A>"+
        "<P><P>You can find out your current Microsoft VM version by selecting menu <I>View+Java&nbsp;Console</I>."+
        "&nbsp; You may need to enable the Java Console by selecting menu <I>Tools+Internet&nbsp;Options...</I>."+
        "&nbsp; In the Advanced tab, find Microsoft VM and check the box 'Java console enabled'."+
        "&nbsp; Finally restart your browser."
        ;
    /**
     * Values for screenLayout: LAYOUT_VERTICAL stacks the buttons under the text field in
     * relayout, and any other value puts them to the right of it.
     */
    private static int LAYOUT_NORMAL = 0;
    private static int LAYOUT_VERTICAL = 1;

    /**
     * Bit flags combined in ReorderResults; init sets at most one key bit and may add the
     * DESCENDING bit, so "title descending" gives 4 | 1 = 5.
     */
    public static int REORDER_RESULTS_OFF = 0;
    public static int REORDER_RESULTS_DESCENDING = 1;
    public static int REORDER_RESULTS_FILENAME = 2;
    public static int REORDER_RESULTS_TITLE = 4;
    public static int REORDER_RESULTS_ABSTRACT = 8;
    public static int REORDER_RESULTS_REVISION = 16;
    public static int REORDER_RESULTS_WORDCOUNT = 32;

    /**
     * Query to run once the databases are read; init takes it from the page URL and StartSearch
     * stores each new query. Being static, it is shared by every instance of this class from the
     * same class loader.
     */
    private static String LastSearch;
    /**
     * First line passed to ResultsPanel.RemakePage with the first result message; it is copied
     * from ResultsPanel.firstLine in init and set to 0 after the first search, so later result
     * lists start at the top.
     */
    private int ResultsPanelFirstLine;
    /**
     * Default TARGET frame for opened pages, from the "target" parameter or "_self"; it is copied
     * into every database read.
     */
    private String target;

    private Color BgColour = new Color(255, 255, 204);
    private Color FieldBgColour = Color.white;
    private Color FgColour = Color.black;
    private String HelpUrl; // the URL of the HTML file if not the default help text
    private boolean HelpPresent = true;
    private boolean DontUseAnchors; // disable the use of anchors in URLs (eg "#subsect1.2")
    private Color linkColour = Color.blue;
    private Color selboxColour = Color.lightGray;
    private String resultsLayout;
    /**
     * Set from the ResultsLines parameter, written as "lines[,spacing]", and passed to each new
     * ResultsPanel.
     */
    private int linesPerResult = 3;
    private int lineSpacingPerResult ;
    private String HighlightParam;

    private int screenLayout = LAYOUT_NORMAL; //see LAYOUT_ defines above
    public int ReorderResults = REORDER_RESULTS_OFF; // results are reordered by a bit-field
    private boolean LoadAllDbs;
    private boolean ShowSubsets = true; // enable or disable subsets display
    private boolean ShowLanguages = true; // enable or disable language changes
    private boolean reallyShowSubsets; // subsets button shown only if there is more than one db
    boolean FullScroll;

    private String SpyIconName = "spycd.gif";
    private int SpyIconWidth = 32, SpyIconHeight = 32;

    private String ExtraHelpUrl, ExtraHelp1;
    private boolean NoInitialHelp;

    /**
     * Stays true unless the spyjdk11 class loads in init; while true, SearchAllDbs clears the high
     * byte of every query character.
     */
    private boolean IsJDK10 = true;
    private boolean BrowserIsIE;
    boolean BrowserIsNavigator3or4;
    private boolean BrowserIsNavigator4Highlight;
    private boolean BrowserIsNavigator6Highlight;
    boolean RunningInAppleMac;
    private boolean RunningInAppleMacIE;
    private boolean RunningInAppleMacN6;

    boolean ErrorReported;
    boolean ExceptionReported;
    private String ErrorMsg; // error message built up to print in paint()
    private String BaseErrorMsg; // static error message to prepend
    /**
     * Message the library hands over through ReportNotFound during a search; when nothing matched,
     * SearchAllDbs shows it in preference to the list of missing words.
     */
    private String LastNotFoundMsg;

    private SpyIcon spyicon;
    private TextField Lookfor;
    private Button SearchStop;
    private Button Help;
    private Button Subsets;
    private Button Languages;
    private Button Indexes;
    private boolean ShowIndexes;

    // Language used for client's access to the applet
    private String clientLanguage;
    private String clientCountry;

    private String TooEarlyRemakePageHTML; // used if errors occur before mainPanel is initialised

    /**
     * Replaced on every relayout and null until the first one, which is why ReportError and
     * showStatusWithPercent test it first.
     */
    private ResultsPanel mainPanel;
    private Font mainFont=new Font("Dialog", Font.PLAIN, 12);

    // Searching
    // non-null when the panel displays the results of a "Lookfor" query
    Vector PplPagesFound; // prioritised page list of files found matching query

    /**
     * True while the search thread is searching; it makes the SearchStop button and Esc abort
     * instead of starting a new search.
     */
    private boolean searching;
    /**
     * Holds each distinct past query once, in first-use order; Esc walks it backwards.
     */
    private Vector LookforHistory = new Vector();
    /**
     * Index of the entry the next Esc recalls; -1 means the next Esc shows an empty field and
     * wraps to the newest entry.
     */
    private int LastHistoryItemNo=-1;
    private Thread SearchThread;
    boolean aborting; // true when SearchThread is asked to abort
    private String LookforString; // the query text

    /**
     * Page limits per licence kind; a result whose running page number across all databases
     * reaches the limit cannot be opened.
     */
    private final int EVALUATION_LICENCE_PAGE_LIMIT = 50;
    private final int PERSONAL_LICENCE_PAGE_LIMIT = 200;
    private boolean temp; // true for a time-expiring licence
    /**
     * Shown in the help screen; checkLicenceLine sets it to Temp for a time-expiring licence and
     * to an empty string, which hides the line, for the other accepted kinds.
     */
    private String EvaluationTempNotice=Evaluation;
    private int pageLimit=EVALUATION_LICENCE_PAGE_LIMIT; // 0 = no limit
    private boolean siteLicence; // enables the extra applet parameters
    Language currentLanguage; // the current language
    Vector languages; // vector of Language objects
    Vector rules; // vector of RuleSet objects
    RuleSet currentRuleSet; // the current rule set; null = No rule set
    /**
     * Index whose databases are currently loaded; DisplayPage replaces it when an ipdb: link is
     * chosen.
     */
    private IndexParam currentIp; // the current set of databases
    Vector IndexParams; // Vector of IndexParam objects
    private Thread ReadIndexParamsThread;
    /**
     * Set once every index description has been read; until then relayout and SearchThread keep
     * the Indexes button disabled.
     */
    private boolean IndexParamsRead; // complete descriptions read for all IndexParam's alresdy
    /**
     * Result of the last ReadIndexDbs: true when at least one database of currentIp was read. It
     * gates the search field, the Search button and the index part of the help.
     */
    private boolean AllDbsAvailable;

// current set of Index Databases
    Vector currentDbs = new Vector(); // a vector of SearchDb objects
    /**
     * Cursor shared by getDb(), getSearchWords and setSearchWords; ReadIndexDbs and SearchAllDbs
     * move it in their loops, DisplayPage points it at the opened result's database, and -1 makes
     * getDb() return null.
     */
    int currentDbNo=-1;
    /**
     * Count of databases actually read, which is also the size of currentIp.dbs after ReadIndexDbs
     * removes unreadable entries.
     */
    int numCurrentDbs; // number of Db objects read
    private Thread ReadDbThread;
    /**
     * With ReadDbShowHelpSummary, tells ReadIndexDbsAndRelayout to show help (summary only or
     * full) after reading, instead of running LastSearch or the startup help.
     */
    private boolean ReadDbShowHelp;
    private boolean ReadDbShowHelpSummary;

// highlight fields
    private boolean DoHighlight=true;
    private boolean HighlightNoPopup;
    private boolean HighlightFrameSet;
    /**
     * Frame number inserted into window.parent.frames[...] in the frameset script; init clamps
     * negative values to 0.
     */
    private int HighlightFrameSetFrameNo;
    private boolean HighlightIENavigate=true; // "nonav"
    private boolean HighlightNoJump; // "nojump"
    private boolean HighlightIE4plusOnly=true; // "other"
    /**
     * Written into the new window while the page is fetched on the Java highlighting path; the
     * HighlightMsg parameter can replace it.
     */
    private String HighlightMsg="<H1>Please wait while the page is loading...</H1><H3>"+
                                "Search words will be highlighted <SPAN STYLE=\"background: yellow;\"><FONT COLOR=red><B>like this</B></FONT></SPAN>"+
                                "</H3>";
    /**
     * Set in init from the navigator's appName and the major number of appVersion; it selects the
     * scripts that poll the new window's readyState.
     */
    private boolean HighlightUsingIE4plus;
    /**
     * JavaScript window of the page that holds the applet; every highlighting script runs through
     * its eval, and null turns highlighting off.
     */
    private JSObject hiliteOurWindow;
    /**
     * Name of the applet's own frame; a target with this name counts as replacing the applet's
     * window.
     */
    private String hiliteOurWindowFrameName;
    private Highlight hiliteTool;
    /**
     * Highlighted page text, kept only while the script on the Java path reads it back through
     * highlightedHTML, then emptied.
     */
    private String hiliteHtmlOut="";
    private String hiliteHtmlOutURL="";
    /**
     * Time in milliseconds of the last accepted DisplayPage call, used to drop repeats within 500
     * ms.
     */
    long LastDisplayPageTime;

    // SpyLight.htm
private String SpyLightCmdError =
"function spylighterr(m,u,l) { "+
	"\talert(m+' '+u+' '+l); "+
	"\treturn true; "+
"}; "+
"window.onerror = spylighterr; ";
/**
 * The SpyLightCmd pieces are joined with the page address, target, HighlightNoJump and the encoded
 * search words between them, forming a call to show2 on a SpyLight object in another frame or
 * window. Each script starts with SpyLightCmdError, an onerror handler that shows the error in an
 * alert.
 */
private String SpyLightCmdFrameset1 =
SpyLightCmdError+
"window.parent.frames[";
private String SpyLightCmdFrameset2 =
"].document.SpyLight.show2('";
private String SpyLightCmdFrameset3 = "','";
private String SpyLightCmdFrameset4 = "',";
private String SpyLightCmdFrameset4a = ",'";
private String SpyLightCmdFrameset5 = "',false); ";
/**
 * Popup script: opens spycdpop.htm in a new window and polls it every 500 ms until its document is
 * complete and its body holds more than an empty paragraph, then stops the timer and calls show2
 * on the SpyLight object inside it.
 */
private String SpyLightCmdIEPopup1 =
SpyLightCmdError+
"function spylighthi() "+
"{ "+
    // wait until new window finished being updated
    "\tif( w.document.readyState!='complete') "+
    "\t\treturn; "+
    "\tvar html = w.document.body.innerHTML; "+
    "\tif( html==null || html=='' || html=='\\r\\n<P>&nbsp;</P>' || html=='<P>&nbsp;</P>') "+
    "\t\treturn; "+
    "\tself.clearInterval(tid); "+
    "\tw.document.SpyLight.show2('";
private String SpyLightCmdPopup2 = "','";
private String SpyLightCmdPopup3 = "',";
private String SpyLightCmdPopup3a = ",'";
private String SpyLightCmdPopup4 = "',true); }; "+
"var w = window.open('spycdpop.htm','_blank','width=400,height=200,resizable=yes,directories=no,location=no,menubar=no,scrollbars=no,status=no,toolbar=no',true); "+
"var tid = self.setInterval('spylighthi()',500); ";

/**
 * Other popup form: passes address, target, nojump flag and search words to spycdpop.htm as a URL
 * query built in DisplayHighlightedPage.
 */
private String SpyLightCmdNPopup1 =
SpyLightCmdError+
"var w = window.open('spycdpop.htm?";
private String SpyLightCmdNPopup2 =
"','_blank','width=400,height=200,resizable=yes,directories=no,location=no,menubar=no,scrollbars=no,status=no,toolbar=no',true); ";

// IE 4+ internal highlighting
private String IEHiliteCmd1 =
    "function spycdieerr(m,u,l) { "+
	"\treturn true; "+
    "}; "+
    "function spycdiehi() { "+
    "\tif( w.document.readyState!='complete') "+
    "\t\treturn; "+
    "\tvar html = w.document.body.innerHTML; "+
    "\tif( html==null || html=='' || html=='\\r\\n<P>&nbsp;</P>' || html=='<P>&nbsp;</P>') "+
    "\t\treturn; "+
    "\tw.document.body.innerHTML = document.SpyCD.highlight(html,";
/**
 * IEHiliteCmd pieces open the page in the target window and poll every 500 ms until it has loaded.
 * They then replace its body with the text returned by this applet's public highlight method and,
 * unless HighlightNoJump is set, jump to the anchor from highlightFirstAnchor. Errors are
 * swallowed by spycdieerr.
 */
private String IEHiliteCmd2 =
    ",false); "+
    "\tvar firstanchor = document.SpyCD.highlightFirstAnchor(); ";
private String IEHiliteCmd2a =
    "\tif( firstanchor!='') "+
    "\t\tw.location.hash = firstanchor; ";
private String IEHiliteCmd2b =
    "\tself.clearInterval(tid); }; window.onerror = spycdieerr; var w = window.open('";
private String IEHiliteCmd3 = "','";
private String IEHiliteCmd4 = "'); var tid = self.setInterval('spycdiehi()',500); ";

private String N6HiliteCmd1 =
    "function spycdn6err(m,u,l) { "+
        "\talert(m+' '+u+' '+l); "+
	"\treturn true; "+
    "}; "+
    "function loaded() { "+
    "\tvar html = w.document.lastChild.innerHTML; "+
    "\tw.document.lastChild.innerHTML = document.SpyCD.highlight(html,";
private String N6HiliteCmd2 =
    ",false); "+
    "\tvar firstanchor = document.SpyCD.highlightFirstAnchor(); ";
private String N6HiliteCmd2a =
    "\tif( firstanchor!='') "+
    "\t\tw.location.hash = firstanchor; ";
private String N6HiliteCmd2b =
    "}; window.onerror = spycdn6err; var w = window.open('";
private String N6HiliteCmd3 = "','";
private String N6HiliteCmd4 = "'); var recdsize = 0; w.onload = loaded; ";

/**
 * OtherHiliteCmd pieces open a window in the target and write HighlightMsg into it. They later
 * replace the document with highlightedHTML(), optionally call find on the first word, or close
 * the window on failure.
 */
private String OtherHiliteCmd1 =
    "function spycdothererr(m,u,l) { "+
	"\treturn true; "+
    "}; var w = window.open('','";
private String OtherHiliteCmd2 = "'); w.document.write('";
private String OtherHiliteCmd3 = "'); w.document.close(); ";
private String OtherHiliteCmd4 = "w.document.write(document.SpyCD.highlightedHTML()); w.document.close(); ";
private String OtherHiliteCmd5 = "w.close(); ";
private String OtherHiliteCmd6 = "w.find('";
private String OtherHiliteCmd7 = "'); ";


    private String ReadBaseMsg;
    private int LastPercent;
    /**
     * MaxDelayUnits = 10000 / 250 = 40 polls, so AbortSearch waits about ten seconds before
     * stopping the search thread.
     */
    private static int DELAY_TIME = 250; // milliseconds
    private static int MAX_DELAY_TIME = 10000;
    private static int MaxDelayUnits = MAX_DELAY_TIME/DELAY_TIME;
    /**
     * Parallel vectors that cache .his URLs and their descriptions while
     * ReadIndexParamDescriptions runs, so a database shared by several indexes is opened once;
     * both are null outside that run.
     */
    Vector dbURLs; // used by ReadIndexParamDescriptions for fast selection of dbDescription
    Vector dbDescriptions;

// Words which are not found in the databases
    private Vector AllWordsNotFound;

// Progress report in percent when reading db files
    String currentStatus="xxyyz";
    /**
     * PercentTotalFactors is set by SetTotalFactors and must be nonzero before AddFactor or
     * SetFactorForDbFileLoad divide by it.
     */
    private long PercentCompletedFactor;
    private long PercentTotalFactors;
    private int PercentDone=1;
    /**
     * Progress state for the one file being loaded: the percent it starts from, the share it may
     * add, its byte size (0 when unknown) and the part of the share used so far.
     */
    private int reportBasePercent;
    private int reportAddPercent;
    private int reportTotalBytes;
    private int reportAmountPercentDone;

// start of methods

    private void ShowSubsets (String AddHC)
    {
        // Replacing the results screen makes ppl: links stale, so DisplayPage refuses them while
        // PplPagesFound is null.
        PplPagesFound = null;

        String HC="";
        if( AddHC!=null)
            HC += AddHC+"<P><P>";
        if( currentIp.dbSetDescription!=null)
            HC += "<B>"+currentIp.getDescription(this)+"</B><P><P>";
        HC += Lang(Language.L_SELECT_SUBSETS)+"<BLOCKQUOTE>";
        // Each database gets a CHECKBOX tag whose ss:i link toggles IndexParamDb.Selected; i
        // indexes currentIp.dbs, which lines up with currentDbs because ReadIndexDbs drops
        // unreadable entries from ip.dbs.
        for( int i=0; i<numCurrentDbs; i++) {
            SearchDb db = getDb(i);
            HC += "<CHECKBOX HREF=ss:"+i+">"+
                  "<HANGING 4><TABIN 4>"+db.Description+"<P>";
        }
        mainPanel.RemakePage(HC);
    }

    // create the array of rules
    void loadRuleSets (String RuleSetList) {
        // The list is created even for a null parameter, so FindBestRuleSet can always call
        // rules.size().
        rules = new Vector();
        if( RuleSetList==null)
            return;
        PHDStringTokenizer st = new PHDStringTokenizer( RuleSetList, ",", true);
        if( st==null)
            return;

        while (st.hasMoreTokens()) {
            String RuleSetURL = st.nextToken();
            // A rule set that fails to read is reported and skipped, and the rest still load.
            try {
                RuleSet rs = new RuleSet();
                rs.ReadRules( new URL( getDocumentBase(), RuleSetURL), RuleSetURL);
                rules.addElement( rs);
            }
            catch (Exception ex) {
                System.err.println("Could not read rule set: "+RuleSetURL);
            }
        } //e while rulesets listed
    } //e method loadRuleSets

    /**
     * Reads comma-separated entries of the form "url;language;country", opening each URL relative
     * to CodeBase and adding each Language that passes the locale filter and is not yet present.
     * Codes given in the entry replace those from the file, and a missing country becomes empty;
     * "fr.lng;fr;CA" loads fr.lng as language fr, country CA. An entry with no tokens ends the
     * whole list, while a failed load only prints a message before the next entry.
     */
    private void LoadLanguageList (String LanguageList, Vector OKLocales, URL CodeBase) {
        if( LanguageList==null)
            return;
        PHDStringTokenizer st = new PHDStringTokenizer( LanguageList, ",", true);
        if( st==null)
            return;

        while( st.hasMoreTokens()) {
            String UrlAndCountryCode = st.nextToken();
            PHDStringTokenizer stx = new PHDStringTokenizer( UrlAndCountryCode, ";", true);
            if( stx==null)
                return;
            if( !stx.hasMoreTokens())
                return;
            String LanguageURL = stx.nextToken();
            String languageCode=null, countryCode=null;
            if( stx.hasMoreTokens()) {
                languageCode = stx.nextToken();
                if( stx.hasMoreTokens())
                    countryCode = stx.nextToken();
            }
            Language l = null;
            try {
                URL url = new URL( CodeBase, LanguageURL);
                if( url!=null) {
                    InputStream is = url.openStream();
                    if( is!=null) {
                        l = new Language( is);
                        if( l!=null) {
                            if( languageCode!=null) {
                                l.languageCode = languageCode;
                                l.countryCode = countryCode==null ? "" : countryCode;
                            }
                            AddLangIfOKandNotAlreadyPresent( l, OKLocales);
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
            if( l==null)
                System.err.println("Could not load language: "+LanguageURL);
        } //e while languages listed
    } //e method LoadLanguageList

    /**
     * Compares the lower-cased locale of l with each entry of OKLocales, which loadLanguages has
     * lower-cased already; a null filter accepts every language.
     */
    private boolean LocaleOK (Language l, Vector OKLocales) {
        if( OKLocales==null)
            return true; // no locale filter
        String lc = l.getLocale().toLowerCase();
        int size = OKLocales.size();
        for( int i=0; i<size; i++) {
            String OKLocale = (String)OKLocales.elementAt(i);
            if( lc.equals(OKLocale))
                return true;
        }
        return false;
    }

    public RuleSet getRuleSet () {
        return(currentRuleSet);
    }

    /**
     * Chooses in this order: the same language and country; or, when no country is asked for, the
     * same language with an empty country; else the first rule set with the same language; else
     * the first rule set loaded. It returns null only when no rule set loaded. With fr/FR then
     * fr/CA loaded, a request for fr CA returns fr/CA, and a request for fr BE returns fr/FR.
     */
    RuleSet FindBestRuleSet(String languageCode, String countryCode) {
        RuleSet rslang1 = null;
        boolean countryPresent = countryCode.length() > 0;

        int size = rules.size();
        if (size == 0) {
            return(null);
        }
        for (int i = 0; i < size; i++) {
            RuleSet rs = (RuleSet) rules.elementAt(i);
            if (rs.languageCode != null && languageCode.equals(rs.languageCode)) {
                // this ruleset's language and country  is exactly what we are looking for
                if (countryPresent && countryCode.equals(rs.countryCode))
                    return(rs);
                else
                if (!countryPresent && rs.countryCode.length() == 0)
                    return(rs);
                if (rslang1 == null)
                    rslang1 = rs;
            }
        }
        if (rslang1 == null) {
            rslang1 = (RuleSet) rules.elementAt(0); // no suitable rule set found, use first default
        }

        return(rslang1);
    } //e method FindBestRuleSet

    /**
     * Handles a link chosen in the results panel, dispatching on its prefix. ppl:n opens result n,
     * ipdb:n switches index, lang:n switches language and ss:n toggles a subset; any other text
     * opens as a plain URL without highlighting.
     */
    void DisplayPage (String page) {
        // ignore repeated requests within half a second
        long thistime = System.currentTimeMillis();
        // A call within 500 ms of the last accepted one is dropped, so a double click opens one
        // page.
        if( thistime<LastDisplayPageTime+500)
            return;
        LastDisplayPageTime = thistime;

        boolean AllowBrowserHighlight = true;
        String target = "_self";
        if( page.startsWith("ppl:")) {
            if( PplPagesFound==null) {
                showStatus("URL error: "+page);
                return;
            }

            // Result n indexes PplPagesFound; its dbno and pageno locate the Page. currentDbNo is
            // moved to that database so that getSearchWords, used by highlighting, sees that
            // database's words.
            int pageno = Integer.parseInt( page.substring(4));
            PrioritisedPageList ppl = (PrioritisedPageList)PplPagesFound.elementAt(pageno);
            currentDbNo = ppl.dbno;
            AppletSearchDb db = (AppletSearchDb)getDb(ppl.dbno);
            Page p = db.pages[ppl.pageno];
            page = FullUrl( ppl.dbno, p, ppl.anchorno);
            target = db.getTarget(p.TargetNo);

            // check for maximum page count for this licence
            if( pageLimit>0) {
                // BasePageCount is the number of pages in earlier databases, so fileno counts
                // across the whole index. With a 30-page and a 40-page database and the 50-page
                // free limit, page 25 of the second gives fileno 55 and is refused.
                int fileno = db.BasePageCount + ppl.pageno;
                if( fileno>=pageLimit) {
                    String MsgForUser =
                        "<P><B>Cannot show page<B> <I>"+page+"</I>&nbsp; <B>in Free/Personal version</B><P><P>";
                    PplPagesFound = null;
                    mainPanel.RemakePage(MsgForUser);
                    return;
                }
            }
        }
        else if( page.startsWith("ipdb:")) {
            int indexno = Integer.parseInt( page.substring(5));
            IndexParam ip = (IndexParam)IndexParams.elementAt(indexno);
            // An index whose descriptions failed to read is marked unavailable; the summary help
            // is shown instead of switching.
            if (!ip.Available) {
                ShowHelp(true, false);
                return;
            }
            currentIp = ip;
            ReadDbShowHelp = true;
            ReadDbShowHelpSummary = true;
            // The read runs on ReadDbThread, whose branch of run() calls ReadIndexDbsAndRelayout
            // and then shows the summary help because of the two flags above.
            ReadDbThread = new Thread(this);
            ReadDbThread.start();
            return;
        }
        else if( page.startsWith("lang:")) {
            int langno = Integer.parseInt( page.substring(5));
            currentLanguage = (Language)languages.elementAt(langno);
            // The rule set follows the chosen language; the databases are not reread, only the
            // widgets rebuilt so their labels use the new strings.
            currentRuleSet = FindBestRuleSet( currentLanguage.languageCode, currentLanguage.countryCode);
            ReadDbShowHelp = true;
            ReadDbShowHelpSummary = false;
            ReadIndexDbsAndRelayout(true); // relayout for language strings update
            return;
        }
        else if( page.startsWith("ss:")) {
            try {
                int dbno = Integer.parseInt( page.substring(3));
                IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(dbno);
                // Only the flag changes here; getCheckboxSetting reads it back, and a malformed
                // number is ignored.
                ipdb.Selected = !ipdb.Selected;
            }
            catch( NumberFormatException xcp) {
            }
            return;
        }
        else
            AllowBrowserHighlight = false;

        DisplayPageInBrowser(page, target, AllowBrowserHighlight);
        System.gc();
    }

    /**
     * Tries to open the page with the search words highlighted by running JavaScript in the
     * applet's window. It returns false when it has already shown the page, or true when the
     * caller should show the page normally. Only .htm and .html pages are handled, and only when
     * hiliteOurWindow and search words exist. The target and the browser flags set in init choose
     * among a popup, a SpyLight frame, the readyState polling script, or reading and highlighting
     * the page in Java.
     */
    private boolean DisplayHighlightedPage(URL url, String fullAddress, String target)
    {
        Vector searchWords = getSearchWords();
        if ((hiliteOurWindow == null) || (searchWords == null)) {
            return(true);
        }

        String file = url.getFile().toLowerCase();
        if (!file.endsWith(".htm") && !file.endsWith(".html")) {
            return(true);
        }

        // the page would replace our own window, so a popup is used
        boolean useNewWindow = target.equals("_self") || target.equals(hiliteOurWindowFrameName);
        boolean frameSubs = HighlightFrameSet;
        if (useNewWindow && HighlightNoPopup)
            return(true);

        if (frameSubs && target.equals(hiliteOurWindowFrameName))
            useNewWindow = false;

        // optimise search for "everything"
        if( searchWords.size()==1) {
            SearchItem low = (SearchItem)searchWords.elementAt(0);
            if( low.operation==SearchItem.OPERATION_NOT && low.words.size()==0)
                return(true);
        }

        if( useNewWindow) { // in a popup
            try {
                // The search words reach the popup script as one string made by
                // SearchItem.SearchItemsToString.
                String SearchWordsString = SearchItem.SearchItemsToString( searchWords);

            if (HighlightUsingIE4plus) {
                String SpyLightCmd = SpyLightCmdIEPopup1+
                    fullAddress+
                    SpyLightCmdPopup2+
                    target+
                    SpyLightCmdPopup3+
                    HighlightNoJump+
                    SpyLightCmdPopup3a+
                    SearchWordsString+
                    SpyLightCmdPopup4;
                hiliteOurWindow.eval( SpyLightCmd);
            }
            else {
                // The query-string popup is used only when BrowserIsNavigator4Highlight is set and
                // the "other" option is on; otherwise the page is shown plainly.
                if( !BrowserIsNavigator4Highlight || HighlightIE4plusOnly)
                    return( true);
                // create URL query string and call standard Netscape popup page
                String qs1 = "url="+MakeSafeForURLQuery(fullAddress);
                String qs2 = "target="+MakeSafeForURLQuery(target);
                String qs3 = "nojump="+(HighlightNoJump?"true":"false");
                String qs4 = "sw="+MakeSafeForURLQuery(SearchWordsString);
                String querystring = qs1+"&"+qs2+"&"+qs3+"&"+qs4;
                String SpyLightCmd = SpyLightCmdNPopup1+querystring+SpyLightCmdNPopup2;
                hiliteOurWindow.eval(SpyLightCmd);
            }
            }
            catch( Throwable exx) {
                // A script failure still ends with a false return, so the page is not opened a
                // second time; only the alert tells the user.
                hiliteOurWindow.eval( "alert('Could not show page using SpyLight')");
            }

        } //e popup method
        else if( frameSubs) { // SpyLight called explicitly
            String SpyLightCmd;
            try {
                if( !HighlightUsingIE4plus && HighlightIE4plusOnly)
                    return( true);
                String SearchWordsString = SearchItem.SearchItemsToString( searchWords);
                SpyLightCmd = SpyLightCmdFrameset1+
                    HighlightFrameSetFrameNo+
                    SpyLightCmdFrameset2+
                    fullAddress+
                    SpyLightCmdFrameset3+
                    target+
                    SpyLightCmdFrameset4+
                    HighlightNoJump+
                    SpyLightCmdFrameset4a+
                    SearchWordsString+
                    SpyLightCmdFrameset5;
                hiliteOurWindow.eval( SpyLightCmd);
            } catch (Exception exx) {
                hiliteOurWindow.eval( "alert('Could not show page using SpyLight')");
            }

        } //e frameSubs method
        else if (HighlightUsingIE4plus) {
            String CodeToEval;
            // The hash is stripped before window.open, and the script sets location.hash itself to
            // the first highlighted anchor once the body is replaced.
            String HrefWithoutHash = fullAddress;
            int posHash = fullAddress.lastIndexOf('#');
            if( posHash!=-1)
                HrefWithoutHash = fullAddress.substring(0, posHash);
            CodeToEval = IEHiliteCmd1+
                HighlightIENavigate+
                IEHiliteCmd2;
            // Without nojump the script jumps to the anchor returned by highlightFirstAnchor.
            if( !HighlightNoJump)
                CodeToEval = CodeToEval+IEHiliteCmd2a;
            CodeToEval = CodeToEval+
                IEHiliteCmd2b+HrefWithoutHash+
                IEHiliteCmd3+target+
                IEHiliteCmd4;
            hiliteOurWindow.eval(CodeToEval);
        } //e IE4plus method
        else if (HighlightIE4plusOnly) {
            return(true);
        }
        else { // other

            String CodeToEval3;
            // Java path: the page is fetched here, the window is opened showing HighlightMsg, and
            // the script then pulls the highlighted text back through highlightedHTML.
            hiliteHtmlOutURL = fullAddress;
            hiliteHtmlOut = "";

            boolean NewWindowWritten=false;
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(url.openStream());
                CodeToEval3 = OtherHiliteCmd1+
                    target+
                    OtherHiliteCmd2+
                    HighlightMsg+OtherHiliteCmd3;
                hiliteOurWindow.eval(CodeToEval3);
                // Records that a window exists, so the catch block knows to close it.
                NewWindowWritten=true;
                String line;
                while ((line = dis.readLine()) != null) {
                    hiliteHtmlOut += line + "\r\n";
                }
                dis.close();
                dis = null;
                // The third argument makes Highlight record the first anchor and word; an empty
                // result is treated as a failure and falls into the catch block.
                hiliteHtmlOut = highlight(hiliteHtmlOut, false, true);
                if( hiliteHtmlOut.length()==0)
                    throw new Exception();
                CodeToEval3 = OtherHiliteCmd4;
                hiliteOurWindow.eval(CodeToEval3);
                // find is given the first highlighted word so the browser scrolls to it; a failure
                // there is ignored.
                String firstword = hiliteTool.highlightFirstWord();
                if( firstword!=null && firstword.length()>0 && !HighlightNoJump) {
                    String findcmd = OtherHiliteCmd6+firstword+OtherHiliteCmd7;
                    try {
                        hiliteOurWindow.eval(findcmd);
                    } catch (Throwable ex) {}
                }
            } catch (Throwable e) {
                try {
                    if (dis != null)
                        dis.close();
                    if (NewWindowWritten) {
                        hiliteOurWindow.eval(OtherHiliteCmd5); // close the window opened above
                    }
                } catch (Throwable e1) {
                }
                hiliteHtmlOut = "";
                // Any failure in reading, highlighting or writing returns true, so the page is
                // still shown normally.
                return( true); // let the call go straight through
            }
            // The eval above has already pulled the text through highlightedHTML, so it is dropped
            // here.
            hiliteHtmlOut = "";
        } // e other method
        return(false); // page already shown
    } //e DisplayHighlightedPage


    public int ReportResult (String msg) {return(0);}

    /**
     * Lines are separated by a single line feed character (0x0a).
     */
    public final String getAppletInfo () {
        char newline = (char)0x0a;
        return( AppName+newline+
                copyright+newline+
                "Version "+Version+", "+ VersionDate+newline+
                "A. Developer, developer@vendor.example\n"
            );
    }

    /**
     * Lists each available index as an ipdb:i link, where i is its position in IndexParams, so
     * DisplayPage can fetch it. When an index has more than one database and listDbDescrs is set,
     * their descriptions are listed under it. Unavailable indexes are left out but keep their
     * numbers.
     */
    private void ShowIndexes() {
        PplPagesFound = null;

        String HC = "<B>"+Lang(Language.L_SELECT_INDEX)+"</B><BLOCKQUOTE>";
        int size = IndexParams.size();
        for( int i=0; i<size; i++) {
          IndexParam ip = (IndexParam)IndexParams.elementAt(i);
          if( ip.Available) {
            int num = ip.dbs.size(); // number of dbs in index
            String description = ip.getDescription(this);
            HC += "<A HREF='ipdb:"+i+"'>"+description+"</A>";
            if( num>1 && ip.listDbDescrs) {
                HC += "<BLOCKQUOTE>";
                for( int j=0; j<num; j++) {
                    IndexParamDb ipdb = (IndexParamDb)ip.dbs.elementAt(j);
                    HC += ipdb.Description;
                    if( j<num-1)
                        HC += "<P>";
                }
                HC += "</BLOCKQUOTE><P>";
            }
            else
                HC += "<P><P>";
          }
        }
        HC += "</BLOCKQUOTE>";

        mainPanel.RemakePage(HC);
    }

    /**
     * Skips a message equal to the last one shown, so repeated progress reports do not refresh the
     * status bar; the initial currentStatus only has to differ from the first real message.
     * Failures of the status call are ignored.
     */
    public void showStatus(String msg) {
        try {
            if( msg.equals(currentStatus))
                return;
            currentStatus = msg;
            super.showStatus(msg);
        } catch( Throwable exx) {
        }
    }

    /**
     * Rebuilds every widget from the current settings and language: the top buttons (Search
     * always, the others when their options are on), the icon and text field, and a new
     * ResultsPanel. It runs after each database read and language change, so any earlier reference
     * to a widget becomes stale. An error stored before the panel existed is shown in the new
     * panel and then cleared.
     */
    private void relayout() {
        removeAll();

        SearchStop = null;
        Subsets = null;
        Indexes = null;
        Languages = null;
        Help = null;
        mainPanel = null;
        Panel TopButtonsPanel = new Panel();
        TopButtonsPanel.setLayout( new FlowLayout());
        SearchStop = new Button(Lang(Language.L_SEARCH));
        SearchStop.setFont(mainFont);
        TopButtonsPanel.add(SearchStop);
        // The Subsets button appears only when more than one database was read.
        reallyShowSubsets = ShowSubsets && (numCurrentDbs>1);
        if( reallyShowSubsets) {
            Subsets = new Button(Lang(Language.L_SUBSETS));
            Subsets.setFont(mainFont);
            TopButtonsPanel.add(Subsets);
        }
        if( ShowIndexes) {
            Indexes = new Button(Lang(Language.L_INDEXES));
            Indexes.setFont(mainFont);
            // The button stays disabled until every index description has been read.
            Indexes.enable( IndexParamsRead);
            TopButtonsPanel.add(Indexes);
        }
        if( ShowLanguages) {
            Languages = new Button(Lang(Language.L_LANGUAGES));
            Languages.setFont(mainFont);
            TopButtonsPanel.add(Languages);
        }
        if( HelpPresent) {
            Help = new Button(Lang(Language.L_HELP));
            Help.setFont(mainFont);
            TopButtonsPanel.add(Help);
        }

        Panel TextSearch = new Panel();
        TextSearch.setLayout( new BorderLayout());
        Image im=null;
        // A failed image lookup still creates the SpyIcon, with a null image.
        try {
            im = getImage( getCodeBase(), SpyIconName);
        }
        catch( Exception e){
System.err.println("Spy-CD: Could not load image "+SpyIconName);
        }
        spyicon = new SpyIcon( im, SpyIconWidth, SpyIconHeight);
        TextSearch.add("West", spyicon);
        Lookfor = new TextField(30);
        try {
            Lookfor.setBackground (FieldBgColour);
        } catch (Throwable e) {
        }
        Lookfor.setFont(mainFont);
        TextSearch.add("Center", Lookfor);
        if( screenLayout==LAYOUT_VERTICAL) {
            Panel address = new Panel();
            address.setLayout( new BorderLayout());
            address.add("North", TextSearch);
            address.add("South", TopButtonsPanel);
            add("North", address);
        } //e vertical layout
        else {
            TextSearch.add("East", TopButtonsPanel);
            add("North", TextSearch);
        } //e horizontal layout

        // results list
        mainPanel = new ResultsPanel( this,
            mainFont,
            linkColour,
            selboxColour,
            resultsLayout,
            linesPerResult,
            lineSpacingPerResult
            );
        mainPanel.setForeground( FgColour);
        mainPanel.setBackground( BgColour);
        add( "Center", mainPanel);

        // Lays out every nested container depth first, so sizes are set before the first paint.
        layoutAllContainers( this);

        if( TooEarlyRemakePageHTML!=null) {
            mainPanel.RemakePage( TooEarlyRemakePageHTML);
            TooEarlyRemakePageHTML = null;
        }
    } //e relayout

    public boolean isAborting() {
        return(aborting);
    }

    /**
     * Returns the string with that number from currentLanguage; before any language is chosen it
     * returns a fixed placeholder instead of failing.
     */
    public String Lang( byte LangMsgNo) {
        if( currentLanguage==null)
            return("currentLanguage null");
        return( currentLanguage.Lang(LangMsgNo));
    } //e method Lang

    /**
     * Searches the database at currentDbNo and returns its result list, or null when an error was
     * reported, no valid words were given or the search is skipped. BuildSearchWords parses the
     * query, and its words reach this database's searchWords through setSearchWords.
     * DoSearch.SearchResultsPossible runs first; a non-null list from it is taken as words this
     * database lacks, merged into AllWordsNotFound, and the search is skipped.
     */
    private Vector SearchOneDb( char[] LookforChars, int LookforLen)
    {
        AppletSearchDb db = (AppletSearchDb)getDb();
        BuildSearchWords bsws = new BuildSearchWords();
        if( bsws==null) {
            ReportError(NO_MEMORY);
            return(null);
        }
        if( !bsws.BasicCheck(this, LookforChars, LookforLen))
            return(null);
        bsws.buildSearchWords( this, LookforChars, LookforLen, currentLanguage); // updates ErrorReported
        if( ErrorReported)
            return(null);
        // The words arrive through setSearchWords, so null here means none were set for this
        // database.
        if( db.searchWords==null) {
            ReportError( "buildSearchWords returned null searchWords");
            return(null);
        }

        if( db.searchWords.size()==0) { // No valid words entered
            ReportError( Language.L_NO_SEARCH);
            return(null);
        }

        DoSearch ds = new DoSearch();
        if( ds==null) {
            ReportError(NO_MEMORY);
            return(null);
        }
        // A null return lets the search go ahead.
        Vector SearchWordsPossible = ds.SearchResultsPossible( this);
        if( SearchWordsPossible != null) {
            // keep only the words that are missing from every database searched so far
            if( AllWordsNotFound != null) {
                // Intersects the two lists: a word stays only if this database lacks it too. If
                // {cat, dog} were missing so far and only {dog} is missing here, {dog} remains.
                int sizenf = AllWordsNotFound.size();
                int sizep = SearchWordsPossible.size();
                for( int i=0; i<sizenf; i++) {
                    String wordnf = (String)AllWordsNotFound.elementAt(i);
                    boolean NotPresent = true;
                    for( int j=0; j<sizep; j++) {
                        String wordp = (String)SearchWordsPossible.elementAt(j);
                        if( wordp.equals(wordnf)) {
                            NotPresent = false;
                            break;
                        }
                    }
                    if( NotPresent) { // this word is present in this database
                        // Removing shifts later words down, so i and the bound are stepped back to
                        // test the moved word next.
                        AllWordsNotFound.removeElementAt(i);
                        i--; // decrement for removed item
                        sizenf--;
                    }
                }
            }
            else
                AllWordsNotFound = SearchWordsPossible;

            return(null);
        }
        // Once one database can be searched the list becomes empty, and intersecting with it keeps
        // it empty, so no words-not-found message is built for this query.
        AllWordsNotFound = new Vector();

        return( ds.DoSearch(this));
    } //e method SearchOneDb

    /**
     * Mirrors LoadAllDbs, which also makes MakeDbFile choose MemoryDbFile.
     */
    public boolean DbsAreInMemory()
    {
        return( LoadAllDbs);
    }

    /**
     * Builds the help page in the panel. firstscreen limits it to the index and language summary;
     * otherwise usage hints, extra help, version and licence lines come first. Outside startup and
     * firstscreen, a URL from the help parameter is opened in a new window instead, while startup
     * forces the built-in text.
     */
    private void ShowHelp( boolean firstscreen, boolean startup) {
        if( !firstscreen && HelpPresent && HelpUrl!=null && !startup) {
            DisplayPageInBrowser(HelpUrl, "_blank", false);
            return;
        }

        PplPagesFound = null;
        SearchDb spydb=null;
        // The case and adjacency hints depend on flags of the first database only.
        if( AllDbsAvailable)
            spydb = (AppletSearchDb)currentDbs.elementAt(0);

        // Construct the help text to the user

        String LikeHTML = new String();

        if( !firstscreen) {
            if( AllDbsAvailable) {
// initial intro
                LikeHTML += "<HANGING 1><B>"+
                    Lang(Language.L_ENTER_TEXT) + "<P>" +
                    "<HANGING 1>" + Lang(Language.L_HELP_SEL_PAGE) + "</B>"+ "<P>"
                    ;
                LikeHTML += "<P>";
                String br;
                // The normal layout indents hints one tab further than the vertical one.
                if( screenLayout==LAYOUT_NORMAL)
                    br = "<TABIN 1><HANGING 2>";
                else
                    br = "<HANGING 1>";

// line 1
                LikeHTML += br
                    +Lang(Language.L_HELP_TOP) + "<P>";
// line 2 - optional
                if( spydb.databaseHasDifferentCases)
                    LikeHTML += br
                    +Lang(Language.L_HELP_MATCH) + "<P>";
// line 3 - optional
                if( spydb.databaseHasPositions)
                    LikeHTML += br
                    +Lang(Language.L_HELP_ADJACENT) + "<P>";
// line 4
                LikeHTML += br
                    +Lang(Language.L_HELP_WILD) + "<P>";
// line 5
                LikeHTML += br + Lang( Language.L_HELP_LOGICAL_OPERATORS1) + Lang( Language.L_AND) + ", "
                              + Lang( Language.L_OR) + ", "
                              + Lang( Language.L_NOT)
                              + Lang( Language.L_HELP_LOGICAL_OPERATORS2)
                    ;
                LikeHTML += "<P>";
            } //e AllDbsAvailable
            else { // not AllDbsAvailable
                LikeHTML += Lang( Language.L_HELP_UNREADABLE) + "<P>";
            }
            //e not AllDbsAvailable

            String IndentStartLine = "<HANGING 1>";

            if( ExtraHelp1!=null) {
                LikeHTML += "<P>"+IndentStartLine;
                if( ExtraHelpUrl!=null)
                    LikeHTML += "<A HREF='"+ExtraHelpUrl+"'>";
                LikeHTML += ExtraHelp1;
                if( ExtraHelpUrl!=null)
                    LikeHTML += "</A>";
                LikeHTML += "<P>";
            }

            LikeHTML += "<P>";
            LikeHTML += IndentStartLine + "<B>"+AppName+"</B> version "+Version+", "+VersionDate + "<P>";
            LikeHTML += IndentStartLine + copyright + "<P>";
            LikeHTML += IndentStartLine + "<A HREF='"+DocURL+"'>"+DocURL+"</A>" + "&nbsp; ";
            LikeHTML += "Email: " + "<A HREF='mailto:"+supportEmail+"'>"+supportEmail+"</A>" + "<P>";
            // "Licensed" appears for no limit or the personal limit, but never for a time-expiring
            // licence.
            if( (pageLimit==0 || pageLimit==PERSONAL_LICENCE_PAGE_LIMIT) && !temp) {
                LikeHTML += "Licensed<P>";
            }
            if( EvaluationTempNotice.length() != 0)
                LikeHTML += EvaluationTempNotice+"<P>";

    // check for maximum page count for this licence
            if( pageLimit!=0 && currentIp.TotalPageCount > pageLimit) {
                LikeHTML += IndentStartLine +
                    "TOO MANY PAGES FOR THIS LICENCE. "+
                    " THE DISPLAY LIMIT IS "+pageLimit+" FILES." + "<P>";
            }

            LikeHTML += "<P>";
        } //e !firstscreen

        if( AllDbsAvailable) {
            // database information
            LikeHTML += "<B>"+Lang(Language.L_INDEX)+"</B><BLOCKQUOTE>";
            // The index description is preferred, with the first database's own as fallback.
            String Title = currentIp.getDescription(this);
            if( Title==null)
                Title = spydb.Description;
            LikeHTML += "<I>"+Lang(Language.L_DESCRIPTION)+"</I>"+"<HANGING 8><TABIN 8>"+Title+"<P>";
            LikeHTML += "<I>"+Lang(Language.L_CONTAINS)+"</I>"+"<HANGING 8><TABIN 8>"+
                currentIp.TotalPageCount+Lang(Language.L_PAGES_AND)+
                currentIp.TotalWordCount+Lang(Language.L_WORDS)+"<P>";
            // Creation date and sites are shown only for a single database, since they come from
            // one file.
            if( currentDbs.size()==1) {
                LikeHTML += "<I>"+Lang(Language.L_CREATED)+"</I>"+"<HANGING 8><TABIN 8>"+
                    spydb.CreationDate+"<P>";
                boolean BaseUrlPresent = spydb.BaseUrl0 != null;
                if( BaseUrlPresent || spydb.BaseUrlCount>0) {
                    LikeHTML += "<I>"+Lang(Language.L_SITE)+"</I>"+"<HANGING 8><TABIN 8>";
                    if( BaseUrlPresent)
                        LikeHTML += spydb.BaseUrl0;
                    // Joins BaseUrl0 and every BaseUrls entry with commas; BaseUrlPresent becomes
                    // true after the first item so each later one gets a comma.
                    for (int i=0; i<spydb.BaseUrlCount; i++) {
                      if (BaseUrlPresent)
                        LikeHTML += ", ";
                      LikeHTML += spydb.BaseUrls[i];
                      BaseUrlPresent = true;
                    }
                    LikeHTML += "<P>";
                }
            } //e currentDbs.size()==1
            LikeHTML += "<I>"+Lang(Language.L_FILE)+"</I>"+"<HANGING 8><TABIN 8>"+
                currentIp.dbspec+"<P>";
            LikeHTML += "</BLOCKQUOTE>";
        } //e AllDbsAvailable

        // information about language handling
        LikeHTML += "<B>"+Lang(Language.L_LANGUAGE)+"</B><BLOCKQUOTE>";
        if( currentLanguage.languageName!=null)
            LikeHTML += "<I>"+Lang(Language.L_LANGUAGE)+"</I>"+"<HANGING 8><TABIN 8>"+
                currentLanguage.languageName+", "+currentLanguage.getLocale() +
                ((currentLanguage.languageNameInEnglish!=null && !currentLanguage.languageName.equals(currentLanguage.languageNameInEnglish))
                ? " ("+currentLanguage.languageNameInEnglish+")"
                : ""
                )+
                "<P>";
        LikeHTML += "<I>"+Lang(Language.L_USER_LOCALE)+"</I>"+"<HANGING 8><TABIN 8>"+
                clientLanguage+" "+
                clientCountry
                ;
        if( currentRuleSet != null)
            LikeHTML += "<P>"+"<I>"+Lang(Language.L_RULESET)+"</I>"+"<HANGING 8><TABIN 8>"+
                currentRuleSet.info()
                ;

        mainPanel.RemakePage(LikeHTML);


        // set focus to the Lookfor entry field
        if( AllDbsAvailable)
            Lookfor.requestFocus();
    } //e method ShowHelp

    /**
     * Chooses how database files are read: MemoryDbFile when LoadAllDbs is set, which is the
     * default for pages served over http, otherwise DiskDbFile.
     */
    public DbFile MakeDbFile() throws IOException
    {
        if( LoadAllDbs)
            return( new MemoryDbFile( this));
        else
            return( new DiskDbFile());
    }

    /**
     * Builds a page address: a relative Name gets BaseUrls[BaseUrlNo-1] in front when BaseUrlNo is
     * nonzero, then BaseUrl0 if it is still relative. An anchor is added unless DontUseAnchors is
     * set or the offset is 0. BaseUrlNo 3 uses BaseUrls[2], and AnchorBaseNo 10 with offset 2
     * gives AnchorName(11).
     */
    public String FullUrl (int dbno, Page p, int AnchorOffset) {
        String href;
        SearchDb db = this.getDb(dbno);
        if( db==null)
            return("FullUrl duff dbno");
        href = p.Name;
        if (!SearchDb.isAbsoluteURL(href)) {
            if( p.BaseUrlNo!=0) {
                // Only the low 8 bits count, so n is 1 to 255 here.
                int n = p.BaseUrlNo & 0xff;
                String BaseUrl = db.BaseUrls[n - 1];
                href = BaseUrl+href;
            }
            if( !SearchDb.isAbsoluteURL(href)) {
                if( db.BaseUrl0!=null)
                    href = db.BaseUrl0+href;
            }
        }
        if (!DontUseAnchors && AnchorOffset != 0) {
            int i = AnchorOffset + (p.AnchorBaseNo-1);
            String AnchorId = db.AnchorName( i);
            href += "#" + AnchorId;
        }
        return href;
    }

/**
 * Reads parameters Lang_<language><country>_1, _2 and so on until the first missing number; for
 * language en with no country the first is Lang_en_1. Each value is "name,text", and the text is
 * unescaped by ConvertFromPropertyFormat before ChangeString. A value with no comma, or a name
 * that ChangeString rejects, is printed and skipped.
 */
private void OverwriteLanguageStringsFromParameter( Language lang) {
    String ParamPrefix = "Lang_"+lang.languageCode+lang.countryCode+"_";
    int i;
    for( i=1;
         true;
         i++) {
        String ParamName = ParamPrefix+i;
        String ParamValue = getParameter(ParamName);
        if( ParamValue == null)
            break;
        boolean OK = false;
        int comma = ParamValue.indexOf( ',');
        if( comma!=-1) {
            String LangStringName = ParamValue.substring(0, comma).trim();
            String LangStringValue = ConvertFromPropertyFormat( ParamValue.substring( comma+1));
            OK = lang.ChangeString( LangStringName, LangStringValue);
        } //e have comma
        if( !OK) {
            System.err.println("Language string change invalid: "+ParamValue);
        }
    } //e loop looking for params
} //e method OverwriteLanguageStringsFromParameter

    /**
     * Sets aborting and polls every 250 ms until the search thread ends. From the 40th poll on it
     * calls stop on the thread, under the same lock SearchThread takes to clear its field, and
     * keeps waiting until the thread dies. The search state is reset only after that.
     */
    private void AbortSearch()
    {
        int count = 1;
        // Wait for the search thread to finish
        while(searching && SearchThread != null && SearchThread.isAlive()) {
            aborting = true;
            try {
                Thread.currentThread().sleep(DELAY_TIME);
            }
            catch( InterruptedException e) {
            }
            if (count++ >= MaxDelayUnits) {
                synchronized(this) {
                    if (SearchThread != null)
                        SearchThread.stop();
                }
            }
        }
        SearchThread = null;
        aborting = false;
        searching = false;
    } //e method AbortSearch
        
    /**
     * Follows the same preference as FindBestRuleSet for clientLanguage and clientCountry. The
     * fallback is the first language coded en with no country, and only then the first loaded, so
     * null comes back only when the list is empty. A client de/AT with en and de/DE loaded gets
     * de/DE.
     */
    Language FindBestLanguage() {
        Language langbest = null;
        Language langen1 = null;
        boolean countryPresent = clientCountry.length()>0;

        int size = languages.size();
        for( int i=0; i<size; i++) {
            Language lang = (Language)languages.elementAt(i);
            if (lang.languageCode.equals("en") && lang.countryCode.length()==0)
                langen1 = lang;
            if( clientLanguage.equals(lang.languageCode)) {
                if( countryPresent && clientCountry.equals(lang.countryCode))
                    return( lang);
                else
                if( !countryPresent && lang.countryCode.length()==0)
                    return( lang);
                if( langbest==null)
                    langbest = lang;
            }
        }
        if( langbest==null) {
            // language not found, use English or else the first language
            langbest = langen1;
            if( langbest==null && size>0)
                langbest = (Language)languages.elementAt(0);
        }

        return( langbest);
    } //e method FindBestLanguage

    /**
     * Keeps only the low byte of each of the first n characters, so 0x0141 becomes 0x41.
     */
    private void JDK10ClearTopByte( char[] ch, int n)
    {
        int i;
        for( i=0; i<n; i++)
            if( (ch[i] & 0xff00 ) != 0)
                ch[i] &= 0xff;
    }

    /**
     * Reads every database of ip in order and removes from ip.dbs any that fails, so ip.dbs and
     * currentDbs stay aligned index by index. Each read database gets BasePageCount, the number of
     * pages before it, and the page and word totals are summed into ip. It returns false when none
     * could be read.
     */
    private boolean ReadIndexDbs( IndexParam ip) {
        numCurrentDbs = ip.dbs.size();
        currentDbs.removeAllElements();

        ip.TotalPageCount = 0;
        ip.TotalWordCount = 0;
        for( currentDbNo=0; currentDbNo<numCurrentDbs; currentDbNo++) {
            IndexParamDb ipdb = (IndexParamDb)ip.dbs.elementAt(currentDbNo);
            AppletSearchDb db = ReadIndexDb( ipdb);
            if( db == null) {
                // suppress database from the list
                ip.dbs.removeElementAt( currentDbNo);
                numCurrentDbs--;
                currentDbNo--; // decrement control variable to retrieve next element
                continue;

            }
            db.BasePageCount = ip.TotalPageCount;
            currentDbs.addElement(db);
            ip.TotalPageCount += db.PageCount;
            ip.TotalWordCount += db.lcWordCount;
        }

        // Reset so that getDb() refers to the first database afterwards.
        currentDbNo = 0;
        if( numCurrentDbs<=0)
            return( false); // no database could be read

        return( true);
    }

    /**
     * Routes button clicks; each test also checks the option flag under which relayout created
     * that button.
     */
    public boolean action(Event evt, Object arg) {
        if (evt.target == SearchStop)
        {
            // The same button starts a search or, while one runs, aborts it.
            if( searching)
                AbortSearch();
            else
                StartSearch();
        }
        else
        if( HelpPresent && evt.target == Help)
            ShowHelp(false, false);
        else
        if( reallyShowSubsets && evt.target == Subsets)
            ShowSubsets(null);
        else
        if( ShowIndexes && evt.target == Indexes)
            ShowIndexes();
        else
        if( ShowLanguages && evt.target == Languages)
            ShowLanguages();

        return(super.action(evt, arg));
    }

    /**
     * Called from the browser scripts as document.SpyCD.highlight and from the Java path; returns
     * the html unchanged when the current database has no search words.
     */
    public String highlight( String html, boolean ModIgnoreCnew, boolean ExtractFirstAnchor)
    {
        Vector searchWords =  getSearchWords ();
        if( searchWords==null)
            return( html);
        return( hiliteTool.DoHighlight( html, searchWords, ModIgnoreCnew, ExtractFirstAnchor));
    } //e method highlight

    /**
     * Fills each database description of ip from the header of its .his file. It reads one byte
     * that must be 0 or 1, skips 21 or 34 header bytes, then reads a string with
     * VirtualDbFile.ReadString. Descriptions already in the dbURLs cache are reused, and any
     * failure marks the whole index unavailable, which hides it from ShowIndexes.
     */
    private void ReadIndexParamDescription(IndexParam ip) {
        InputStream inps = null;
        try {
            int numdbs = ip.dbs.size();
            for( int i=0; i<numdbs; i++) {
                IndexParamDb ipdb = (IndexParamDb)ip.dbs.elementAt(i);
                String HisUrlStr = ipdb.URLNoExt+".his";
                boolean dbInList = false;
                int size2 = dbURLs.size();
                for (int j = 0; j < size2; j++) {
                    String tmpDb = (String) dbURLs.elementAt(j);
                    if (tmpDb.equals(HisUrlStr)) {
                        ipdb.Description =
                            (String) dbDescriptions.elementAt(j);
                        dbInList = true;
                        break;
                    }
                }
                if( dbInList)
                    continue;

                // open his file
                URL SystemFileURL = new URL( getDocumentBase(), HisUrlStr);
                inps = SystemFileURL.openStream();
                // read description
                {
                    int IsIndexDescr = inps.read();
                    if( IsIndexDescr<0 || IsIndexDescr>1)
                        throw new Exception();
                    // 34 bytes covers either header size.
                    byte bd[] = new byte[34];
                    int SkipBytes = IsIndexDescr==0 ? 21:34;
                    new DataInputStream( inps).readFully( bd, 0, SkipBytes); // skip header fields
                }
                ipdb.Description =
                    VirtualDbFile.ReadString( inps, false);
                inps.close();
                dbURLs.addElement( HisUrlStr);
                dbDescriptions.addElement( ipdb.Description);
            }
        } catch (Exception e) {
            ip.Available = false;
            try { if( inps!=null) inps.close(); } catch( IOException e2) {}
        }
    } //e method ReadIndexParamDescription

    /**
     * Clears the panel, trims the query and starts SearchThread; an empty query shows the
     * no-search message instead.
     */
    private void StartSearch()
    {
        clearResults();
        LookforString = null; // get current query text
        if (Lookfor != null)
            LookforString = Lookfor.getText();
        if (LookforString == null)
            return;

        LookforString = LookforString.trim();
        if (LookforString.length() == 0) {
            // No words entered
            ReportError(Language.L_NO_SEARCH);
            return;
        }

        // create a search thread
        SearchThread = new Thread(this);
        // launch search
        SearchThread.start();
        LastSearch = LookforString;
    }

    /**
     * Reads the first line of hispy.hik next to the code. A missing file or a malformed line
     * leaves the evaluation defaults: a 50-page limit and no site options.
     */
    private boolean readLicence() {
        try {
            URL hik = new URL( getCodeBase(), "hispy.hik");
            DataInputStream inpd = new DataInputStream( hik.openStream());
            boolean ok = checkLicenceLine (inpd);
            inpd.close();
            return ok;
        } catch (Exception e) {
            return( false);
        }
    } //e method readLicence

    /**
     * Stores the words on the database at currentDbNo, so each database keeps its own parsed
     * words.
     */
    public void setSearchWords (Vector sw) {
        AppletSearchDb db = (AppletSearchDb)getDb();
        db.searchWords = sw;
    }

/**
 * One run method serves three threads, told apart by comparing the current thread with the fields
 * that started them.
 */
public void run() // for every thread
{
    if( Thread.currentThread()==ReadDbThread) {
        ReadIndexDbsAndRelayout(false);
        ReadDbThread = null;
        return;
    } //e Thread==ReadDbThread
    else
    if( Thread.currentThread()==ReadIndexParamsThread) {
        try {
            Thread.currentThread().sleep(1500);
            // Reads every index description after a 1.5 s pause; that call also enables the
            // Indexes button.
            ReadIndexParamDescriptions();
        }
        catch( InterruptedException e) {}
        // Clearing the field marks the thread as finished.
        ReadIndexParamsThread = null;
        return;
    } //e Thread==ReadIndexParamsThread

// Main "search" thread
    SearchThread();
} //e method run()

    public Vector getSearchWords() {
        AppletSearchDb db = (AppletSearchDb)getDb();
        return( db.searchWords);
    }

    public void ReportNotFound( String msg) {
        LastNotFoundMsg = msg;
    }

    /**
     * Starts a progress sequence at 1%; AddFactor later moves PercentDone up to at most 99.
     */
    public void SetTotalFactors( int tf) {
        PercentTotalFactors = tf;
        PercentCompletedFactor = 0;
        PercentDone = 1;
        showStatusWithPercent( PercentDone); // start with 1%
    }

    // done during applet loading
public void init() {

    System.err.println( "init");
    System.err.println( "Spy-CD "+Version+", "+VersionDate+".   "+copyright);

    // The saved first line applies only to the first result message; SearchThread then sets this
    // copy to 0.
    ResultsPanelFirstLine = ResultsPanel.firstLine; // remember value
    // read the licence file
    readLicence();

    // The licence was read first because siteLicence decides below whether the spyicon, extrahelp1
    // and noinitialhelp parameters are used.
    BaseErrorMsg = PHDUtils.getCStringParameter(this, "msg", null);
    target = getParameter("target");
    if( target==null)
        target = "_self";
    BgColour = PHDUtils.getBgColour (this, BgColour);
    FgColour = PHDUtils.getFgColour (this, FgColour);
    FieldBgColour = PHDUtils.parseColour (PHDUtils.getNoSpacesParameter(this, "fieldbgcolor"), FieldBgColour);
    linkColour = PHDUtils.parseColour (PHDUtils.getNoSpacesParameter(this, "linkColor"), linkColour);
    selboxColour = PHDUtils.parseColour (PHDUtils.getNoSpacesParameter(this, "selboxColor"), selboxColour);
    // The first two characters are the language and the rest the country; they are applied further
    // down.
    String DefaultLocale = getParameter("defaultlocale"); // language code then optional country code

    // these parameters are only available with a site licence
    if( siteLicence) {

        // spyicon is "image[,width[,height]]"; a size that is not positive or does not parse keeps
        // the default 32 by 32 icon.
        String SpyIconParam = getParameter( "spyicon");
        if( SpyIconParam!=null) {
            try {
                PHDStringTokenizer st = new PHDStringTokenizer( SpyIconParam, ",", true);
                String SpyIconNameTemp = st.nextToken();
                int SpyIconWidthTemp = 32, SpyIconHeightTemp = 32;
                if( st.hasMoreTokens()) {
                    SpyIconWidthTemp = Integer.parseInt( st.nextToken());
                    if( st.hasMoreTokens())
                        SpyIconHeightTemp = Integer.parseInt( st.nextToken());
                }
                if( SpyIconWidthTemp>0 && SpyIconHeightTemp>0) {
                    SpyIconName = SpyIconNameTemp;
                    SpyIconWidth = SpyIconWidthTemp;
                    SpyIconHeight = SpyIconHeightTemp;
                }
            } catch( Exception e) { } //parameter is an image url and optional integer width/height
        }

        // url is optional
        ExtraHelp1 = getParameter("extrahelp1");
        if( ExtraHelp1!=null) {
            // The part before the first comma is the link URL; without a comma the whole value is
            // the text with no link, and an empty text drops the line.
            int comma = ExtraHelp1.indexOf( ',');
            if( comma!=-1) {
                ExtraHelpUrl = ExtraHelp1.substring(0, comma).trim();
                ExtraHelp1 = ExtraHelp1.substring(comma+1).trim();
                if( ExtraHelp1.length()==0)
                    ExtraHelp1 = null;
            }
        }

        if( getParameter("noinitialhelp")!=null) { // parameter has any value
            NoInitialHelp = true;
        }
    } //e siteLicence

    {
        HelpUrl = getParameter("help");
        // The value off hides the Help button; any other value is a URL opened by ShowHelp.
        if( HelpUrl!=null && HelpUrl.toLowerCase().equals("off")) {
            HelpPresent = false;
        }

        if( getParameter("DontUseAnchors")!=null) {
            DontUseAnchors = true;
        }
    }

    String reorder;
    reorder = getParameter( "ReorderResults");
    if( reorder!=null) {
        // The value is "field [ascending|descending]": "Title Descending" is lower-cased and gives
        // TITLE | DESCENDING = 5. An unknown field leaves reordering off, and the direction is
        // then ignored.
        PHDStringTokenizer st = new PHDStringTokenizer( reorder.toLowerCase(), " ", true);
        if( st.hasMoreTokens()) {
            String field = st.nextToken();
            if( field.equals("filename"))
                ReorderResults = REORDER_RESULTS_FILENAME;
            else if( field.equals("title"))
                ReorderResults = REORDER_RESULTS_TITLE;
            else if( field.equals("abstract"))
                ReorderResults = REORDER_RESULTS_ABSTRACT;
            else if( field.equals("revision")||field.equals("priority")) // allow both names
                ReorderResults = REORDER_RESULTS_REVISION;
            else if( field.equals("wordcount"))
                ReorderResults = REORDER_RESULTS_WORDCOUNT;
            if( ReorderResults!=REORDER_RESULTS_OFF && st.hasMoreTokens()) {
                String direction = st.nextToken();
                if( direction.equals("ascending"))
                    ReorderResults &= ~REORDER_RESULTS_DESCENDING;
                else if( direction.equals("descending"))
                    ReorderResults |= REORDER_RESULTS_DESCENDING;
            }
        } //e processing ReorderResults
    }

    String layout = getParameter( "layout");
    if( layout!=null && layout.equals("vertical")) {
        screenLayout = LAYOUT_VERTICAL;
    }

    mainFont = PHDUtils.getFontParameter( this, "font", mainFont);
    if( mainFont==null)
        mainFont = getFont(); // get default

    resultsLayout = getParameter( "ResultsLayout");
    String linesvalue = getParameter( "ResultsLines");
    if( linesvalue!=null) {
    try {
        // "4,2" gives linesPerResult 4 and lineSpacingPerResult 2; a bad number stops parsing and
        // keeps whatever was already set.
        int comma = linesvalue.indexOf( ',');
        String linespost = linesvalue;
        if( comma!=-1) {
            linespost = linespost.substring(0, comma);
            linesvalue = linesvalue.substring(comma+1);
        }
        linesPerResult = Integer.parseInt( linespost);
        if( comma!=-1)
            lineSpacingPerResult = Integer.parseInt( linesvalue);
    } catch( NumberFormatException xcp) {
    }
    } //e processing ResultsLines

    // Databases are loaded whole by default only when the page came over http; the LoadAllDbs
    // parameter can override this with yes or no.
    LoadAllDbs = getDocumentBase().getProtocol().toLowerCase().equals("http");
    String LoadAllDbsParam = getParameter( "LoadAllDbs");
    if( LoadAllDbsParam!=null) {
        LoadAllDbsParam = LoadAllDbsParam.trim().toLowerCase();
        if( LoadAllDbsParam.equals("yes"))
            LoadAllDbs = true;
        else
        if( LoadAllDbsParam.equals("no"))
            LoadAllDbs = false;
    }

    String ShowSubsetsParam = getParameter( "ShowSubsets");
    if( ShowSubsetsParam!=null) {
        ShowSubsetsParam = ShowSubsetsParam.trim().toLowerCase();
        if( ShowSubsetsParam.equals("no"))
            ShowSubsets = false;
    }

    String ShowLanguagesParam = getParameter( "ShowLanguages");
    if( ShowLanguagesParam!=null) {
        ShowLanguagesParam = ShowLanguagesParam.trim().toLowerCase();
        if( ShowLanguagesParam.equals("no"))
            ShowLanguages = false;
    }

    String FullScrollParam = getParameter( "FullScroll");
    if( FullScrollParam!=null) {
        FullScrollParam = FullScrollParam.trim().toLowerCase();
        if( FullScrollParam.equals("yes"))
            FullScroll = true;
    }

    // highlight
    String HiliteStart, HiliteStop, HiliteNavBack, HiliteNavNext, HiliteAnchorName;
    HighlightParam = getParameter("Highlight");
    DoHighlight = true;
    HighlightIENavigate = true;
    HighlightNoJump = false;
    HighlightIE4plusOnly = true;
    if( HighlightParam!=null) {
        HighlightParam = HighlightParam.toLowerCase();
        // Space-separated tokens: off, nonav, nojump, other, nopopup, and frameset[,n], where n
        // picks the frame; "frameset,2 nojump" uses frame 2 and turns jumping off. Unknown tokens
        // are printed and ignored.
        PHDStringTokenizer st_hiliteparam = new PHDStringTokenizer(HighlightParam, " ", true);
        while( st_hiliteparam.hasMoreTokens()) {
            String hilite1 = st_hiliteparam.nextToken();
            if( hilite1.equals("off"))
                DoHighlight = false;
            else
            if( hilite1.equals("nonav"))
                HighlightIENavigate = false;
            else
            if( hilite1.equals("nojump"))
                HighlightNoJump = true;
            else
            if( hilite1.equals("other"))
                HighlightIE4plusOnly = false;
            else
            if( hilite1.startsWith("frameset")) {
                HighlightFrameSet = true;
                int comma = hilite1.indexOf( ',');
                if( comma!=-1) {
                    try {
                        HighlightFrameSetFrameNo = Integer.parseInt(hilite1.substring( comma+1));
                        if( HighlightFrameSetFrameNo<0)
                            HighlightFrameSetFrameNo = 0;
                    }
                    catch( NumberFormatException ex) {
                    }
                }
            }
            else
            if( hilite1.equals("nopopup"))
                HighlightNoPopup = true;
            else
System.err.println("Spy-CD: Unrecognised value for highlight parameter: "+hilite1);
        } //e while
    } //e processing "Highlight" parameter
    String HighMsg = getParameter( "HighlightMsg");
    if( HighMsg!=null)
        HighlightMsg = HighMsg;
    HiliteStart = getParameter("HighlightStart");
    HiliteStop = getParameter("HighlightStop");
    HiliteNavBack = getParameter("HighlightNavBack");
    HiliteNavNext = getParameter("HighlightNavNext");
    HiliteAnchorName = getParameter("HighlightAnchorName");

    // find out which browser is in use
    if( DoHighlight) {
        HighlightUsingIE4plus = false;
        try {
            hiliteOurWindow = JSObject.getWindow( this);
            JSObject navigator = (JSObject)(hiliteOurWindow.getMember("navigator"));
            String appName2 = (String)navigator.getMember( "appName");
            String appVer2 = (String)navigator.getMember( "appVersion");
            // get frame name
            JSObject window = (JSObject)(hiliteOurWindow.getMember("window"));
            hiliteOurWindowFrameName = (String)window.getMember("name");
            try {
                String appVer;
                // The major version is the text before the first dot of appVersion, so a value
                // starting "4.0" gives 4.
                int dot = appVer2.indexOf('.');
                if( dot==-1)
                    appVer = appVer2;
                else
                    appVer = appVer2.substring(0, dot);
                int v = Integer.parseInt( appVer);
                // check browser is supported
                if( appName2.equals("Microsoft Internet Explorer") && v
                        >= 4) {
                    HighlightUsingIE4plus = true;
                }
                else
                if( appName2.equals("Netscape") ) {
                    if( v>=5)
                        BrowserIsNavigator6Highlight = true;
                    else
                        BrowserIsNavigator4Highlight = true;
                    if( v<=3 ||
                        BrowserIsNavigator6Highlight) {
                        DoHighlight = false;
                        hiliteOurWindow=null;
                    }
                } //e appName is Netscape
            } //e try block checking browser name and version
            catch (Throwable e)
            {
            } //e catch block
        } //e try block retrieving Navigator appName and appVersion
        catch (Throwable e)
        {
            // Without a reachable JavaScript window, highlighting is turned off.
            DoHighlight = false;
            hiliteOurWindow=null;
        }
    } //e DoHighlight

    // Create the hiliteTool class for later to highlight the page
    if( DoHighlight) {
        hiliteTool = new Highlight( HiliteStart, HiliteStop, HiliteNavBack, HiliteNavNext, HiliteAnchorName);
    }

    // get initial search text from the document URL query
    try {
        // Takes a query from the page URL: the text after the last '?', then after the first '=',
        // up to any '&', with '+' as a space and %xx decoded, so "?q=red+car%21" gives "red car!".
        // Without '=' the whole text after '?' is used, and a malformed escape leaves the raw text
        // after '='.
        String docbase = new URL( getDocumentBase(), "").toString();
System.err.println("DocBaseURL "+docbase);
        // look for "?"
        int question = docbase.lastIndexOf( '?');
        if( question!=-1) {
            LastSearch = docbase.substring( question+1);
            int equals = LastSearch.indexOf( '=');
            if( equals!=-1) {
                LastSearch = LastSearch.substring( equals+1);
                int amp = LastSearch.indexOf( '&');
                if( amp!=-1)
                    LastSearch = LastSearch.substring( 0, amp);
                // URL unescape "%xx" and "+" in LastSearch
                StringBuffer sb = new StringBuffer();
                for( int i2=0; i2<LastSearch.length(); i2++) {
                    char ch = LastSearch.charAt(i2);
                    if( ch=='+')
                        ch = ' ';
                    if( ch=='%') {
                        ch = (char)Integer.parseInt( LastSearch.substring(i2+1, i2+3), 16);
                        i2 += 2;
                    }
                    sb.append(ch);
                }
                LastSearch = new String( sb);
System.err.println("Set LastSearch to "+LastSearch);
            }
        }
    } catch( Exception ex) {
    }

    clientLanguage = "en";
    clientCountry = "";
    if( DefaultLocale!=null) {
        clientLanguage = DefaultLocale.substring(0,2).toLowerCase();
        clientCountry = DefaultLocale.substring(2).toUpperCase();
    } //e override defaultlocale from parameter

    // For any java.version not starting with 1.0, the spyjdk11 class is loaded by name, its locale
    // replaces the values set above and IsJDK10 is cleared. If loading fails, the earlier values
    // and flag stay.
    try {
        // JDK 1.1 or above
        if( !System.getProperty("java.version").substring(0,3).equals("1.0")) {
            // spyjdk11 gets the default locale, which needs JDK 1.1
            spyjdk10 jdk11instance = (spyjdk10)Class.forName( "spyjdk11").newInstance();
            clientLanguage = jdk11instance.getLanguage();
            clientCountry = jdk11instance.getCountry();
            IsJDK10 = false;
        } //e JDK 1.1
    } catch( Throwable exxx) {
    }

    // browser
    try {
        // The java.vendor property sets the two browser flags used for error text and the special
        // character handling below.
        String browserName = System.getProperty("java.vendor");
        if( browserName!=null) {
            BrowserIsNavigator3or4 = browserName.startsWith("Netscape");
            BrowserIsIE = browserName.startsWith("Microsoft");
        }
        String osName = System.getProperty("os.name");
        // When RunningInAppleMac is set, some control characters in the layout and message strings
        // are replaced by spaces, depending on which browser flags are set.
        if( osName!=null && osName.equals("Mac OS")) {
            RunningInAppleMac = true;
            if( BrowserIsNavigator3or4) {
                if( resultsLayout!=null)
                    resultsLayout = resultsLayout.replace( (char)0x07, ' ');
                if( HighlightMsg!=null)
                    HighlightMsg = HighlightMsg.replace( (char)0x07, ' ');
                if( HiliteStart!=null)
                    HiliteStart.replace( (char)0x07, ' ');
                if( HiliteStop!=null)
                    HiliteStop.replace( (char)0x07, ' ');
            }
            else {
                try {
                    RunningInAppleMacN6 = ((String)((JSObject)JSObject.getWindow( this).getMember("navigator")).getMember( "appName")).equals("Netscape");
                } catch (Throwable xcp) {
                }
                RunningInAppleMacIE = !RunningInAppleMacN6;
            }
            if( RunningInAppleMacN6) {
                if( resultsLayout!=null) {
                    resultsLayout = resultsLayout.replace( (char)0xac, ' ');
                    resultsLayout = resultsLayout.replace( (char)0x2020, ' ');
                }
            }
        } //e Mac
    } catch( Throwable e) { }

    // Indexes
    currentIp = IndexParam.LoadIndexParameters( this, clientLanguage, clientCountry);
    // Without an index, set-up stops here; paint shows the message because no panel exists yet.
    if (currentIp == null) {
        ReportError("No 'index1' parameter");
        return;
    }
    // Index choice is offered only when more than one index is defined.
    ShowIndexes = IndexParams.size() > 1;

    // Languages
    languages = new Vector();
    String UseLangsParam = getParameter("UseLanguages");
    String LanguagesParam = getParameter("Languages");
    loadLanguages( LanguagesParam, Language.suppliedLanguageFileList, UseLangsParam);

    currentLanguage = FindBestLanguage();
    if (currentLanguage == null) {
        ReportError("No languages available");
        return;
    }

    if (languages.size() <= 1)
        ShowLanguages = false;

// rule sets
    loadRuleSets (getParameter("rules"));
    currentRuleSet = FindBestRuleSet (clientLanguage, clientCountry);

    // set applet properties
    setLayout( new BorderLayout());
    setForeground( FgColour);
    setBackground( BgColour);

    // set layout
    relayout();

    // read the databases in the background
    ReadDbShowHelp = false;
    ReadDbShowHelpSummary = false;
    ReadDbThread = new Thread(this);
    ReadDbThread.start();

    // get all the index parameter descriptions in the background
    if( ShowIndexes) {
        // Descriptions are needed only for the index list, so this thread runs only when that list
        // is offered.
        ReadIndexParamsThread = new Thread(this);
        ReadIndexParamsThread.start();
    } //e ShowIndexes

} // e init

    /**
     * Shows an error in the panel and sets ErrorReported, which stops SearchAllDbs and suppresses
     * the found-count message. Messages within one search are joined with <P>, the first prefixed
     * by the msg parameter. Before the panel exists the text is kept for relayout and drawn by
     * paint, and ErrorReported is left unset.
     */
    public int ReportError( String msg) {
        PplPagesFound = null;
        if( mainPanel==null) {
            TooEarlyRemakePageHTML = msg;
            System.err.println(msg);
            ErrorMsg = msg;
            repaint();
            return 0;
        } //e no panel yet!

        if( ErrorReported)
            ErrorMsg += "<P>" + msg; // add another error
        else
        {
            if( BaseErrorMsg!=null)
                ErrorMsg = BaseErrorMsg + "<P>" + msg;
            else
                ErrorMsg = msg;
        }
        // Kept so that the panel built by the next relayout shows the error again.
        TooEarlyRemakePageHTML = ErrorMsg;
        mainPanel.RemakePage(ErrorMsg);
        ErrorReported = true;
        return 0;
    }

    public int ReportError( byte keyno) {
        return ReportError(Lang(keyno));
    }

    /**
     * Only marks that an exception happened; SearchAllDbs turns this into the lookup error when
     * nothing was found.
     */
    public void ReportException( Exception e) {
e.printStackTrace();
        ExceptionReported = true;
    }

    /**
     * Resets the panel and every per-search error field, and returns focus to the query field.
     */
    private void clearResults() {
        PplPagesFound = null;
        mainPanel.RemakePage("");
        Lookfor.requestFocus();
        ErrorReported = false;
        ErrorMsg = null;
        ExceptionReported = false;
        LastNotFoundMsg = null;
    } //e clearResults

// REORDER_RESULTS_
    private void ReorderResults( Vector boundedRV) {
        // use Shell sort
        boolean ReordWordCount = (ReorderResults&REORDER_RESULTS_WORDCOUNT)!=0;
        boolean ReordFilename = (ReorderResults&REORDER_RESULTS_FILENAME)!=0;
        boolean ReordTitle = (ReorderResults&REORDER_RESULTS_TITLE)!=0;
        boolean ReordAbstract = (ReorderResults&REORDER_RESULTS_ABSTRACT)!=0;
        boolean ReordRevision = (ReorderResults&REORDER_RESULTS_REVISION)!=0;
        boolean ReordDescending = (ReorderResults&REORDER_RESULTS_DESCENDING)!=0;
        // Shell sort with gaps 1, 4, 13, 40 and so on: the first gap is the smallest one above n,
        // and each pass divides it by 3, so n = 10 sorts with gaps 4 and then 1.
        int n = boundedRV.size();
        // create initial gap
        int h = 1;
        do
            h = 3 * h + 1;
        while( h <= n);
        String ustrj="", ustr="";
// start iteration
        do {
            // decrement gap
            h /= 3;
            // Positions are 1-based, hence the -1 on each elementAt; element i is held in plVi
            // while larger elements h places earlier move right.
            for( int i = h + 1; i <= n; i++) {
                PrioritisedPageList plVi = (PrioritisedPageList)boundedRV.elementAt(i-1);
                Page pVi = getDb(plVi.dbno).pages[plVi.pageno];
                int priorityVi=0, wordcountVi=0;
                // Only one key is used, in this order: word count, revision, then file name, title
                // or abstract compared in lower case.
                if( ReordWordCount)
                    wordcountVi = plVi.wordcount;
                else
                if( ReordRevision)
                    priorityVi = pVi.RevisionNo&0xff;
                else {
                    if( ReordFilename)
                        ustrj = pVi.Name;
                    else
                    if( ReordTitle)
                        ustrj = pVi.Title;
                    else
                    if( ReordAbstract)
                        ustrj = pVi.Abstract;
                    ustrj = ustrj.toLowerCase();
                }
                int j = i;
                for(;;) {
                    PrioritisedPageList plVjh = (PrioritisedPageList)boundedRV.elementAt(j-h-1);
                    Page pVjh = getDb(plVjh.dbno).pages[plVjh.pageno];

                    int compare;
                    int priority2 = pVjh.RevisionNo&0xff;
                    int wordcount2 = plVjh.wordcount;
                    // compare is the earlier element's key minus the held one (or compareTo for
                    // text), so an ascending sort stops once the earlier key is not larger. Word
                    // counts 7 then 3 give 4 > 0, so the 7 moves right.
                    compare = priority2 - priorityVi;
                    if( ReordWordCount)
                        compare = wordcount2 - wordcountVi;
                    else
                    if( !ReordRevision) {
                    if( ReordFilename)
                        ustr = pVjh.Name;
                    else
                    if( ReordTitle)
                        ustr = pVjh.Title;
                    else
                    if( ReordAbstract)
                        ustr = pVjh.Abstract;
                    ustr = ustr.toLowerCase();
                    compare = ustr.compareTo(ustrj);
                    }
                    if ((!ReordDescending && compare <= 0) || (ReordDescending && compare >= 0))
                        break;
                    boundedRV.setElementAt(plVjh, j-1);
                    j -= h;
                    // j is 1-based, so j <= h means no element remains h places to the left.
                    if (j <= h)
                        break;
                }
                boundedRV.setElementAt(plVi, j-1);
            }
        } while (h != 1);
    }

    /**
     * Adds l unless the locale filter rejects it or a language with the same lower-cased locale is
     * already listed, so the first one loaded for a locale wins. Parameter overrides are applied
     * only to languages that are kept.
     */
    void AddLangIfOKandNotAlreadyPresent (Language l, Vector OKLocales) {
        if( !LocaleOK( l, OKLocales))
            return; // ignore
        String lc = l.getLocale().toLowerCase();
        int size = languages.size();
        for( int i=0; i<size; i++) {
            Language lold = (Language)languages.elementAt(i);
            String lold_lc = lold.getLocale().toLowerCase();
            if( lold_lc.equals(lc)) {
                return; // language already present
            } //e same locale
        }
        OverwriteLanguageStringsFromParameter( l); // use params for translating application messages
        languages.addElement( l);
    }

    public boolean ErrorReported()
    {
        return( ErrorReported);
    }

    // Line format: licence code (base 12), comma, expiry code (base 12) followed by a check digit and an optional 'c'
    private boolean checkLicenceLine( DataInputStream inpd) throws IOException {
        String klip;
        if( (klip=inpd.readLine())==null)
            return( false);
        int inlen = klip.length();
        if( inlen==0)
            return( false);

        PHDStringTokenizer stringt = new PHDStringTokenizer( klip,",", true);
        long codeLic = Long.parseLong(stringt.nextToken(), 12);
        String LicenceCode2 = stringt.nextToken();
        // chkpos is the index of the check digit: the last character, or the one before a trailing
        // c.
        int chkpos = LicenceCode2.length()-1;
        if( LicenceCode2.endsWith("c")) {
            LicenceCode2 = LicenceCode2.substring(0, chkpos);
            chkpos--;
        }
        char LicenceCodeChkDigit = LicenceCode2.charAt(chkpos);
        long datecode = Long.parseLong(LicenceCode2.substring(0, chkpos), 12);
        if( !Character.isDigit(LicenceCodeChkDigit))
            return( false);

        // check simple check digit of the whole line
        int checksum = 2;
        // The sum is 2 plus every decimal digit character in the line, check digit included, and
        // the check passes when the check digit equals that sum less itself, mod 10. Other digits
        // summing to 15 with check digit 7 give 24, and (24 - 7) % 10 = 7.
        for( int i=0; i<inlen; i++) {
            char ch = klip.charAt(i);
            if( Character.isDigit(ch))
                checksum += (ch-'0');
        }
        int ChksumDigit = LicenceCodeChkDigit-'0';
        if( ChksumDigit != (checksum-ChksumDigit)%10)
            return( false);

        // split out licence code sections
        int LicenceKind = (int)(codeLic%1000000/1000);
        int BarometerCode = (int)(codeLic%1000);
        int expiry = (int)(datecode%10000);
        int month = expiry/100;
        int year41 = expiry%100;
        if( year41<90)
            year41 += 100; // since base year = 1900

        if( BarometerCode < 100 || BarometerCode > 999)
            return( false);

        if( LicenceKind==13) { // time-expiring licence
            Date now = new Date();
            // getMonth is 0-based, hence +1. The licence counts as expired once the current year
            // passes year41, or within that year once the month is later, so it runs to the end of
            // the expiry month.
            int thismonth = now.getMonth()+1;
            int thisyear = now.getYear();
            if( thisyear>=year41 && (thisyear!=year41 || thismonth>month)) {
                System.err.println("Spy-CD temporary licence expired");
                return( false);
            }
            temp = true;
            EvaluationTempNotice = Temp;
            pageLimit = 0;
            return( true);
        }
        // Kinds 10 to 14 are accepted: 14 limits pages to 200, 12 also enables the site options,
        // and the others remove the limit. Kind 13 has already returned above.
        if( LicenceKind>=10 && LicenceKind<=14) {
            EvaluationTempNotice = new String();
            if( LicenceKind==14)
                pageLimit = PERSONAL_LICENCE_PAGE_LIMIT;
            else
                pageLimit = 0;
            if( LicenceKind==12)
                siteLicence = true;
            return( true);
        }
        return( false);
    } //e checkLicenceLine

    /**
     * Builds the language list in this order: languages from the Languages parameter (relative to
     * the page), then the built-in English, then the files in Language.suppliedLanguageFileList
     * (relative to the code). UseLanguages, if given, is a comma list of locales that filters all
     * three, and the single value en also skips the supplied files. Duplicates are skipped, so
     * earlier sources win for a locale.
     */
    void loadLanguages (String LanguagesText, String NationalLanguages, String UseLangsParam) {

        boolean InternationalOnly = false;
        Vector OKLocales = null; // null = not filtering by locale
        if( UseLangsParam!=null) {
            OKLocales = new Vector();
            if( OKLocales==null)
                return;
            String lowercase = UseLangsParam.toLowerCase();
            if( lowercase.equals("en"))
                InternationalOnly = true;
            PHDStringTokenizer st = new PHDStringTokenizer( lowercase, ",", true);
            if( st==null)
                return;
            while( st.hasMoreTokens()) {
                String languageandcountry = st.nextToken();
                OKLocales.addElement( languageandcountry);
            } //e while locales listed
        }
        LoadLanguageList( LanguagesText, OKLocales, getDocumentBase());

        // always use default internal English
        Language l = new Language(null);
        if( l==null)
            return;
        AddLangIfOKandNotAlreadyPresent( l, OKLocales);

        if( InternationalOnly)
            return;
        LoadLanguageList( NationalLanguages, OKLocales, getCodeBase());
    } //e method loadLanguages

    /**
     * Prepares progress for one file, which may add up to factor*98/total percent on top of
     * PercentDone; totalbytes 0 means the size is unknown.
     */
    public void SetFactorForDbFileLoad( int factor, int totalbytes)
    {
        reportBasePercent = PercentDone;
        reportAddPercent = (int)(factor*98/PercentTotalFactors);
        reportTotalBytes = totalbytes;
        reportAmountPercentDone = 0; // for when byte count unknown
    }

    /**
     * With a known size, progress is the base plus the received fraction of the share, so half
     * received of a 20% share adds 10. With an unknown size, each call adds half of what is left
     * of the share in integer steps (10, 15, 17, 18, 19, 19), which never exceeds it.
     */
    public void ReportTotalBytesReceived( int totalBytes) {
        int percentdone;
        if( reportTotalBytes==0) {
            reportAmountPercentDone +=
                (reportAddPercent-reportAmountPercentDone)/2;
            percentdone = reportBasePercent+reportAmountPercentDone;
        } //e using count
        else {
            float fractiondone = reportTotalBytes==0 ? 1 : (float)totalBytes/reportTotalBytes;
            percentdone = reportBasePercent+(int)(fractiondone*reportAddPercent);
        }
        showStatusWithPercent(percentdone);
    } //e ReportTotalBytesReceived

    public void start() {
        System.err.println("start");
        if( Lookfor!=null)
            Lookfor.requestFocus();
    } //e start

    /**
     * True only when results are ordered by word count, the only order that uses
     * PrioritisedPageList.wordcount.
     */
    public boolean ReadWordCounts() {
        if( (ReorderResults&REORDER_RESULTS_WORDCOUNT)==0)
            return( false);
        return( true);
    }

    /**
     * Runs the query on every selected database in turn, moves each result list into
     * PplPagesFound, and stops at the first reported error. With no database selected it shows the
     * subsets screen with a message. With no results it shows the library's not-found message,
     * else the words missing from every searched database, else a lookup error. Results from
     * several databases go through PrioritisedPageList.Normalise and are then reordered if asked.
     */
    private void SearchAllDbs()
    {
            int len = LookforString.length();
            if( len==0)
                return;

            char[] LookforChars = LookforString.toCharArray();
            if( LookforChars==null)
                return;
            // The high byte is cleared on the char array only; LookforString keeps the typed text.
            if( IsJDK10)
                JDK10ClearTopByte( LookforChars, len);

            boolean SearchOneDbNowFound = false;
            AllWordsNotFound = null;
            PplPagesFound = new Vector(); // empty vector
            for( currentDbNo = 0; currentDbNo < numCurrentDbs; currentDbNo++) {
                IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(currentDbNo);
                if( !ipdb.Selected)
                    continue;
                SearchOneDbNowFound = true;
                Vector SRV = SearchOneDb(LookforChars, len);
                if (ErrorReported)
                    break;
                if( SRV==null)
                    continue;

                // move the results of this database to the collected results
                for( int sr=0, srsize = SRV.size(); sr<srsize; sr++)
                {
                    // Always takes and removes the first element, so srsize items move in order
                    // and SRV ends empty.
                    PrioritisedPageList pl = (PrioritisedPageList)SRV.firstElement();
                    PplPagesFound.addElement( pl);
                    SRV.removeElementAt(0);
                } //e for each item in the source search result vector
            } //e for each database
            if( !SearchOneDbNowFound) {
                ShowSubsets( Lang(Language.L_NO_SUBSETS_SELECTED));
                ErrorReported = true;
                return;
            }

        if( PplPagesFound==null || PplPagesFound.size()==0) {
            PplPagesFound = null;
            if( LastNotFoundMsg != null)
                ReportError( LastNotFoundMsg);
            else
            if( AllWordsNotFound!=null && AllWordsNotFound.size()>0) {
                String words="";
                int size = AllWordsNotFound.size();
                for( int nf=0; nf<size; nf++) {
                    String word = (String)AllWordsNotFound.elementAt(nf);
                    words += word+" ";
                }
                ReportError(
                   Lang(Language.L_PRE_FOUND)+"0"+Lang(Language.L_PAGES_ZERO)+
                   Lang( Language.L_FOUND_ZERO)+
                   "<P>"+Lang(Language.L_WORDS_NOT_FOUND)+
                   " <B>"+words+"</B>"+
                   "<P>"
                   );
            }
            else
            if( ExceptionReported) {
                // Reached only if an exception was recorded; otherwise no message is set and
                // SearchThread shows the zero count.
                String msg = LookupError;
                if( BrowserIsIE)
                    msg += IEduffVMmsg;
                ReportError(msg);
            }

            return;
        }
        // remove same files found
        if( numCurrentDbs>1)
            PplPagesFound = PrioritisedPageList.Normalise( PplPagesFound);

        if( ReorderResults != REORDER_RESULTS_OFF)
            ReorderResults( PplPagesFound);
        return;
    } //e method SearchAllDbs

    /**
     * Called from the window script as document.SpyCD.highlightedHTML(). When no text was prepared
     * it returns a short page naming the requested address rather than empty text.
     */
    public String highlightedHTML() {
        if( hiliteHtmlOut==null || hiliteHtmlOut.length()==0) {
            String HC =
                "<HTML><BODY>No page information."+
                "<P>Please email <A HREF='mailto:support@vendor.example'>Vendor support</A>."+
                "<BR>Requested page is "+hiliteHtmlOutURL+"</BODY></HTML>";
            return( HC);
        }
        return( hiliteHtmlOut);
    } //e method highlightedHTML

    /**
     * Keeps ASCII letters and digits. Other characters below 0x100 become '%' plus safech of the
     * high and low nibble, and larger ones become '$' plus four safech digits. A space (0x20)
     * becomes '%', safech(2), safech(0), and 0x1234 becomes '$' followed by safech of 1, 2, 3 and
     * 4.
     */
    private String MakeSafeForURLQuery (String s) {
        StringBuffer sbin = new StringBuffer( s);
        StringBuffer sb = new StringBuffer();

        if( sb==null)
            return( s);
        for( int i=0, size=sbin.length(); i<size; i++) {
            char ch = sbin.charAt(i);
            boolean safe =
                ch>='A' && ch<='Z'
                ||
                ch>='0' && ch<='9'
                ||
                ch>='a' && ch<='z'
                ;
            if( safe)
                sb.append(ch);
            else {
                if( ch<0x100) {
                    sb.append( '%');
                    sb.append( SearchItem.safech( ch/16));
                    sb.append( SearchItem.safech( ch%16));
                }
                else { // unicode
                    sb.append( '$');
                    sb.append( SearchItem.safech( (ch>>12)&0xf));
                    sb.append( SearchItem.safech( (ch>>8)&0xf));
                    sb.append( SearchItem.safech( (ch>>4)&0xf));
                    sb.append( SearchItem.safech( ch%16));
                }
            } //e complex char
        } //e each char of original
        return( new String( sb));
    } //e MakeSafeForURLQuery

    // user input processing methods
    public boolean keyDown( Event evt, int key) {
        // Enter starts a search unless one is running, and the key is consumed either way.
        if( evt.key==Event.ENTER || evt.key==13) {
            if( !searching)
                StartSearch();
            return( true);
        }
        // Esc aborts a running search; otherwise it shows the history entry at LastHistoryItemNo
        // and moves one back, and past the oldest it shows an empty field and wraps to the newest.
        // With history [a, b] after searching b, Esc shows a, then an empty field, then b.
        if( evt.key==Event.ESCAPE) {
            if( searching)
                AbortSearch();
            else {
                // recall previous search text
String s = new String();
if( LastHistoryItemNo>=0) {
    s = (String)LookforHistory.elementAt(LastHistoryItemNo);
    LastHistoryItemNo--;
}
else
    LastHistoryItemNo=LookforHistory.size()-1;
                Lookfor.setText(s);
                Lookfor.selectAll();
                clearResults();
            } //e not searching
            return( true);
        } //e Esc
        // F1 opens the help but is not consumed.
        if( HelpPresent && evt.key==Event.F1) {
            ShowHelp(false, false);
        } //e Help
        return( false);
    } //e keyDown

    // search thread run method
    private void SearchThread()
    {
        // Runs on the search thread. It resets the error flags, records a new query in the
        // history, disables the other buttons and relabels Search as Stop, then searches.
        // Afterwards it restores the buttons and shows the found count, unless an error message is
        // already displayed.
        ErrorReported = false;
        ExceptionReported = false;
        LastNotFoundMsg = null; // clear last message
        // update search history, no duplicate entries
        boolean dup=false;
        int histlen = LookforHistory.size();
        for (int i=0; i<histlen; i++) {
            String this_dup = (String)LookforHistory.elementAt(i);
            if (this_dup.equals(LookforString)) {
                dup = true;
                break;
            } //e this_dup matches new search string
        } //e for each lookup history item till not found
        if (!dup) {
            // new search string, insert into history list
            LookforHistory.addElement(LookforString);
            // Points at the entry before the new one, so the first Esc recalls the previous query
            // rather than the one just run.
            LastHistoryItemNo = histlen-1;
        } //e new search string

        searching=true;
        SearchStop.setLabel(Lang(Language.L_STOP));
        if( Indexes!=null)
            Indexes.enable( false);
        if( Subsets!=null)
            Subsets.enable( false);
        if( Languages!=null)
            Languages.enable( false);
        if( Help!=null)
            Help.enable( false);

        SearchAllDbs();
        // An abort replaces any partial results with the aborted message.
        if( aborting) {
            // clear the displayed results list
            clearResults();
            ReportError( Language.L_ABORTED);
        }
        // Cleared under the same lock that AbortSearch holds when it stops the thread.
        synchronized( this) {
            // indicate no search thread going on
            SearchThread=null;
        }
        // Indexes stays disabled if the descriptions are not read yet.
        if( Indexes!=null)
            Indexes.enable( IndexParamsRead);
        if( Subsets!=null)
            Subsets.enable( true);
        if( Languages!=null)
            Languages.enable( true);
        if( Help!=null)
            Help.enable( true);
        searching=false;
        aborting=false;

        System.gc();

        if( !ErrorReported) {
            int numFound = PplPagesFound!=null ? PplPagesFound.size() : 0;
            String MessageBase = Lang(Language.L_PRE_FOUND) + numFound;

            String msg;
            // Zero uses the zero strings, one the singular strings, and any larger count the
            // plural ones.
            if( numFound==0)
                msg = MessageBase+Lang(Language.L_PAGES_ZERO)+Lang(Language.L_FOUND_ZERO);
            else
                if( numFound==1)
                    msg = MessageBase+Lang(Language.L_PAGE)+Lang(Language.L_FOUND);
            else
                msg = MessageBase+Lang(Language.L_PAGES)+Lang(Language.L_FOUND_PLURAL);
            mainPanel.RemakePage( msg+"<P>", ResultsPanelFirstLine);
            ResultsPanelFirstLine = 0;

            mainPanel.requestFocus();
        }

        SearchStop.setLabel(Lang(Language.L_SEARCH));
    } //e SearchThread

    /**
     * Creates a database object for the file stem and points its URLs at the fourteen sibling
     * files, .his through .hi4, relative to the page. DoReadIndexDb then reads them, with this
     * applet receiving progress. On failure it reports the problem and returns null, so
     * ReadIndexDbs drops the database.
     */
    private AppletSearchDb ReadIndexDb( IndexParamDb ipdb) {
        String IndexFileNoSuffix = ipdb.URLNoExt;
        AppletSearchDb db = new AppletSearchDb(IndexFileNoSuffix);
        if( db==null)
            return(null);
        db.BaseUrl0 = ipdb.BaseUrl0;
        db.defaultTarget = target; // ensure default TARGET used if none specified

        try {
            // Status prefix reused by showStatusWithPercent for every percent update of this read.
            ReadBaseMsg = Lang(Language.L_READING)+IndexFileNoSuffix+Lang(Language.L_POST_READING);
            showStatusWithPercent(0);

            db.SystemFileURL = new URL( getDocumentBase(), IndexFileNoSuffix+".his");
            db.WordHashURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hih");
            db.BaseURLsURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hib");
            db.PageNamesURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hin");
            db.PagesURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hip");
            db.AbstractsURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hic");
            db.AnchorsURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hia");
            db.WordListURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hiw");
            db.PriorityListURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hiq");
            db.PageListURL = new URL( getDocumentBase(), IndexFileNoSuffix+".him");
            db.AnchorNameURL = new URL( getDocumentBase(), IndexFileNoSuffix+".hiz");
            db.Posn1URL = new URL( getDocumentBase(), IndexFileNoSuffix+".hi1");
            db.Posn2URL = new URL( getDocumentBase(), IndexFileNoSuffix+".hi2");
            db.Posn4URL = new URL( getDocumentBase(), IndexFileNoSuffix+".hi4");

            if ( !db.DoReadIndexDb(this) ) {
                if( BrowserIsIE)
                    ReportError(IEduffVMmsg);
                return(null); // do not include this database
            } //e
        } catch( Throwable e) {
            ReportError("Could not read search database: "+e);
e.printStackTrace();
            return(null); // do not include this database
        }

        return(db);
    } //e method ReadIndexDb

    public int getDbNo()
    {
        return( currentDbNo);
    }

/**
 * Draws ErrorMsg directly on the applet, which shows errors raised before relayout created the
 * panel, such as a missing index parameter.
 */
public void paint (Graphics g) {
    if( ErrorMsg!=null && ErrorMsg.length()!=0)
        PHDUtils.ShowInfo( this, g, ErrorMsg, getBackground(), getForeground());
}

/**
 * Repeats of the last percent are skipped, except 0, which starts a new file's progress and is
 * always shown. While the panel exists the message also replaces its content.
 */
public void showStatusWithPercent(int percentdone) {
    if( percentdone==LastPercent && percentdone!=0)
        return; // unchanged
    LastPercent = percentdone;
    String msg = ReadBaseMsg+" "+percentdone+"%";
    showStatus(msg);
    if( mainPanel!=null)
        try { mainPanel.RemakePage(msg); } catch( Throwable exx) { }
} //e showStatusWithPercent

    /**
     * Reads the databases of currentIp unless ReadDbAlreadyDone is true, as for a language change,
     * and rebuilds the widgets. Search is enabled only if a database is available. It then shows
     * help, runs LastSearch, or shows the startup help, depending on the flags.
     */
    private void ReadIndexDbsAndRelayout( boolean ReadDbAlreadyDone) {
        if( !ReadDbAlreadyDone)
            AllDbsAvailable = ReadIndexDbs( currentIp);
        relayout();
        // When RunningInAppleMacIE is set, the new controls are repainted again after 1.5 s.
        if( RunningInAppleMacIE) {
            // repaint the controls again after a delay on Mac Internet Explorer
            try { Thread.currentThread().sleep(1500); }
            catch( InterruptedException e) {}
            spyicon.repaint();
            SearchStop.repaint();
            if( HelpPresent)
                Help.repaint();
            if( reallyShowSubsets)
                Subsets.repaint();
            if( ShowIndexes)
                Indexes.repaint();
            if( ShowLanguages)
                Languages.repaint();
        }
        SearchStop.enable( AllDbsAvailable);
        Lookfor.enable( AllDbsAvailable);
        if( AllDbsAvailable) {
            if( ReadDbShowHelp)
                ShowHelp(ReadDbShowHelpSummary, false);
            else
            if( LastSearch!=null) {
                Lookfor.setText(LastSearch);
                StartSearch();
            }
            else
            {
                if( !NoInitialHelp)
                    ShowHelp(false, true);// show all text
            }
        }
    } //e method ReadIndexDbsAndRelayout

    // Decode escapes as in a properties file: \n \r \t \\uXXXX and line continuations
    String ConvertFromPropertyFormat( String s) {
        // Reads up to the first unescaped line end. StringBufferInputStream yields only the low
        // byte of each char, so characters above 0xFF need the backslash-u form.
        InputStream in = new StringBufferInputStream( s);
        StringBuffer sb = new StringBuffer();
        try {
            int ch = in.read();
            while( ch>=0 && ch!='\n' && ch!='\r') {
                int next;
                // After a backslash, n, r and t become control characters, and u (repeats allowed)
                // takes up to four hex digits. A line end joins the next line, skipping its
                // leading spaces and tabs. Any other character is kept as itself, so
                // backslash-comma gives a comma.
                if( ch=='\\') {
                    ch = in.read();
                    if( ch=='\n' || ch=='\r') {
                        if( ch=='\r') {
                            ch = in.read();
                            // A carriage return followed by neither line feed nor blank is dropped
                            // with the backslash, and the following character is handled normally.
                            if( ch!='\n' && ch!=' ' && ch!='\t')
                                continue; // process this character normally
                        }
                        // line continuation: skip leading white space
                        while( (ch = in.read())==' ' || ch=='\t')
                            ;
                        continue;
                    }
                    if( ch=='n') {
                        ch = '\n';
                        next = in.read();
                    }
                    else if( ch=='r') {
                        ch = '\r';
                        next = in.read();
                    }
                    else if( ch=='t') {
                        ch = '\t';
                        next = in.read();
                    }
                    else if( ch=='u') {
                        int hex;
                        while( (hex = in.read())=='u')
                            ;
                        int value = 0;
                        int count = 0;
                        // Hex digits are read one ahead through next, so the character after the
                        // escape is kept, and a non-hex character ends the escape early.
                        // Backslash-u00e9 followed by b gives 0xE9 and then b.
                        do {
                            next = in.read();
                            if( hex>='0' && hex<='9')
                                value = (value<<4) + hex - '0';
                            else if( hex>='A' && hex<='F')
                                value = (value<<4) + 10 + hex - 'A';
                            else if( hex>='a' && hex<='f')
                                value = (value<<4) + 10 + hex - 'a';
                            else
                                break;
                            hex = next;
                        } while( ++count<4);
                        ch = value;
                    }
                    else
                        next = in.read();
                }
                else
                    next = in.read();
                sb.append( (char)ch);
                ch = next;
            }
        } catch( Exception e) {
        }
        return sb.toString();
    } //e method ConvertFromPropertyFormat

    /**
     * Called from the window scripts after highlight; returns the anchor that Highlight recorded.
     */
    public String highlightFirstAnchor() {
        return( hiliteTool.highlightAnchor());
    }

    /**
     * Lays out c, then every component that is itself a container, depth first.
     */
    private void layoutAllContainers( Container c) {
        c.layout();
        Component[] components = c.getComponents();
        for( int i=0; i<components.length; i++) {
            if( components[i] instanceof Container)
                layoutAllContainers( (Container)components[i]);
        }
    }

    /**
     * Gives the Selected flag of the database named by an ss: link; other links or a malformed
     * number give false.
     */
    boolean getCheckboxSetting( String href) {
        if( href.startsWith("ss:")) {
            try {
                int dbno = Integer.parseInt( href.substring(3));
                IndexParamDb ipdb = (IndexParamDb)currentIp.dbs.elementAt(dbno);
                return( ipdb.Selected);
            }
            catch( NumberFormatException xcp) {
            }
        }
        return( false);
    }

    /**
     * Creates the cache vectors, reads the descriptions of every index, marks them read and
     * enables Indexes, then drops the cache. IndexParamsRead is set before enabling, so a later
     * relayout creates the button enabled too.
     */
    private void ReadIndexParamDescriptions() {
        dbURLs = new Vector();
        dbDescriptions = new Vector();
        if( dbURLs==null || dbDescriptions==null)
            return;
        int size = IndexParams.size();
        for( int i=0; i<size; i++)
            ReadIndexParamDescription( (IndexParam)IndexParams.elementAt(i));
        IndexParamsRead = true;
        if( ShowIndexes)
            Indexes.enable( true);
        dbURLs = null;
        dbDescriptions = null;
    } //e method ReadIndexParamDescriptions

    private void DisplayPageInBrowser( String page, String target, boolean AllowBrowserHighlight) {
        try {
            AppletContext ac = getAppletContext();
            URL url = new URL( getDocumentBase(), page);
            boolean changed = false;
            String fullAddress = url.toString();
            if( fullAddress.toLowerCase().startsWith("file:/\\")) {
                fullAddress = "file://"+fullAddress.substring(8);
                changed = true;
            }
            // escape spaces
            for(;;) {
                int space = fullAddress.indexOf( ' ');
                if( space==-1)
                    break;
                fullAddress = fullAddress.substring(0, space)+"%20"+fullAddress.substring(space+1);
                changed = true;
            }
            if( changed)
                url = new URL( fullAddress);
            showStatus( Lang(Language.L_SHOWING)+" "+page+Lang(Language.L_POST_SHOWING));
            if( DoHighlight && AllowBrowserHighlight && !DisplayHighlightedPage( url, fullAddress, target))
                return;
            ac.showDocument( url, target);
        } catch( Exception e) {
            showStatus( "Could not display page "+page+": "+e.getMessage());
        }
    } //e method DisplayPageInBrowser

    /**
     * Lists each language as a lang:i link, adding its English name in brackets when that differs;
     * DisplayPage then switches to languages[i].
     */
    private void ShowLanguages() {
        PplPagesFound = null;

        String HC = "<B>"+Lang(Language.L_SELECT_LANG)+"</B><BLOCKQUOTE>";
        int size = languages.size();
        for( int i=0; i<size; i++) {
            Language l = (Language)languages.elementAt(i);
            HC += "<A HREF='lang:"+i+"'>"+l.languageName+"</A>";
            if( l.languageNameInEnglish!=null && !l.languageNameInEnglish.equals(l.languageName))
                HC += "  ("+l.languageNameInEnglish+")";
            HC += "<P>";
        }

        mainPanel.RemakePage(HC);
    }

    /**
     * Null for any number outside 0 to numCurrentDbs-1, including the -1 before the first read.
     */
    public SearchDb getDb( int dbno) {
        if( currentDbs!=null && dbno>=0 && dbno<numCurrentDbs)
            return( (SearchDb)currentDbs.elementAt(dbno));
        return( null);
    }

    public SearchDb getDb() {
        return( getDb( currentDbNo));
    }

    /**
     * Gives the status line text for a special link; a lookup or number error falls back to the
     * href itself.
     */
    String StatusForLink( String href) {
        try {
            if( href.startsWith("ipdb:")) {
                int indexno = Integer.parseInt( href.substring(5));
                String description = ((IndexParam)IndexParams.elementAt(indexno)).getDescription(this);
                return( Lang(Language.L_INDEX)+" "+description);
            }
            if( href.startsWith("lang:")) {
                int langno = Integer.parseInt( href.substring(5));
                Language l = (Language)languages.elementAt(langno);
                return( Lang(Language.L_LANGUAGE)+" "+l.languageName);
            }
            if( href.startsWith("ss:")) {
                int dbno = Integer.parseInt( href.substring(3));
                return( Lang(Language.L_SUBSETS)+": "+getDb(dbno).Description);
            }
        } catch( Exception e) {
        }
        return( href);
    }

    /**
     * PercentDone = 1 + completed*98/total, so it runs from 1 to 99; 50 of 200 gives 1 + 24 = 25.
     */
    public void AddFactor( int factor) {
        PercentCompletedFactor += factor;
        PercentDone = 1 + (int)(PercentCompletedFactor*98/PercentTotalFactors);
        showStatusWithPercent( PercentDone);
    }
}
