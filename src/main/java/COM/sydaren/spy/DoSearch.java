package COM.sydaren.spy;

import COM.sydaren.lang.Language;

import java.io.IOException;
import java.util.Vector;

/**
 * Evaluates the caller's parsed search against one database. Page lists are Vectors of
 * PrioritisedPageList, and lower priority numbers rank higher. A pagePos array, indexed by page
 * number, holds a page's index in a list or -1.
 */
public class DoSearch {
    private Caller          caller;
    private SearchDb        db;
    private int             dbno;
    private Vector          wordsNotFound;
    private boolean         usingPosn1not4 = true,
			            gettingWordCounts;
    private int             NUM_PRIORITIES = 4;

    /* find pages of the last word on which all words in WordLists are contiguous */

    private Vector FindContiguousWords(Vector WordLists)
    {
	Vector 		            searchResults = null,
		                    WordList;

	try {
	    // When word counts are read, DoSearch already holds Posn1 and Posn2 open for the whole
	    // search, so they are neither opened nor closed here.
	    if (!gettingWordCounts)	{
            db.Posn1.startUsing();
            db.Posn2.startUsing();
            // Posn1 is the one just opened; ReadPositions may swap it for Posn4.
            usingPosn1not4 = true;
        }

	    // Only the last word's pages are scanned, and each is checked against the earlier lists.
	    WordList = (Vector)WordLists.elementAt(WordLists.size()-1);
	    searchResults = LookupPositions(WordLists, WordList);

	    if (!gettingWordCounts)	{
            db.Posn2.stopUsing();

            // Whichever of Posn1 or Posn4 ReadPositions left open is closed here.
            if (usingPosn1not4)
                db.Posn1.stopUsing();
            else
                db.Posn4.stopUsing();
        }
	}
	catch (Exception e)	{
        searchResults = null;
	    caller.ReportException(e);
	    if (!gettingWordCounts) {
            try {
                db.Posn2.stopUsing();
                if (usingPosn1not4)
                    db.Posn1.stopUsing();
                else
                    db.Posn4.stopUsing();
            }
            catch (IOException e2) {}
        }
	}

	return searchResults;
    }


    /* replace pageList by all pages that are not in it, updating pagePos to match */

    private void OperationNOT(Vector pageList, int []pagePos)
    {
	    int 	opno, pageno;

    	// pagePos must describe pageList on entry. Pages marked -1 become entries, and all others
    	// become -1. With 4 pages and {1,3} listed, the result is {0,2} with pagePos [0,-1,1,-1].
    	pageList.removeAllElements();
        opno=0;

	    for (pageno=0; pageno<db.PageCount; pageno++) {
	        if (pagePos[pageno] == -1)	{
		        PrioritisedPageList item = new PrioritisedPageList();
		        item.dbno = dbno;
		        item.priority = 3;		//least favourable
		        item.pageno = pageno;
		        item.pos = 3;			//no positions
		        item.anchorno = 0;
		        item.position = 0;			//'Position' inapplicable
		        item.ListMatchCaseFirst = false;
		        item.wordcount = 0;
		        item.displayHTMLwords = null;
                pageList.addElement(item);

                pagePos[pageno] = opno++;
	        }
	        else
		        pagePos[pageno] = -1;
	}
    }


    /* look up the pages of one item, or evaluate its sub-expression */

    private Vector EvaluateItem(SearchItem searchWord, boolean isPartOfAdjacent)
    {
	if (caller.isAborting())	return null;

        Vector searchResults = new Vector();
        if (searchResults == null)
            return null;

	// Bit 0x40 marks a sub-expression; the NOT bit 0x80 is applied by EvaluateExpression.
	if ((searchWord.operation & SearchItem.OPERATION_EXPRESSION) != 0)	// sub-expression
        searchResults=EvaluateExpression(searchWord.expression);
	else {
	    // Phrase words stay unmerged, because contiguity checks pair entries of equal priority.
	    if (!LookupPriorities(searchResults, searchWord))
            return null;

        // normalized version
        if (!isPartOfAdjacent)
	        searchResults = NormalisePageList(searchResults);
    }

	return searchResults;
    }


    /* delete pages not in itemResults, merging details of those that are */

