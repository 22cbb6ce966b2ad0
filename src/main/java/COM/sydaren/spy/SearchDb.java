/*
 * Loads a search index spread over fourteen companion files, each fetched from its own URL through
 * VirtualDbFile, into in-memory arrays and open file handles. DoReadIndexDb is the entry point and
 * needs every URL field set first. It reads the System file, which sets the format flags and
 * counts and allocates the arrays. It then fills the word hash table, base URLs, page records,
 * abstracts and anchor pointers, and finally opens the seven files kept for lookups. Progress goes
 * to the static Caller as weights: the total is sent first and each step then adds its share.
 * Afterwards AnchorName and getTarget answer from this state.
 */
package COM.sydaren.spy;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////

public class SearchDb
{   static int NUM_PRIORITIES = 4 ;
    /**
     * Bit masks tested against the flags byte that ReadSystemFile reads second; three of them set
     * the databaseHas fields.
     */
    private static int DATABASE_DIFFERENT_CASES = 0x01 ;
    private static int DATABASE_POSITIONS = 0x02 ;
    private static int DATABASE_STOP_WORDS = 0x04 ;
    private static int DATABASE_STORE_LONE_WORDS = 0x08 ;

// Where we get the data that goes into this object from.
    public  String    URLNoExt ;
    /**
     * Assigned from outside before DoReadIndexDb, which returns false if any is null and sets them
     * all to null once loading succeeds.
     */
    public  URL       SystemFileURL ;
    public  URL       WordHashURL ;
    public  URL       BaseURLsURL ;
    public  URL       PageNamesURL ;
    public  URL       PagesURL ;
    public  URL       AbstractsURL ;
    public  URL       AnchorsURL ;
    public  URL       WordListURL ;
    public  URL       PriorityListURL ;
    public  URL       PageListURL ;
    public  URL       AnchorNameURL ;
    public  URL       Posn1URL ;
    public  URL       Posn2URL ;
    public  URL       Posn4URL ;

// Used to ask questions while we work.
    private static Caller caller ;

// Items read from the System file.
    public String    Description ;
    /**
     * Starts as the string stored in the System file and is replaced by a locale-formatted
     * timestamp when the extended section is read far enough.
     */
    public String    CreationDate ;
    public boolean   databaseHasPositions ;
    public boolean   databaseHasDifferentCases ;
    private boolean   databaseHasStopWords ;
    /**
     * PageCount sizes the pages array; BaseUrlCount comes from one unsigned byte, so it lies in
     * 0..255.
     */
    public int       PageCount ;
    public int       BaseUrlCount ;
    private int       AnchorCount ;
    public int       lcWordCount ;
    /**
     * Entries in the word hash table, read as a dword; ReadWordHashTable allocates and reads
     * exactly this many.
     */
    int       hashtableentries ;
    /**
     * Widths read from the System file in this order; nothing in this class checks their range.
     */
    byte      prionosize ;
    byte      plpsize ;
    byte      PageNoBytes ;
    byte      posn1size ;
    byte      posn2size ;
    byte      posn4size ;
    /**
     * Set only when the System file's hash table width byte equals 2; any other width means int
     * entries.
     */
    boolean   WordHashTableIsShort ;  // true == short, false == int

// In memory arrays read from database files.
    short[]            ShortWordHashTable ;
    int[]              IntWordHashTable ;
    /**
     * True for a pointer width of 2 (always the case in the short System format), false for 4;
     * only the matching array below is allocated. Short entries hold unsigned 16-bit values in a
     * signed short.
     */
    private boolean    AnchorPtrsAreUShort ;
    private int[]      IntAnchorPtrs ;
    private short[]    ShortAnchorPtrs ;
    /**
     * One Page per index 0..PageCount-1, filled by ReadPages; BaseUrls holds BaseUrlCount strings,
     * or stays null when the count is 0.
     */
    public  Page []        pages ;
    public  String []      BaseUrls ;

// A list of all the targets used in this database.
    private Vector Targets = new Vector() ;

// Virtual disk files.
    VirtualDbFile WordList ;
    VirtualDbFile PriorityList ;
    VirtualDbFile PageList ;
    VirtualDbFile AnchorName ;
    VirtualDbFile Posn1 ;
    VirtualDbFile Posn2 ;
    VirtualDbFile Posn4 ;

// Used in building pages.
    public  String defaultTarget ;

///////////////////////////////////////////////////////////////////////////////////
// Returns Target number TargetNo, or defaultTarget if there isn't one.
    public  String getTarget( short TargetNo )
    {   if ( TargetNo >= 0 && TargetNo < Targets.size() )
            return (String)Targets.elementAt(TargetNo) ;
        // Reached for a negative number (pages with an empty target get -1) or one past the list;
        // e.g. with two targets, 5 gives defaultTarget, or "_self" when that is unset.
        if ( defaultTarget == null )
            return "_self" ;
        return defaultTarget ;
    }

///////////////////////////////////////////////////////////////////////////////////
    public  String BaseUrl0 ;
    /**
     * Byte sizes from the extended System section; all are 0 when that section is missing or ends
     * early, and DoReadIndexDb then uses count-based progress weights.
     */
    private int WordHashFileSize ;
    private int WordListFileSize ;
    private int PriorityListFileSize ;
    private int PageListFileSize ;
    private int PagesFileSize ;
    private int PageNamesFileSize ;
    private int BaseUrlsFileSize ;
    private int AbstractsFileSize ;
    private int AnchorsFileSize ;
    private int AnchorNamesFileSize ;
    private int Posn1FileSize ;
    private int Posn2FileSize ;
    private int Posn4FileSize ;

///////////////////////////////////////////////////////////////////////////////
    private boolean ReadAnchors()
    {   try
        {   VirtualDbFile store = new VirtualDbFile(new MemoryDbFile(),AnchorsURL) ;
            if ( store == null )
                 return false ;
            for (int i = 0 ; i < AnchorCount ; i++ )
                 if ( AnchorPtrsAreUShort )
                      ShortAnchorPtrs[i] = (short) store.ReadUnsignedInt(2) ;
                 else IntAnchorPtrs[i] = store.ReadUnsignedInt(4) ;
            store = null ;  // allow GC to release it
            return true ;
        }
        catch (Exception e) { return false ; }
    }

//***************************************************************************
    public SearchDb ( String urlnoext )
//***************************************************************************
    {   // Just initialise a new SearchDb
        // Only records the base name used in error messages; the URL fields must still be set
        // before DoReadIndexDb.
        this.URLNoExt = urlnoext ;
    }

//***************************************************************************
    public static boolean isAbsoluteURL( String w )
//***************************************************************************
// See if string w is an absolute URL. It is if it contains a colon
// and only letters preceding it.
    {   int len = w.length() ;
        for ( short i = 0 ; i < len ; i++ )
        {   char ch = w.charAt(i) ;
            if ( ch == ':' )
                return true ;  // Absolute URL: the colon is preceded only by letters.
            if ( !(ch >= 'a' && ch <= 'z') && !(ch >= 'A' && ch <= 'Z') )
                break ;
        }
        return false ;
    }

///////////////////////////////////////////////////////////////////////////////
   public boolean DoReadIndexDb( Caller our_caller )
///////////////////////////////////////////////////////////////////////////////
   {    caller = our_caller ;

    // See if all these URLs were added - can be fairly sure we have the lot.
        if ( SystemFileURL == null    ||    WordHashURL == null
          || BaseURLsURL == null      ||    PageNamesURL == null
          ||    PagesURL == null      ||    AbstractsURL == null
          ||    AnchorsURL == null    ||    WordListURL == null
          || PriorityListURL == null  ||    PageListURL == null
          || AnchorNameURL == null    ||    Posn1URL == null
          ||    Posn2URL == null      ||    Posn4URL == null
           )
           return false ;

    // Read the system file.
       if ( !ReadSystemFile() )
       {   String m = URLNoExt + ": could not read System file." ;
           // Every failure after the URL check is reported through caller before returning false.
           caller.ReportError(m) ;
           return false ;
       }

    // Some of the factors used to deduce the progress we've made.
       int WordHashTableFactor = hashtableentries/10 ;
       int PagesFactor = PageCount/2 ;
       int AbstractsFactor = PageCount/2 ;
       int AnchorsFactor = AnchorCount/100 ;
       int WordListFactor = lcWordCount ;
       int PriorityListFactor = 1 ;
       int PageListFactor = 1 ;
       int AnchorNameFactor = 1 ;
       int Posn1Factor = 1 ;
       int Posn2Factor = 1 ;
       int Posn4Factor = 1 ;

    // See if the posn4 file length is zero, if so it could be a database where the sizes
    // of the individual files are not known a priori in which case all our other file
    // sizes will be zero. Otherwise the file is not this type and all file sizes should
    // be in the system file.
       if ( Posn4FileSize == 0 )
       {   if ( caller.DbsAreInMemory() )
           {   PriorityListFactor = lcWordCount / 2 ;
               PageListFactor = lcWordCount * 2 ;
               Posn2Factor = lcWordCount * 2 ;
               Posn4Factor = lcWordCount ;
           }
       } else if ( Posn4FileSize != 0 )
       {   WordHashTableFactor = WordHashFileSize ;
           PagesFactor = PagesFileSize + PageNamesFileSize ;
           AbstractsFactor = AbstractsFileSize ;
           AnchorsFactor = AnchorsFileSize ;
           WordListFactor = WordListFileSize ;
           if ( caller.DbsAreInMemory() )
           {   PriorityListFactor = PriorityListFileSize ;
               PageListFactor = PageListFileSize ;
               AnchorNameFactor = AnchorNamesFileSize ;
               Posn1Factor = Posn1FileSize ;
               Posn2Factor = Posn2FileSize ;
               Posn4Factor = Posn4FileSize ;
           }
       }

    // Total up all the factors.
       int allfactors =
           WordHashTableFactor +
           PagesFactor + AbstractsFactor + AnchorsFactor + WordListFactor +
           PriorityListFactor + PageListFactor + AnchorNameFactor +
           Posn1Factor + Posn2Factor + Posn4Factor ;
    // Tell caller about this.
    caller.SetTotalFactors(allfactors) ;

    // Read the Word Hash Table.
       if ( !ReadWordHashTable() )
       {   String m = URLNoExt + ": could not read Word Hash Table" ;
           caller.ReportError(m) ;
           return false ;
       }
       // Each step's weight is added only after that step succeeds, so the running total reaches
       // allfactors only on a full load.
       caller.AddFactor(WordHashTableFactor) ;

    // Read the Page names, base urls & abstracts. The BaseUrls go into an in memory array.
       if ( !ReadPages(PagesFactor) )
       {   String m = URLNoExt + ": could not read Pages" ;
           caller.ReportError(m) ;
           return false ;
       }
       // ReadPages already added PagesFactor after the page records; this adds the abstracts'
       // share.
       caller.AddFactor(AbstractsFactor) ;

    // Read the Anchor pointers to be ready to read Anchor names from the DbFile.
       if ( !ReadAnchors() )
       {   String m = URLNoExt + ": could not read Anchors" ;
           caller.ReportError(m) ;
           return false ;
       }
       caller.AddFactor(AnchorsFactor) ;

    // Open the disk files and allow them to use memory files.
       try
       {   caller.SetFactorForDbFileLoad(WordListFactor,WordListFileSize) ;
           WordList = new VirtualDbFile(new MemoryDbFile(caller),WordListURL) ;
           caller.AddFactor(WordListFactor) ;
           caller.SetFactorForDbFileLoad(PriorityListFactor,PriorityListFileSize) ;
           PriorityList = new VirtualDbFile(caller.MakeDbFile(),PriorityListURL) ;
           caller.AddFactor(PriorityListFactor) ;
           caller.SetFactorForDbFileLoad(PageListFactor,PageListFileSize) ;
           PageList = new VirtualDbFile(caller.MakeDbFile(),PageListURL) ;
           caller.AddFactor(PageListFactor) ;
           caller.SetFactorForDbFileLoad(AnchorNameFactor,AnchorNamesFileSize) ;
           AnchorName = new VirtualDbFile(caller.MakeDbFile(),AnchorNameURL) ;
           caller.AddFactor(AnchorNameFactor) ;
           caller.SetFactorForDbFileLoad(Posn1Factor,Posn1FileSize) ;
           Posn1 = new VirtualDbFile(caller.MakeDbFile(),Posn1URL) ;
           caller.AddFactor(Posn1Factor) ;
           caller.SetFactorForDbFileLoad(Posn2Factor,Posn2FileSize) ;
           Posn2 = new VirtualDbFile(caller.MakeDbFile(),Posn2URL) ;
           caller.AddFactor(Posn2Factor) ;
           caller.SetFactorForDbFileLoad(Posn4Factor,Posn4FileSize) ;
           Posn4 = new VirtualDbFile(caller.MakeDbFile(),Posn4URL) ;
           caller.AddFactor(Posn4Factor) ;
       } catch ( IOException e )
       {   caller.ReportError(URLNoExt+": could not read the search database "+e) ;
           return false ;
       }

    // If we didn't get all the disk files opened - failed.
       if ( WordList == null || PriorityList == null || PageList == null
         || AnchorName == null ||    Posn1 == null ||    Posn2 == null
         || Posn4 == null )
       {   caller.ReportError(URLNoExt+": could not open the search database") ;
           return false ;
       }

    // Don't need any of that information for URLs - make them all null now so
    // that GC can release them if it can get memory from somewhere.
        SystemFileURL = null ;
        // With the URLs cleared, a second DoReadIndexDb on this object fails its first check.
        WordHashURL = null ;
        BaseURLsURL = null ;
        PageNamesURL = null ;
        PagesURL = null ;
        AbstractsURL = null ;
        AnchorsURL = null ;
        WordListURL = null ;
        PriorityListURL = null ;
        PageListURL = null ;
        AnchorNameURL = null ;
        Posn1URL = null ;
        Posn2URL = null ;
        Posn4URL = null ;
        // Only a request to the collector; memory is not promised back.
        System.gc() ;

        return true ;
   }

////////////////////////////////////////////////////////////////////////////////////
    private short TargetNo( String Target )
////////////////////////////////////////////////////////////////////////////////////
    {   short count = (short)Targets.size() ;
        // Linear search returning the index of an equal string, or appending and returning the old
        // size, so duplicates share one number; e.g. "main", "frame", "main" give 0, 1, 0.
        for ( short i = 0 ; i < count ; i++ )
            if ( ((String)Targets.elementAt(i)).equals(Target) )
                return i ;

        Targets.addElement( Target ) ;
        return count ;
    }

//*****************************************************************************
    public static int stringHashCode( String str )
//*****************************************************************************
//  Hashes every character of short strings, only a sample of characters of long ones.
    {   int h = 0;
        // Low byte of each character only, and int overflow wraps without error; the final mask
        // keeps the result non-negative.
        int off = 0 ;
        int len = str.length() ;

        // Short strings hash every character with multiplier 37, e.g. "ab" gives 97*37+98 = 3687.
        if ( len < 16)
           for ( int i = 0 ; i < len ; i++)
               h = h*37 + (str.charAt(off++)&0xff) ;
        else {// only sample some characters
              // Long strings sample every skip-th character with multiplier 39; for length 20,
              // skip is 2 and offsets 0,2,...,18 give ten samples.
              int skip = len/8 ;
              for ( int i = len ; i > 0 ; i -= skip,off+=skip)
                  h = h*39 + ( str.charAt(off)&0xff) ;
        }
        return h & 0x7FFFFFFF ;
    }

///////////////////////////////////////////////////////////////////////////////////
    private boolean ReadPages( int Factor )
//  Read page names, and abstracts.
///////////////////////////////////////////////////////////////////////////////////
    {   try
        {   VirtualDbFile BaseURLsVdbf = new VirtualDbFile(new MemoryDbFile(),BaseURLsURL) ;
            // Leading version byte, read to advance but not checked.
            byte version = BaseURLsVdbf.ReadByte() ;
            String nextstring ;
            int i = 0 ;
            try
            {   //noinspection InfiniteLoopStatement
                // Reads base URL strings until an exception ends the loop, normally the end of the
                // file; the number stored must equal BaseUrlCount or the read fails.
                for(;;)
                {   nextstring = BaseURLsVdbf.ReadString() ;
                    if ( i > BaseUrlCount )
                        return false ;
                    BaseUrls[i++] = nextstring ;
                }
            } catch ( Exception ex ) { }
            if ( i != BaseUrlCount )
                return false ;
            BaseURLsVdbf = null ;

       // Read Pages file.
            VirtualDbFile PagesVdbf = new VirtualDbFile(new MemoryDbFile(),PagesURL) ;
            VirtualDbFile PageNamesVdbf = new VirtualDbFile(new MemoryDbFile(),PageNamesURL) ;
            // Per page, the Pages file gives an anchor base (same width as the anchor pointers), a
            // base URL number byte and a revision byte, and the names file gives three strings in
            // order: name, title, target.
            for ( i = 0 ; i < PageCount ; i++ )
            {   Page apage = new Page() ;
                if ( apage == null )
                     return false ;
                apage.AnchorBaseNo = PagesVdbf.ReadUnsignedInt( (AnchorPtrsAreUShort) ? 2 : 4 ) ;
                apage.BaseUrlNo = PagesVdbf.ReadByte() ;
                apage.RevisionNo = PagesVdbf.ReadByte() ;
                apage.Name  = PageNamesVdbf.ReadString() ;
                apage.Title = PageNamesVdbf.ReadString() ;

                String target = PageNamesVdbf.ReadString() ;
                // An empty target becomes -1, which getTarget turns into the default target.
                apage.TargetNo = ( target.length() == 0 )
                               ? -1
                               : TargetNo(target) ;
                pages[i] = apage ;
            }
            PagesVdbf = null ;
            PageNamesVdbf = null ;
            // Pages share of progress, reported before the abstracts are read.
            caller.AddFactor(Factor) ;

       // Read abstracts file.
            VirtualDbFile store = new VirtualDbFile(new MemoryDbFile(),AbstractsURL) ;
            for ( i = 0 ; i < PageCount ; i++ )
            {   Page apage = pages[i] ;
                String abstr = store.ReadString() ;
            // Replace any new-lines with <BR>.
                int newline ;
                // Each newline is replaced in turn, e.g. "a\nb\nc" becomes "a<BR>b<BR>c".
                while ( ( newline = abstr.indexOf('\n') ) != -1 )
                    abstr = abstr.substring(0,newline) + "<BR>" + abstr.substring(newline+1) ;
                apage.Abstract = abstr ;
            }
            store = null ;

            return true ;
        }
        catch (Exception e) {}
        // Any exception while reading pages or abstracts ends here.
        return false ;
    }

///////////////////////////////////////////////////////////////////////////////////
    public String AnchorName( int i )
///////////////////////////////////////////////////////////////////////////////////
    {   int Ptr ;
        // Undoes the signed storage of 16-bit pointers: stored -1 (0xFFFF) gives 32768+32767 =
        // 65535. An index outside 0..AnchorCount-1 throws before the try.
        if ( AnchorPtrsAreUShort )
        {   if ( (Ptr = ShortAnchorPtrs[i]) < 0 )
                 Ptr = 32768 + (Ptr & 32767) ;
        } else Ptr = IntAnchorPtrs[i] ;
        try
        {   AnchorName.startUsing() ;
            AnchorName.moveTo(Ptr) ;
            String anchname = AnchorName.ReadString() ;
            AnchorName.stopUsing() ;
            return anchname ;
        } catch ( Exception ex ) {
            try { AnchorName.stopUsing() ; } catch ( Exception ex2 ) {}
            return null ;
        }
    }

///////////////////////////////////////////////////////////////////////////////////
    private boolean ReadSystemFile()
///////////////////////////////////////////////////////////////////////////////////
    {   try
      // Open System file.
        {   VirtualDbFile store = new VirtualDbFile(new MemoryDbFile(),SystemFileURL) ;
          // If the first byte read is 0 then this is the short format and a bit of this
          // structure will not be present - otherwise this is the long System File.
            byte tempval = store.ReadByte() ;
            // A first byte of 0 is the short format and 1 the long; values above 1 reject the
            // file.
            boolean shortsystemfile = ( tempval == 0 ) ;
            if ( tempval > 1 )
                 return false ;

            byte postinfo = store.ReadByte() ;
            if ( (postinfo&DATABASE_POSITIONS) != 0 )
                 databaseHasPositions = true ;
            if ( (postinfo&DATABASE_DIFFERENT_CASES) != 0 )
                 databaseHasDifferentCases = true ;
            if ( (postinfo&DATABASE_STOP_WORDS) != 0 )
                 databaseHasStopWords = true ;
            // The page and anchor counts are 2 bytes in the short format and 4 in the long.
            if ( shortsystemfile )
                 PageCount = store.ReadUnsignedInt(2) ;
            else PageCount = store.ReadUnsignedInt(4) ;
            BaseUrlCount = 0xff & store.ReadByte() ;
            if ( shortsystemfile )
                 AnchorCount = store.ReadUnsignedInt(2) ;
            else AnchorCount = store.ReadUnsignedInt(4) ;
            // Width of hash table entries; later a value of 2 selects short entries.
            byte WordsHashTableSize = store.ReadByte() ;
            lcWordCount = store.ReadDword() ;
            hashtableentries = store.ReadDword() ;
            prionosize = store.ReadByte() ;
            plpsize = store.ReadByte() ;
            PageNoBytes = store.ReadByte() ;
            posn1size = store.ReadByte() ;
            posn2size = store.ReadByte() ;
            posn4size = store.ReadByte() ;
            // The long format adds an anchor pointer width and two spare dwords that are read only
            // to move past them.
            byte anchorpointersize = 2 ; // short format always has short Anchor pointers.
            if ( !shortsystemfile )
            {   anchorpointersize = store.ReadByte() ;
            int spare1 = store.ReadDword() ;
            int spare2 = store.ReadDword() ;
            }

            Description = store.ReadString() ;
            CreationDate = store.ReadString() ;

            // Optional extended section. Most fields go into locals only to reach the timestamp
            // and file sizes. If it ends early, the catch zeroes every size, which DoReadIndexDb
            // treats as unknown sizes.
            try
            {   String TargetList = store.ReadString() ;
                byte BaseUrlHitLimit = store.ReadByte() ;
                String HitLimitMessage = store.ReadString() ;
                byte KeywordMsgPos = store.ReadByte() ;
                String AlsoTryText = store.ReadString() ;
                byte MaxPagesReturned = store.ReadByte() ;
                byte dbFlags = store.ReadByte() ;
                byte Timeout = store.ReadByte() ;
                int MaxBytesToFetch = store.ReadDword() ;
                byte PagesPerBasePerScreen = store.ReadByte() ;
                byte SearchEngineFlags = store.ReadByte() ;
                byte BannedAbstVersion = store.ReadByte() ;
                byte MustMatchAbstVersion = store.ReadByte() ;
                byte abstPrilt3Enab = store.ReadByte() ;
                byte abstProxSrch = store.ReadByte() ;
                byte abstNonePri = store.ReadByte() ;
                String banSrchTitl = store.ReadString() ;
                String blurb1 = store.ReadString() ;
                String blurb2 = store.ReadString() ;
                byte dateNmsFlag = store.ReadByte() ;
                String ftpURL = store.ReadString() ;
                // The stored value is seconds; multiplying by 1000 gives the milliseconds that
                // Date expects.
                long TStamp = 1000L * store.ReadDword() ;
                CreationDate = new Date(TStamp).toLocaleString() ;

                int FileSize ;
                // Sizes come in dword pairs; the first of each pair is overwritten and the second
                // is kept.
                FileSize = store.ReadDword() ;
                WordHashFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                WordListFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                PriorityListFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                PageListFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                PagesFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                PageNamesFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                BaseUrlsFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                AbstractsFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                AnchorsFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                AnchorNamesFileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                Posn1FileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                Posn2FileSize = store.ReadDword() ;
                FileSize = store.ReadDword() ;
                Posn4FileSize = store.ReadDword() ;
            }
            catch ( Exception ex )
            {   WordHashFileSize = 0 ;
                WordListFileSize = 0 ;
                PriorityListFileSize = 0 ;
                PageListFileSize = 0 ;
                PagesFileSize = 0 ;
                PageNamesFileSize = 0 ;
                BaseUrlsFileSize = 0 ;
                AbstractsFileSize = 0 ;
                AnchorsFileSize = 0 ;
                AnchorNamesFileSize = 0 ;
                Posn1FileSize = 0 ;
                Posn2FileSize = 0 ;
                Posn4FileSize = 0 ;
            }

         // Allocate all the arrays Managed by the SearchDb, most are only dependent on the Counts of
         // various bits of data in the database.
            WordHashTableIsShort = ( WordsHashTableSize == 2 ) ;
            pages = new Page[PageCount] ;
            if ( pages == null )
                return false ;
            if ( BaseUrlCount > 0 )
            {   BaseUrls = new String[BaseUrlCount] ;
                if ( BaseUrls == null )
                    return false ;
            }
            // Anchor pointer width must be 2 or 4, otherwise loading fails.
            if ( anchorpointersize == 2 )
                 AnchorPtrsAreUShort = true ;
            else if ( anchorpointersize == 4 )
                 AnchorPtrsAreUShort = false ;
            else return false ;
            if ( AnchorPtrsAreUShort )
                 ShortAnchorPtrs = new short[AnchorCount] ;
            else IntAnchorPtrs = new int[AnchorCount] ;
            if ( ShortAnchorPtrs == null && IntAnchorPtrs == null )
                return false ;
            return true ;
        }
        catch (Exception ex) { return false ; }
    }

/////////////////////////////////////////////////////////////////////////////////////
    private boolean ReadWordHashTable()
/////////////////////////////////////////////////////////////////////////////////////
    {   if ( WordHashTableIsShort )
        {   ShortWordHashTable = new short[hashtableentries] ;
            if ( ShortWordHashTable == null )
                 return false ;
        } else
        {   IntWordHashTable = new int[hashtableentries] ;
            if ( IntWordHashTable == null )
                 return false ;
        }

        try
        {   VirtualDbFile store = new VirtualDbFile(new MemoryDbFile(),WordHashURL) ;
            for ( int i = 0 ; i < hashtableentries ; i++ )
                if ( WordHashTableIsShort )
                     ShortWordHashTable[i] = store.ReadWord() ;
                else IntWordHashTable[i] = store.ReadDword() ;
            store = null ;
            return true ;
        }
        catch (Exception e) { }
        return false ;

    }
}
