/*
 * Turns markup text and the current search results into a list of measured words and a list of
 * link targets, then lays those words out into lines and paints the lines that are in view.
 * RemakePage builds the new lists under the panel's lock and swaps them in whole; paint copies the
 * references under the same lock and lays out again only when the list or the panel size has
 * changed. Clicks and mouse moves are matched against the words of the last layout to find a link.
 * The scrollbar and RemakePage both set the static first line, and Layout keeps it within range.
 */
import COM.sydaren.spy.Page;
import COM.sydaren.spy.PrioritisedPageList;
import COM.sydaren.spy.SearchDb;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.util.Vector;

/**
 * Shows the applet's output: help, lists, messages and search results, written in a small markup
 * (B, I, P, BR, BLOCKQUOTE, HANGING n, TABIN n, A HREF, CHECKBOX HREF and entities). Links and
 * checkboxes call SpyCD.DisplayPage when clicked.
 */
final class ResultsPanel extends Panel {
    /* First visible line; kept across applet instances so a reloaded page reopens its results there */
    static int firstLine;

    /**
     * Pixel gap kept at the left and top, and between the text and the scrollbar.
     */
    private static final int MARGIN = 4;
    /**
     * Layout always keeps this width free at the right, even while the scrollbar is hidden.
     */
    private static final int SCROLLBAR_WIDTH = 16;
    /**
     * The order must match the values array built in ExpandLayout, which is indexed by the same
     * position.
     */
    private static final String[] FIELDS = { "TITLE", "TITLE_LINK", "FILENAME", "FILENAME_LINK",
        "URL", "URL_LINK", "ABSTRACT", "NUMBER", "WORDCOUNT" };

    private SpyCD cd;
    private Font[] fonts = new Font[4]; // indexed by the BOLD and ITALIC bits of ResultsWord
    private Color linkColour;
    private Color selboxColour;
    private String resultsLayout;
    private int linesPerResult;
    private int lineSpacingPerResult;
    private Scrollbar scrollbar;

    Vector words = new Vector();	// ResultsWord entries of the page shown
    Vector links = new Vector();	// hrefs, indexed by ResultsWord.linkno
    private Vector resultStarts = new Vector(); // index in words where each result begins
    /**
     * The list and size of the last layout, which let paint skip laying out again and give LinkAt
     * the positions that were drawn.
     */
    private Vector laidOutWords;
    private Dimension laidOutSize;
    /**
     * Stays 0 until the first layout, which LinkAt checks before dividing by it.
     */
    int lineHeight;
    private int visibleLines;
    /**
     * The link last under the mouse, so the cursor and status line change only when it changes.
     */
    private int overLink = -1;

    // state while markup is read
    private Vector newWords, newLinks;
    /**
     * Style bits applied to each word as it is added.
     */
    private int fontstyle;
    /**
     * Index in newLinks of the open A link, or -1 outside any link.
     */
    private int linkno;
    /**
     * True after white space or a line or layout entry; a word added while it is false is drawn
     * with no space before it.
     */
    private boolean spaceBefore;

    ResultsPanel(SpyCD cd, Font font, Color linkColour, Color selboxColour, String resultsLayout,
                 int linesPerResult, int lineSpacingPerResult) {
        this.cd = cd;
        // Entry k is the base font with style bits k OR-ed into its own style.
        for (int style = 0; style < 4; style++)
            fonts[style] = new Font(font.getName(), font.getStyle() | style, font.getSize());
        this.linkColour = linkColour;
        this.selboxColour = selboxColour;
        this.resultsLayout = resultsLayout;
        this.linesPerResult = linesPerResult;
        this.lineSpacingPerResult = lineSpacingPerResult;
        setLayout(new BorderLayout());
        scrollbar = new Scrollbar(Scrollbar.VERTICAL);
        add("East", scrollbar);
        // Layout shows the scrollbar only when the lines do not all fit.
        scrollbar.hide();
    }

    void RemakePage(String markup) {
        RemakePage(markup, 0);
    }

