package com.valbevan.fusionreactor.toolkit.db.sql;

/**
 * What {@link SQLParser#parseSql} read from a SQL statement: the table it works on and its command
 * (select, insert, update, ...).
 */
public class SQLParseResult {

    private final String tableName;
    private final String command;

    /**
     * @param tableName the table, "unknown" or "subquery", or {@code null} if none was found
     * @param command   the command, "other" if not recognised
     */
    public SQLParseResult(String tableName, String command) {
        this.tableName = tableName;
        this.command = command;
    }

    public String getTableName() {
        return tableName;
    }

    public String getCommand() {
        return command;
    }
}
