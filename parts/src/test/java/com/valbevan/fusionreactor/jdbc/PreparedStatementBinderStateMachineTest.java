package com.valbevan.fusionreactor.jdbc;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The binder that shows a prepared statement with its bound values: each placeholder takes the value of its position,
 * a question mark inside a string or a comment is not a placeholder.
 */
public class PreparedStatementBinderStateMachineTest {

    /** Binds values to positions 1, 2, ...; a null leaves that position unbound. */
    private static String bind(String sql, Object... values) {
        Map<Integer, Object> bindings = new HashMap<Integer, Object>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                bindings.put(i + 1, values[i]);
            }
        }
        return new PreparedStatementBinderStateMachine(sql, bindings).process();
    }

    @Test
    public void questionMarksInsideQuotesAreNotPlaceholders() {
        assertEquals("select * from t where a = 1 and b = '?' and c = 'x'",
            bind("select * from t where a = ? and b = '?' and c = ?", "1", "'x'"));
        assertEquals("an escaped (doubled) quote does not end the string",
            "where name = 'it''s ?' and id = 7", bind("where name = 'it''s ?' and id = ?", "7"));
        assertEquals("-- inside a string starts no comment", "where '--' = 1 and b = 2", bind("where '--' = ? and b = ?", "1", "2"));
    }

    @Test
    public void questionMarksInsideCommentsAreNotPlaceholders() {
        assertEquals("select a -- why?\n, b /* is ? here /* nested ? */ still? */ from t where x = c",
            bind("select ? -- why?\n, ? /* is ? here /* nested ? */ still? */ from t where x = ?", "a", "b", "c"));
        assertEquals("a '*' right after a closing */ opens no new comment", "select 2 /* x */*a from t",
            bind("select 2 /* x */*? from t", "a"));
        assertEquals("/* inside a line comment opens no block comment", "select 1 -- /* \nwhere y = a",
            bind("select 1 -- /* \nwhere y = ?", "a"));
        assertEquals("an apostrophe inside a comment starts no string", "select * from t -- user's rows\nwhere id = 7 /* don't */ and b = 8",
            bind("select * from t -- user's rows\nwhere id = ? /* don't */ and b = ?", "7", "8"));
    }

    @Test
    public void unboundPositionsKeepTheirPlaceholderAndExtraValuesAreUnused() {
        assertEquals("a = 1 and b = ? and c = 3", bind("a = ? and b = ? and c = ?", "1", null, "3"));
        assertEquals("a = 1", bind("a = ?", "1", "2"));
        assertEquals("select 1", bind("select 1", "1"));
    }
}
