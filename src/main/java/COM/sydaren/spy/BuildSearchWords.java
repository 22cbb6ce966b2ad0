package COM.sydaren.spy;

import COM.sydaren.lang.Language;

import java.io.EOFException;
import java.util.Vector;

// Builds a list of search words by parsing (word,phrase)
public class BuildSearchWords
{
    /**
     * Parser state lives in instance fields and buildSearchWords resets it on each call, so one
     * instance must not parse two phrases at the same time.
     */
    private Caller caller;
    private SearchDb db;

    /**
     * Changes on every StartExpression/StopExpression. The root vector handed to
     * caller.setSearchWords stays fixed while this moves to nested expression vectors.
     */
    private Vector currentExpression;       // list of SearchItems - either words to find, or definitions of expressions
    private StringBuffer currentWord;       // currently assembling string of chars between delimeters
    private boolean inDquotes;              // is there a surrounding ( "" ) pair ?
    private boolean inSoftDquotes;          // do we automatically turn on surrounding ( "" )
    private boolean inSquotes;              // is there a surrounding ( '' ) pair ?
    private int parentheses;                // keep count of currently nested parentheses
    private boolean nextIsNOT;              // operator NOT
    private SearchItem lastSearchItem;      // pointer to last SearchItem on currentExpression

    /**
     * Used as a stack: the last element is the vector that holds the currently open expression's
     * placeholder item.
     */
    private Vector parents;                 // parent expressions are stored here - maps from parentheses to expression