    /**
     * Shows the markup, followed by the search results when cd.PplPagesFound is not null, scrolled
     * to line first. Any thread may call it.
     */
    synchronized void RemakePage(String markup, int first) {
        // Everything is built in fresh vectors and assigned only at the end, so paint, which reads
        // the fields under the same lock, never sees a half-built page.
        newWords = new Vector();
        newLinks = new Vector();
        Vector starts = new Vector();
        fontstyle = ResultsWord.PLAIN;
        linkno = -1;
        spaceBefore = true;
        AddMarkup(markup);
        Vector found = cd.PplPagesFound;
        if (found != null) {
            String layout = resultsLayout;
            if (layout == null) {
                // Used when no results layout was given; the word count is added only when
                // cd.ReadWordCounts() is true.
                layout = "<B><NUMBER>.</B> <TITLE_LINK>";
                if (cd.ReadWordCounts())
                    layout += " (<WORDCOUNT>)";
                layout += "<P><ABSTRACT><P><I><URL></I>";
            }
            for (int i = 0; i < found.size(); i++) {
                // Records where each result's words begin, so Layout can start each result on a
                // new line and apply linesPerResult.
                starts.addElement(new Integer(newWords.size()));
                // Resets the style and link state so an unclosed tag in one result does not carry
                // into the next.
                fontstyle = ResultsWord.PLAIN;
                linkno = -1;
                spaceBefore = true;
                AddMarkup(ExpandLayout(layout, i, (PrioritisedPageList) found.elementAt(i)));
            }
        }
        words = newWords;
        links = newLinks;
        resultStarts = starts;
        // Layout later clamps this to the largest line that can be scrolled to.
        firstLine = first;
        repaint();
    }

    /**
     * Replaces the field tags of the results layout with the fields of result number i.
     */
    private String ExpandLayout(String layout, int i, PrioritisedPageList ppl) {
        SearchDb db = cd.getDb(ppl.dbno);
        Page p = db.pages[ppl.pageno];
        // Falls back to the page name when the title is null or empty.
        String title = (p.Title != null && p.Title.length() > 0) ? p.Title : p.Name;
        String url = cd.FullUrl(ppl.dbno, p, ppl.anchorno);
        String[] values = { title, title, p.Name, p.Name, url, url, p.Abstract, "" + (i + 1), "" + ppl.wordcount };
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int lt;
        while ((lt = layout.indexOf('<', pos)) != -1) {
            int gt = layout.indexOf('>', lt);
            // An unclosed '<' leaves the rest of the layout to be copied as it is.
            if (gt == -1)
                break;
            String name = layout.substring(lt + 1, gt).trim().toUpperCase();
            sb.append(layout.substring(pos, lt));
            // Tags that are not field names, such as B or P, are copied unchanged so that
            // AddMarkup still sees them.
            int f = FIELDS.length - 1;
            while (f >= 0 && !FIELDS[f].equals(name))
                f--;
            // For the third result, "<NUMBER>." gives "3.", and "<TITLE_LINK>" becomes a link to
            // "ppl:2" around the title.
            if (f < 0)
                sb.append(layout.substring(lt, gt + 1));
            else if (name.endsWith("_LINK"))
                sb.append("<A HREF='ppl:" + i + "'>" + values[f] + "</A>");
            else
                sb.append(values[f]);
            pos = gt + 1;
        }
        sb.append(layout.substring(pos));
        return sb.toString();
    }

    private void AddMarkup(String m) {
        StringBuffer word = new StringBuffer();
        int len = m.length();
        int i = 0;
        int semi;
        while (i < len) {
            char ch = m.charAt(i);
            if (ch == '<') {
                int gt = m.indexOf('>', i);
                // A tag with no '>' runs to the end of the markup.
                if (gt == -1)
                    gt = len - 1;
                // The word before a tag is finished first, so a style or link change applies only
                // from the next word.
                AddWord(word);
                AddTag(m.substring(i + 1, gt).trim());
                i = gt + 1;
                continue;
            }
            // A space or any control character ends the word.
            if (ch <= ' ') {
                AddWord(word);
                spaceBefore = true;
            } else if (ch == '&' && (semi = m.indexOf(';', i)) != -1 && semi - i <= 8) {
                String entity = m.substring(i + 1, semi).toLowerCase();
                // An entity that is not recognised is reduced to a plain '&', so "&amp;" gives
                // '&'. Only decimal character references are read: "&#65;" gives 'A', while
                // "&#x41;" fails to parse and gives '&'.
                char ech = '&';
                if (entity.equals("nbsp"))
                    ech = '\u00a0';
                else if (entity.equals("lt"))
                    ech = '<';
                else if (entity.equals("gt"))
                    ech = '>';
                else if (entity.equals("quot"))
                    ech = '"';
                else if (entity.startsWith("#")) {
                    try {
                        ech = (char) Integer.parseInt(entity.substring(1));
                    } catch (NumberFormatException e) {
                    }
                }
                word.append(ech);
                // Leaves i on the ';' so the i++ below moves past it.
                i = semi;
            } else
                word.append(ch);
            i++;
        }
        AddWord(word);
    }

