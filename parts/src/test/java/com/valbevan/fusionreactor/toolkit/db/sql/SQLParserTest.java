package com.valbevan.fusionreactor.toolkit.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The SQL reading that gives every JDBC request its command (the sub flavour) and its table.
 */
public class SQLParserTest {

    private static String table(String sql) {
        return SQLParser.parseSql(sql, null).getTableName();
    }

    @Test
    public void commandIsTheFirstKeywordOrBatchCallAndOther() {
        assertEquals("select", SQLParser.detectSqlCommand("  SELECT id FROM orders"));
        assertEquals("with", SQLParser.detectSqlCommand("WITH x AS (select 1) select * from x"));
        assertEquals("update", SQLParser.parseSql("\n update accounts set x=1", null).getCommand());
        assertEquals("batch", SQLParser.detectSqlCommand("[[insert into a values (1)]][[insert into a values (2)]]"));
        assertEquals("call", SQLParser.detectSqlCommand("{CALL proc(?)}"));
        assertEquals("other", SQLParser.detectSqlCommand("explain select 1"));
        assertEquals("other", SQLParser.detectSqlCommand(""));
        assertEquals("other", SQLParser.detectSqlCommand(null));
    }

    @Test
    public void tableIsTheNameAfterTheFirstKeyword() {
        assertEquals("orders", table("select * from orders where id = 1"));
        assertEquals("sales.orders", table("  SELECT id FROM Sales.Orders o WHERE o.id=?"));
        assertEquals("audit_log", table("insert into audit_log (a) values (1)"));
        assertEquals("accounts", table("UPDATE accounts SET x=1"));
        assertEquals("carts", table("delete from carts where id=2"));
        assertEquals("t1", table("create table t1 (id int)"));
        assertEquals("doit", table("call doit()"));
        assertEquals("quoted", table("select * from\n\"Quoted\"\nwhere 1=1"));
        assertEquals("subquery", table("select * from (select 1) t"));
        assertNull("no keyword, no table", table("select 1"));
    }

    @Test
    public void insertAndUpdateNameTheTableTheyWrite() {
        assertEquals("archive", table("insert into archive select * from orders"));
        assertEquals("accounts", table("update accounts set x=1 where id in (select id from closed)"));
        assertEquals("audit", table("insert into `audit`(a) values (1)"));
    }
}