    private void OperationAND(Vector pageResults, int []pagePos, Vector itemResults, int []itemPos)
    {
	    int		    itemPageNo, i, numpages, ino;

	    // pageResults keeps its order and pagePos is rebuilt to the new indexes; pages only in
	    // itemResults stay -1. Kept pages take the lower anchor and priority and the summed word
	    // count.
	    numpages = pageResults.size();

	    for (i=0; i<numpages; i++) {
	        PrioritisedPageList wordPage, listPage;
	        wordPage = (PrioritisedPageList)pageResults.elementAt(i);
	        itemPageNo = wordPage.pageno;
	        ino=itemPos[itemPageNo];
	        if (ino==-1) {
	            /* page is not found in itemResults */
	            /* so remove it from pageResults */
		        pagePos[itemPageNo] = -1;
                // Stepping back keeps the element that slid into slot i from being skipped.
                pageResults.removeElementAt(i);
		        i--;
		        numpages--;
	        }
	        else {
		        pagePos[itemPageNo] = i;
		        listPage = (PrioritisedPageList)itemResults.elementAt(ino);

                if (listPage.anchorno<wordPage.anchorno)
		            wordPage.anchorno=listPage.anchorno;

                if (listPage.priority<wordPage.priority)
		            wordPage.priority=listPage.priority;

                wordPage.wordcount = wordPage.wordcount+listPage.wordcount;
	        }
	    }
    }



    /* remove from previousWordPages the pages not in pagePosPreviously */

    /**
     * Returns an array indexed by page number: 0 for pages kept in previousWordPages, else -1.
     */
    private int[] DoAdjacentAND(int []pagePosPreviously, Vector previousWordPages)
    {
	    int     i, numpages, index;
        int     pagePos[];

        // Kept pages are marked 0 rather than an index. A page may appear more than once in the
        // list, and callers only test for -1.
        pagePos = new int [db.PageCount];
	    if (pagePos == null)
            return null;

        for (i=0; i<db.PageCount; i++)
	        pagePos[i] = -1;

	    /* remove pages from previousWordPages if they're not in pagePosPreviously */
	    numpages=previousWordPages.size();
	    for (i=0; i<numpages; i++) {
	        index=((PrioritisedPageList)previousWordPages.elementAt(i)).pageno;
	        if (pagePosPreviously[index] == -1) {
	            previousWordPages.removeElementAt(i);
	            i--;
	            numpages--;
	        }
	        else
	            pagePos[index] = 0;	/* so all pages in previousWordPages set-to-zero */
        }
	    return pagePos;
    }

    /**
     * Evaluates a phrase: items whose words must appear next to each other
     */
    private Vector EvaluateAdjacentExpression (Vector searchWords)
    {
        Vector      searchResults=null;
	    SearchItem  firstItem;
	    Vector      firstItemResults, nextItemResults, WordLists;
	    int         operation;
        int         pagePosPreviously[];
	    int         numpages, orNo;
	    String      phrase;

        WordLists = new Vector();
        if (WordLists == null)
            return null;

	    firstItem = (SearchItem)searchWords.elementAt(0);

        // Items stay unnormalised so entries can be paired by page and priority during the
        // contiguity check.
        firstItemResults = EvaluateItem(firstItem, true);
	    if (firstItemResults == null)   return null;

        //index of each page in firstItemResults
        pagePosPreviously = MakePagePos(firstItemResults);
	    if (pagePosPreviously == null) return null;

	    if (firstItemResults.size() == 0)
            return firstItemResults;

        WordLists.addElement(firstItemResults);
	    phrase = firstItem.OriginalText;
	    numpages=searchWords.size();

	    for (orNo=1; orNo<numpages; orNo++) {
	        SearchItem	item;
	        item = (SearchItem)searchWords.elementAt(orNo);
	        operation=item.operation;
            if (operation!=SearchItem.OPERATION_ADJACENT)		// every later item must be adjacent
                return null;

            nextItemResults = EvaluateItem(item, true);
	        if (nextItemResults == null)  return null;
	        // When a word has no pages, or shares none with earlier words, an empty list is
	        // returned without the not-found report.
	        if (nextItemResults.size() == 0)
                return nextItemResults;

	        // This narrows nextItemResults to pages all earlier words share. Earlier lists are not
	        // narrowed, since only the last list drives the page scan.
	        pagePosPreviously = DoAdjacentAND(pagePosPreviously, nextItemResults);

	        if (nextItemResults.size() == 0)
                return nextItemResults;
	        WordLists.addElement(nextItemResults);
	        phrase = phrase+" "+item.OriginalText;
	    }

        searchResults=FindContiguousWords(WordLists);

	    if ((searchResults != null) && (searchResults.size() == 0)) {
   	        // This is reported only when every word occurs but never as a contiguous run.
   	        caller.ReportNotFound(caller.Lang(Language.L_FOUND_UNORDERED)+
                                        " <B>"+phrase+"</B>");
	    }

	    return searchResults;
    }




    /* check whether an item could match any page; records words not found */

