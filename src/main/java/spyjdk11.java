import java.util.Locale;

/**
 * The user's locale from the JDK 1.1 Locale class.
 */
public class spyjdk11 implements spyjdk10 {
    public String getLanguage() {
        // The default is read on each call, so a changed default locale is seen at once.
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
