/*
 * Reorders a list of page entries so that lower priority values come first and, within one
 * priority, entries flagged ListMatchCaseFirst come before the rest, with each group keeping its
 * input order.
 */
package COM.sydaren.spy;

import java.util.Vector;

public final class PrioritisedPageList {
  public int priority;
  public int dbno;
  public int pageno;
  public int position;
  public byte pos;
  public byte anchorno;
  public int wordcount;
  public Vector displayHTMLwords;
  public boolean ListMatchCaseFirst;
  
  public static Vector Normalise(Vector list)
  {
    //Reorder the vector by priority, keeping ListMatchCaseFirst entries
    //ahead of the others within each priority.
    Vector newlist = new Vector();
    
    if (newlist == null)
      return null;
    
    int[] placeCaseMatch = new int[SearchDb.NUM_PRIORITIES];
    if (placeCaseMatch == null)
      return null;
    int[] placeIgnoreCase = new int[SearchDb.NUM_PRIORITIES];
    if (placeIgnoreCase == null)
      return null;
    
    for (int i=0; i<SearchDb.NUM_PRIORITIES; i++)
      placeCaseMatch[i] = placeIgnoreCase[i] = 0;
    
    PrioritisedPageList ppl;
    int ifrom, ito;
    int nFrom = list.size();
    for (ifrom=0; ifrom<nFrom; ifrom++)
    {
      ppl = (PrioritisedPageList) list.elementAt(ifrom);
      // placeIgnoreCase[p] counts entries placed so far with priority p or lower, so it marks the
      // end of block p, while placeCaseMatch[p] stops before block p's unflagged entries. Example:
      // unflagged A and then flagged B, both priority 0: A goes to index 0, and B goes to
      // placeCaseMatch[0]=0, giving B, A.
      ito = placeIgnoreCase[ppl.priority];
      if (ppl.ListMatchCaseFirst)
        ito = placeCaseMatch[ppl.priority];
      newlist.insertElementAt(ppl, ito);
      for (int iupdate=ppl.priority; iupdate<SearchDb.NUM_PRIORITIES; iupdate++)
      {
        if ((ppl.ListMatchCaseFirst) || (iupdate>ppl.priority))
          placeCaseMatch[iupdate]++;
        placeIgnoreCase[iupdate]++;
      }
    }
    return newlist;
  }
} // End of class PrioritisedPageList
