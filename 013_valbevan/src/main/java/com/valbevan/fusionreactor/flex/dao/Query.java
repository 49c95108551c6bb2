/*
 * Builds one query-event record, either from the current row of a RowSet or from a Map keyed by
 * the AMF column names in DebugService. Both constructors compute et as endTime minus startTime.
 * Both also join the body and the attributes into sql with " : ". A failed read stores placeholder
 * values instead of throwing, so the caller still gets an object.
 */
package com.valbevan.fusionreactor.flex.dao;

import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

import javax.sql.RowSet;

public class Query {

  String datasource;

  String queryname;

  long startTime;

  long endTime;

  /**
   * Reads the row the RowSet cursor is on, so the caller must position the cursor first. For
   * example, a start time of 1000 and an end time of 1250 give et 250.
   */
  public Query(RowSet rs) {
    try {
      datasource = rs.getString(DebugService.cfmlDebugColumnDatasource);
      queryname = rs.getString(DebugService.cfmlDebugColumnName);
      startTime = rs.getLong(DebugService.cfmlDebugColumnStarttime);
      endTime = rs.getLong(DebugService.cfmlDebugColumnEndtime);
      et = (endTime - startTime);
      sql = rs.getString(DebugService.cfmlDebugColumnBody) + " : "
          + rs.getString(DebugService.cfmlDebugColumnAttributes);
      timestamp = rs.getString(DebugService.cfmlDebugColumnTimestamp);
      recordsreturned = rs.getLong(DebugService.cfmlDebugColumnRowcount);
      type = rs.getString(DebugService.cfmlDebugColumnType);
    } catch (SQLException e) {
      datasource = "An Internal Error Occurred";
      endTime = 0;
      startTime = 0;
      et = (endTime - startTime);
      type = "";
      sql = "";
      recordsreturned = 0;
      timestamp = null;
      e.printStackTrace();
    }
  }

  /**
   * Exception is caught, not just SQLException. A missing time key (null unboxed by longValue) or
   * a value of the wrong type therefore takes the same placeholder path.
   */
  public Query(Map rs) {
    try {
      datasource = (String) rs.get(DebugService.amfDebugColumnDataSource);
      queryname = (String) rs.get(DebugService.amfDebugColumnName);
      startTime = ((Long) rs.get(DebugService.amfDebugColumnStartTime))
          .longValue();
      endTime = ((Long) rs.get(DebugService.amfDebugColumnEndTime)).longValue();
      et = (endTime - startTime);
      sql = (String) rs.get(DebugService.amfDebugColumnBody) + " : "
          + ((Vector) rs.get(DebugService.amfDebugColumnAttributes)).toString();
      // The Map carries no timestamp, so this fixed string is stored in its place.
      timestamp = "timestamp";
      // The row count arrives as an Integer and is widened to long.
      recordsreturned = ((Integer) rs.get(
          DebugService.amfDebugColumnRowCount)).longValue();
      type = (String) rs.get(DebugService.amfDebugColumnEventType);
    } catch (Exception e) {
      datasource = "An Internal Error Occurred";
      endTime = 0;
      startTime = 0;
      et = (endTime - startTime);
      type = "";
      sql = "";
      recordsreturned = 0;
      timestamp = null;
      e.printStackTrace();
    }
  }

  public String getDatasource() {
    return datasource;
  }

  public void setDatasource(String datasource) {
    this.datasource = datasource;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endtime) {
    this.endTime = endtime;
  }

  public long getEt() {
    return et;
  }

  public void setEt(long et) {
    this.et = et;
  }

  public String getNewattributes() {
    return newattributes;
  }

  public void setNewattributes(String newattributes) {
    this.newattributes = newattributes;
  }

  public String getQueryname() {
    return queryname;
  }

  public void setQueryname(String queryname) {
    this.queryname = queryname;
  }

  public long getRecordsreturned() {
    return recordsreturned;
  }

  public void setRecordsreturned(long recordsreturned) {
    this.recordsreturned = recordsreturned;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long starttime) {
    this.startTime = starttime;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Only the constructors derive et from the two times. setEt leaves the times unchanged, and
   * setStartTime and setEndTime do not recompute et.
   */
  long et;

  String timestamp;

  String sql;

  String newattributes;

  long recordsreturned;

  String type;

}