    private void AddWord(StringBuffer word) {
        if (word.length() == 0)
            return;
        // The word is measured in the font for the current style and keeps the current style and
        // link.
        ResultsWord w = new ResultsWord(getFontMetrics(fonts[fontstyle & 3]), word.toString(), fontstyle, linkno);
        // In "<B>foo</B>bar" no space comes between foo and bar, so bar is drawn against foo.
        if (!spaceBefore)
            w.special = ResultsWord.WORD_NOSPACE;
        newWords.addElement(w);
        word.setLength(0);
        spaceBefore = false;
    }

    private void AddTag(String tag) {
        int space = tag.indexOf(' ');
        String name = (space == -1 ? tag : tag.substring(0, space)).toUpperCase();
        String arg = (space == -1) ? "" : tag.substring(space + 1).trim();
        // A HANGING or TABIN argument that is not a number counts as 0.
        int n = 0;
        try {
            n = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
        }
        if (name.equals("B"))
            fontstyle |= ResultsWord.BOLD;
        else if (name.equals("/B"))
            fontstyle &= ~ResultsWord.BOLD;
        else if (name.equals("I"))
            fontstyle |= ResultsWord.ITALIC;
        else if (name.equals("/I"))
            fontstyle &= ~ResultsWord.ITALIC;
        else if (name.equals("P") || name.equals("BR"))
            newWords.addElement(new ResultsWord(ResultsWord.HTML_P, fontstyle));
        else if (name.equals("BLOCKQUOTE"))
            newWords.addElement(new ResultsWord(ResultsWord.HTML_BLOCKQUOTEIN, fontstyle));
        else if (name.equals("/BLOCKQUOTE"))
            newWords.addElement(new ResultsWord(ResultsWord.HTML_BLOCKQUOTEOUT, fontstyle));
        else if (name.equals("HANGING"))
            newWords.addElement(new ResultsWord(ResultsWord.HTML_HANGING, fontstyle, n));
        else if (name.equals("TABIN"))
            newWords.addElement(new ResultsWord(ResultsWord.HTML_TABIN, fontstyle, n));
        else if (name.equals("A") && arg.toUpperCase().startsWith("HREF=")) {
            // Words up to the next /A carry this index into newLinks. A second A before /A starts
            // a new link.
            linkno = newLinks.size();
            newLinks.addElement(Href(arg));
        } else if (name.equals("/A"))
            linkno = -1;
        else if (name.equals("CHECKBOX") && arg.toUpperCase().startsWith("HREF=")) {
            // The checkbox is tied to the href appended just below, which gets this index.
            newWords.addElement(new ResultsWord(ResultsWord.HTML_CHECKBOX, fontstyle, newLinks.size()));
            newLinks.addElement(Href(arg));
        } else
            return; // other tags are skipped
        // Style and link tags keep adjacent text joined; every other handled tag makes the next
        // word start a new word.
        if (" B /B I /I A /A ".indexOf(" " + name + " ") == -1)
            spaceBefore = true; // text after a line or layout entry starts a new word
    }

    private static String Href(String arg) {
        // Drops the five characters of "HREF=" and any space after them.
        String href = arg.substring(5).trim();
        char quote = (href.length() > 1) ? href.charAt(0) : ' ';
        if (quote == '\'' || quote == '"') {
            // HREF='ppl:2' gives ppl:2; a quote with no closing quote runs to the end of the
            // argument.
            int end = href.indexOf(quote, 1);
            href = href.substring(1, (end == -1) ? href.length() : end);
        }
        return href;
    }

