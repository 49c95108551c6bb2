/*
 * Classifies a SQL statement by its first keyword and extracts a table name from it.
 * detectSqlCommand tokenizes with SQLTokenizer and maps the first real token onto a fixed set of
 * commands; findTable searches the lowercased text for the first keyword from an ordered list, and
 * wordAfter reads the name that follows, which trimQuotes then strips of quoting characters.
 */
package com.valbevan.fusionreactor.toolkit.db.sql;

import com.valbevan.fusionreactor.toolkit.SQLToken;
import com.valbevan.fusionreactor.toolkit.SQLTokenType;
import com.valbevan.fusionreactor.toolkit.SQLTokenizer;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLParser {

  public static SQLParseResult parseSql(String statement, ParseResult connectionString) {
    String sql = statement.trim();
    String table = findTable(sql);
    String command = detectSqlCommand(sql);
    return new SQLParseResult(table, command);
  }

  /**
   * The "[[" and "{call" checks look at the text as given, which parseSql has already trimmed;
   * otherwise the first non-whitespace token decides, so "  SELECT *" gives "select" and "merge
   * ..." gives "other".
   */
  public static String detectSqlCommand(String command) {
    if (command == null) {
      return "other";
    }
    // [[ indicates there is batch
    if (command.startsWith("[[")) {
      return "batch";
    }
    if (command.regionMatches(true, 0, "{call", 0, "{call".length())) {
      return "call";
    }

    SQLTokenizer tokenizer = new SQLTokenizer(command);
    try {
      SQLToken next = tokenizer.next();
      while (next.getType() != SQLTokenType.END) {
        if (next.getType() != SQLTokenType.WHITESPACE) {
          return isAllowed(next.getSqlString().toLowerCase());
        }
        next = tokenizer.next();
      }
      return "other";
    } catch (EOFException ignored) {
      return "other";
    }
  }

  private static final Set<String> ALLOWED_COMMANDS = Collections.unmodifiableSet(new HashSet<>(Arrays
      .asList("select", "insert", "update", "delete", "create", "drop", "alter", "with", "call")));

  private static String isAllowed(String s) {
    if (ALLOWED_COMMANDS.contains(s)) {
      return s;
    }
    return "other";
  }

  /**
   * Order matters: the first keyword found anywhere in the statement decides the table, so "from"
   * is tried before "into", "table" and the rest, except that insert and update statements try
   * "into" or "update" first.
   */
  private static final String[] KEY_WORDS = new String[]{"from", "into", "table", "create sequence", "drop sequence", "drop procedure", "call", "create procedure", "delete", "update", "use"};

  /**
   * Works on a lowercased copy, so names come back in lower case. Putting the command's own
   * keyword first matters: in "update t set a=1 from s" the update keyword yields "t", whereas
   * "from" alone would give "s". No keyword gives null; a keyword with no name after it gives
   * "unknown".
   */
  static String findTable(String sql) {
    // now lets find the table.
    String toFind = sql.toLowerCase();
    String command = detectSqlCommand(sql);
    List<String> keyWords = new ArrayList<>(Arrays.asList(KEY_WORDS));
    if ("insert".equals(command)) {
      keyWords.add(0, "into");
    } else if ("update".equals(command)) {
      keyWords.add(0, "update");
    }
    for (String keyWord: keyWords) {
      // A whole-word match, so a keyword inside another word, such as "from" in "fromage",
      // does not match.
      Matcher matcher = Pattern.compile("\\b" + Pattern.quote(keyWord) + "\\b").matcher(toFind);
      if (matcher.find()) {
        String after = wordAfter(keyWord, toFind.substring(matcher.start()));
        if (after == null || after.isEmpty()) {
          return "unknown";
        }
        return trimQuotes(after);
      }
    }
    return null;
  }

  /**
   * Stripped from both ends of a name, so "`orders`" becomes "orders".
   */
  private static final List<Character> JUNK = Arrays.asList('\'', '"', '`', '.', '[', ']');

  static String trimQuotes(String after) {
    if(after == null || after.isEmpty()){
      return "";
    }
    String value = trimStart(after);
    if(value.isEmpty()){
      return "";
    }
    return trimEnd(value);
  }

  /**
   * Needs no length check: trimStart has already left a non-junk first character, which stops the
   * recursion.
   */
  private static String trimEnd(String ending){
    if(JUNK.contains(ending.charAt(ending.length() - 1))){
      return trimEnd(ending.substring(0, ending.length() - 1));
    }
    return ending;
  }

  private static String trimStart(String starting){
    if(JUNK.contains(starting.charAt(0))){
      if(starting.length() == 1){
        return "";
      }
      return trimStart(starting.substring(1));
    }
    return starting;
  }

  /**
   * Starts after the first occurrence of the keyword and skips whitespace until a word begins. A
   * "(" before any word means a subquery; other operators end the word, but "." does not, so "from
   * dbo.orders where" gives "dbo.orders" when the tokenizer yields "." as an operator. A word ends
   * at whitespace or at the end of input; tokenizer exceptions are swallowed and the word read so
   * far, or "unknown", is returned.
   */
  static String wordAfter(String toFind, String sql) {
    int index = sql.indexOf(toFind) + toFind.length();
    sql = sql.substring(index);
    StringBuilder word = new StringBuilder();
    SQLTokenizer tokenizer = new SQLTokenizer(sql);
    SQLToken next = null;
    try {
      next = tokenizer.next();
      while (next.getType() != SQLTokenType.END) {
        if (next.getType() == SQLTokenType.OPERATOR && next.getSqlString().equals("(") && word.length() == 0) {
          return "subquery";
        }
        if (next.getType() == SQLTokenType.WHITESPACE) {
          next = tokenizer.next();
          continue;
        }
        if (next.getType() == SQLTokenType.OPERATOR && !next.getSqlString().equals(".")) {
          break;
        }
        // A bracketed or backticked token followed by whitespace is returned alone; followed by an
        // operator, it is kept and scanning continues from that operator.
        if (next.getSqlString().startsWith("[") || next.getSqlString().startsWith("`")) {
          SQLToken peek = tokenizer.next();
          if (peek != null && peek.getType() == SQLTokenType.OPERATOR) {
            word.append(next.getSqlString());
            next = peek;
            continue;
          } else if (peek != null && peek.getType() == SQLTokenType.WHITESPACE) {
            return next.getSqlString();
          }
        }
        word.append(next.getSqlString());
        next = tokenizer.next();

        // continue until white space or operator. Covers databases that use a single token, then the next is in quotes etc
        if (next.getType() == SQLTokenType.WHITESPACE) {
          return word.toString();
        }
      }
      if (word.length() == 0) {
        return "unknown";
      }
    } catch (Exception e) {
    }
    if (word.length() == 0) {
      return "unknown";
    }
    return word.toString();
  }
}
