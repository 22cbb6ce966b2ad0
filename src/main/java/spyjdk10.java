/**
 * The user's locale, where the Java version can tell it; SpyCD loads the JDK 1.1 version by name.
 */
interface spyjdk10 {
    /**
     * Each answer is a code, and an empty string means the locale has none.
     */
    String getLanguage();
    String getCountry();
}
