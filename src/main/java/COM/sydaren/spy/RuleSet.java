/*
 * Loads word-expansion rules from a stream and uses them to expand a search word into a set of
 * related words held on a SearchItem. ReadRules reads a header line, a language line, a
 * description line and then one rule per line. ProcessRulesForSearchItem then clears the item's
 * words and passes the source word to AddWordAndProcessRules, which adds it and applies stem,
 * synonym and spelling rules to each newly added word in turn.
 */
package COM.sydaren.spy;

import COM.sydaren.util.PHDStringTokenizer;

import java.util.Vector;

public class RuleSet {
  private Vector rules;
  /**
   * Used by info() and by the matching loop. It is set from rules.size() only when reading
   * finishes, so it stays 0 if reading throws.
   */
  private int numRules;
  public String FileName;
  public String languageCode;
  public String countryCode;
  private String description;
  
  void ProcessRulesForSearchItem (SearchItem si, String srcWord) {
    si.words.removeAllElements();
    AddWordAndProcessRules(si, srcWord, true);
  }
  
  public String info() {
    if (numRules == 0)
      return "No rules";
    
    String result = "";
    if (description != null)
      result += description;
    if (languageCode != null) {
      result += "  (" + languageCode;
      if (countryCode.length() > 0)
        result += " " + countryCode;
      result += ")";
    }
    result += "  " + numRules + " rules";
    return result;
  }
  
  void AddWordAndProcessRules(SearchItem si, String newword, boolean recursive)
  {
    if (newword.length() == 0)
      return;
    
    String newwordLower = newword.toLowerCase();
    // Words are compared ignoring case. Returning on a duplicate also ends cycles, such as a
    // synonym group leading back to a word already added.
    int nSrc = si.words.size();
    for (int i=0; i<nSrc; i++) {
      if (newwordLower.equals(((SearchWord) si.words.elementAt(i)).word.toLowerCase()))
        return;
    }
    
    SearchWord sw = new SearchWord(newword);
    if (sw == null)
      return;
    si.words.addElement(sw);
    
    if (! recursive)
      return;
    
    String ending;
    Rule r;
    int lword = newword.length();
    if (lword <= 1)
      return;
    
    char lastChar = newwordLower.charAt(lword - 1);
    int nRules = numRules;
    for (int iRule = 0; iRule < nRules; iRule++) {
      r = (Rule) rules.elementAt(iRule);
      switch (r.type) {
        case Rule.RULE_STEM:
          if (r.numTokens < 2)
            break;
          // Token 0 is the ending to match, and tokens 1 onward are the endings to attach. An
          // empty match ending applies to every word, adding forms without further rule
          // processing.
          ending = (String) r.tokens.elementAt(0);
          int le = ending.length();
          if (le == 0) {
            r.AddStems(this, si, newword, false);
            break;
          }
          char c1 = ending.charAt(0);
          // A lone '#' matches a word ending in a consonant, and a lone '$' matches one ending in
          // a vowel. That letter is cut off and passed to AddStems, which puts it in place of a
          // leading '#' or '$'.
          if ( c1 == '#' ) {
            if ( (le == 1) && CharSet.IsConsonant(lastChar))
              r.AddStems(this, si, newword.substring(0, lword - 1), false, lastChar);
            break;
          }
          if (c1 == '$' ) {
            if ( (le == 1) && CharSet.IsVowel(lastChar))
              r.AddStems(this, si, newword.substring(0, lword - 1), false, lastChar);
            break;
          }
          // For example, rule "*ing,*ed" on "walking" strips "ing" and adds "walked", which again
          // goes through all rules.
          if (newwordLower.endsWith(ending))
            r.AddStems(this, si, newword.substring(0, newword.length() - ending.length()), true);
          break;
        case Rule.RULE_SYNONYM:
          // Each other member of a synonym group containing the word is added and expanded.
          for (int i = 0; i < r.numTokens; i++) {
            String s = (String) r.tokens.elementAt(i);
            if (s.equals(newwordLower)) {
              for (int j = 0; j < r.numTokens; j++) {
                if (j == i)
                  continue;
                String t = (String) r.tokens.elementAt(j);
                AddWordAndProcessRules(si, t, true);
              }
            }
          }
          break;
        case Rule.RULE_SPELLING:
          if (r.numTokens < 2)
            break;
          String fromWord = (String) r.tokens.elementAt(0);
          if (fromWord.equals(newwordLower))
            AddWordAndProcessRules(si, (String) r.tokens.elementAt(1), true);
          break;
      }
    }
  }
  
