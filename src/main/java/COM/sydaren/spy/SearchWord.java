package COM.sydaren.spy;

//**************************************************************************************
public class SearchWord
//**************************************************************************************
{
    public String word ;
    public int priorityNo ;
// Array of pointers to entries in the different priority lists.
    int[] priorityEntries ;
// If set this word should match case.
    public boolean ListMatchCaseFirst ;

    SearchWord( String w, int p )
    {   word = w ;
        priorityNo = p ;
        priorityEntries = null ;
// Always get all case combinations.
        ListMatchCaseFirst = false ;
    }

    /**
     * A priorityNo of -1 marks a word with no priority given.
     */
    SearchWord( String w )
    {   word = w ;
        priorityNo = -1 ;
        priorityEntries = null ;
    }
}
