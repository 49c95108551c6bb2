/*
 * Builds one template-timing record from a RowSet row or from a Map of AMF columns, and counts it
 * as a single instance. Start time, end time and template name are read in separate try blocks, so
 * one failed read leaves the others intact. A failed time becomes 0, and a failed name becomes an
 * error message.
 */
package com.valbevan.fusionreactor.flex.dao;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.RowSet;

public class Template {

  public Template(RowSet rs) {
    try {
      starttime = rs.getLong(DebugService.cfmlDebugColumnStarttime);
    } catch (SQLException e) {
      starttime = 0;
      e.printStackTrace();
    }
    // With one instance, the average and total times are the same. For example, a start of 500 and
    // an end of 800 give avgtime 300 and totaltime 300.
    totalinstances = 1;
    try {
      endtime = rs.getLong(DebugService.cfmlDebugColumnEndtime);
    } catch (SQLException e) {
      endtime = 0;
      e.printStackTrace();
    }
    // If either time read failed, its 0 still enters this subtraction. A failed start of 0 with an
    // end of 800 gives 800.
    avgtime = endtime - starttime;
    totaltime = avgtime;
    try {
      template = rs.getString(DebugService.cfmlDebugColumnTemplate);
    } catch (SQLException e) {
      template = "An Internal Error Occurred";
      e.printStackTrace();
    }
  }

  public Template(Map rs) {
    try {
      starttime = ((Long) rs.get(DebugService.amfDebugColumnStartTime))
          .longValue();
    } catch (Exception e) {
      starttime = 0;
      e.printStackTrace();
    }
    totalinstances = 1;
    try {
      endtime = ((Long) rs.get(DebugService.amfDebugColumnEndTime)).longValue();
    } catch (Exception e) {
      endtime = 0;
      e.printStackTrace();
    }
    avgtime = endtime - starttime;
    totaltime = avgtime;
    try {
      // A missing key yields null without an exception, because casting null succeeds. Only a
      // value that is not a String reaches the catch.
      template = (String) rs.get(DebugService.amfDebugColumnTemplate);
    } catch (Exception e) {
      template = "An Internal Error Occurred";
      e.printStackTrace();
    }
  }

  public long getAvgtime() {
    return avgtime;
  }

  public void setAvgtime(long avgtime) {
    this.avgtime = avgtime;
  }

  public long getEndtime() {
    return endtime;
  }

  public void setEndtime(long endtime) {
    this.endtime = endtime;
  }

  public long getStarttime() {
    return starttime;
  }

  public void setStarttime(long starttime) {
    this.starttime = starttime;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public long getTotalinstances() {
    return totalinstances;
  }

  public void setTotalinstances(long totalinstances) {
    this.totalinstances = totalinstances;
  }

  public long getTotaltime() {
    return totaltime;
  }

  public void setTotaltime(long totaltime) {
    this.totaltime = totaltime;
  }

  long avgtime;

  long endtime;

  long starttime;

  String template;

  long totalinstances;

  long totaltime;

}