    private boolean EvaluateItemPossibility(SearchItem item)
    {
	    boolean possibility = true;
	    boolean NOT;

	    NOT=((item.operation & SearchItem.OPERATION_NOT) != 0);

        if ((item.operation & SearchItem.OPERATION_EXPRESSION) != 0) {
	        possibility = EvaluateExpressionPossibility(item.expression);
	        // A NOT item could match the pages lacking its words, so it is always possible. The
	        // sub-expression is still evaluated, so its missing words are recorded.
	        if (NOT)
		        possibility = true;
	    }
	    else {
	        if (NOT)
		        possibility = true;
	        else if (item.words.size()==0) {
		        possibility = false;
		        wordsNotFound.addElement(item.OriginalText);
	        }
	    }
	    return possibility;
    }



    /* combine item possibilities left to right; every item is evaluated so all words not found are recorded */

    private boolean EvaluateExpressionPossibility(Vector searchWords)
    {
        int         orNo, operation;
	    boolean     item1possibility, item2possibility;
	    SearchItem  item;

	    orNo=searchWords.size();

	    if (orNo==0)
            return true;

        item = (SearchItem)searchWords.elementAt(0);
	    item1possibility=EvaluateItemPossibility(item);
	    // Each item's operation bits join it to the next item: 2 means OR, and any other value
	    // AND, phrases included.
	    operation=(item.operation & SearchItem.OPERATION_TYPE_MASK);

	    for (orNo=1; orNo<searchWords.size(); orNo++) {
	        item = (SearchItem)searchWords.elementAt(orNo);
	        // Each item is evaluated before combining, so no short circuit skips recording a
	        // missing word.
	        item2possibility=EvaluateItemPossibility(item);
            if (operation==SearchItem.OPERATION_OR)		// OR
		        item1possibility = item1possibility || item2possibility;
	        else
		        item1possibility = item1possibility && item2possibility;
            operation=(item.operation & SearchItem.OPERATION_TYPE_MASK);
	    }
	    return item1possibility;
    }


    /**
     * This has a return type, so it is an ordinary method, not a constructor. It returns the
     * normalised page list, or null on failure.
     */
    public Vector DoSearch (Caller caller)
    {
        Vector searchResults=null;

	    this.caller = caller;
	    db = caller.getDb();
	    dbno = caller.getDbNo();
	    gettingWordCounts = caller.ReadWordCounts();
            // when word counts are wanted, the posn files stay open for the whole search

	    try {
	        if (gettingWordCounts) {
                db.Posn1.startUsing();
		        db.Posn2.startUsing();
		        usingPosn1not4 = true;
	        }

	        searchResults = EvaluateExpression(caller.getSearchWords());

            // Phrase results are not normalised yet and may list a page once per priority.
            if (searchResults != null)
                // normalise
                searchResults = NormalisePageList (searchResults);

	        if (gettingWordCounts) {
                db.Posn2.stopUsing();
		        if (usingPosn1not4)
		            db.Posn1.stopUsing();
		        else
		            db.Posn4.stopUsing();
	        }
	    }
	    catch (IOException e) {
            searchResults=null;
            caller.ReportException(e);
	    }
        return searchResults;
    }



    /* read the pages listed at searchWordPageListSPtr into pageList */

    private boolean LookupPageList(Vector pageList, int SearchPriority, int searchWordPageListSPtr, boolean MatchCaseFirst)
    {
	    byte 	    SPtrType, AnchorNo;
	    int         PageNo, SPtr, ch;
        boolean     endoffound = false;

        try {
	        db.PageList.startUsing();
	        // Each entry holds a page number of PageNoBytes bytes, then a flag byte. Bit 7 of the
	        // flag byte marks the last entry, bits 0-4 give the anchor number and bits 5-6 the
	        // pointer type.
	        db.PageList.moveTo(searchWordPageListSPtr);

        	while (!endoffound)	{
        	    PageNo=db.PageList.ReadUnsignedInt(db.PageNoBytes);
	            ch=db.PageList.readeof();
	            if ((ch&128)!=0) {
			        endoffound = true;
			        ch=ch&127;
		        }
	            AnchorNo=(byte)(ch&31);
	            SPtrType=(byte)(ch>>5);


	            // Types 0, 1 and 3 are followed by a pointer of posn1size, posn2size or posn4size
	            // bytes; type 2 has no pointer.
	            switch (SPtrType) {
		            case 0:
		                SPtr=db.PageList.ReadUnsignedInt(db.posn1size);
			            break;
		            case 1:
		                SPtr=db.PageList.ReadUnsignedInt(db.posn2size);
			            break;
		            case 3:
		                SPtr=db.PageList.ReadUnsignedInt(db.posn4size);
			            break;
		            default:
		                SPtr = 0;
			            break;
    		    }

			    PrioritisedPageList item = new PrioritisedPageList();
			    item.dbno = dbno;
			    item.priority = SearchPriority;
			    item.pageno = PageNo;
			    // Types 0..3 become pos 1..4. ReadPositions reads pos 1, 2 and 4 from Posn1, Posn2
			    // and Posn4, and pos 3 has no positions.
			    item.pos   = (byte)(1+SPtrType);
			    item.anchorno = AnchorNo;
			    item.position = SPtr;
			    item.wordcount = 0;
                item.ListMatchCaseFirst = MatchCaseFirst;
			    item.displayHTMLwords = null;
                pageList.addElement(item);

		        // Word counts need every entry's positions, so they are read as each entry is
		        // listed.
		        if (gettingWordCounts) {
		            ReadPositions(item);
		        }

                // On abort, the entries read so far remain and the method still returns true.
                if (caller.isAborting()) {
                    break;
            	}
	        }
	        db.PageList.stopUsing();
	    }
	    catch (Exception e) {
	        caller.ReportException(e);
	        try { db.PageList.stopUsing(); } catch (IOException e2) {}
	        return false;
	    }
	    return true;
    }



