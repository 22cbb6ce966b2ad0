/*
 * Reads applet parameters into plain values (strings with C escapes decoded, colours and fonts)
 * and draws plain-text messages for a component. Each parameter reader falls back to the caller's
 * default when the parameter is absent or cannot be parsed. ShowInfo strips markup first, then
 * wraps each paragraph separately.
 */
package COM.sydaren.util;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Applet parameter parsing and a plain message display.
 */
public class PHDUtils {

    /**
     * The parameter with C escapes decoded: \n \r \t \b \f, \xhh, up to three octal digits, and a
     * backslash before any other character gives that character.
     */
    public static String getCStringParameter(Applet applet, String name, String def) {
        String value = applet.getParameter(name);
        if (value == null)
            return def;
        StringBuffer sb = new StringBuffer();
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            // A backslash as the last character has nothing after it to escape, so it is kept as
            // it is.
            if (ch != '\\' || i + 1 == len) {
                sb.append(ch);
                continue;
            }
            // Steps onto the character after the backslash; i now points at it.
            ch = value.charAt(++i);
            int radix = 0, maxdigits = 0;
            if (ch == 'x') {
                radix = 16;
                maxdigits = 2;
                // For \x the digits start after the 'x', but for octal the escape character is
                // itself the first digit, so i stays put.
                i++;
            } else if (ch >= '0' && ch <= '7') {
                radix = 8;
                maxdigits = 3;
            }
            if (radix != 0) {
                int n = 0, digits = 0;
                // Reads at most two hex or three octal digits; "\x41B" reads 4 and 1 to give 65
                // ('A') and leaves B as text, and "\101" gives 1*64+0*8+1 = 65 too.
                while (digits < maxdigits && i < len && Character.digit(value.charAt(i), radix) >= 0) {
                    n = n * radix + Character.digit(value.charAt(i++), radix);
                    digits++;
                }
                // The loop leaves i one past the last digit; stepping back lets the for loop's i++
                // land on the next unread character. With no digits, as in "\xz", n stays 0 and a
                // zero character is appended.
                i--;
                sb.append((char) n);
                continue;
            }
            switch (ch) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                default: sb.append(ch); break;
            }
        }
        return sb.toString();
    }

    /**
     * The parameter with all its spaces removed, or null when it is absent.
     */
    public static String getNoSpacesParameter(Applet applet, String name) {
        String value = applet.getParameter(name);
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        // Only the ASCII space is removed; tabs and other white space stay.
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) != ' ')
                sb.append(value.charAt(i));
        return sb.toString();
    }

    /**
     * Parses "#rrggbb" or "rrggbb"; anything else gives the default.
     */
    public static Color parseColour(String s, Color def) {
        if (s == null)
            return def;
        // "#ff8000" and "ff8000" both become 0xff8000, which gives red 255, green 128, blue 0.
        if (s.startsWith("#"))
            s = s.substring(1);
        if (s.length() != 6)
            return def;
        try {
            return new Color(Integer.parseInt(s, 16));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static Color getBgColour(Applet applet, Color def) {
        // Spaces are removed first, so a value such as "# ff 80 00" still parses.
        return parseColour(getNoSpacesParameter(applet, "bgcolor"), def);
    }

    public static Color getFgColour(Applet applet, Color def) {
        return parseColour(getNoSpacesParameter(applet, "fgcolor"), def);
    }

    /**
     * Parses "Name,size[,bold|italic]"; a missing or bad parameter gives the default.
     */
    public static Font getFontParameter(Applet applet, String name, Font def) {
        String value = applet.getParameter(name);
        if (value == null)
            return def;
        PHDStringTokenizer st = new PHDStringTokenizer(value, ",", true);
        // Tokens are trimmed, so "Helvetica, 12, Bold" gives a bold 12-point Helvetica.
        String fontname = st.nextToken();
        try {
            // A missing size makes nextToken return null, and parseInt then throws, so the catch
            // returns the default.
            int size = Integer.parseInt(st.nextToken());
            int style = Font.PLAIN;
            String s = st.nextToken();
            // A third token other than bold or italic, or none, leaves the font plain.
            if (s != null && s.toLowerCase().equals("bold"))
                style = Font.BOLD;
            else if (s != null && s.toLowerCase().equals("italic"))
                style = Font.ITALIC;
            return new Font(fontname, style, size);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Draws a message over the whole component: markup tags are dropped, &lt;P&gt; breaks the line,
     * and words wrap at the component's width.
     */
    public static void ShowInfo(Component c, Graphics g, String msg, Color bg, Color fg) {
        Dimension d = c.size();
        g.setColor(bg);
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(fg);
        FontMetrics fm = g.getFontMetrics();
        Vector lines = new Vector();
        StringBuffer text = new StringBuffer();
        int i = 0;
        while (i < msg.length()) {
            char ch = msg.charAt(i);
            if (ch == '<') {
                // A '<' with no closing '>' drops the rest of the message.
                int end = msg.indexOf('>', i);
                if (end == -1)
                    end = msg.length() - 1;
                // Only a bare <P>, in any case, breaks the line; any other tag, including <P> with
                // attributes, is simply removed.
                if (msg.substring(i, end + 1).toUpperCase().equals("<P>")) {
                    lines.addElement(text.toString());
                    text.setLength(0);
                }
                i = end + 1;
                continue;
            }
            text.append(ch);
            i++;
        }
        lines.addElement(text.toString());
        // Text starts 4 pixels from the left and top, with the first baseline one ascent below
        // that top margin.
        int x = 4, y = fm.getAscent() + 4, lineHeight = fm.getHeight();
        for (int l = 0; l < lines.size(); l++) {
            // Without trimming, two adjacent spaces give an empty token, which keeps an extra
            // space in the line.
            PHDStringTokenizer st = new PHDStringTokenizer((String) lines.elementAt(l), " ", false);
            String line = "";
            while (st.hasMoreTokens()) {
                String word = st.nextToken();
                String longer = line.length() == 0 ? word : line + " " + word;
                // Wraps when the longer line would pass the width less 4 pixels on each side; the
                // first word of a line is placed even when it alone is wider.
                if (line.length() > 0 && fm.stringWidth(longer) > d.width - 2 * x) {
                    g.drawString(line, x, y);
                    y += lineHeight;
                    longer = word;
                }
                line = longer;
            }
            g.drawString(line, x, y);
            y += lineHeight;
        }
    }
}
