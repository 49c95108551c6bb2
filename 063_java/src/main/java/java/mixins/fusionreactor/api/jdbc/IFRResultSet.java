package java.mixins.fusionreactor.api.jdbc;

import java.sql.SQLException;

/**
 * Tracks the rows read from one result set and enforces the row limit.
 */
public interface IFRResultSet
{
    /**
     * Moves the tracked cursor forward.
     *
     * @param increment the number of rows moved
     * @return false if the row limit stops the move
     * @throws SQLException if a kill is pending for the transaction
     */
    boolean advanceCursorAndLogIncrementRow(long increment) throws SQLException;

    /**
     * Moves the tracked cursor to a position.
     *
     * @param newCursorPos the new row position
     * @return false if the row limit stops the move
     * @throws SQLException if a kill is pending for the transaction
     */
    boolean advanceCursorAndLog(long newCursorPos) throws SQLException;

    /**
     * Ends tracking for the result set.
     */
    void close();
}
