package com.valbevan.fusionreactor.jdbc;

import java.util.Map;

/**
 * State machine for binding parameters. This handles detecting and ignoring quoted values.
 */
final class PreparedStatementBinderStateMachine {

    private final String statement;

    private final Map<Integer, Object> bindings;

    /**
     * Create a state machine to process a given statement.
     *
     * @param statement
     *            the statement to process
     * @param bindings
     *            the bindings of the parameters
     */
    public PreparedStatementBinderStateMachine(String statement, Map<Integer, Object> bindings) {
        this.statement = statement;
        this.bindings = bindings;
    }

    public final String process() {
        StringBuffer output = new StringBuffer();
        int currentBindingIndex = 1;

        for (int i = 0; i < statement.length(); i++) {
            char c = statement.charAt(i);
            // if updateAndCheck true then we have a parameter
            if (updateAndCheck(c)) {
                // if we have a binding place it in else replace with '?'
                if (!bindings.containsKey(currentBindingIndex)) {
                    output.append('?');
                } else {
                    output.append(bindings.get(currentBindingIndex));
                }
                // increment param counter
                currentBindingIndex++;
            } else {
                // otherwise just add the char
                output.append(c);
            }
        }

        return output.toString();
    }

    // Finite state machine to look for all parameter state

    /** Track last character seen for checking comment. */
    char lastchar = ' ';
    /** Whether no character has been processed yet. */
    boolean firstPass = true;
    /** Are we currently escaping */
    boolean S_ESCAPING = false;
    /** Are we currently quoting */
    boolean S_QUOTING = false;
    /** Are we currently in a single line comment. */
    boolean S_SINGLE_LINE_COMMENT = false;
    /** If >0, we are currently in a multiline comment. */
    int S_MULTI_LINE_COMMENT_LEVEL = 0;
    /** If true, the last character was the end of a multiline comment. */
    boolean S_LAST_CHARACTER_CLOSED_MULTILINE = false;

    /**
     * Reset state to start.
     */
    private void reset() {
        S_ESCAPING = false;
        S_QUOTING = false;
        S_SINGLE_LINE_COMMENT = false;
        S_MULTI_LINE_COMMENT_LEVEL = 0;
        S_LAST_CHARACTER_CLOSED_MULTILINE = false;
    }

    private boolean updateAndCheck(char c) {
        // update FSM
        switch (c) {
            case '\'':
                S_QUOTING = !S_QUOTING;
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
            case '*':
                if (lastchar == '/' && !S_QUOTING && !S_SINGLE_LINE_COMMENT && !S_LAST_CHARACTER_CLOSED_MULTILINE) {
                    S_MULTI_LINE_COMMENT_LEVEL++;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
            case '-':
                if (lastchar == '-' && !S_QUOTING && S_MULTI_LINE_COMMENT_LEVEL == 0) {
                    S_SINGLE_LINE_COMMENT = true;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
            case '\n':
                if (S_ESCAPING || S_SINGLE_LINE_COMMENT) {
                    S_ESCAPING = false;
                    S_SINGLE_LINE_COMMENT = false;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
            default:
                // no op
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                break;
        }
        lastchar = c;
        firstPass = false;
        // Check params
        return (c == '?' && !S_SINGLE_LINE_COMMENT && !S_ESCAPING && !S_QUOTING && S_MULTI_LINE_COMMENT_LEVEL <= 0);
    }
}
