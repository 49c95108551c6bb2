package com.valbevan.fusionreactor.j2ee.core.semanticlist;

/** The data contained in this class is used to determine the result of the Include or Exclude lists that affect the
 *  way rules are applied in FusionReactor.
 *
 *  If there is something in the rule property then the rule has fired.
 *  The result property specifies whether or not this rule has passed (true|false)
 *  The listMeaning property specifies which list this was used in, either INCLUDE or EXCLUDE.
 *
 */
public class IncludeExcludeListDecision {
  /**
   * Whether the request passes the list, already adjusted for include or exclude meaning.
   */
  private boolean             result;
  /**
   * Null when the result came from a default rather than a matching rule.
   */
  private IncludeExcludeRule  rule;
  private int                 listMeaning;

  /**
   * Callers pass a null rule for defaults such as an unconfigured or empty list or no match.
   */
  public IncludeExcludeListDecision(boolean result, IncludeExcludeRule ruleThatFired, int listMeaning) {
    this.result = result;
    this.rule = ruleThatFired;
    this.listMeaning = listMeaning;
  }

  public boolean getResult()              { return result; }

  public IncludeExcludeRule getRule()     { return rule; }

  // Have any rules fired in this list?
  public boolean ruleFired()              { return rule != null; }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("IncludeExcludeDecision { Meaning: " + IncludeExcludeList.decodeType(this.listMeaning)
                        + ", Result: " + getResult()
                        + ", Rule: ");
    if (ruleFired()) {
      buf.append(getRule().toString() + " }");
    }
    else {
      buf.append("None }");
    }

    return buf.toString();
  }


}
