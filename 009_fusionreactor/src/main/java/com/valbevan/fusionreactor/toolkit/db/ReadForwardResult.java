package com.valbevan.fusionreactor.toolkit.db;

/**
 * Holds one step of a forward scan: the text before a delimiter, the text after it, and the
 * delimiter that matched.
 */
public class ReadForwardResult {
  private String read;
  private String remain;
  private String delimiter;

  public ReadForwardResult(String read, String remain, String delimiter) {
    this.delimiter = delimiter;
    this.read = read;
    this.remain = remain;
  }

  public String getRead() {
    return read;
  }

  public String getRemain() {
    return remain;
  }

  public String getDelimiter() {
    return delimiter;
  }

  /**
   * Attempt to read forward from {@code this} until we find the first occurrence of on of the supplied strings.
   * <p>
   * This will return an {@link ReadForwardResult} containing the portion of the {@code this} read while looking forward
   * and the remaining {@link String} after the first occurrence of the supplied tokens.
   * <p>
   * If no token is found a {@code null} object is returned.
   * <p>
   * Should a previous result exist, i.e. this is the result of a previous read it will take the remaining string of the
   * previous read and search that instead.
   *
   * @param lookFor the tokens to search for
   * @return the forward result, or {@code null} if no tokens were found
   */
  public ReadForwardResult readTill(String... lookFor) {
    return readForwardTill(getRemain(), lookFor);
  }

  /**
   * Attempt to read forward from the provided string until the first occurrence of one of the supplied strings.
   * <p>
   * This will return an {@link ReadForwardResult} containing the portion of the string read while looking forward
   * and the remaining {@link String} after the first occurrence of the supplied tokens.
   * <p>
   * If no token is found a {@code null} object is returned.
   *
   * @param str     the string to search
   * @param lookFor the tokens to search for
   * @return the forward result, or {@code null} if no tokens were found
   */
  public static ReadForwardResult readForwardTill(String str, String... lookFor) {
    int index;
    // Tokens are tried in the order given, not by where they appear in the string. With ("?", ";")
    // on "a;b?c", "?" wins and the read part is "a;b".
    for (String val : lookFor) {
      index = str.indexOf(val);
      if (index == -1) {
        continue;
      }
      final int endIndex = index + val.length() - 1;
      final String result = str.substring(0, index);
      final String remain = str.substring(endIndex + 1);
      return new ReadForwardResult(result, remain, val);
    }
    return null;
  }
}
