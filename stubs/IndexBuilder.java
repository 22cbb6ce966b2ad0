/*
 * STAND-IN for the separate index-building program that writes the search index of a site or CD;
 * that program can't be had. This small replacement indexes a folder of .htm/.html pages into the
 * files that SearchDb.DoReadIndexDb reads: <index>.his .hih .hib .hin .hip .hic .hia .hiw .hiq
 * .him .hiz .hi1 .hi2 .hi4, laid out as the applet's readers read them.
 *
 * Usage: java -cp target/classes IndexBuilder <index path without extension> <description> <pages folder>
 * Page names are stored relative to the index's folder.
 */
import COM.sydaren.spy.CharSet;
import COM.sydaren.spy.SearchDb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class IndexBuilder {
    private static final int PRIORITY_TITLE = 0;
    private static final int PRIORITY_BODY = 1;

    /* Little-endian output, strings as UTF-8 bytes and a 0 byte */
    static class Out extends ByteArrayOutputStream {
        void b(int v) { write(v); }
        void w2(int v) { write(v); write(v >> 8); }
        void w4(int v) { w2(v); w2(v >> 16); }
        void str(String s) throws IOException { write(s.getBytes("UTF-8")); write(0); }
    }

    /* The occurrences of one spelling on one page at one priority */
    static class Occurrences {
        int page;
        int anchor;
        Vector positions = new Vector();
    }

    private Vector pageNames = new Vector(), titles = new Vector(), abstracts = new Vector();
    private Vector revisions = new Vector(), anchorBases = new Vector(), anchors = new Vector();
    private Hashtable spellings = new Hashtable();	// spelling -> Vector[2] of Occurrences, by priority
    private Hashtable lowerCases = new Hashtable();	// lower case -> Vector of its spellings

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: IndexBuilder <index path without extension> <description> <pages folder>");
            System.exit(2);
        }
        IndexBuilder ib = new IndexBuilder();
        File indexDir = new File(args[0]).getAbsoluteFile().getParentFile();
        ib.AddFolder(new File(args[2]).getAbsoluteFile(), indexDir.getPath() + File.separator);
        ib.Write(args[0], args[1]);
        System.out.println(args[0] + ": " + ib.pageNames.size() + " pages, " + ib.lowerCases.size() + " words");
    }

    void AddFolder(File folder, String indexDir) throws IOException {
        String[] names = folder.list();
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            File f = new File(folder, names[i]);
            String lower = names[i].toLowerCase();
            if (f.isDirectory())
                AddFolder(f, indexDir);
            else if (lower.endsWith(".htm") || lower.endsWith(".html")) {
                String path = f.getPath();
                String name = path.startsWith(indexDir)
                    ? path.substring(indexDir.length()).replace(File.separatorChar, '/')
                    : f.toURI().toString();
                InputStream is = new FileInputStream(f);
                byte[] bytes = is.readAllBytes();
                is.close();
                AddPage(name, new String(bytes, "UTF-8"));
            }
        }
    }

    /**
     * Splits the text of a page into words as BuildSearchWords splits a query, numbering them in
     * order; words in the TITLE get priority 0, the others 1.
     */
    void AddPage(String name, String html) {
        int page = pageNames.size();
        int anchorBase = anchors.size();
        int anchor = 0, position = 0, revision = 0;
        boolean inTitle = false;
        StringBuffer title = new StringBuffer(), text = new StringBuffer(), word = new StringBuffer();
        int len = html.length();
        String lower = CharSet.ToUnicodeLowerCase(html); // same length, so offsets agree
        for (int i = 0; i <= len; i++) {
            char ch = (i < len) ? CharSet.MapUnicodeChar(html.charAt(i)) : ' ';
            boolean ends = Highlight.EndsWord(ch); // '<' and '&' are separators too
            if (ends && word.length() > 0) {
                AddWord(word.toString(), page, position++, inTitle ? PRIORITY_TITLE : PRIORITY_BODY, inTitle ? 0 : anchor);
                word.setLength(0);
            }
            if (ch == '<') {
                int gt = html.indexOf('>', i);
                if (gt == -1)
                    gt = len;
                String tag = html.substring(i + 1, gt);
                String tagname = tag.trim().toLowerCase() + " ";
                tagname = tagname.substring(0, tagname.indexOf(' ')).replace('\n', ' ').trim();
                String close = null;
                if (tagname.startsWith("!--"))
                    close = "-->";
                else if (tagname.equals("script") || tagname.equals("style"))
                    close = "</" + tagname;
                if (close != null) {
                    int end = lower.indexOf(close, i + 1);
                    gt = (end == -1) ? len : html.indexOf('>', end);
                    if (gt == -1)
                        gt = len;
                } else if (tagname.equals("title"))
                    inTitle = true;
                else if (tagname.equals("/title"))
                    inTitle = false;
                else if (tagname.equals("a") && Attribute(tag, "name") != null) {
                    anchors.addElement(Attribute(tag, "name"));
                    anchor = anchors.size() - anchorBase;
                    if (anchor > 31)
                        anchor = 0;
                } else if (tagname.equals("meta") && "revision".equalsIgnoreCase(Attribute(tag, "name"))) {
                    try {
                        revision = Integer.parseInt(Attribute(tag, "content").trim());
                    } catch (Exception e) {
                    }
                }
                (inTitle ? title : text).append(' ');
                i = gt;
                continue;
            }
            if (i < len)
                (inTitle ? title : text).append(html.charAt(i));
            if (ch == '&') {
                int semi = html.indexOf(';', i);
                if (semi != -1 && semi - i <= 8) {
                    (inTitle ? title : text).append(html.substring(i + 1, semi + 1));
                    i = semi;
                }
            } else if (!ends)
                word.append(html.charAt(i));
            else if (!CharSet.IsUnicodeCharLatin(ch))
                AddWord(String.valueOf(html.charAt(i)), page, position++, inTitle ? PRIORITY_TITLE : PRIORITY_BODY, inTitle ? 0 : anchor);
        }
        String abstr = Collapse(text.toString());
        if (abstr.length() > 200)
            abstr = abstr.substring(0, 200);
        pageNames.addElement(name);
        titles.addElement(Collapse(title.toString()));
        abstracts.addElement(abstr);
        revisions.addElement(new Integer(revision));
        anchorBases.addElement(new Integer(anchorBase));
    }

    private static String Collapse(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch > ' ')
                sb.append(ch);
            else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
                sb.append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * The value of an attribute of a tag, quoted or not, or null.
     */
    private static String Attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int at = lower.indexOf(name + "=");
        if (at == -1)
            return null;
        String v = tag.substring(at + name.length() + 1).trim();
        if (v.length() > 0 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) {
            int end = v.indexOf(v.charAt(0), 1);
            return v.substring(1, end == -1 ? v.length() : end);
        }
        int end = 0;
        while (end < v.length() && v.charAt(end) > ' ')
            end++;
        return v.substring(0, end);
    }

    private void AddWord(String w, int page, int position, int priority, int anchor) {
        Vector[] byPriority = (Vector[]) spellings.get(w);
        if (byPriority == null) {
            byPriority = new Vector[] { new Vector(), new Vector() };
            spellings.put(w, byPriority);
            String lc = CharSet.ToUnicodeLowerCase(w);
            Vector group = (Vector) lowerCases.get(lc);
            if (group == null) {
                group = new Vector();
                lowerCases.put(lc, group);
            }
            group.addElement(w);
        }
        Vector list = byPriority[priority];
        Occurrences occ = list.size() == 0 ? null : (Occurrences) list.lastElement();
        if (occ == null || occ.page != page) {
            occ = new Occurrences();
            occ.page = page;
            occ.anchor = anchor;
            list.addElement(occ);
        }
        occ.positions.addElement(new Integer(position));
    }

    void Write(String index, String description) throws IOException {
        Out wordList = new Out(), priorityList = new Out(), pageList = new Out();
        Out posn1 = new Out(), posn2 = new Out(), posn4 = new Out();
        String[] lcWords = new String[lowerCases.size()];
        lowerCases.keySet().toArray(lcWords);
        Arrays.sort(lcWords);
        int entries = 2 * lcWords.length + 1;
        int[] hashTable = new int[entries];
        wordList.b(0); // offset 0 marks an empty hash slot
        for (int l = 0; l < lcWords.length; l++) {
            int h = SearchDb.stringHashCode(lcWords[l]) % entries;
            while (hashTable[h] != 0)
                h = (h + 1) % entries;
            hashTable[h] = wordList.size();
            Vector group = (Vector) lowerCases.get(lcWords[l]);
            for (int s = 0; s < group.size(); s++) {
                String w = (String) group.elementAt(s);
                Vector[] byPriority = (Vector[]) spellings.get(w);
                wordList.w4(priorityList.size() / 4 | (s == group.size() - 1 ? 0x80000000 : 0));
                wordList.str(w);
                boolean inBody = byPriority[PRIORITY_BODY].size() > 0;
                for (int p = 0; p < 2; p++) {
                    Vector list = byPriority[p];
                    if (list.size() == 0)
                        continue;
                    priorityList.w4(pageList.size() << 2 | p | (p == PRIORITY_TITLE && inBody ? 0 : 0x80000000));
                    for (int e = 0; e < list.size(); e++)
                        WritePageEntry((Occurrences) list.elementAt(e), e == list.size() - 1, pageList, posn1, posn2, posn4);
                }
            }
        }
        Out hashFile = new Out();
        for (int i = 0; i < entries; i++)
            hashFile.w4(hashTable[i]);

        Out pagesFile = new Out(), namesFile = new Out(), abstractsFile = new Out();
        for (int i = 0; i < pageNames.size(); i++) {
            pagesFile.w4(((Integer) anchorBases.elementAt(i)).intValue());
            pagesFile.b(0);
            pagesFile.b(((Integer) revisions.elementAt(i)).intValue());
            namesFile.str((String) pageNames.elementAt(i));
            namesFile.str((String) titles.elementAt(i));
            namesFile.str("");
            abstractsFile.str((String) abstracts.elementAt(i));
        }
        Out anchorsFile = new Out(), anchorNames = new Out();
        for (int i = 0; i < anchors.size(); i++) {
            anchorsFile.w4(anchorNames.size());
            anchorNames.str((String) anchors.elementAt(i));
        }
        Out baseUrls = new Out();
        baseUrls.b(1);

        Out system = new Out();
        system.b(1);				// long System file
        system.b(0x03);				// positions and different cases
        system.w4(pageNames.size());
        system.b(0);				// base URL count
        system.w4(anchors.size());
        system.b(4);				// hash table entry size
        system.w4(lcWords.length);
        system.w4(entries);
        for (int i = 0; i < 7; i++)
            system.b(4);			// priority number, priority list, page number, posn pointers, anchor pointers
        system.w4(0);
        system.w4(0);
        system.str(description);
        system.str(new Date().toString());

        Out[] files = { system, hashFile, baseUrls, namesFile, pagesFile, abstractsFile, anchorsFile,
            wordList, priorityList, pageList, anchorNames, posn1, posn2, posn4 };
        String[] exts = { "his", "hih", "hib", "hin", "hip", "hic", "hia", "hiw", "hiq", "him", "hiz", "hi1", "hi2", "hi4" };
        for (int i = 0; i < files.length; i++) {
            FileOutputStream fos = new FileOutputStream(index + "." + exts[i]);
            files[i].writeTo(fos);
            fos.close();
        }
    }

    /**
     * A page-list entry: page number, a flag byte (bit 7 last, bits 5-6 which positions file,
     * bits 0-4 the anchor) and the pointer to the positions in .hi1, .hi2 or .hi4.
     */
    private static void WritePageEntry(Occurrences occ, boolean last, Out pageList, Out posn1, Out posn2, Out posn4) {
        int n = occ.positions.size();
        int max = ((Integer) occ.positions.lastElement()).intValue();
        int type = (max < 0x80) ? 0 : (max < 0x8000) ? 1 : 3;
        Out posn = (type == 0) ? posn1 : (type == 1) ? posn2 : posn4;
        int size = (type == 0) ? 1 : (type == 1) ? 2 : 4;
        pageList.w4(occ.page);
        pageList.b((last ? 0x80 : 0) | type << 5 | occ.anchor);
        pageList.w4(posn.size() / size);
        for (int i = 0; i < n; i++) {
            int v = ((Integer) occ.positions.elementAt(i)).intValue();
            if (i == n - 1)
                v |= 1 << (8 * size - 1);
            if (size == 1)
                posn.b(v);
            else if (size == 2)
                posn.w2(v);
            else
                posn.w4(v);
        }
    }
}
