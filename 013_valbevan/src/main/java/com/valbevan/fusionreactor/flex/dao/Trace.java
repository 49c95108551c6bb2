/*
 * Builds one trace-message record, holding end time, message, priority and delta, from a RowSet
 * row or a Map of AMF columns. Any failed read resets all four fields to placeholders instead of
 * passing the error on.
 */
package com.valbevan.fusionreactor.flex.dao;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.RowSet;

public class Trace {

  public Trace(RowSet rs) {
    try {
      endtime = rs.getLong(DebugService.cfmlDebugColumnEndtime);
      message = rs.getString(DebugService.cfmlDebugColumnMessage);
      // delta is set to the fixed value 20 on every successful read and is never taken from the
      // source. The catch sets it to 0.
      delta = 20;
      priority = rs.getString(DebugService.cfmlDebugColumnPriority);
    } catch (SQLException e) {
      delta = 0;
      endtime = 0;
      message = "An Internal Error Occurred";
      priority = "";
      e.printStackTrace();
    }
  }

  /**
   * Exception is caught, not just SQLException. A missing end time (null unboxed by longValue) or
   * a value of the wrong type therefore ends in the placeholder path.
   */
  public Trace(Map rs) {
    try {
      endtime = ((Long) rs.get(DebugService.amfDebugColumnEndTime))
          .longValue();
      message = (String) rs.get(DebugService.amfDebugColumnMessage);
      delta = 20;
      priority = (String) rs.get(DebugService.amfDebugColumnPriority);
    } catch (Exception e) {
      delta = 0;
      endtime = 0;
      message = "An Internal Error Occurred";
      priority = "";
      e.printStackTrace();
    }
  }

  public long getDelta() {
    return delta;
  }

  public void setDelta(long delta) {
    this.delta = delta;
  }

  public long getEndtime() {
    return endtime;
  }

  public void setEndtime(long endtime) {
    this.endtime = endtime;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getPriority() {
    return priority;
  }

  public void setPriority(String priority) {
    this.priority = priority;
  }

  long delta;

  long endtime;

  String message;

  String priority;

}
