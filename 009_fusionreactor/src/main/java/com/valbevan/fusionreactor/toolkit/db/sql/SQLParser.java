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

public class SQLParser {

    /**
     * Parse a SQL string and return the parsed result.
     */
    public static SQLParseResult parseSql(String sql, ParseResult connectionString) {
        // The table and command are detected independently on the trimmed text. The connection
        // result is not used.
        String table = findTable(sql.trim());
        String command = detectSqlCommand(sql.trim());
        return new SQLParseResult(table, command);
    }

    /**
     * Detect the command of the SQL query
     */
    public static String detectSqlCommand(String statement) {
        // A null statement counts as "other".
        if (statement == null) {
            return "other";
        }

        // Text starting with "[[" is treated as a batch, and "{call" in any case as a call,
        // without tokenizing.
        if (statement.startsWith("[[")) {
            return "batch";
        }
        if (statement.regionMatches(true, 0, "{call", 0, 5)) {
            return "call";
        }

        SQLTokenizer sqlTokenizer = new SQLTokenizer(statement);
        try {
            SQLToken token = sqlTokenizer.next();

            // Only the first non-whitespace token decides the command. Anything outside
            // ALLOWED_COMMANDS becomes "other".
            while (token.getType() != SQLTokenType.END) {
                if (token.getType() == SQLTokenType.WHITESPACE) {
                    token = sqlTokenizer.next();
                } else {
                    String s = token.getSqlString().toLowerCase();
                    return isAllowed(s);
                }
            }
            return "other";
        } catch (EOFException e) {
            return "other";
        }
    }

    private static final Set<String> ALLOWED_COMMANDS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("select", "insert", "update", "delete", "create", "drop", "alter", "with", "call")
    ));

    private static String isAllowed(String sql) {
        if (ALLOWED_COMMANDS.contains(sql)) {
            return sql;
        } else {
            return "other";
        }
    }

    /**
     * The words we check when looking for the first key word
     */
    private static final String[] KEY_WORDS = new String[]{"from", "into", "table", "create sequence", "drop sequence", "drop procedure", "call", "create procedure", "delete", "update", "use"};

    /**
     * Find the table in a SQL statement
     *
     * @param statement the sql to search
     * @return the table if we found one
     */
    static String findTable(String statement) {
        String lowerCase = statement.toLowerCase();

        // For insert and update statements the target table follows "into" or "update", so that
        // key word is tried before the others.
        String command = detectSqlCommand(statement);
        List<String> keyWords = new ArrayList<String>(Arrays.asList(KEY_WORDS));
        if ("insert".equals(command)) {
            keyWords.add(0, "into");
        } else if ("update".equals(command)) {
            keyWords.add(0, "update");
        }

        for (String key_word : keyWords) {
            // This is a plain substring test, so a keyword inside another word, such as "from" in
            // "fromage", also matches.
            if (lowerCase.contains(key_word)) {
                // if blank
                // or we bailed on purpose
                String s = wordAfter(key_word, lowerCase);
                // A missing word and an empty word both give "unknown". A word made only of junk
                // characters gives "" after quote trimming.
                if (s == null || s.isEmpty()) {
                    return "unknown";
                }
                return trimQuotes(s);
            }
        }

        // we found nothing
        return null;
    }

    /**
     * These characters are removed from both ends of a table name, e.g. "`db`.`t`" becomes
     * "db`.`t".
     */
    private static final List<Character> JUNK =
            Arrays.asList('\'', '\"', '`', '.', '[', ']');

    /**
     * Trim all cases of quoted strings from the given String.
     *
     * @param s the string to trim
     * @return new non quoted string
     */
    static String trimQuotes(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // handle start trims. this is done as a sub call as recursive since this
        // may be longer for repeating removes.
        String startTrimmed = trimStart(s);

        if (startTrimmed.isEmpty()) {
            return "";
        }

        // handle end trims. this is done as a sub call as recursive since this
        // may be longer for repeating removes.
        return trimEnd(startTrimmed);
    }

    private static String trimEnd(String s) {
        // The caller passes a non-empty string, and trimStart never leaves a string that is
        // entirely junk, so this recursion cannot reach empty.
        char last = s.charAt(s.length() - 1);
        if (JUNK.contains(last)) {

            // recursive
            return trimEnd(s.substring(0, s.length() - 1));
        } else {
            return s;
        }
    }

    private static String trimStart(String s) {
        char first = s.charAt(0);
        if (JUNK.contains(first)) {
            if (s.length() == 1) {
                return "";
            }

            // recursive
            return trimStart(s.substring(1));
        } else {
            return s;
        }
    }

    /**
     * Find the first word that appears after the given indicator.
     * <p>
     * If we find '(' we return subquery rather than the word after
     *
     * @param from      the key word to search after
     * @param statement the sql to search
     * @return the word after the key word, or unknown if none was found
     */
    static String wordAfter(String from, String statement) {
        // Searches from the first occurrence of the keyword, and this matches the lowercase text
        // that findTable passes in.
        int fromIndex = statement.indexOf(from);
        int indexAfter = fromIndex + from.length();

        String textAfter = statement.substring(indexAfter);
        StringBuilder builder = new StringBuilder();


        SQLTokenizer sqlTokenizer = new SQLTokenizer(textAfter);
        SQLToken token = null;
        try {
            token = sqlTokenizer.next();

            while (token.getType() != SQLTokenType.END) {
                // A "(" before any name has been collected means a subquery follows the keyword.
                if (token.getType() == SQLTokenType.OPERATOR && token.getSqlString().equals("(") && builder.length() == 0) {
                    return "subquery";
                }
                if (token.getType() == SQLTokenType.WHITESPACE) {
                    token = sqlTokenizer.next();
                } else if (token.getType() == SQLTokenType.OPERATOR && !token.getSqlString().equals(".")) {
                    break;
                } else {
                    if (token.getSqlString().startsWith("[") || token.getSqlString().startsWith("`")) {
                        // this is an quoted table or column
                        // the parser takes the start quote as an operator meaning next will be the same as current
                        SQLToken next = sqlTokenizer.next();
                        // A quoted identifier may tokenize as an operator, then the name, then a
                        // closing operator. Followed by an operator it is kept and the loop goes on
                        // from that operator, and a following space returns the quoted token alone.
                        if (next != null && next.getType() == SQLTokenType.OPERATOR) {
                            // most likely this is actually the close of the quote
                            // so, we should cycle and check the type
                            builder.append(token.getSqlString());
                            token = next;
                            continue;
                        } else if (next != null && next.getType() == SQLTokenType.WHITESPACE) {
                            return token.getSqlString();
                        }
                    }

                    // append to the result
                    builder.append(token.getSqlString());
                    // cycle
                    token = sqlTokenizer.next();

                    // The first whitespace after collecting part of a name ends it.
                    if (token.getType() == SQLTokenType.WHITESPACE) {
                        return builder.toString();
                    }
                }
            }

            if (builder.length() == 0) {
                return "unknown";
            }
        } catch (Exception e) {
            if (builder.length() == 0) {
                return "unknown";
            } else {
                return builder.toString();
            }
        }

        if (builder.length() == 0) {
            return "unknown";
        }
        return builder.toString();
    }
}
