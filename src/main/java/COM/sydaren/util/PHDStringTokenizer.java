package COM.sydaren.util;

/**
 * Splits a string at each of a set of delimiter characters. Unlike java.util.StringTokenizer, two
 * adjacent delimiters give an empty token between them, and nextToken returns null when there are
 * no more tokens.
 */
public class PHDStringTokenizer {
    private String text;
    private String delimiters;
    private boolean trim;
    private int pos;

    /**
     * With trim true, white space round each token is removed.
     */
    public PHDStringTokenizer(String text, String delimiters, boolean trim) {
        this.text = text;
        this.delimiters = delimiters;
        this.trim = trim;
        pos = 0;
    }

    public boolean hasMoreTokens() {
        // A trailing delimiter gives no final empty token: "a," gives only "a".
        return pos < text.length();
    }

    public String nextToken() {
        int len = text.length();
        if (pos >= len)
            return null;
        int end = pos;
        // ",a" gives "" and then "a"; empty text gives no tokens.
        while (end < len && delimiters.indexOf(text.charAt(end)) == -1)
            end++;
        String token = text.substring(pos, end);
        // This skips the delimiter that ended the token; at the end of the text, pos becomes len +
        // 1.
        pos = end + 1;
        return trim ? token.trim() : token;
    }
}
