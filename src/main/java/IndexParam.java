import COM.sydaren.lang.Language;
import COM.sydaren.spy.SearchDb;
import COM.sydaren.util.PHDStringTokenizer;
import COM.sydaren.util.PHDUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Vector;

final class IndexParam {
	boolean Available = true;
	String dbspec;				/* Full name of db(s) or index file URL */
	String dbSetDescription;		/* Overall description of search set */
	boolean listDbDescrs = true;	/* If true then list the descriptions of the individual dbs */
	Vector dbs;		/* A vector of IndexParamDb */
	int TotalPageCount;
	int TotalWordCount;
	String LocaleLanguage;			/* ISO 639 2-char code, eg: "en" */
	String LocaleCountry;			/* ISO 3166 2-char code, eg: "US" */

	/* Get the Nth parameter (N>=1). Throws NoSuchElementException if there is none,
	   returns null if it is unusable eg: empty.
	   NB. This method doesn't save the parameters in cd
	*/
	static final IndexParam getIndexParameter(SpyCD cd, int parno) throws NoSuchElementException {
		String lineval = PHDUtils.getCStringParameter(cd, "index" + parno, null);
		if (lineval == null)
			throw new NoSuchElementException();
		lineval = lineval.trim();
		if (lineval.length() == 0)
			return null;
		// Parse it
		IndexParam ip = new IndexParam();
		if (ip == null)
			return null;
		PHDStringTokenizer st = new PHDStringTokenizer(lineval, ",", true);
		ip.dbspec = st.nextToken();
		if (ip.dbspec == null)
			return null;
		String s = getNextIndexToken(st);
		if (s == null) {
			ip.LocaleLanguage = "en";
			ip.LocaleCountry = "";
		} else {
			// First two characters are the language and the rest the country, so "enUS" gives "en"
			// and "US"; a token shorter than two characters throws here.
			ip.LocaleLanguage = s.substring(0, 2).toLowerCase();
			ip.LocaleCountry = s.substring(2).toUpperCase();
		}
		ip.dbs = new Vector();
		if (ip.dbs == null)
			return null;
		// A leading "@" names a file, relative to the document base, whose first line is the set
		// description, second line "false" to hide db descriptions, and each later line one db.
		if (ip.dbspec.startsWith("@")) {
			InputStream is = null;
			try {
				is = new URL(cd.getDocumentBase(), ip.dbspec.substring(1)).openStream();
				DataInputStream dis = new DataInputStream(is);
				String fn;
				if ((fn = dis.readLine()) != null) {
					if (fn.length() > 0)
						ip.dbSetDescription = fn;
					if ((fn = dis.readLine()) != null) {
						if (fn.toLowerCase().equals("false"))
							ip.listDbDescrs = false;
						while ((fn = dis.readLine()) != null) {
							if (!ip.CleanAndAddDb(fn))
								return null;
						}
						is.close();
						return ip;
					}
				}
				is.close();
				return ip;
			} catch (Exception e) {
			} finally {
				try { if (is != null) is.close(); } catch (Exception e) {}
			}
			// Any failure to open or read the file makes the whole parameter unusable.
			return null;
		}
		// Otherwise the spec is a ";"-separated list of db entries; one bad entry rejects the
		// whole parameter.
		st = new PHDStringTokenizer(ip.dbspec, ";", true);
		if (st == null)
			return null;
		while (st.hasMoreTokens()) {
			String x = st.nextToken();
			if (!ip.CleanAndAddDb(x))
				return null;
		}
		return ip;
	}

	String getDescription(SpyCD cd) {
		if (dbSetDescription != null)
			return dbSetDescription;
		int sz = dbs.size();
		if (sz > 1)
			return "" + sz + " " + cd.Lang(Language.L_DATABASES) + ": " + dbspec;
		// Assumes at least one db was added; an "@" file with no db lines leaves dbs empty and
		// this throws.
		return ((IndexParamDb) dbs.elementAt(0)).Description;
	}

