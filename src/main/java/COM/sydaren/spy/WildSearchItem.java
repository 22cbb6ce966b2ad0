package COM.sydaren.spy;

/**
 * One element of a wildcard pattern: a run of fixed characters, a * or a ?.
 */
class WildSearchItem {
    boolean asterisk;
    boolean onechar;
    String str;
    int strlen;

    WildSearchItem(boolean asterisk, boolean onechar, String str) {
        this.asterisk = asterisk;
        this.onechar = onechar;
        this.str = str;
        // A null str, as a * or ? item may have, gives strlen 0.
        strlen = (str == null) ? 0 : str.length();
    }
}
