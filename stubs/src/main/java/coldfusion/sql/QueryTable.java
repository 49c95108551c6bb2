/*
 * Stand-in for ColdFusion's coldfusion.sql.QueryTable (the ColdFusion server's query result set),
 * which is not served. Only the members that com.valbevan.fusionreactor.jdbc.coldfusion
 * .CFQueryTableResultSetSurrogate uses are declared; inside ColdFusion the real class is used. It
 * must come before the Lucee jar on the compile class path, since Lucee declares an interface of
 * the same name.
 */
package coldfusion.sql;

import java.sql.ResultSet;

/**
 * A ColdFusion query result: a result set held in memory.
 */
public abstract class QueryTable implements ResultSet {

    public QueryTable() {
    }

    /**
     * Makes this table share the data of another one.
     *
     * @param table the table to copy from
     * @param rows  the number of rows to take, -1 for all
     */
    public void makeShallowCopy(QueryTable table, int rows) {
        throw new UnsupportedOperationException("coldfusion.sql.QueryTable stand-in");
    }

    /**
     * @return the number of rows of the table
     */
    public int getRowCount() {
        throw new UnsupportedOperationException("coldfusion.sql.QueryTable stand-in");
    }
}
