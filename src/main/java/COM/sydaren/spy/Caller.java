package COM.sydaren.spy;

import java.io.IOException;
import java.util.Vector;

// this interface is the API of a class that lets the plugin get know about progress,
// request information from the caller, and potentiall deliver results.
public interface Caller
{
    static final String NO_MEMORY = "Sorry, not enough memory";

    RuleSet getRuleSet();

    boolean ErrorReported();
    int getDbNo();
    boolean DbsAreInMemory();
    DbFile MakeDbFile() throws IOException;
    void SetFactorForDbFileLoad(int first, int second);
    void ReportTotalBytesReceived(int size);
    int ReportResult(String path);
    boolean ReadWordCounts();
    /**
     * BuildSearchWords registers its root expression vector here before filling it.
     */
    void setSearchWords(Vector nw);
    Vector getSearchWords();
    void ReportNotFound(String path);
    SearchDb getDb();
    void SetTotalFactors(int max);
    boolean isAborting();
    /**
     * Returns message text by number. BuildSearchWords appends L_INCORRECT_PLACE to an operator word when
     * reporting operator misuse.
     */
    String Lang(byte ix);
    int ReportError(String s);
    int ReportError(byte msgno);      // message given by number
    void AddFactor(int max);
    void ReportException(Exception e);
}