  public void forgetAllRules() {
    rules = null;
    numRules = 0;
    languageCode = countryCode = description = null;
  }
  
  /**
   * Opens urlHostDirectory itself, and filename is only recorded. A header of "1" means plain text
   * lines, while "2" means strings read by VirtualDbFile.ReadString until EOFException. Any other
   * header leaves no rules.
   */
  public void ReadRules(java.net.URL urlHostDirectory, String filename) {
    FileName = filename;
    rules = new Vector();
    numRules = 0;
    languageCode = countryCode = description = null;
    java.io.InputStream is = null;
    try {
      if (urlHostDirectory == null)
        return;
      is = urlHostDirectory.openStream();
      java.io.DataInputStream txtStream = new java.io.DataInputStream(is);
      String line;
      if ((line = txtStream.readLine()) != null) {
        line = line.trim();
        if (line.equals("1")) {
            while(true) {
                line = txtStream.readLine();
                if (line == null) {
                    is.close();
                    numRules = rules.size();
                    return;
                }
                MakeLineIntoRule(line);
            }
        }
        else if (line.equals("2")) {
            try {
                while(true) {
                    line = VirtualDbFile.ReadString(is, true);
                    MakeLineIntoRule(line);
                }
            }
            catch (java.io.EOFException e) {
            }
        }
      }
      is.close();
      numRules = rules.size();
    }
    catch (Exception e) {
      e.printStackTrace();
      try { if (is != null) is.close(); } catch (Exception e2) {}
    }
  }
  
  private boolean ProcessLine(String line) {
    // A '*' marks a stem rule with comma-separated tokens, and a '>' marks a spelling rule split
    // on '>'. A line with neither is a comma-separated synonym group, and a line with both is
    // rejected.
    boolean stem_rule = (line.indexOf('*') != -1);
    int type = Rule.RULE_SYNONYM;
    String substr = ",";
    if (stem_rule)
      type = Rule.RULE_STEM;
    if (line.indexOf('>') != -1) {
      if (stem_rule)
        return false;
      type = Rule.RULE_SPELLING;
      substr = ">";
    }
    Vector tokens;
    String s;
    if ((tokens = new Vector()) == null)
      return false;
    PHDStringTokenizer st;
    if ((st = new PHDStringTokenizer(line, substr, true)) == null)
      return false;
    while (st.hasMoreTokens()) {
      s = st.nextToken();
      if (s == null)
        break;
      if (s.length() == 0)
        continue;
      // Each stem token must be one leading '*' followed by text. The '*' is stripped, and unlike
      // other tokens the text is not lowercased.
      if (stem_rule)
        if ( (s.charAt(0) != '*') || (s.indexOf('*', 1) != -1) )
          return false;
        else
          tokens.addElement(s.substring(1));
      else
        tokens.addElement(CharSet.ToUnicodeLowerCase(s));
    }
    if (tokens.size() > 0) {
      Rule r = new Rule(type, tokens);
      rules.addElement(r);
    }
    return true;
  }
  
  private void MakeLineIntoRule(String line) {
    int length = line.length();
    if (length == 0)
      /* ignore blank lines */;
    else if (languageCode == null) {
      // The first non-blank line gives the language from its first two characters and the country
      // from characters 3 to 5, so "en_GB" gives "en" and "GB".
      languageCode = line.substring(0, 2).toLowerCase();
      if (line.length() >= 5)
        countryCode = line.substring(3, 5).toUpperCase();
      else
        countryCode = "";
    }
    else if (description == null)
      description = line;
    else if (! ProcessLine(line))
      System.err.println("Bad rule/No memory: " + line);
  }
} // End of class RuleSet