    /**
     * Defaults that StoreOperatorNames overwrites. The lower forms are compared with lowercased
     * input; the upper forms appear in error messages.
     */
    private String ANDupper = "AND";             // the AND operator
    private String ANDlower = "and";
    private String ORupper = "OR";              // the OR operator
    private String ORlower = "or";
    private String NOTupper = "NOT";            // the NOT operator
    private String NOTlower = "not";

////////////////////////////////////////////////////////////////////////////////////////////////////
// StopExpression
// Used when ")" or a closing quote is encountered in the phrase. Basically finishes off current expression,
// and returns to last one.
////////////////////////////////////////////////////////////////////////////////////////////////////
    private void StopExpression()
    {
        // A NOT with nothing after it before the close is an error. The parents stack is then not
        // popped.
        if (nextIsNOT)
        {
            caller.ReportError(NOTupper + caller.Lang(Language.L_INCORRECT_PLACE));
            return;
        }

        // The top of parents is the vector that holds the placeholder item StartExpression added
        // for this expression.
        currentExpression = (Vector)parents.elementAt(parents.size()-1);
        parents.removeElement(currentExpression);

        // CHECK WHETHER EMPTY EXPRESSION
        int size = currentExpression.size();
        // Nothing was stored inside, so the empty placeholder (the parent's last element) is
        // dropped. The size is decremented so the check below sees the new size.
        if (lastSearchItem == null)
        {
            currentExpression.removeElementAt(--size);
        }

        // STORE LAST ELEMENT
        lastSearchItem = null;
        // After closing, the expression item itself becomes the last item, so a following AND/OR
        // applies to the whole group.
        if (size > 0)
        {
            lastSearchItem = (SearchItem)currentExpression.lastElement();
        }
    } // StopExpression


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // StoreSearchWord
    // This code is called each time a word needs to be stored.
    // (Word is assembled in 'currentWord'.)
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void StoreSearchWord()
    {
        int size;
        SearchItem item;
        SearchWord sw;
        String currWord;

        if (currentWord.length() == 0) return; // ignore empty strings

        currWord = currentWord.toString();
        String currWordLower = CharSet.ToUnicodeLowerCase(currWord);

        // The soft phrase is closed before the operator is handled, so the operator binds to the
        // phrase's expression item in the parent.
        if (inSoftDquotes)          // SoftDquotes? - close them if an operator word is found
        {
            if (currWordLower.equals(ANDlower) || currWordLower.equals(ORlower) || currWordLower.equals(NOTlower))
            {
                inSoftDquotes = false;
                inDquotes = false;

                // store flag that this is last word of expression
                if (lastSearchItem != null)
                {
                    lastSearchItem.lastword = true;
                }
                StopExpression();
            }
        }


        // Inside a hard "..." pair, operator words are stored as ordinary phrase words.
        if (!inDquotes)             // not "" pair active? then check for operator words
        {
            if (currWordLower.equals(ANDlower))
            {
                // Operation values here: low two bits are 1 after AND, 2 after OR, 3 for a phrase
                // word and 0 otherwise; 0x40 marks an expression item and 0x80 marks NOT. A second
                // operator, or an operator after a phrase word, is rejected.
                if (lastSearchItem == null || ((lastSearchItem.operation & SearchItem.OPERATION_TYPE_MASK) != 0))
                {
                    caller.ReportError(ANDupper + caller.Lang(Language.L_INCORRECT_PLACE));
                    return;
                }
                if (nextIsNOT)
                {
                    caller.ReportError(NOTupper + caller.Lang(Language.L_INCORRECT_PLACE));
                    return;
                }

                // Masking with 0xc0 keeps the expression and NOT bits and replaces only the low
                // bits, e.g. 0xC0 becomes 0xC1.
                lastSearchItem.operation = (lastSearchItem.operation & SearchItem.OPERATION_MODIFIER_MASK) + SearchItem.OPERATION_AND;

                currentWord.setLength(0);
                return;
            }

            if (currWordLower.equals(ORlower))
            {
                if (lastSearchItem == null || ((lastSearchItem.operation & SearchItem.OPERATION_TYPE_MASK) != 0))
                {
                    caller.ReportError(ORupper + caller.Lang(Language.L_INCORRECT_PLACE));
                    return;
                }
                if (nextIsNOT)
                {
                    caller.ReportError(NOTupper + caller.Lang(Language.L_INCORRECT_PLACE));
                    return;
                }

                lastSearchItem.operation = (lastSearchItem.operation & SearchItem.OPERATION_MODIFIER_MASK) + SearchItem.OPERATION_OR;

                currentWord.setLength(0);
                return;
            }

            if (currWordLower.equals(NOTlower))
            {
                // Toggled, not set, so "NOT NOT x" cancels out.
                nextIsNOT = !nextIsNOT;
                currentWord.setLength(0);
                return;
            }
        }


        // Case-exact words in '' cannot carry wildcards.
        if (inSquotes && (currWord.indexOf('*') != -1 || currWord.indexOf('?') != -1))
        {
            caller.ReportError(Language.L_BAD_WILD);
            return;
        }


        // A lone * is allowed only in an automatic phrase. It makes the phrase's words optional
        // and closes it, then falls through and is stored as a lone-* item in the enclosing
        // expression.
        if (inDquotes && currWord.equals("*"))
        {
            if (!inSoftDquotes)
            {
                caller.ReportError(Language.L_BAD_ASTERISK_DQ);
                return;
            }
            inSoftDquotes = false;
            inDquotes = false;

            // turn all elements in expression into optional matches
            size = currentExpression.size();
            for (int i=0; i<size; i++)
            {
                item = (SearchItem)currentExpression.elementAt(i);
                // Low bits set to 0 (optional) while the expression and NOT bits are kept.
                item.operation = (item.operation & SearchItem.OPERATION_MODIFIER_MASK) + SearchItem.OPERATION_NONE;
            }

            StopExpression();
        }


        /////////////////////////////////////////////////////////////
        // STORE SEARCHITEM (OR ADD WORDS TO IT IF PHRASE CONTINUES), AND DEAL WITH WILDCARDS ? AND *
        /////////////////////////////////////////////////////////////

        {
            item = new SearchItem(currWord);

            if (item == null)
            {
                caller.ReportError(caller.NO_MEMORY);
                return;
            }
            item.words = new Vector();
            if (item.words == null)
            {
                caller.ReportError(caller.NO_MEMORY);
                return;
            }
            item.matchCase = inSquotes;
            // Words are numbered consecutively within an expression, starting at 0 after
            // StartExpression clears lastSearchItem.
            item.wordno = (lastSearchItem == null) ? 0 : lastSearchItem.wordno + 1;
            item.lastword = false;
            item.parentexpr = currentExpression;
            item.ListMatchCaseFirst = false;
            // Phrase words get 3, so an AND/OR right after one is rejected.
            item.operation = inDquotes ? SearchItem.OPERATION_ADJACENT : SearchItem.OPERATION_NONE;
            if (nextIsNOT) item.operation |= SearchItem.OPERATION_NOT;


            ////////////////////////////////////////////////////////////
            // ADD SEARCHWORD WITH THE SAME NAME TO THE OPERATOR
            ////////////////////////////////////////////////////////////

            sw = new SearchWord(currWord);
            if (sw == null)
            {
                caller.ReportError(caller.NO_MEMORY);
                return;
            }

            item.words.addElement(sw);

            boolean hadindex = false;

            if (!inSquotes)        // no search for wildcard/stemmings/synonyms etc. for words between "'" and "'"
            {
                if (currWord.equals("*"))
                {
                    item.words.removeAllElements();
                    item.operation ^= SearchItem.OPERATION_NOT;        // a lone * toggles the NOT flag and finds no words
                    hadindex = true;
                }
                else
                {
                    // A true result means item.words already holds the dictionary matches and the
                    // hash lookup below is skipped.
                    hadindex = AddWildCardsStemsAndSynonyms(item, currWord);
                }
            }

            ////////////////////////////////////////////////////////////
            // LOOK UP WORDS IN DICTIONARY
            ////////////////////////////////////////////////////////////

            if (!hadindex)
            {
                // When inSquotes is true, the search item should only match the exact case of the word.
                LookupWords(item, inSquotes);                           // CaSe Of LeTteRs: Keep the original CaSe in 'currentWord'!
            }

            // Only a fully built item is appended. The NOT flag is consumed by this word.
            currentExpression.addElement(item);
            lastSearchItem = item;

            currentWord.setLength(0);
            nextIsNOT = false;
        }
    } // StoreSearchWord


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // WildCardSearch
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void WildCardSearch(Vector retlist, String pattern)
    {
        int firstoffset;
        int wsilen;


        // The caller's vector is filled in place, replacing the query word.
        retlist.removeAllElements();        // Empty list for WildCard matches

        // While we've got ** in the pattern string, remove one * until we don't
        while ((firstoffset=pattern.indexOf("**"))!= -1)
        {
            // Each pass removes one star, e.g. "a***b" becomes "a*b". Consecutive stars would only
            // add redundant recursion.
            pattern = pattern.substring(0, firstoffset)+pattern.substring(firstoffset+1);
        }

        // The pattern is lowercased and so is each dictionary word below, so matching ignores
        // case. The stored SearchWord keeps the dictionary's case.
        Vector wsi = GetWildSearchItems(CharSet.ToUnicodeLowerCase(pattern));
        wsilen = wsi.size();
        // The vector is never empty, because callers only pass words containing * or ?.
        WildSearchItem first = (WildSearchItem)wsi.elementAt(0);
        WildSearchItem last = (WildSearchItem)wsi.elementAt(wsilen-1);
        SearchWord searchitem;


        ////////////////////////////////////////////////////////////
        // LOOP THROUGH DIC (untill search has finished, or gets aborted by user)
        ////////////////////////////////////////////////////////////

        try
        {
            // The scan starts at offset 1. LookupWords treats a hash offset of 0 as an empty slot.
            db.WordList.moveTo(1);
            do
            {
                // On abort the matches collected so far are kept.
                if (caller.isAborting()) break;         // User has pressed ABORT

                     // Each entry is a signed value of prionosize bytes followed by the word. The
                     // value is kept in the SearchWord.
                     int priorityNo = new SignedInt(db.prionosize, db.WordList).value;
                     String dictWord = db.WordList.ReadString();
                     String dictWordLower = CharSet.ToUnicodeLowerCase(dictWord);

                     if (WildCardMatch(dictWordLower, wsi, first, last))
                     {
                         searchitem = new SearchWord(dictWord, priorityNo);

                         if (searchitem == null)
                         {
                             caller.ReportError(caller.NO_MEMORY);
                             return;
                         }
                         retlist.addElement(searchitem);
                     }
            }
            while (true);
        }
        catch (EOFException e) {}
        catch(Exception e)
        {
            // Other failures are reported, and retlist keeps what was matched before them.
            caller.ReportException(e);
        }

        // EMPTY CHECKLIST
        wsi.removeAllElements();
        wsi = null;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // SearchItemMatch
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean SearchItemMatch(String word, Vector wsi, int first, int last)
    {
        int wordlen;
        String rest;
        WildSearchItem searchitem;


        if (first > last) return(true);         // Already at end of list
        searchitem = (WildSearchItem)wsi.elementAt(first);

        if (searchitem.str != null)             // Apply fixed set of characters
        {
            // A fixed run must be a prefix; matching continues on the rest with the next element.
            if (word.startsWith(searchitem.str)) return(SearchItemMatch(word.substring(searchitem.strlen), wsi, first+1, last));
            else return(false);
        }
        else
        {
            wordlen = word.length();
            if (searchitem.asterisk)        // Apply * (any number of characters)
            {
                // A * as the final element matches whatever is left, including nothing.
                if (first == last) return(true);

                // First try consuming zero characters, then 1 up to wordlen-1. The first success
                // wins.
                if (SearchItemMatch(word, wsi, first+1, last)) return(true);

                for (int i=1; i<wordlen; i++)
                {
                    if (SearchItemMatch(word.substring(i), wsi, first+1, last)) return(true);
                }

                return(false);
            }
            else
            {
                if (searchitem.onechar)     // Apply ? (any one character), but needs to be at least one char
                {
                    if (wordlen == 0) return(false);        // Ok - need a char to match, but there isn't one...

                    // ? consumes exactly one character.
                    rest = word.substring(1);

                    if (first==last)
                    {
                        if (wordlen == 1) return(true);         // last item: exactly one character must remain
                        return(false);
                    }
                    else
                    {
                        return(SearchItemMatch(rest, wsi, first+1, last));
                    }
                }
            }
        }
        return(false);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // WildCardMatch
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean WildCardMatch(String word, Vector wsi, WildSearchItem first, WildSearchItem last)
    {
        int wordlen = word.length();
        int wsilen = wsi.size();
        int first_element = 0;
        int last_element = wsilen-1;

        boolean start_fixed = (first.str != null);                                    // Begins with fixed set of characters
        boolean end_fixed = (((WildSearchItem)wsi.elementAt(wsilen-1)).str != null);     // Ends with fixed set of characters


        // The pattern always contains a wildcard, so a single element is * (any word) or ?
        // (exactly one character).
        if (wsilen == 1)
        {
            if (first.asterisk) return(true);                   // One element either * or ?
            if (wordlen == 1) return(true);
            return(false);
        }

        if (start_fixed)                                        // Try to apply fixed search bit at beginning
        {
            if (!word.startsWith(first.str)) return(false);               // Prefix does not match
            word = word.substring(first.strlen);                        // Strip the matched prefix
            wordlen -= first.strlen;
            first_element++;
       }

       if (end_fixed)                                           // Try to apply fixed search bit at end
       {
            if (!word.endsWith(last.str)) return(false);                  // Suffix does not match
            // wordlen was already reduced by the prefix, so this cuts the suffix from the
            // remaining text.
            word = word.substring(0,wordlen-last.strlen);             // Strip the matched suffix
            wordlen -= last.strlen;
            last_element--;
       }

       // For example, "a*b" reduces to the lone * here after its prefix and suffix are stripped.
       if (first_element == last_element)               // Just one element to match - either '*' or '?'
       {
            if (((WildSearchItem)wsi.elementAt(first_element)).asterisk) return(true);
            if (wordlen == 1) return(true);

            return(false);
       }
       else                                                     // Test intermediate part
       {
            return(SearchItemMatch(word, wsi, first_element, last_element));
       }
    } // WildCardMatch


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // StoreOperatorNames
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void StoreOperatorNames(Language lang)
    {
        // Falls back to the English operator words when the language has no text for L_AND,
        // L_OR or L_NOT.
        String q;       // Localized search operator word

        q = lang.Lang(Language.L_AND);
        if (q==null) q = "AND";
        ANDupper = q;
        ANDlower = CharSet.ToUnicodeLowerCase(q);

        q = lang.Lang(Language.L_OR);
        if (q==null) q = "OR";
        ORupper = q;
        ORlower = CharSet.ToUnicodeLowerCase(q);

        q = lang.Lang(Language.L_NOT);
        if (q==null) q = "NOT";
        NOTupper = q;
        NOTlower = CharSet.ToUnicodeLowerCase(q);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BasicCheck
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean BasicCheck(Caller caller, char[] sz, int len)
    {
        // These locals shadow the parser fields, so the check does not disturb parse state.
        int dquotes, quotes, parentheses;       // Only get used for counting in basic check


        SearchDb db = caller.getDb();           // Get current database

        dquotes = quotes = parentheses = 0;

        ////////////////////////////////////////////////////////////
        // CHECK FOR UNALLOWED SYNTAX
        ////////////////////////////////////////////////////////////

        for (int iSource = 0; iSource < len; iSource++)      // check for unmatched ( " )
        {
            // Characters are mapped as buildSearchWords maps them, so a full-width ")" counts.
            char ch = CharSet.MapUnicodeChar(sz[iSource]);
            if (ch == '"') dquotes++;
            if (ch == '\'') quotes++;
            if (ch == '(') parentheses++;
            if (ch == ')') { if ((--parentheses) < 0) parentheses = -100; }    // ")" before "(" can never be balanced
        }

        // Quote counts are checked for parity only, not for how quotes nest with parentheses.
        if (dquotes % 2 == 1)       // uneven number of ""
        {
            caller.ReportError(Language.L_2DQ_NEEDED);
            return (false);
        }

        if (quotes % 2 == 1)        // uneven number of ''
        {
            // Message: Uneven number of (')
            caller.ReportError(Language.L_2SQ_NEEDED);
            return (false);
        }

        if (parentheses != 0)       // uneven number of ()
        {
            // Message: Uneven number of ( "(" and ")" )
            caller.ReportError(Language.L_MISMATCHED_PARENTHESES);
            return (false);
        }

        // Phrases need word positions in the database, and case-exact words need case variants
        // stored.
        if (dquotes > 0 && !db.databaseHasPositions)     // ("") only valid if db contains positions
        {
            caller.ReportError(Language.L_NO_CONTIG);
            return (false);
        }
        if (quotes > 0 && !db.databaseHasDifferentCases)     // (') only valid if db contains lc ~= uc
        {
            caller.ReportError(Language.L_NO_EXACT);
            return (false);
        }
        return(true);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void buildSearchWords(Caller caller0, char[] sz, int len, Language lang)
    {
        int srcidx;            // Source-string pointer into sz

        caller = caller0;

        db = caller.getDb();


        /////////////////////////////////////////////////////////////////////////////////
        // GET CURRENT OPERATOR WORDS FROM LANGUAGE SETTINGS
        /////////////////////////////////////////////////////////////////////////////////

        StoreOperatorNames(lang);


        /////////////////////////////////////////////////////////////////////////////////
        // INIT
        /////////////////////////////////////////////////////////////////////////////////

        currentExpression = new Vector();
        // One word can never be longer than the input, so len is enough capacity.
        currentWord = new StringBuffer(len);


        {
            if (currentExpression==null || currentWord==null)
            {
                return;
            }
            currentWord.setLength(0);

            // The caller receives the root vector before parsing. On abort or error it sees
            // whatever was built so far.
            caller.setSearchWords(currentExpression);

            parents = new Vector();         // Keep track of which expression as we walk through the phrase.
            if (parents == null)
            {
                caller.ReportError(caller.NO_MEMORY);
                return;
            }

            ///////////////////////////////////////////////////////////////////////////////
            // STEP BY STEP THROUGH PHRASE
            ///////////////////////////////////////////////////////////////////////////////

            inDquotes = false;
            inSoftDquotes = false;
            inSquotes = false;
            parentheses = 0;
            nextIsNOT = false;
            lastSearchItem = null;

            for (srcidx = 0; srcidx < len; srcidx++)
            {
                if (caller.isAborting()) return;

                // Mapping happens before classification, so a mapped character can act as a quote
                // or parenthesis.
                char ch = CharSet.MapUnicodeChar(sz[srcidx]);

                switch (ch)
                {
                    case '"':
                        StoreSearchWord();

                        if (inSoftDquotes)
                        {
                            // Only the soft flag is cleared. inDquotes stays true, so the phrase
                            // stays open until the next ".
                            inSoftDquotes = false;      // this was the closing "
                        }
                        else
                        {
                            inDquotes = !inDquotes;

                            // store last flag if this is the end of expression or just one double-quoted word

                            if (inDquotes) StartExpression();
                            else
                            {
                                // store flag that this is last word of expression
                                if (lastSearchItem != null)
                                {
                                    lastSearchItem.lastword = true;
                                }
                                StopExpression();
                            }
                        }
                        break;
                    case '\'':
                        StoreSearchWord();
                        // Toggles case-exact mode. No expression is opened for ''.
                        inSquotes = !inSquotes;
                        break;
                    case '(':
                        if (inDquotes)
                        {
                            caller.ReportError(Language.L_BAD_BRACKETS);
                            return;
                        }

                        StoreSearchWord();
                        StartExpression();
                        break;
                    case ')':
                        StoreSearchWord();
                        if (inSoftDquotes)
                        {
                            inSoftDquotes = false;      // an automatic phrase ends with its group
                            inDquotes = false;

                            if (lastSearchItem != null)
                            {
                                lastSearchItem.lastword = true;
                            }
                            StopExpression();
                        }
                        StopExpression();
                        break;
                    default:
                        // * and ? are kept inside the word even if CharSet classes them as space
                        // or separator.
                        if (CharSet.IsUnicodeSpace(ch) && ch != '*' && ch != '?')       // we allow substitution fields within words
                        {
                            StoreSearchWord();
                            if (inSoftDquotes)
                            {
                                inSoftDquotes = false;      // End of automatically inserted expression characters
                                inDquotes = false;

                                if (lastSearchItem != null)
                                {
                                    lastSearchItem.lastword = true;
                                }
                                StopExpression();
                            }
                        }
                        else if (CharSet.IsUnicodeSeparator(ch) && ch != '*' && ch != '?')  // we allow substitution fields within words
                        {
                            // The phrase is started before the pending word is stored, so the word
                            // before the separator becomes the phrase's first word. A pending NOT
                            // applies to the whole phrase.
                            if (!inDquotes)
                            {
                                // automatically start a soft "" phrase
                                inDquotes = true;
                                inSoftDquotes = true;
                                StartExpression();
                            }
                            StoreSearchWord();
                        }
                        else if (!CharSet.IsUnicodeCharLatin(ch))
                        {
                            // The pending Latin word is stored first, so it stays outside the
                            // phrase started for the non-Latin character.
                            StoreSearchWord();
                            if (!inDquotes)
                            {
                                // automatically start a soft "" phrase; each non-Latin char is stored as its own word
                                inDquotes = true;
                                inSoftDquotes = true;
                                StartExpression();
                            }
                            currentWord.append(ch);
                            StoreSearchWord();
                        }
                        else
                        {
                            currentWord.append(ch);
                        }
                        break;
                }
            }

            ///////////////////////////////////////////////////////////////////////////////
            // STORE remaining chars
            ///////////////////////////////////////////////////////////////////////////////
            StoreSearchWord();

            // A trailing NOT with no word after it is an error.
            if (nextIsNOT)
            {
                caller.ReportError(NOTupper + caller.Lang(Language.L_INCORRECT_PLACE));
                return;
            }

            // SHORT "" END FLAG
            if (inSoftDquotes)
            {
                if (lastSearchItem != null)
                {
                    lastSearchItem.lastword = true;
                }
                StopExpression();
            }
        }
    } // buildSearchWords


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LookupWords
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void LookupWords(SearchItem item, boolean matchcase)
    {
        Vector List;
        int offset, priorityNo, SearchHash, hit;
        int numWords, caseMatchPos, caseMatchFound;
        String dictWord, Wort, WortLower;
        int znr;                            // index into item.words


        /////////////////////////////////////////////////////////////////////////////////
        // LOOK UP WORDS IN THE HASH TABLE
        /////////////////////////////////////////////////////////////////////////////////

        numWords = item.words.size();
        List = new Vector();                // temporary vector...!
        if (List == null)
        {
            return;
        }

    caseMatchPos=0;                     // insert position for words matching the case
    caseMatchFound=0;                   // set when a word matching the case was listed first
    try
    {
        for (znr=0; znr < numWords; znr++)
        {
            if (caller.isAborting())
            {
                break;      // we got an ABORT
            }

            SearchWord searchitem1 = (SearchWord)item.words.elementAt(znr);
            Wort = searchitem1.word;

            WortLower = CharSet.ToUnicodeLowerCase(Wort);

            // The lowercase form is hashed, so all case variants of a word are found from the same
            // slot.
            SearchHash = SearchDb.stringHashCode(WortLower) % db.hashtableentries;

            // Open addressing with linear probing. An offset of 0 means the word is absent.
            while (true)
            {
                if (db.WordHashTableIsShort)
                {
                    offset = db.ShortWordHashTable[SearchHash];
                }
                else
                {
                    offset = db.IntWordHashTable [SearchHash];
                }

                if (offset == 0)
                {
                    break;          // non-existent in dictionary
                }

                db.WordList.moveTo(offset);

                // atend marks the last entry of a run of entries sharing one lowercase form. The
                // run is read sequentially from here.
                SignedInt si = new SignedInt(db.prionosize, db.WordList);
                priorityNo = si.value;
                boolean eob = si.atend;

                dictWord = db.WordList.ReadString();

                if (!CharSet.ToUnicodeLowerCase(dictWord).equals(WortLower))          // steg den Hashblock durch...
                {
                     // A different word occupies this slot, so probe the next one, wrapping to 0.
                     SearchHash++;
                     if (SearchHash == db.hashtableentries) SearchHash = 0;
                     continue;
                }

                hit = 1;
                // Case-exact lookup accepts only the identical spelling.
                if (matchcase && !dictWord.equals(Wort)) hit = 0;

                if(hit!=0)          // found: add word to list
                {
                    SearchWord searchitem = new SearchWord(dictWord, priorityNo);
                    if (searchitem == null)     // internal error
                    {
                        return; // no message here...
                    }

                    // words matching the case are listed first
                    if (item.ListMatchCaseFirst && dictWord.equals(Wort))
                    {
                        List.insertElementAt(searchitem, caseMatchPos++);

                        searchitem.ListMatchCaseFirst = true;
                        caseMatchFound = 1;
                    }
                    else
                    {
                        List.addElement(searchitem);
                    }
                }

                // if matchCase is on and we found word yet - nothing more to look for
                //
                if (!matchcase  || hit==0)
                {
                    if (!eob)
                    {
                        do              // look for next entry of possible word set
                        {
                            si = new SignedInt(db.prionosize, db.WordList);
                            priorityNo = si.value;
                            eob = si.atend;

                            dictWord = db.WordList.ReadString();

                            hit = 0;
                            if (matchcase)
                            {
                                if (dictWord.equals(Wort)) hit++;
                            }
                            else hit++;

                            if(hit!=0)
                            {
                                SearchWord searchitem = new SearchWord(dictWord, priorityNo);
                                if (searchitem == null)     // internal error
                                {
                                    return; // no message here...
                                }

                                if (item.ListMatchCaseFirst && dictWord.equals(Wort))
                                {
                                    List.insertElementAt(searchitem, caseMatchPos++);

                                    searchitem.ListMatchCaseFirst = true;
                                    caseMatchFound = 1;
                                }
                                else
                                {
                                    List.addElement(searchitem);
                                }
                            }
                        }
                        while (!eob && (!matchcase  || hit==0));
                    }
                }
                // Only one matching run exists per lowercase word, so probing stops.
                break;
            }
        } // for
    }
    catch (Exception e)
    {
        caller.ReportException(e);
    }


        // The query's own SearchWord objects are not kept, only the entries found in the
        // dictionary.
        item.words = List;              // copy vector (pointer) to List into item->words

        // immer wenn searchitem->ListMatchCaseFirst true war, soll laut
        //  konzeption mindestens 1 (gleiches) Wort gefunden werden!

        if (caseMatchFound==0) item.ListMatchCaseFirst = false;        // CaSE OF LETTERS
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // AddWildCardsStemsAndSynonyms
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private boolean AddWildCardsStemsAndSynonyms(SearchItem searchitem, String currWord)
    {
        RuleSet ruleset;

        // Wildcard words are matched by scanning the whole word list. No rules are applied and no
        // hash lookup is done.
        if (currWord.indexOf('?') != -1 || currWord.indexOf('*') != -1)
        {
            WildCardSearch(searchitem.words, currWord);

            return(true);                                   // we do fill in the List here
        }

        // When the word has capitals, exact-case matches are listed first by LookupWords.
        searchitem.ListMatchCaseFirst = CharSet.WordHasSomeCapitals(currWord);

        boolean doSearch = true;

        // no rules for a word that is a single non-Latin character
        if (currWord.length() == 1 && !CharSet.IsUnicodeCharLatin(currWord.charAt(0))) doSearch = false;

        if (doSearch) // perform rule set commands on next word to look up
        {
            ruleset = caller.getRuleSet();
            if (ruleset!=null)
            {
                // The rule set works on the item before lookup. Whatever it leaves in item.words
                // is what LookupWords looks up.
                ruleset.ProcessRulesForSearchItem(searchitem, currWord); // now maybe it was stemmed
            }
        }
        return(false);
    }


    /**
     * Splits a lowercased pattern into fixed runs, * and ?. For example, "ab?c*" becomes "ab", ?,
     * "c", *.
     */
    private Vector GetWildSearchItems(String sztmp)
    {
        Vector List = new Vector();
        int tmplen = sztmp.length();

        String fixedPart = null;        // fixed characters collected between wildcards

        for (int tif=0; tif<tmplen; tif++)
        {
            char ch = sztmp.charAt(tif);

            boolean asterisk = (ch=='*');
            boolean onechar = (ch=='?');
            if (asterisk || onechar)
            {
                // A wildcard ends the current fixed run.
                if (fixedPart!=null)
                {
                    List.addElement(new WildSearchItem(false,  false,      fixedPart));
                    fixedPart = null;
                }
            }
            if (asterisk)
            {
                List.addElement(new WildSearchItem(true, false,   null));
            }
            else
            {
                if (onechar)
                {
                    List.addElement(new WildSearchItem(false, true,   null));
                }
                else
                {
                    if (fixedPart==null)
                    {
                        fixedPart = new String();
                    }
                    StringBuffer sb = new StringBuffer(fixedPart);
                    sb.append(ch);
                    fixedPart = sb.toString();
                }
            }
        }
        // Flush a fixed run that ends the pattern.
        if (fixedPart!=null)
        {
            List.addElement(new WildSearchItem(false, false, fixedPart));
        }
        return(List);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void StartExpression()
    {
        // The placeholder item has no word of its own; its expression vector holds the nested
        // items.
        SearchItem item = new SearchItem(null);

        if (item == null)
        {
            caller.ReportError(caller.NO_MEMORY);
            return;
        }

        item.expression = new Vector();
        if (item.expression == null)
        {
            caller.ReportError(caller.NO_MEMORY);
            return;
        }
        item.operation = SearchItem.OPERATION_EXPRESSION;
        if (nextIsNOT)                         // Make whole expression NOT
        {
            item.operation |= SearchItem.OPERATION_NOT;
        }

        // The placeholder is added before the current vector is pushed, so the parent holds the
        // item whose vector becomes current.
        currentExpression.addElement(item);
        parents.addElement(currentExpression);
        currentExpression = item.expression;             // into new expression

        // Lets StopExpression detect an empty expression, restarts word numbering, and makes a
        // leading AND/OR an error.
        lastSearchItem = null;                       // new expression always starts empty
        nextIsNOT = false;
    }
} // BuildSearchWords class