	private static final String getNextIndexToken(PHDStringTokenizer st) {
		if (!st.hasMoreTokens())
			return null;
		String x = st.nextToken();
		if (x.length() == 0)
			return null;
		return x.trim();
	}

	/**
	 * Entry form is name@base@selected; only the name is required, and only a third field of
	 * "false" deselects the db.
	 */
	boolean CleanAndAddDb(String param) {
		PHDStringTokenizer st = new PHDStringTokenizer(param, "@", true);
		if (st == null)
			return false;
		if (!st.hasMoreTokens())
			return false;
		String x = st.nextToken();
		if (x == null)
			return false;
		String fname = x.trim();
		String base = null;
		boolean sel = true;
		if (st.hasMoreTokens()) {
			base = st.nextToken();
			if (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s.toLowerCase().equals("false"))
					sel = false;
			}
		}
		int sz = fname.length();
		if (sz == 0)
			return false; 
		// Strips a ".his" extension so the stored name has none, e.g. "dir/x.his" becomes "dir/x".
		if (sz > 4 && fname.substring(sz - 4).equals(".his"))
			fname = fname.substring(0, sz - 4);
		String baseUrl = "";
		int slash = fname.lastIndexOf('/');
		if (slash != -1)
			baseUrl = fname.substring(0, slash + 1);
		// An absolute base replaces the name's own directory; a relative one is appended to it,
		// e.g. "dir/" plus "sub/" gives "dir/sub/".
		if (base != null) {
			if (SearchDb.isAbsoluteURL(base))
				baseUrl = base;
			else
				baseUrl = baseUrl + base;
		}
		IndexParamDb ipd = new IndexParamDb();
		if (ipd == null)
			return false;
		ipd.URLNoExt = fname;
		if (baseUrl.length() > 0)
			ipd.BaseUrl0 = baseUrl;
		ipd.Selected = sel;
		dbs.addElement(ipd);
		return true;
	}

	/* Load up the parameters and return the parameter set whose lang & country
	   best match the locale's lang & country.
	   Returns null if there are no usable parameters at all.
	*/
	static final IndexParam LoadIndexParameters(SpyCD cd, String loclang, String loccountry) {
		IndexParam bestloc = null;
		boolean iscountry = false;
		boolean iscountrysearch = (loccountry.length() > 0);
		cd.IndexParams = new Vector();
		if (cd.IndexParams == null)
			return null;
		// Parameters are numbered index1, index2, ... and scanning stops at the first missing
		// number; empty or unusable ones are skipped, not stopped at.
		for (int i = 1; ; i++) {
			try {
				IndexParam ip = getIndexParameter(cd, i);
				if (ip == null)
					continue;
				cd.IndexParams.addElement(ip);
				// Once an exact locale match is found, later parameters are only collected, never
				// chosen.
				if (iscountry)
					continue;
				// First one we found that matches the language is at least some
				// sort of fallback.
				if (!loclang.equals(ip.LocaleLanguage))
					continue;
				// If we're still at the fallback stage and the country
				// matches...
				if (iscountrysearch && loccountry.equals(ip.LocaleCountry)) {
					bestloc = ip;
					iscountry = true;
					continue;
				}
				// If we're not searching for country and the parameter
				// has no country either...
				if (!iscountrysearch && ip.LocaleCountry.length() == 0) {
					bestloc = ip;
					iscountry = true;
					continue;
				}
				// Reasonable fallback...
				if (bestloc == null)
					bestloc = ip;
			} catch (NoSuchElementException e) {
				break;
			}
		}
		// If no declared params at all then no search is possible
		if (cd.IndexParams.size() == 0)
			return null;
		if (bestloc != null)
			return bestloc;
		// If we got no match at all, then pick the first one
		return (IndexParam) cd.IndexParams.elementAt(0);
	}

}
