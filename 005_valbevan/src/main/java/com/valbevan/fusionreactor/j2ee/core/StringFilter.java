package com.valbevan.fusionreactor.j2ee.core;

/**
 * The Class StringFilter is used within other filter systems to allow substitution of
 * strings within flat strings and structures.
 *
 */
public class StringFilter {
  /**
   * The Constant MATCH_STRATEGY_ONCE attempts to replace only the first occurrence
   * of the string to replace.
   */
  public static final int MATCH_STRATEGY_ONCE = 0;

  /**
   * The Constant MATCH_STRATEGY_ALL attempts to replace all occurrences of the
   * string to replace.
   */
  public static final int MATCH_STRATEGY_ALL = 1;

  /**
   * A field default of 1 (MATCH_STRATEGY_ALL) is always overwritten by the constructor; any int is
   * accepted, including ones decodeMatchStrategy reports as unknown.
   */
  private int matchStrategy = 1;
  private String string = null;
  private String replacement = null;
  /**
   * Starts true and no shown method changes it; it only appears in toString.
   */
  private boolean active = true;
  private boolean isRegex = false;

  /**
   * No validation is done here: a regex string is stored as given and not compiled, so a bad
   * pattern is not detected at construction.
   */
  public StringFilter(int matchStrategy, String string, String replacement, boolean isRegex) {
    this.matchStrategy = matchStrategy;
    this.string = string;
    this.replacement = replacement;
    this.isRegex = isRegex;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "Match Strategy: "
        + decodeMatchStrategy(matchStrategy)
        + ", String: "
        + string
        + ", Replacement: "
        + (replacement == null ? "None" : replacement)
        + ", is regex: "
        + isRegex
        + ", Active: "
        + active;
  }

  /**
   * Gets the match strategy.
   *
   * @return the match strategy
   */
  public int getMatchStrategy() {
    return matchStrategy;
  }

  /**
   * Sets the match strategy.
   *
   * @param matchStrategy the new match strategy
   */
  public void setMatchStrategy(int matchStrategy) {
    this.matchStrategy = matchStrategy;
  }

  /**
   * Gets the replacement.
   *
   * @return the replacement
   */
  public String getReplacement() {
    return replacement;
  }

  /**
   * Sets the replacement.
   *
   * @param replacement the new replacement
   */
  public void setReplacement(String replacement) {
    this.replacement = replacement;
  }

  /**
   * Gets the string.
   *
   * @return the string
   */
  public String getString() {
    return string;
  }

  /**
   * Sets the string.
   *
   * @param stringToReplace the new string
   */
  public void setString(String stringToReplace) {
    this.string = stringToReplace;
  }

  public static String decodeMatchStrategy(int matchStrategy) {
    switch(matchStrategy) {
      case MATCH_STRATEGY_ONCE:   return "Once";
      case MATCH_STRATEGY_ALL:    return "All";
      // Unknown values produce a descriptive text containing the number rather than throwing, e.g.
      // 5 gives "Match strategy 5 unknown.".
      default:                    return "Match strategy " + matchStrategy + " unknown.";
    }
  }

  /**
   * @return the isRegex
   */
  public boolean isRegex() {
    return isRegex;
  }

  /**
   * @param isRegex the isRegex to set
   */
  public void setRegex(boolean isRegex) {
    this.isRegex = isRegex;
  }

}