    /* merge entries for the same page, and order by priority with MatchCaseFirst pages first in each priority */


    private Vector NormalisePageList(Vector psPageList)
    {
	    // Each page leaves with one entry, ordered by priority from 0 upward, and within a
	    // priority with MatchCaseFirst entries before the rest. Input entries are reused and
	    // changed in place, not copied.
	    PrioritisedPageList	newItem;
        PrioritisedPageList lastPageDetails[];
	    PrioritisedPageList pageDetails;
	    Vector 		        searchResults;
	    int 		        itemno, pageno, index;
	    int					highestMatchCaseFirstPriority[];
	    int					highestPriorityUsed[];
	    int                 numitems;

        lastPageDetails = new PrioritisedPageList [db.PageCount];
	    if (lastPageDetails==null)	return null;

        // highestMatchCaseFirstPriority, highestPriorityUsed hold, for each priority,
        // the positions below which MatchCaseFirst, and all pages, can be found
        for (pageno=0; pageno<db.PageCount; pageno++)
			lastPageDetails[pageno] = null;

	    // highestMatchCaseFirstPriority[p] is the index just after the last MatchCaseFirst entry
	    // of priority p, and highestPriorityUsed[p] the index just after the last entry of
	    // priority p. Inserting A (priority 1, not MatchCaseFirst) then B (priority 0,
	    // MatchCaseFirst) gives [B, A], with [1,1,2,2] and [1,2,2,2]. Priorities must be 0..3
	    // because they index these arrays.
	    highestMatchCaseFirstPriority = new int [NUM_PRIORITIES];
	    if (highestMatchCaseFirstPriority == null)	return null;
	    highestPriorityUsed = new int [NUM_PRIORITIES];
	    if (highestPriorityUsed == null)	return null;

        for (index=0; index<NUM_PRIORITIES; index++) {
			highestMatchCaseFirstPriority[index] = 0;
			highestPriorityUsed[index] = 0;
        }

        searchResults = new Vector();
		if (searchResults==null) return null;

        numitems=psPageList.size();
        for (itemno = 0; itemno<numitems; itemno++) {
		    newItem = (PrioritisedPageList) psPageList.elementAt(itemno);

	        pageDetails = lastPageDetails[newItem.pageno];
		    if (pageDetails != null) {
		        pageDetails.wordcount += newItem.wordcount;

		        if (newItem.anchorno < pageDetails.anchorno)
			        pageDetails.anchorno = newItem.anchorno;

		        // A repeat at an equal or worse priority only adds its word count and lower
		        // anchor, and the entry keeps its place.
		        if (newItem.priority >= pageDetails.priority)
		            continue;	/*ignore*/

		        // A stored entry must still be in searchResults; if it is not, the whole
		        // normalisation yields null.
		        index=searchResults.indexOf(pageDetails);
		        if (index==-1)
		            return null;
		        searchResults.removeElementAt(index);
		        pageDetails.priority = newItem.priority;
		        // The earlier object is reinserted at the better priority, keeping its own
		        // ListMatchCaseFirst rather than the new entry's.
		        newItem = pageDetails;	//so overwrites as high as OK, then as proper

                // step-down Priorities past the removed item
		        for (pageno=0; pageno<NUM_PRIORITIES; pageno++) {
			        // Only boundaries past the removed index move back; a boundary equal to it
			        // already lay before the removed entry.
			        if (highestMatchCaseFirstPriority[pageno] > index)
				        highestMatchCaseFirstPriority[pageno]--;
			        if (highestPriorityUsed[pageno] > index)
			            highestPriorityUsed[pageno]--;
		        }
		    }

		    if (newItem.ListMatchCaseFirst) {
			    index = highestMatchCaseFirstPriority[newItem.priority];
			    searchResults.insertElementAt(newItem, index);
			    lastPageDetails[newItem.pageno] = newItem;

                // step-up Priorities to or past this newItem
                for (pageno = newItem.priority; pageno<NUM_PRIORITIES; pageno++) {
					highestMatchCaseFirstPriority[pageno]++;
					highestPriorityUsed[pageno]++;
				}
		    }
		    else {
			    index = highestPriorityUsed[newItem.priority];
			    searchResults.insertElementAt(newItem, index);
			    lastPageDetails[newItem.pageno] = newItem;

                // step-up Priorities to or past this newItem
		        for (pageno = newItem.priority;	pageno<NUM_PRIORITIES; pageno++) {
			        // A non-MatchCaseFirst entry goes after its priority's MatchCaseFirst block,
			        // so that block's end stays put.
			        if (pageno>newItem.priority)
		                highestMatchCaseFirstPriority[pageno]++;
				    highestPriorityUsed[pageno]++;
				}
		    }
	    }

	    return searchResults;
    }

