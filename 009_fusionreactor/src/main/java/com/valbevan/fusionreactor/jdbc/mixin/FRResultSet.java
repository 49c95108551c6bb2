/*
 * Wraps a driver result set to watch how far its cursor travels. Each advance checks for a pending
 * Crash Protection kill, enforces the connection's row limit, and logs a one-time notification and
 * periodic reminders. close() records the highest row reached on the metric, passes the metric to
 * the metadata for logging, and deregisters this result set from its statement.
 */
package com.valbevan.fusionreactor.jdbc.mixin;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.fusionreactor.jdbc.JDBCLogger;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.jdbc.JDBCUtils;

import java.mixins.fusionreactor.api.jdbc.IFRResultSet;
import java.mixins.fusionreactor.api.jdbc.IFRStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FRResultSet implements IFRResultSet {
  private final FRConnectionMetaData metaData;
  private final JDBCMetricHolder metric;
  private IFRStatement statement;
  private final ResultSet resultSet;
  /**
   * Highest row ever reached. Unlike row, it does not fall when the cursor moves backwards, and it
   * is the value recorded on close.
   */
  private long rowHighWaterMark = 0;
  private long row = 0;
  private boolean closed = false;
  private boolean haveNotified;

  public FRResultSet(FRConnectionMetaData metaData, JDBCMetricHolder metricHolder, IFRStatement statement,
      ResultSet resultSet) {
    this.metaData = metaData;
    this.metric = metricHolder;
    this.statement = statement;
    this.resultSet = resultSet;
  }

  @Override
  public boolean advanceCursorAndLogIncrementRow(long increment) throws SQLException {
    // Relative move: from row 10, an increment of 5 advances to row 15.
    return advanceCursorAndLog(row + increment);
  }

  @Override
  public boolean advanceCursorAndLog(long newCursorPos) throws SQLException {
    rowHighWaterMark = newCursorPos > rowHighWaterMark ? newCursorPos : rowHighWaterMark;
    long oldCursorPos = row;
    row = newCursorPos;

    ETransactionStatus status = metric.getStatus();
    // A pending kill on this metric or on its master transaction marks the metric KILLED and
    // aborts the fetch with an SQLException.
    boolean killstatus =
        status == ETransactionStatus.KILL_PENDING || (metric.getMasterTransaction() != null && metric
            .getMasterTransaction().getStatus() == ETransactionStatus.KILL_PENDING);

    if (killstatus) {
      metric._setStatus(ETransactionStatus.KILLED);
      throw JDBCUtils.generateSQLException(
          8,
          "Crash Protection kill pending for this transaction.");
    }

    long rowlimit = this.metaData.getRowlimit();

    // With a row limit of 100, moving to row 101 flags the limiter, restores row and the
    // high-water mark to the previous position, and returns false so the caller stops fetching.
    if (rowlimit != FRConnectionMetaData.DISABLED) { // 0 == disabled
      if (row > rowlimit) {
        metric.setRowLimiterActivated(true);

        // make sure we dont log these - loop back the high water mark
        row = oldCursorPos;
        rowHighWaterMark = oldCursorPos;

        return false;
      }
    }

    long notifyAfter = this.metaData.getNotifyAfter();

    // The notification fires once, at the first position at or past notifyAfter, even if the
    // cursor jumps over that exact row.
    if (notifyAfter != 0) {
      if (row >= notifyAfter) {
        if (!haveNotified) {
          // we have not notified yet
          // as we have been given a positive notice after rows amount, stick a notification into the log
          JDBCLogger.logNotification(notifyAfter, this.metric);
          haveNotified = true;
        }

        long remindAfter = this.metaData.getRemindAfter();

        if (remindAfter != 0) {
          if (row > notifyAfter) {
            // With notifyAfter 50 and remindAfter 25, reminders fire at rows 75, 100 and so on.
            // Row 50 gets only the notification.
            if (row % remindAfter == 0) {
              JDBCLogger.logReminder(remindAfter, row, this.metric);
            }
          }
        }
      }
    }

    return true;
  }

  @Override
  public void close() {
    try {
      // The closed flag makes repeated close() calls skip metric updates and logging.
      if (!closed) {
        // When the metric delays its close and is not finished, it is closed here first and its
        // end time is used. Otherwise the current time is used.
        if (this.metric.delayTransactionClose() && !metric.isFinished()) {
          this.metric.close();
          this.metric.updateRowAggragateValues(metric.getEndTime(), rowHighWaterMark);
        } else {
          this.metric.updateRowAggragateValues(System.currentTimeMillis(), rowHighWaterMark);
        }
        metaData.handle(metric);
      }
    } finally {
      // Runs in finally so the statement is released even if updating or logging the metric
      // throws. Clearing the reference means deregistration happens only once.
      if (statement != null) {
        statement.deregisterResultSet(resultSet);
        statement = null;
      }
      closed = true;
    }
  }

}
