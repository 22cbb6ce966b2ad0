/*
 * Holds one parsed rule as a type plus its tokens. For stem rules, it makes word forms by
 * attaching each replacement ending to a stem and handing each form back to the RuleSet.
 */
package COM.sydaren.spy;

import java.util.Vector;

public class Rule {
  static final int RULE_STEM = 1;
  static final int RULE_SYNONYM = 2;
  static final int RULE_SPELLING = 3;
  
  int type;
  Vector tokens;
  int numTokens;
  
  Rule(int type, Vector tokens) {
    this.type = type;
    this.tokens = tokens;
    numTokens = this.tokens.size();
  }
  
  void AddStems(RuleSet rules, SearchItem si, String stem, boolean recursive) {
    AddStems(rules, si, stem, recursive, '\0');
  }

  void AddStems(RuleSet rules, SearchItem si, String stem, boolean recursive, char consonantOrVowel)
  {
    // An empty or one-letter stem gives no useful word forms, so it is skipped.
    if (stem.length() <= 1 )
      return;
      
    String ending;

    for (int i = 1; i < numTokens; i++) {
      ending = (String) tokens.elementAt(i);
      // A leading '#' or '$' is replaced by the character the caller cut off. For example, stem
      // "sto" with removed 'p' and ending "#ing" gives "stoping". A bare one-character ending is
      // kept as is.
      if (ending.length() > 1
        && consonantOrVowel != '\0')
      {
        char c = ending.charAt(0);
        if ((c == '#') || (c == '$'))
          ending = consonantOrVowel + ending.substring(1);
      }
      rules.AddWordAndProcessRules(si, stem + ending, recursive);
    }
  }
} // End of class Rule