    /*
     * Returns pagePos, an array indexed by PageNo as follows:
     * -1 if the page is not in Searchpages, else the index of the page
     */
    private int[] MakePagePos(Vector Searchpages)
    {
	    int 		i, numpages;
	    int         pagePos[];

	    pagePos = new int [db.PageCount];
	    if (pagePos==null) return null;

	    for (i=0; i<db.PageCount; i++)
            pagePos[i]=-1;

	    numpages=Searchpages.size();

	    // If a page appears twice, its last index wins. Every pageno must be below db.PageCount.
	    for (i=0; i<numpages; i++) {	//pages in list
	        PrioritisedPageList item;
	        item = (PrioritisedPageList)Searchpages.elementAt(i);
	        pagePos[item.pageno] = i;
	    }
	    return pagePos;
    }

    public Vector SearchResultsPossible (Caller caller)
    {
	    boolean    possible = false;

	    this.caller = caller;
	    db = caller.getDb();

	    wordsNotFound = new Vector();

	    if (wordsNotFound == null) {
	        caller.ReportError (Caller.NO_MEMORY);
	        return null;
	    }

	    // This returns null when the search could match, else the text of every item with no
	    // words. A fresh list is made on each call.
	    possible = EvaluateExpressionPossibility (caller.getSearchWords());
	    if (possible)
            return null;
	    else
	        return wordsNotFound;
    }


    /* keep pages of the last word on which all words in WordLists are contiguous */

    private Vector LookupPositions(Vector WordLists, Vector WordList)
        throws IOException
    {
	    Vector		                searchResults;
	    int		numwordpages, i;

        numwordpages = WordList.size();
	    if (numwordpages==0)	return null;

        searchResults = new Vector();

        for (i=0; i<numwordpages; i++) {
		    PrioritisedPageList wordpage;
		    wordpage=(PrioritisedPageList)WordList.elementAt(i);
		    // Entries with pos 3 carry no positions and are skipped. ReadPositions also sets
		    // wordpage's word count.
		    if ((wordpage.pos != 3) &&
                (LookupContiguousPositions(WordLists, ReadPositions(wordpage), wordpage)))
                        searchResults.addElement(wordpage);
                // On abort, the pages found so far are returned.
                if (caller.isAborting())  break;
        }

	    return searchResults;
    }



    /* merge the sorted position arrays in Positions into one sorted array */

    private int[] mergeContiguousPositions(Vector Positions, int PositionsMaxSize)
    {
	    int 		            collectedResultsSize;		//1st free entry in resultsMergeArray
	    int 		            numlists, itemno, posn;
	    int 		            resultsMergeArray[], resultsRestrictedArray[], nextPosition, incrementList;
	    int                     wordPositions[][], listLengths[], listPtrs[];

	    // This merges ascending arrays, keeping duplicates and sending ties to the lowest list
	    // index. The lengths together must not exceed PositionsMaxSize.
	    numlists = Positions.size();
	    if (numlists==0)
            return null;
	    // A single list is returned itself, not copied.
	    if (numlists==1)
            return ((int[])Positions.elementAt(0));

	    wordPositions = new int [numlists][];
	    listLengths = new int [numlists];
	    listPtrs = new int [numlists];

	    for (itemno=0; itemno<numlists; itemno++) {
			wordPositions[itemno] = (int[]) Positions.elementAt(itemno);
			listLengths[itemno] = wordPositions[itemno].length;
			listPtrs[itemno] = 0;
	    }

        resultsMergeArray = new int [PositionsMaxSize];
	    collectedResultsSize=0;

	    while (true) {
	        // find the list whose next position is smallest
	        nextPosition=-1;
	        incrementList=-1;
	        for (itemno=0; itemno<numlists; itemno++) {
			    posn = listPtrs[itemno];
			    if (posn<listLengths[itemno]) {
			        if (incrementList==-1 || wordPositions[itemno][posn]<nextPosition) {
				        incrementList=itemno;
				        nextPosition=wordPositions[itemno][posn];
			        }
			    }
		    }
		    if (incrementList==-1)
                break;

		    listPtrs[incrementList]++;
		    resultsMergeArray[collectedResultsSize++]=nextPosition;
	    }

	    if (collectedResultsSize==PositionsMaxSize)
		    return resultsMergeArray;

	    resultsRestrictedArray = new int [collectedResultsSize];
	    System.arraycopy(resultsMergeArray, 0, resultsRestrictedArray, 0, collectedResultsSize);
	    return resultsRestrictedArray;
    }