    /**
     * Gives each word its line and x position for the panel's size, and shows the scrollbar when
     * the lines do not all fit.
     */
    private void Layout(Vector ws, Vector starts, Dimension d) {
        FontMetrics fm = getFontMetrics(fonts[0]);
        lineHeight = fm.getHeight();
        // Indents and tab positions are counted in widths of 'm' in the plain font.
        int unit = fm.charWidth('m');
        int space = fm.charWidth(' ');
        int right = d.width - SCROLLBAR_WIDTH - MARGIN;
        int left = MARGIN, hang = 0, x = left, line = 0;
        boolean lineStart = true, gap = false, hidden = false;
        int result = 0, resultLine = 0;
        int count = ws.size();
        for (int i = 0; i < count; i++) {
            ResultsWord w = (ResultsWord) ws.elementAt(i);
            // At each result's first word, an unfinished line is ended and lineSpacingPerResult
            // blank lines are added before every result but the first. The indent is reset, and
            // any hiding from the previous result ends.
            if (result < starts.size() && i == ((Integer) starts.elementAt(result)).intValue()) {
                if (!lineStart)
                    line++;
                if (result > 0)
                    line += lineSpacingPerResult;
                left = x = MARGIN;
                hang = 0;
                lineStart = true;
                gap = hidden = false;
                resultLine = line;
                result++;
            }
            // -1 marks a word that is not drawn; hidden words keep it.
            w.lineno = -1;
            if (hidden)
                continue;
            switch (w.special) {
                case ResultsWord.HTML_P:
                    line++;
                    x = left;
                    hang = 0;
                    lineStart = true;
                    gap = false;
                    break;
                case ResultsWord.HTML_BLOCKQUOTEIN:
                case ResultsWord.HTML_BLOCKQUOTEOUT:
                    if (!lineStart)
                        line++;
                    left += (w.special == ResultsWord.HTML_BLOCKQUOTEIN) ? 2 * unit : -2 * unit;
                    if (left < MARGIN)
                        left = MARGIN;
                    x = left;
                    hang = 0;
                    lineStart = true;
                    gap = false;
                    break;
                case ResultsWord.HTML_HANGING:
                    // Lines that wrap after this point are indented n ems more, until the next
                    // paragraph or blockquote entry.
                    hang = w.width * unit;
                    break;
                case ResultsWord.HTML_TABIN:
                    // Moves to column n ems from the left edge, unless the text is already past
                    // it.
                    if (x < left + w.width * unit) {
                        x = left + w.width * unit;
                        gap = false;
                    }
                    break;
                default: // WORD, WORD_NOSPACE and HTML_CHECKBOX
                    if (w.special == ResultsWord.HTML_CHECKBOX)
                        w.width = fm.getAscent();
                    // A space is added only after an earlier word on the same line, and not before
                    // a word marked WORD_NOSPACE.
                    int g = (gap && w.special != ResultsWord.WORD_NOSPACE) ? space : 0;
                    // A word that does not fit moves to the next line, unless it is the first on
                    // its line; an over-wide word is still placed there.
                    if (!lineStart && x + g + w.width > right) {
                        line++;
                        x = left + hang;
                        g = 0;
                    }
                    w.x = x + g;
                    w.lineno = line;
                    x = w.x + w.width;
                    lineStart = false;
                    gap = true;
                    break;
            }
            if (result > 0 && linesPerResult > 0 && line >= resultLine + linesPerResult) {
                // the rest of this result is not shown
                if (w.lineno >= resultLine + linesPerResult)
                    w.lineno = -1;
                line = resultLine + linesPerResult;
                lineStart = true;
                hidden = true;
            }
        }
        // A last line that holds no word yet is not counted.
        int numLines = lineStart ? line : line + 1;
        visibleLines = Math.max(1, (d.height - MARGIN) / lineHeight);
        if (numLines > visibleLines) {
            // Normally the last line can scroll up only to the bottom of the view; with FullScroll
            // it can reach the top. With 50 lines and 20 in view, the largest first line is 30, or
            // 49 with FullScroll.
            int max = cd.FullScroll ? numLines - 1 : numLines - visibleLines;
            if (firstLine > max)
                firstLine = max;
            // The maximum is max plus the thumb size, so a thumb of visibleLines can reach value
            // max.
            scrollbar.setValues(firstLine, visibleLines, 0, max + visibleLines);
            scrollbar.setPageIncrement(visibleLines);
            if (!scrollbar.isVisible()) {
                scrollbar.show();
                // Lays the panel out again so the shown or hidden scrollbar takes or gives back
                // its space.
                validate();
            }
        } else {
            firstLine = 0;
            if (scrollbar.isVisible()) {
                scrollbar.hide();
                validate();
            }
        }
        laidOutWords = ws;
        laidOutSize = d;
    }

