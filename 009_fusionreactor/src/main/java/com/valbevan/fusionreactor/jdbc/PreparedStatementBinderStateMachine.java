package com.valbevan.fusionreactor.jdbc;

import java.util.Map;

public final class PreparedStatementBinderStateMachine {

    private final String               statement;
    private final Map<Integer, Object> bindings;

    public PreparedStatementBinderStateMachine(String statement, Map<Integer, Object> bindings) {
        this.statement = statement;
        this.bindings = bindings;
    }

    /**
     * Example: "a = ? AND b = '?' AND c = ?" with bindings {1: 5} gives "a = 5 AND b = '?' AND c =
     * ?". The quoted mark is copied and not counted, and index 2 has no binding, so it stays '?'.
     */
    public final String process() {
        StringBuffer output = new StringBuffer();
        int currentBindingIndex = 1;

        for (int i = 0; i < statement.length(); i++) {
            char currentChar = statement.charAt(i);
            if (updateAndCheck(currentChar)) {
                if (!bindings.containsKey(currentBindingIndex)) {
                    output.append('?');
                } else {
                    // StringBuffer.append(Object) uses String.valueOf, so a null value that is
                    // present in the map prints as "null". Values are appended as they are, with
                    // no SQL quoting added.
                    output.append(bindings.get(currentBindingIndex));
                }
                currentBindingIndex++;
            } else {
                output.append(currentChar);
            }
        }

        return output.toString();
    }

    /**
     * Starting as a space means the first character can never pair with an earlier '/', '*' or
     * '-'.
     */
    char    lastchar              = ' ';
    boolean firstPass             = true;
    boolean S_ESCAPING            = false;
    boolean S_QUOTING             = false;
    boolean S_SINGLE_LINE_COMMENT = false;

    /**
     * This is the nesting depth of block comments, not a flag; zero means outside every block
     * comment.
     */
    int     S_MULTI_LINE_COMMENT_LEVEL     = 0;
    boolean S_LAST_CHARACTER_CLOSED_MULTILINE = false;

    private void reset() {
        S_ESCAPING = false;
        S_QUOTING = false;
        S_SINGLE_LINE_COMMENT = false;
        S_MULTI_LINE_COMMENT_LEVEL = 0;
        S_LAST_CHARACTER_CLOSED_MULTILINE = false;
    }


    private boolean updateAndCheck(char c) {
        char temp = c;
        switch (temp) {
                /* updates for allowed escaping */
            case '\n':
                // A newline ends a line comment, so a '?' on the next line counts again.
                if (S_ESCAPING || S_SINGLE_LINE_COMMENT) {
                    S_ESCAPING = false;
                    //Single line comments don't last past the current line either.
                    S_SINGLE_LINE_COMMENT = false;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
            case '\'':
                // Each quote outside a comment flips the state, so a doubled quote '' toggles twice
                // and leaves quoting unchanged; an apostrophe inside a comment starts no string.
                if (!S_SINGLE_LINE_COMMENT && S_MULTI_LINE_COMMENT_LEVEL == 0) {
                    S_QUOTING = !S_QUOTING;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;

                /* updates for multiline comments */
            case '*':
                if (lastchar == '/' && !S_QUOTING && !S_SINGLE_LINE_COMMENT && !S_LAST_CHARACTER_CLOSED_MULTILINE) {
                    S_MULTI_LINE_COMMENT_LEVEL++;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
            case '/':
                if (lastchar == '*' && !S_QUOTING && !S_SINGLE_LINE_COMMENT) {
                    S_MULTI_LINE_COMMENT_LEVEL = Math.max(S_MULTI_LINE_COMMENT_LEVEL - 1, 0);
                    S_LAST_CHARACTER_CLOSED_MULTILINE = true;
                } else {
                    S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                }
                break;

                /* updates for single line comments */
            case '-':
                // The second '-' of "--" starts a line comment, but only outside quotes and block
                // comments.
                if (lastchar == '-' && !S_QUOTING && S_MULTI_LINE_COMMENT_LEVEL == 0) {
                    S_SINGLE_LINE_COMMENT = true;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
            default:
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
        }

        lastchar = temp;
        firstPass = false;

        // A '?' falls to the default branch, so it is judged only by the state that earlier
        // characters built.
        return temp == '?' &&
               !S_SINGLE_LINE_COMMENT &&
               !S_ESCAPING &&
               !S_QUOTING &&
               S_MULTI_LINE_COMMENT_LEVEL <= 0;
    }


}