    /* read the word positions of a page entry; null if the entry has none */

    private int[] ReadPositions(PrioritisedPageList PageList)
        throws IOException
    {
        int		Posns[], position, newPosn;
        boolean 	endoffound = false;

	    // Posn1 and Posn4 are never both open here. The one this entry needs is swapped in, and
	    // usingPosn1not4 records which; Posn2 stays open.
	    if (PageList.pos==1 &&
                !usingPosn1not4) {
		    db.Posn4.stopUsing();
		    db.Posn1.startUsing();
		    usingPosn1not4=true;
	    }
	    if (PageList.pos==4 &&
                usingPosn1not4) {
	        db.Posn1.stopUsing();
		    db.Posn4.startUsing();
		    usingPosn1not4=false;
	    }

	    switch (PageList.pos) {
	        case 1:
		        db.Posn1.moveTo(PageList.position);
		        break;
	        case 2:
		        // Posn2 holds 2-byte and Posn4 4-byte entries, so the index is scaled to a byte
		        // offset; position 10 in Posn4 is offset 40.
		        db.Posn2.moveTo(2*PageList.position);
		        break;
	        case 4:
		        db.Posn4.moveTo(4*PageList.position);
		        break;
	        default:
		        return null;
	    }

	    // The array starts at 10 slots and doubles as needed (10, 20, 40), then is trimmed to the
	    // count read.
	    Posns = new int [10];
	    position=0;

        while (!endoffound) {
            SignedInt sp;
            switch (PageList.pos) {
                case 1:
                    sp = new SignedInt ((short)1, db.Posn1);
		            break;
            	case 2:
                    sp = new SignedInt ((short)2, db.Posn2);
		            break;
            	case 4:
                    sp = new SignedInt ((short)4, db.Posn4);
		            break;
            	default:
            	    return null;
                }
            // The entry flagged atend is still stored as the last position.
            endoffound = sp.atend;
            newPosn = sp.value;

            if (position>=Posns.length) {
		        // make Posns bigger by doubling its size
                int Posns2[];
                Posns2 = new int [Posns.length*2];
                System.arraycopy(Posns,0,Posns2,0,Posns.length);
                Posns=Posns2;
	        }

		    Posns[position++] = newPosn;
        }


	    // As a side effect, the entry's word count becomes the number of positions read.
	    PageList.wordcount = position;

	    if (position==Posns.length)
            return Posns;
    	else {
		    int NewPosns[];
		    NewPosns = new int [position];
		    System.arraycopy(Posns,0,NewPosns,0,position);
		    return NewPosns;
	    }
    }



    /* read each word's priority entries, then the pages listed for each entry */

    private boolean LookupPriorities(Vector PageList, SearchItem word)
    {
	    int i, j, priority, priorityptr;
	    boolean endoffound;

	    try {
	    /* for each item, get priority pointers */
	        db.PriorityList.startUsing();

	        for (i=0; i<word.words.size(); i++)	{
		        priority=((SearchWord)word.words.elementAt(i)).priorityNo;
		        endoffound=false;

		    ((SearchWord)word.words.elementAt(i)).priorityEntries = new int [NUM_PRIORITIES];
		    if (((SearchWord)word.words.elementAt(i)).priorityEntries == null)	return false;

		    j=0;
		    // A word's priority entries start at priorityNo times plpsize in PriorityList and run
		    // until one is flagged atend.
		    priorityptr=priority*db.plpsize;

		    while (!endoffound) {
		        // This is checked before reading, so a fifth entry fails the whole lookup.
		        if (j==NUM_PRIORITIES)	{
		            db.PriorityList.stopUsing();
		            return false;
		        }

		        db.PriorityList.moveTo(priorityptr);
		        SignedInt ip = new SignedInt (db.plpsize, db.PriorityList);
                endoffound = ip.atend;
		        ((SearchWord)word.words.elementAt(i)).priorityEntries[j++] = ip.value;
			    priorityptr+=db.plpsize;
		        }

		        // -1 ends a short list; a full list of four needs no end mark because readers stop
		        // at NUM_PRIORITIES.
		        if (j!=NUM_PRIORITIES)
			        ((SearchWord)word.words.elementAt(i)).priorityEntries[j]=-1;

                if (caller.isAborting())  break;
            }
	        db.PriorityList.stopUsing();
	        // On abort the later words have no priority entries to look up.
	        if (caller.isAborting())  return false;

	    /* get relevant pages from the page list */

	        for (i=0; i<word.words.size(); i++)	{	/*for each word*/
		        for (j=0; j<NUM_PRIORITIES; j++) {	/*for each priority entry*/
		            // For example, 45 gives priority 1 and page list pointer 11.
		            priorityptr=((SearchWord)word.words.elementAt(i)).priorityEntries[j];
		            if (priorityptr==-1)	break;	/*skip to next word*/
			        // low 2 bits are the priority, the rest the page list pointer
			        if (!LookupPageList(PageList,
			                    priorityptr & 3,
			                    priorityptr >> 2,
			                    ((SearchWord)word.words.elementAt(i)).ListMatchCaseFirst))
	                        return false;
		        }
	        }
	        return true;
    	}
    	catch (Exception e) {
            caller.ReportException(e);
            try { db.PriorityList.stopUsing(); } catch (IOException e2) {}
    	    return false;
    	}
    }


