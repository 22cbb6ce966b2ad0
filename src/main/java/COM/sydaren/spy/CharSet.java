package COM.sydaren.spy;

/**
 * Character classes used to split search text and page text into words.
 */
public class CharSet {
    private static final String VOWELS = "aeiou\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u00f9\u00fa\u00fb\u00fc";

    /**
     * This lower-cases one character at a time, so the result is as long as s. Highlight relies on
     * this to use offsets from a lower-case copy in the original text.
     */
    public static String ToUnicodeLowerCase(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
            sb.append(Character.toLowerCase(s.charAt(i)));
        return sb.toString();
    }

    /**
     * Maps typographic and full-width quotes, parentheses, spaces and ASCII forms to plain ASCII;
     * any other character is returned unchanged.
     */
    public static char MapUnicodeChar(char ch) {
        if (ch >= '\uff01' && ch <= '\uff5e')
            return (char) (ch - 0xfee0);
        switch (ch) {
            case '\u2018': case '\u2019': case '\u201a': case '\u201b':
                return '\'';
            case '\u201c': case '\u201d': case '\u201e': case '\u201f':
            case '\u00ab': case '\u00bb': case '\u300c': case '\u300d':
                return '"';
            case '\u3008': case '\u3010': case '\u3014':
                return '(';
            case '\u3009': case '\u3011': case '\u3015':
                return ')';
            case '\u00a0': case '\u3000':
                return ' ';
        }
        // U+2000 to U+200B are the typographic spaces and the zero-width space; all of them become
        // a plain space.
        if (ch >= '\u2000' && ch <= '\u200b')
            return ' ';
        return ch;
    }

    public static boolean IsUnicodeSpace(char ch) {
        // Control characters count as space, as do all Unicode space separators.
        return ch <= ' ' || Character.isSpaceChar(ch);
    }

    /**
     * Punctuation and symbols that split a word; not letters, digits, marks, spaces, quotes or
     * parentheses.
     */
    public static boolean IsUnicodeSeparator(char ch) {
        if (Character.isLetterOrDigit(ch) || IsUnicodeSpace(ch))
            return false;
        if (ch == '"' || ch == '\'' || ch == '(' || ch == ')')
            return false;
        // Combining marks are not separators, so they stay in the word they modify.
        int type = Character.getType(ch);
        return type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK
            && type != Character.ENCLOSING_MARK;
    }

    /**
     * False for CJK ideographs, kana and hangul, which are searched one character a word; true for
     * every other character.
     */
    public static boolean IsUnicodeCharLatin(char ch) {
        // The blocks are kana, CJK ideographs, half-width kana and hangul.
        return !((ch >= '\u3040' && ch <= '\u30ff') || (ch >= '\u31f0' && ch <= '\u31ff')
            || (ch >= '\u3400' && ch <= '\u4dbf') || (ch >= '\u4e00' && ch <= '\u9fff')
            || (ch >= '\uf900' && ch <= '\ufaff') || (ch >= '\uff66' && ch <= '\uff9f')
            || (ch >= '\u1100' && ch <= '\u11ff') || (ch >= '\u3130' && ch <= '\u318f')
            || (ch >= '\uac00' && ch <= '\ud7af'));
    }

    public static boolean IsVowel(char ch) {
        // The match is case-sensitive, and VOWELS holds only lower-case vowels.
        return VOWELS.indexOf(ch) != -1;
    }

    public static boolean IsConsonant(char ch) {
        // Only lower-case letters can be consonants, so an upper-case letter gives false.
        return Character.isLowerCase(ch) && !IsVowel(ch);
    }

    public static boolean WordHasSomeCapitals(String s) {
        for (int i = 0; i < s.length(); i++)
            if (Character.isUpperCase(s.charAt(i)))
                return true;
        return false;
    }
}
