package COM.sydaren.lang;

import COM.sydaren.spy.VirtualDbFile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Properties;

// Language class, which loads and gives access to localized strings

// This implements a basic internationalization scheme using a single locale.  The
// English strings are built-in to the class, so we don't need to use I/O unless we
// are running a French version (for example).

// A language resource file starts with a line giving its format:
/*
	1	(Language name)
		(English name)
		(Language strings as listed in the L_ constants, one per line; "." for an empty string, blank lines skipped)
	2	(The same, each stored as a string read by VirtualDbFile.ReadString)
	3	(A Properties list with Language, Country, Localname, Englishname and the L_ names as keys)
*/

public class Language
{
public static final String suppliedLanguageFileList = "COM/sydaren/lang/SpyDe3.hil,COM/sydaren/lang/SpyEs3.hil,COM/sydaren/lang/SpyFr3.hil,COM/sydaren/lang/SpyHr3.hil,COM/sydaren/lang/SpyIt3.hil,COM/sydaren/lang/SpyNl3.hil,COM/sydaren/lang/SpyPt3.hil,COM/sydaren/lang/SpyJa3.hil,COM/sydaren/lang/SpyZh3.hil,COM/sydaren/lang/SpyZhTW3.hil";
public String languageName;
public String languageNameInEnglish;
public String languageCode, countryCode; /* e.g. "en", "" */
private String [] LanguageStrings = new String [L_MAX + 1];

// The following constants identify particular language strings
public static final byte L_SEARCH = 0;
public static final byte L_STOP = 1;
public static final byte L_HELP = 2;
public static final byte L_READING = 6;
public static final byte L_DESCRIPTION = 7;
public static final byte L_CONTAINS = 8;
public static final byte L_PAGES_AND = 9;
public static final byte L_WORDS = 10;
public static final byte L_CREATED = 11;
public static final byte L_FILE = 12;
public static final byte L_USER_LOCALE = 13;
public static final byte L_SITE = 14;
public static final byte L_ENTER_TEXT = 17;
public static final byte L_HELP_TOP = 18;
public static final byte L_HELP_ADJACENT = 20;
public static final byte L_HELP_MATCH = 21;
public static final byte L_HELP_UNREADABLE = 23;
public static final byte L_HELP_SEL_PAGE = 24;
public static final byte L_NO_SEARCH = 27;
public static final byte L_ABORTED = 28;
public static final byte L_PAGE = 29;
public static final byte L_FOUND = 30;
public static final byte L_NO_CONTIG = 31;
public static final byte L_2DQ_NEEDED = 32;
public static final byte L_2SQ_NEEDED = 33;
public static final byte L_NO_EXACT = 34;
public static final byte L_FOUND_UNORDERED = 37;
public static final byte L_PAGES = 38;
public static final byte L_HELP_WILD = 42;
public static final byte L_PRE_FOUND = 43;
public static final byte L_LANGUAGE = 47;
public static final byte L_MISMATCHED_PARENTHESES = 48;
public static final byte L_HELP_LOGICAL_OPERATORS1 = 49;
public static final byte L_HELP_LOGICAL_OPERATORS2 = 50;
public static final byte L_SELECT_LANG = 51;
public static final byte L_SHOWING = 52;
public static final byte L_WORDS_NOT_FOUND = 53;
public static final byte L_BAD_BRACKETS = 54;
public static final byte L_INCORRECT_PLACE = 55;
public static final byte L_BAD_WILD = 56;
public static final byte L_AND = 57;
public static final byte L_OR = 58;
public static final byte L_NOT = 59;
public static final byte L_BAD_ASTERISK_DQ = 61;
public static final byte L_RULESET = 62;
public static final byte L_SUBSETS = 63;
public static final byte L_SELECT_SUBSETS = 64;
public static final byte L_POST_SHOWING = 65;
public static final byte L_DATABASES = 66;
public static final byte L_LANGUAGES = 67;
public static final byte L_INDEXES = 68;
public static final byte L_SELECT_INDEX = 69;
public static final byte L_INDEX = 70;
public static final byte L_NO_SUBSETS_SELECTED = 71;
public static final byte L_POST_READING = 72;
public static final byte L_FOUND_PLURAL = 73;
public static final byte L_FOUND_ZERO = 74;
public static final byte L_PAGES_ZERO = 75;
public static final byte L_APPNAME_SERVER = 76;
public static final byte L_HELP_TOP_SERVER = 77;
public static final byte L_SEARCH_FOR = 78;
public static final byte L_SEARCH_RESULTS_FOR = 79;
public static final byte L_PREVIOUS = 80;
public static final byte L_NEXT = 81;
public static final byte L_SERVER_ERROR = 82;
public static final byte L_SERVER_RESULT = 83;
/**
 * Adding a string means raising L_MAX and adding one line in both AllLanguageStringNames and
 * English at the same position. Otherwise LoadAllLanguageStringNames stops the program, or the
 * English strings shift by one.
 */
public static final byte L_MAX = 83; /* Maximum language string number */

// Names of the language strings, indexed by the L_ constants, used as keys in Properties files.
// Filled from AllLanguageStringNames; unused numbers have empty names.
private static final String[] LanguageStringNames =
	new String [L_MAX+1];
private static boolean AllLanguageStringNamesLoaded = false;
private static final String AllLanguageStringNames =
"L_SEARCH\nL_STOP\nL_HELP\n\n\n\nL_READING\nL_DESCRIPTION\nL_CONTAINS\nL_PAGES_AND\nL_WORDS\nL_CREATED\nL_FILE\nL_USER_LOCALE\nL_SITE\n\n\nL_ENTER_TEXT\nL_HELP_TOP\n\nL_HELP_ADJACENT\nL_HELP_MATCH\n\nL_HELP_UNREADABLE\nL_HELP_SEL_PAGE\n\n\nL_NO_SEARCH\nL_ABORTED\nL_PAGE\nL_FOUND\nL_NO_CONTIG\nL_2DQ_NEEDED\nL_2SQ_NEEDED\nL_NO_EXACT\n\n\nL_FOUND_UNORDERED\nL_PAGES\n\n\n\nL_HELP_WILD\nL_PRE_FOUND\n\n\n\nL_LANGUAGE\nL_MISMATCHED_PARENTHESES\nL_HELP_LOGICAL_OPERATORS1\nL_HELP_LOGICAL_OPERATORS2\nL_SELECT_LANG\nL_SHOWING\nL_WORDS_NOT_FOUND\nL_BAD_BRACKETS\nL_INCORRECT_PLACE\nL_BAD_WILD\nL_AND\nL_OR\nL_NOT\n\nL_BAD_ASTERISK_DQ\nL_RULESET\nL_SUBSETS\nL_SELECT_SUBSETS\nL_POST_SHOWING\nL_DATABASES\nL_LANGUAGES\nL_INDEXES\nL_SELECT_INDEX\nL_INDEX\nL_NO_SUBSETS_SELECTED\nL_POST_READING\nL_FOUND_PLURAL\nL_FOUND_ZERO\nL_PAGES_ZERO\nL_APPNAME_SERVER\nL_HELP_TOP_SERVER\nL_SEARCH_FOR\nL_SEARCH_RESULTS_FOR\nL_PREVIOUS\nL_NEXT\nL_SERVER_ERROR\nL_SERVER_RESULT\n";

// Access to individual elements of the array has been functionalized into Lang().
// This function contains the code that copes with "Bad language call".

public final void LoadLanguage (InputStream s) {
// Sets LanguageStrings[] from a language resource stream; read errors are ignored
LanguageStrings [L_FOUND_PLURAL] = new String ();
LanguageStrings [L_FOUND_ZERO] = new String ();
LanguageStrings [L_PAGES_ZERO] = new String ();
try {
	DataInputStream f = new DataInputStream (s);
	LoadLanguage2 (s, f);
	f.close ();
} catch (IOException e) {
}
// The following are available optionally. If they are missing they take the value of some other key.
if (LanguageStrings [L_FOUND_PLURAL].length () == 0) LanguageStrings [L_FOUND_PLURAL] = LanguageStrings [L_FOUND];
// The order matters: L_FOUND_PLURAL is defaulted first, so a missing L_FOUND_ZERO falls back
// through L_FOUND_PLURAL to L_FOUND.
if (LanguageStrings [L_FOUND_ZERO].length () == 0) LanguageStrings [L_FOUND_ZERO] = LanguageStrings [L_FOUND_PLURAL];
if (LanguageStrings [L_PAGES_ZERO].length () == 0) LanguageStrings [L_PAGES_ZERO] = LanguageStrings [L_PAGES];}

final void LoadLanguage2 (InputStream s, DataInputStream f) throws IOException {
// This is the same as LoadLanguage, except that this has no exception-handling code in it.
// The first line gives the file format: 1, 2 or 3; anything else is ignored.
	String line;
	// An empty stream leaves every string as it was.
	if ((line = f.readLine ()) == null) return;
	line = line.trim ();
	if (line.equals ("1")) {
		if ((line = f.readLine ()) == null) return; languageName = line;
		if ((line = f.readLine ()) == null) return; languageNameInEnglish = line;
		// i only advances when a string is stored, so blank lines do not use up a number. If the
		// stream ends early, the remaining strings keep their previous values.
		for (short i = 0; i <= L_MAX; ) {
			/* There are <something>_MAX numbers from 0 to <something>_MAX inclusive */
			line = f.readLine (); if (line == null) return;
			/* Comment lines have zero length. These must be ignored. */ if (line.length () == 0) continue;
			/* If a language string is empty, it will be represented by a single dot "." in
			the language file. */
			LanguageStrings [i++] = (line.equals (".") ? "" : line);
		}
	} else if (line.equals ("2")) { /* type 2 */
		languageName = VirtualDbFile.ReadString (s, true);
		languageNameInEnglish = VirtualDbFile.ReadString (s, true);
		for (short i = 0; i <= L_MAX; ) {
			line = VirtualDbFile.ReadString (s, true);
			/* Comment lines have zero length. These must be ignored. If a language string is empty,
			it will be represented by a single dot "." in the language file. */
			if (line.length () == 0) continue;
			LanguageStrings [i++] = (line.equals (".") ? "" : line);
		}
	} else if (line.equals ("3")) { /* type 3 */
		// Properties reads from s, which carries on after the first line already read through f.
		Properties p = new Properties (); if (p == null) return; p.load (s);
		// A file without a Language key changes nothing more, and the language and country codes
		// stay as they were.
		String language = p.getProperty ("Language"); if (language == null) return;
		languageCode = language;
		// A missing Country becomes "" so that getLocale never appends "null".
		countryCode = p.getProperty ("Country"); if (countryCode == null) countryCode = "";
		languageName = p.getProperty ("Localname");
		languageNameInEnglish = p.getProperty ("Englishname");
		// L_FOUND_PLURAL etc might be missing in some non-standard language file,
		// so they take a sensible default value
		for (byte i = 0; i <= L_MAX; ++i) {
			// Unused numbers have empty names and are skipped, so their strings stay as loaded
			// before.
			String propertyName = LanguageStringNames [i];
			if (propertyName.length () > 0) loadProperty (p, i, propertyName);
		}
	}
}

public boolean ChangeString (String StringName, String newValue)
	{for (int i = 0; ; ++i) {
		if (LanguageStringNames [i].equals (StringName)) {
			LanguageStrings [i] = newValue;
			return true;
		}
		if (i >= L_MAX) break;
	}
	return false;}

public Language (InputStream s)
	{LoadAllLanguageStringNames ();
	LoadEnglish ();
	if (s != null) LoadLanguage (s);}
	
/**
 * The codes are joined with no separator, so "en" and "" give "en", and "pt" and "BR" would give
 * "ptBR".
 */
public String getLocale () {return languageCode + countryCode;}
	
private static final void LoadAllLanguageStringNames () {
	if (AllLanguageStringNamesLoaded) return;
	try {
// Load the AllLanguageStringNames string into DataInputStream:
		InputStream s1 = new StringBufferInputStream (AllLanguageStringNames);
		DataInputStream f1 = new DataInputStream (s1);
// Load the strings into array:
		int k = 0;
		// Each line fills the next number. An empty line gives an unused number an empty name, so
		// the names stay in step with the L_ values.
		for (;;) {
			String line = f1.readLine (); if (line == null) throw new IOException ("EOF reached");
			LanguageStringNames [k] = line;
			// The loop stops after storing index L_MAX, that is 84 names for L_MAX = 83.
			if (k++ >= L_MAX) break;
		}
// There must be exactly L_MAX + 1 names
		if (f1.readLine () != null) throw new IOException ("EOF not reached");
		s1.close ();
		AllLanguageStringNamesLoaded = true;
	} catch (IOException e) {
		System.err.println ("Language: " + e);
		// A mismatched name table stops the whole program instead of leaving names in the wrong
		// places.
		System.exit (-1);
	}
}

final void LoadEnglish () {
	StringBufferInputStream s = new StringBufferInputStream (English);
	// The codes are set here because a format 1 stream never sets them. Only format 3 replaces
	// them.
	languageCode = "en";
	countryCode = "";
	LoadLanguage (s);
}

private void loadProperty (Properties p, byte i, String propertyName) {
	String x = p.getProperty (propertyName); if (x == null) return;
	// This keeps a byte index outside 0..L_MAX from writing outside the array.
	if (i < 0 || i > L_MAX) return;
	LanguageStrings [i] = x;
}

public String Lang (byte i)
	{if (i < 0 || i > L_MAX) return "Bad language call"; else return LanguageStrings [i];}

/**
 * This is a format 1 file in L_ order, 0 to L_MAX, where "." marks an unused or empty number. The
 * "\n" inside the logical operators help text splits it, so "Use <B>" is L_HELP_LOGICAL_OPERATORS1
 * and the text from "</B> and parentheses" onwards is L_HELP_LOGICAL_OPERATORS2.
 */
private static final String English =
"1\nEnglish\nEnglish\nSearch\nStop\nHelp\n.\n.\n.\nReading \nDescription: \nContains: \n pages and \n words.\nCreated: \nFile: \nUser locale: \nSite: \n.\n.\nEnter your search text in the box above and click on Search.\n<B>Spy-CD</B> finds pages that contain all the words in your search text anywhere on the page.\n.\nUse double quotes <B>\"&nbsp;\"</B> to find adjacent words.\nUse single quotes <B>'&nbsp;'</B> to find matching capital letters.\n.\nThe search database files could not be read.\nTo view a page in the results list, click on its title.\n.\n.\nNothing to search for\nSearch aborted\n page\n found\nSorry, adjacent word searches are not supported by this search database\nSorry, your search text has mismatched double-quotes\nSorry, your search text has mismatched single-quotes\nSorry, this search database does not store different letter cases\n.\n.\nThese words were found, but not in this order:&nbsp;\n pages\n.\n.\n.\nUse <B>?</B> to match exactly one character and <B>*</B> to match any number of characters.\n.\n.\n.\n.\nLanguage:\nSorry, your search text has mismatched parentheses ( and )\nUse <B>\n</B> and parentheses <B>(</B> <B>)</B> to do logical searches.\nSelect language:\nShowing\nThese words were not found in any pages:\nParentheses not allowed within \"double quotes\"\n in incorrect place\n* and ? not allowed within 'single quotes'\nAND\nOR\nNOT\n.\n* not allowed within \"double quotes\"\nRules:\nSubsets\nChoose subsets to include in search:\n.\ndatabases\nLanguages\nIndexes\nSelect index:\nIndex:\nNo subsets are selected.\n:\n.\n.\n.\nSpy-Server Site Search tool\n<B>Spy-Server</B> finds pages that contain all the words in your search text anywhere on the page.\nSearch for: \nSearch results for: \nPrevious\nNext\nSpy-Server Error\nSpy-Server Results\n";
}