    /* check whether the earlier words lie directly before Positions on the same page */

    private boolean LookupContiguousPositions(Vector WordLists, int Positions[], PrioritisedPageList previousWordPage)
        throws IOException
    {
	    int	    i, j, pageno;
	    int	priority;
	    int numwords;
	    int word1Positions[], word2Positions[];
	    byte anchorno;

	    Vector	        Positions2, word1Pages;

	    // WordLists holds the phrase words' page lists in order, and Positions are the last word's
	    // positions on previousWordPage.
	    numwords = WordLists.size();

        // A single word list never counts as contiguous; phrase callers pass at least two.
        if (numwords==1) return false;

        pageno=previousWordPage.pageno;
	    priority=previousWordPage.priority;
	    word2Positions=Positions;
	    // This starts above any 5-bit anchor number (0..31), so the first match always lowers it.
	    anchorno=32;			//maximum

	    /* work back from the last word, keeping positions of word i directly before those of word i+1 */
	    for (i=numwords-2; i>=0; i--) {
		    word1Pages=(Vector)WordLists.elementAt(i);
		    Positions2= new Vector();


	        for (j=0; j<word1Pages.size(); j++) {
		        PrioritisedPageList word1Page;
		        word1Page = (PrioritisedPageList) word1Pages.elementAt(j);
		        // Only entries for the same page and the same priority count, and entries with pos 3
		        // carry no positions. Item lists here are not normalised, so a page may have one
		        // entry per priority.
		        if (word1Page.pageno == pageno	&&
			        word1Page.priority == priority && word1Page.pos != 3) {
		            word1Positions=LookforContiguity(word2Positions, ReadPositions(word1Page));
		            if (word1Positions==null)
                        continue;

		            Positions2.addElement(word1Positions);
		            if (word1Page.anchorno < anchorno)
			            anchorno = word1Page.anchorno;	//get results from as near Anchor as possible
		        }
	        }

	    /* Positions2 now has all potentially valid positions of this word
	       which on its own is on the speficied PageNo */
            if (Positions2.size()==0)
                return false;	/* all words on same page not contiguous */

		    // The merged positions of word i become the targets for word i-1.
		    word2Positions=mergeContiguousPositions(Positions2, word2Positions.length);
	    }

            // After the first word, this is the number of first-word positions that begin a full
            // run.
            previousWordPage.wordcount = word2Positions.length;

            // The page keeps the larger of its own anchor and the lowest anchor among the earlier
            // words.
            if (anchorno>previousWordPage.anchorno)
		        previousWordPage.anchorno=anchorno;
        return true;
    }

    //returns the positions in AdjacentWordPositions directly before one in WordPositions, or null if none

    private int[] LookforContiguity(int WordPositions[], int AdjacentWordPositions[])
    {
	    int i, j, adjpagei;
	    int positions2[];
	    int wordposnlength, adjwordposnlength;
            int wordposn, adjposn;

	    // Both arrays must be ascending, since one pass walks them together. This returns each
	    // adjacent position that is one less than some word position. For example, [5,9] against
	    // [4,7,8] gives [4,8].
	    wordposnlength=WordPositions.length;
	    if (wordposnlength==0) return null;
	    adjwordposnlength=AdjacentWordPositions.length;
	    if (adjwordposnlength==0) return null;

	    // There is at most one match per word position, so wordposnlength slots suffice.
	    positions2 = new int [wordposnlength];

	    adjpagei=0;
	    j=0;

	    nextword:
	    for (i=0; i<wordposnlength; i++)	{
                wordposn = WordPositions[i];
                /* look for wordposn-1 in AdjacentWordPositions */

		while (adjpagei != adjwordposnlength)	{
		    adjposn = AdjacentWordPositions[adjpagei];
		    if (wordposn == (adjposn + 1)) {
			    positions2[j++]=adjposn;
                adjpagei++;
                continue nextword;
		    }
		    // Nothing here directly precedes wordposn. adjpagei stays, so the next, larger
		    // wordposn can still match it.
		    if (adjposn >= wordposn)
		        continue nextword;
		    adjpagei++;
	        }
	        // The adjacent list is used up, so no later word position can match.
	        break;	// no adjacent positions left
	    }

	    if (j==0)	{
	        return null;
	    }
	    else if (j==wordposnlength) {
	        return positions2;
	    }
	    else {
	        int returnpositions[];
	        returnpositions = new int [j];
	        System.arraycopy(positions2,0,returnpositions,0,j);
	        return returnpositions;
	    }
    }


