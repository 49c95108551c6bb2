package com.valbevan.fusionreactor.flex.dao;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.RowSet;

/**
 * Timing record for one CFC method call (a TEMPLATE row whose template starts with "CFC["), seeded
 * as a single instance whose average and total both equal its own duration. Calls with the same
 * template text are grouped by {@link #getCfc()}.
 */
public class Cfc {

  public Cfc(RowSet rs) {
    try {
      starttime = rs.getLong(DebugService.cfmlDebugColumnStarttime);
    } catch (SQLException e) {
      starttime = 0;
      e.printStackTrace();
    }
    totalinstances = 1;
    try {
      endtime = rs.getLong(DebugService.cfmlDebugColumnEndtime);
    } catch (SQLException e) {
      endtime = 0;
      e.printStackTrace();
    }
    avgtime = endtime - starttime;
    totaltime = avgtime;
    try {
      cfc = rs.getString(DebugService.cfmlDebugColumnTemplate);
    } catch (SQLException e) {
      cfc = "An Internal Error Occurred";
      e.printStackTrace();
    }
  }

  public Cfc(Map rs) {
    try {
      starttime = ((Long) rs.get(DebugService.amfDebugColumnStartTime)).longValue();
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
      cfc = (String) rs.get(DebugService.amfDebugColumnTemplate);
    } catch (Exception e) {
      cfc = "An Internal Error Occurred";
      e.printStackTrace();
    }
  }

  public String getCfc() {
    return cfc;
  }

  public void setCfc(String cfc) {
    this.cfc = cfc;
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

  String cfc;

  long totalinstances;

  long totaltime;

}
