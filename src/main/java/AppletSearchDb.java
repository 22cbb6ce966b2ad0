import COM.sydaren.spy.SearchDb;

import java.util.Vector;

/**
 * A search database as the applet holds it: with the parsed words of the current search and the
 * number of pages of the databases before it in the index.
 */
final class AppletSearchDb extends SearchDb {
    /**
     * The parsed items of the current search.
     */
    Vector searchWords;
    /**
     * The pages of all earlier databases in the index, added to this database's page numbers.
     */
    int BasePageCount;

    AppletSearchDb(String urlNoExt) {
        super(urlNoExt);
    }
}