    /* add pages in itemResults to pageList, merging details of pages already there */

    private void OperationOR(Vector pageList, int []pagePos, Vector itemResults, int []itemPos)
    {
	    int i, numitems;
	    int ino;

	    numitems=itemResults.size();

	    for (i=0; i<numitems; i++) {
	        PrioritisedPageList wordPage;
	        wordPage = (PrioritisedPageList) itemResults.elementAt(i);
	        // New pages are appended as the same objects held in itemResults. A page already
	        // present takes the lower anchor and priority and adds the word count.
	        ino=pagePos[wordPage.pageno];
	        if (ino == -1) {
		        /* page is not already in pageList */
		        /* so add it */
                pagePos[wordPage.pageno]=pageList.size();
                pageList.addElement(wordPage);
	        }
	        else {
		    /* page is already in pageList */
		    /* so merge details into it */
		        PrioritisedPageList listPage;
		        listPage=(PrioritisedPageList)pageList.elementAt(ino);	//go to it
                if (wordPage.anchorno<listPage.anchorno)
		            listPage.anchorno=wordPage.anchorno;
                if (wordPage.priority<listPage.priority)
		            listPage.priority=wordPage.priority;
                listPage.wordcount = listPage.wordcount + wordPage.wordcount;
	        }
	    }
    }



    /* evaluate a list of search items, combining them left to right */

    private Vector EvaluateExpression (Vector searchWords)
    {
        int 		    ino[]=null;
	    int 		    i, orno;
	    SearchItem	    item;
	    Vector		    itemResults=null;
	    Vector		    wordResults=null;
	    int				operation;
	    int             pagePos[]=null;

	    orno = searchWords.size();      /* may contain Expressions, AND, OR, MORE */
	    if (orno==0)    return new Vector();

	    item = (SearchItem)searchWords.elementAt(0);

	    // Bits 0-1 join an item to the next: 0 or 1 means AND, 2 OR and 3 adjacent. Items combine
	    // strictly left to right, so a OR b AND c is (a OR b) AND c.
	    operation=item.operation & SearchItem.OPERATION_TYPE_MASK;

	    // A phrase is recognised only from the first item, and then the whole list is one phrase.
	    if (operation==SearchItem.OPERATION_ADJACENT && orno>1) {		// adjacent words
            return EvaluateAdjacentExpression(searchWords);
    	}

	    itemResults = EvaluateItem(item, false);
		if (itemResults == null) return null;

	    //itemResults is page reference for searched page(s)

	    pagePos = MakePagePos(itemResults);
		if (pagePos == null) return null;

	    // NOT turns an item's pages into their complement before combining.
	    if  ((item.operation & SearchItem.OPERATION_NOT) != 0)
            OperationNOT(itemResults, pagePos);


	    for (i=1; i<orno; i++) {

	        item=(SearchItem)searchWords.elementAt(i);
	        wordResults = EvaluateItem ( item, false);
			if (wordResults == null) return null;

    /*	for every pageno, get its index ino[pageno] in wordResults   */
	        ino = MakePagePos (wordResults);
			if (ino == null) return null;

	        if  ((item.operation & SearchItem.OPERATION_NOT) != 0)
                OperationNOT(wordResults, ino);

	        switch (operation) {
		    case SearchItem.OPERATION_NONE:
		    case SearchItem.OPERATION_AND:
		        OperationAND(itemResults, pagePos, wordResults, ino);
		        break;
		    case SearchItem.OPERATION_OR:
		        OperationOR(itemResults, pagePos, wordResults, ino);
		        break;
		    case SearchItem.OPERATION_ADJACENT:
		        // Adjacent is valid only for a whole list led by operation 3.
		        caller.ReportError ("Bad SearchItem.OPERATION_ADJACENT");
		        return null;
		    default:
		        caller.ReportError ("Unrecognised operation "+operation);
                return null;
            }
	        operation=item.operation & SearchItem.OPERATION_TYPE_MASK;
	    }

        return itemResults;
    }
}
