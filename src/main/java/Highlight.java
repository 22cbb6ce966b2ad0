import COM.sydaren.spy.CharSet;
import COM.sydaren.spy.SearchItem;
import COM.sydaren.spy.SearchWord;

import java.util.Vector;

/**
 * Marks the words of a search in the text of an HTML page: each hit is wrapped in the start and
 * stop markup and given a named anchor, with optional links to the hits before and after it.
 */
final class Highlight {
    private String start, stop, navBack, navNext, anchorName;
    private String firstAnchor = "";
    private String firstWord = "";

    Highlight(String start, String stop, String navBack, String navNext, String anchorName) {
        this.start = (start != null) ? start : "<SPAN STYLE=\"background: yellow;\"><FONT COLOR=red><B>";
        this.stop = (stop != null) ? stop : "</B></FONT></SPAN>";
        this.navBack = (navBack != null) ? navBack : "&lt;";
        this.navNext = (navNext != null) ? navNext : "&gt;";
        this.anchorName = (anchorName != null) ? anchorName : "spycd";
    }

    /**
     * The anchor name of the first hit of the last call, "" when there was none.
     */
    String highlightAnchor() {
        return firstAnchor;
    }

    /**
     * The text of the first hit of the last call that asked for it.
     */
    String highlightFirstWord() {
        return firstWord;
    }

    /**
     * Returns html with the search words marked in its text, never inside a tag, a script, a
     * style or the title. With navigate, each hit links to the hits before and after it; with
     * extractFirstAnchor, the first hit's text is kept for highlightFirstWord.
     */
    String DoHighlight(String html, Vector searchWords, boolean navigate, boolean extractFirstAnchor) {
        Vector words = new Vector();
        Vector matchCase = new Vector();
        CollectWords(searchWords, words, matchCase);

        // find the hits: pairs of start and end offsets in html
        Vector hits = new Vector();
        int len = html.length();
        String lower = CharSet.ToUnicodeLowerCase(html); // same length, so offsets agree
        int i = 0;
        while (i < len) {
            char ch = html.charAt(i);
            if (ch == '<') {
                i = SkipTag(lower, i);
                continue;
            }
            if (ch == '&') {
                int semi = html.indexOf(';', i);
                // Only a ; within 8 characters closes an entity, so "&amp;" is skipped whole. A
                // lone & is left to the word-end test below.
                if (semi != -1 && semi - i <= 8) {
                    i = semi + 1;
                    continue;
                }
            }
            boolean latin = CharSet.IsUnicodeCharLatin(ch);
            // Spaces and separators between words are passed one character at a time.
            if (latin && EndsWord(ch)) {
                i++;
                continue;
            }
            // a word of spaced script runs to the next word end; any other character is a word
            int end = i + 1;
            // A character outside spaced script is never extended, so each CJK character is a
            // one-character word.
            while (latin && end < len && !EndsWord(html.charAt(end)))
                end++;
            // The match ignores case unless the item asked to match case.
            if (IsSearchWord(html.substring(i, end), words, matchCase)) {
                hits.addElement(new int[] { i, end });
            }
            i = end;
        }

        // Reset first, so a page without hits reports "". firstWord is left alone unless it was
        // asked for.
        firstAnchor = "";
        if (extractFirstAnchor)
            firstWord = "";
        int nhits = hits.size();
        if (nhits == 0)
            return html;
        int[] first = (int[]) hits.elementAt(0);
        // Anchors are numbered from 1, so with the default name the first hit's anchor is
        // "spycd1".
        firstAnchor = anchorName + 1;
        if (extractFirstAnchor)
            firstWord = html.substring(first[0], first[1]);

        // This leaves room for about 100 characters of added markup per hit.
        StringBuffer sb = new StringBuffer(len + nhits * 100);
        int done = 0;
        for (int h = 0; h < nhits; h++) {
            int[] hit = (int[]) hits.elementAt(h);
            sb.append(html.substring(done, hit[0]));
            sb.append("<A NAME=\"" + anchorName + (h + 1) + "\"></A>");
            // Hit h has anchor h + 1, so the back link targets anchor h and the next link targets
            // anchor h + 2.
            if (navigate && h > 0)
                sb.append("<A HREF=\"#" + anchorName + h + "\">" + navBack + "</A>");
            sb.append(start);
            sb.append(html.substring(hit[0], hit[1]));
            sb.append(stop);
            if (navigate && h < nhits - 1)
                sb.append("<A HREF=\"#" + anchorName + (h + 2) + "\">" + navNext + "</A>");
            // Hits come in increasing order without overlap, because the scan moves past each word
            // it tests.
            done = hit[1];
        }
        sb.append(html.substring(done));
        return sb.toString();
    }

    /**
     * True for a character that is not part of a word of spaced script, as BuildSearchWords splits
     * a query; IndexBuilder splits pages by it too.
     */
    static boolean EndsWord(char ch) {
        char c = CharSet.MapUnicodeChar(ch);
        // Characters outside spaced script also end a word, so a run of Latin text stops at the
        // first CJK character.
        return CharSet.IsUnicodeSpace(c) || CharSet.IsUnicodeSeparator(c) || "\"'()".indexOf(c) != -1
            || !CharSet.IsUnicodeCharLatin(c);
    }

    /**
     * Returns the offset just past the tag at i, or past the end of a script, style, title or comment;
     * lower is the page in lower case.
     */
    private static int SkipTag(String lower, int i) {
        // Eight characters are enough to recognise the longest opener, "<script".
        String rest = lower.substring(i, Math.min(lower.length(), i + 8));
        String close = null;
        if (rest.startsWith("<!--"))
            close = "-->";
        else if (rest.startsWith("<script"))
            close = "</script";
        else if (rest.startsWith("<style"))
            close = "</style";
        else if (rest.startsWith("<title"))
            close = "</title";
        int end = i;
        if (close != null) {
            // Without the closing text, everything from the opener to the end of the page is
            // skipped.
            end = lower.indexOf(close, i + 1);
            if (end == -1)
                return lower.length();
        }
        // For an ordinary tag, end is still i, so this finds the first > after the <. Otherwise it
        // finds the > of the closing tag.
        end = lower.indexOf('>', end);
        return (end == -1) ? lower.length() : end + 1;
    }

    /**
     * Gathers the words of every item and nested expression, leaving out items with the NOT bit.
     */
    private static void CollectWords(Vector items, Vector words, Vector matchCase) {
        for (int i = 0; i < items.size(); i++) {
            SearchItem si = (SearchItem) items.elementAt(i);
            // Words of a NOT item are not highlighted, and neither is anything nested in it.
            if ((si.operation & SearchItem.OPERATION_NOT) != 0)
                continue;
            if (si.expression != null) {
                CollectWords(si.expression, words, matchCase);
                continue;
            }
            for (int j = 0; j < si.words.size(); j++) {
                words.addElement(((SearchWord) si.words.elementAt(j)).word);
                // One matchCase entry is added for each word, so both vectors share indices.
                matchCase.addElement(new Boolean(si.matchCase));
            }
        }
    }

    private static boolean IsSearchWord(String w, Vector words, Vector matchCase) {
        String lower = CharSet.ToUnicodeLowerCase(w);
        for (int i = 0; i < words.size(); i++) {
            String sw = (String) words.elementAt(i);
            // An item that asks to match case needs an exact match.
            if (((Boolean) matchCase.elementAt(i)).booleanValue() ? sw.equals(w)
                : CharSet.ToUnicodeLowerCase(sw).equals(lower))
                return true;
        }
        return false;
    }
}
