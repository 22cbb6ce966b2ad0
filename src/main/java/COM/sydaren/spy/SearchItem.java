/*
 * Holds one item of a parsed search: an operation code joining it to the next item, plus either a
 * list of SearchWord objects or a nested Vector of further items. SearchItemsToString walks such a
 * Vector recursively and renders it as text, escaping special characters in words.
 */
package COM.sydaren.spy;

import java.util.Vector;

//**************************************************************************************
public class SearchItem
//**************************************************************************************
{
    /**
     * The low two bits, taken with OPERATION_TYPE_MASK, give the join type; 64 and 128 are
     * modifier bits covered by 192. E.g. OR with NOT is 130: 130&3 = 2 and 130&192 = 128.
     */
    public static final int OPERATION_NONE     =   0 ;
    public static final int OPERATION_AND      =   1 ;
    public static final int OPERATION_OR       =   2 ;
    public static final int OPERATION_ADJACENT =   3 ;
    public static final int OPERATION_TYPE_MASK  = 3 ;

// A single word or word list.
    public static final int OPERATION_EXPRESSION = 64 ;

    public static final int OPERATION_NOT = 128 ;

    public static final int OPERATION_MODIFIER_MASK = 192 ;

    String OriginalText ;       // Text originally contributing to this.
    public int       operation ; // The operation on this item & the one
    // following it.
    public Vector    words ;     // String model of words in this item of search.
    public Vector    expression ;// Or the expression (words or list of
    // words in parentheses) being searched for.
    public int       wordno ;
    public boolean   lastword ;
    public Vector    parentexpr ;
    public boolean   matchCase ;
    public boolean   ListMatchCaseFirst ;
    public int       wordLenMin ;
    public int       wordLenMax ;
    public SearchItem ( String orig )
    {   OriginalText = orig ;
        words = null ;
        expression = null ;
        operation = OPERATION_NONE ;
    }

    private static final String hex = "0123456789ABCDEF" ;

    /**
     * Maps 0..15 to an uppercase hex digit and any other value to '!'.
     */
    public static char safech( int nibble )
    {   if ( nibble < 0 || nibble > 15 )
             return '!' ;
        return hex.charAt(nibble) ;
    }

    public static String SearchItemsToString( Vector ssearch )
    {   if ( ssearch == null )
             return "null" ;
        // Output is "( ", then per item the operation, matchCase and either its words followed by
        // "." or the nested rendering, then " )". E.g. op 1, false, words cat and dog gives "( 1
        // false cat dog .  )".
        StringBuffer sb = new StringBuffer("( ") ;
        if ( sb == null )
             return "null" ;
        int slen = ssearch.size() ;
        for ( int i = 0 ; i < slen ; i++ )
        {   SearchItem si = (SearchItem)ssearch.elementAt(i) ;
            sb.append( si.operation ) ;
            sb.append(' ') ;
            sb.append( si.matchCase ) ;
            sb.append(' ') ;
            // When expression is null, words must be non-null or this throws.
            if ( si.expression == null )
            {   int swlen = si.words.size() ;
                for ( int j = 0 ; j < swlen ; j++ )
                {   SearchWord sw = (SearchWord)si.words.elementAt(j) ;
                    int wordlen = sw.word.length() ;
                    for ( int k = 0 ; k < wordlen ; k++ )
                    {   char ch = sw.word.charAt(k) ;
                        // Spaces, control characters, quotes, brackets, '.', '!' and non-ASCII are
                        // written as '!' plus four hex digits, e.g. a space becomes "!0020".
                        if ( ch <= ' ' || ch == '.' || ch == '\'' || ch == '"'
                          || ch == '(' || ch == ')' || ch == '!' || ch >= 127 )
                        {   sb.append('!') ;
                            sb.append(safech( (ch >> 12)&15 ) ) ;
                            sb.append(safech( (ch >> 8)&15 ) ) ;
                            sb.append(safech( (ch >> 4)&15 ) ) ;
                            sb.append(safech( ch&15 ) ) ;
                        } else sb.append(ch) ;
                    }
                    sb.append(' ') ;
                }
                sb.append('.') ;
                sb.append(' ') ;
            } else {
                sb.append( SearchItemsToString(si.expression) ) ;
                sb.append(' ') ;
            }
        }
        sb.append(" )") ;
        return sb.toString() ;
    }

}