    public void update(Graphics g) {
        // Calls paint without clearing first; paint fills the background itself.
        paint(g);
    }

    public void paint(Graphics g) {
        Vector ws, ls, starts;
        // Copies the references under the lock, so the painting below does not hold it while
        // RemakePage builds a page.
        synchronized (this) {
            ws = words;
            ls = links;
            starts = resultStarts;
        }
        Dimension d = size();
        // Lays out again only for a new word list or a new panel size.
        if (ws != laidOutWords || !d.equals(laidOutSize))
            Layout(ws, starts, d);
        g.setColor(getBackground());
        g.fillRect(0, 0, d.width, d.height);
        int ascent = getFontMetrics(fonts[0]).getAscent();
        for (int i = 0; i < ws.size(); i++) {
            ResultsWord w = (ResultsWord) ws.elementAt(i);
            // One line past the view is also drawn, so a partly visible line at the bottom still
            // shows.
            if (w.lineno < firstLine || w.lineno > firstLine + visibleLines)
                continue;
            int y = MARGIN + (w.lineno - firstLine) * lineHeight;
            if (w.special == ResultsWord.HTML_CHECKBOX) {
                int top = y + lineHeight - ascent - 2;
                // The box is filled when the applet reports its link as set, and is outlined in
                // every case.
                if (cd.getCheckboxSetting((String) ls.elementAt(w.linkno))) {
                    g.setColor(selboxColour);
                    g.fillRect(w.x, top, w.width, w.width);
                }
                g.setColor(getForeground());
                g.drawRect(w.x, top, w.width, w.width);
                continue;
            }
            g.setFont(fonts[w.fontstyle & 3]);
            g.setColor(w.linkno >= 0 ? linkColour : getForeground());
            g.drawString(w.word, w.x, y + ascent);
        }
    }

    /**
     * The link number at a point, or -1.
     */
    private int LinkAt(int x, int y) {
        if (lineHeight == 0 || y < MARGIN)
            return -1;
        // Turns y into a line number, counting from the first line in view.
        int line = firstLine + (y - MARGIN) / lineHeight;
        Vector ws = laidOutWords;
        for (int i = 0; ws != null && i < ws.size(); i++) {
            ResultsWord w = (ResultsWord) ws.elementAt(i);
            // A word outside any link has linkno -1, so a plain word gives -1 too.
            if (w.lineno == line && x >= w.x && x < w.x + w.width)
                return w.linkno;
        }
        return -1;
    }

    public boolean mouseDown(Event evt, int x, int y) {
        int l = LinkAt(x, y);
        if (l < 0)
            return false;
        cd.DisplayPage((String) links.elementAt(l));
        repaint();
        return true;
    }

    public boolean mouseMove(Event evt, int x, int y) {
        int l = LinkAt(x, y);
        if (l != overLink) {
            overLink = l;
            setCursor(Cursor.getPredefinedCursor(l >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            // The status line shows the applet's text for the link, or is cleared when the mouse
            // leaves the links.
            cd.showStatus(l >= 0 ? cd.StatusForLink((String) links.elementAt(l)) : "");
        }
        return true;
    }

    public boolean handleEvent(Event evt) {
        if (evt.target == scrollbar) {
            // Any scrollbar event reads the scrollbar's value into the static first line before
            // painting again.
            firstLine = scrollbar.getValue();
            repaint();
            return true;
        }
        return super.handleEvent(evt);
    }
}
