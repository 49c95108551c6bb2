/*
 * Summarises a group of servers, reading each member's Server object from a map keyed by Integer
 * id. The constructor runs three passes over the online members, but only when asked to and only
 * when the member list is not empty. It holds the shared server-map lock for all three. The first
 * pass finds the worst member status and each non-OK metric at its worst level. The second
 * averages and sums load, memory, CPU, JDBC and result-code figures. The third picks, for each of
 * three crash protection categories, the member whose metric fired most. Results live in fields
 * read through the getters and are never recomputed after construction.
 */
package com.valbevan.fusionreactor.commands.ec;

import com.valbevan.fusionreactor.core.BoxedInt;
import com.valbevan.fusionreactor.core.BoxedLong;
import com.valbevan.fusionreactor.metrics.CrashProtectionMetric;
import com.valbevan.fusionreactor.metrics.Metrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Group {

   int      id;

   String   name;
   /**
    * Empty until computeWorstStatus runs; that pass starts it at OK, so a group with no online
    * member reports OK.
    */
   String   worstStatus = "";
   /**
    * Member id whose status last replaced worstStatus; stays 0 when worstStatus is never replaced.
    */
   int      worstStatusSourceId;
   /**
    * Maps a metric name to a MetricStatusHolder. There is one entry per name across all members,
    * holding the worst level seen.
    */
   HashMap  allWarningOrCriticalMetrics = new HashMap();
   /**
    * Server ids. Each is boxed to Integer to look up its Server in the map given to the
    * constructor, so every id must be present there.
    */
   int[]    members;

   /**
    * The averages below cover reporting members only, meaning those online with non-null metrics.
    * They stay 0 when none report.
    */
   float    aveAverageRequestTimeMillis = (float) 0;
   float    aveRecentRequestRuntimeMillis = (float) 0;

   float    aveMemoryFree = (float) 0;
   float    aveMemoryTotal = (float) 0;
   float    aveMemoryMax = (float) 0;
   float    aveCPUTime = (float) 0;

   float    aveJDBCPerformanceAverage = (float) 0;

   /**
    * Plain sums over reporting members, added to from zero during the single aggregate pass.
    */
   long     sumCurrentRequestCount;
   long     sumCurrentRequestCountScales;
   long     sumRecentSlowPages;
   long     sumTotalRequestCount;

   /**
    * Result code mapped to a BoxedLong total, merged across reporting members.
    */
   HashMap  sumResultCodes = new HashMap();

   /**
    * Each worstCP pair holds the crash protection metric that fired most in the status period and
    * the id of its member. Both stay null when no member fired in that category.
    */
   CrashProtectionMetric   worstCPRequestQuantity = null;
   Integer                 worstCPRequestQuantitySource = null;

   CrashProtectionMetric   worstCPRuntimeTimeout = null;
   Integer                 worstCPRuntimeTimeoutSource = null;

   CrashProtectionMetric   worstCPLowMemory = null;
   Integer                 worstCPLowMemorySource = null;

   /**
    * When computeGroupMetrics is false or members is empty, every computed field keeps its default
    * and servers is not read.
    */
   Group(int id, String name, int members[], boolean computeGroupMetrics, HashMap servers) {
      this.id = id;
      this.members = members;
      this.name = name;

      if(computeGroupMetrics == true && members.length > 0) {
         // While the passes read the servers, no other code synchronized on this object can run.
         synchronized(FEnterpriseContent.serverMapMutex) {
            computeGroupMetrics(servers);
         }
      }
   }

   /**
    * Three independent passes read the same members and each writes only its own fields, so their
    * order does not change the results.
    */
   private void computeGroupMetrics(HashMap servers) {
         computeWorstStatus(servers);
         computeAggregates(servers);
         computeWorstCrashProtection(servers);
   }

   private void computeWorstStatus(HashMap servers) {
         worstStatus = "OK";

         //Maybe pass this as a parameter as well and then in the ECJSP create one adhoc and reuse it for
         //the group page and the server page
         allWarningOrCriticalMetrics.clear();

         for(int i = 0;i < members.length;i++) {
            // An id missing from servers gives null here, and the isOnline call below then fails.
            Server currentServer = (Server) servers.get(new Integer(members[i]));

            // Offline members are skipped, both for the worst status and for the metric checks.
            if(currentServer.isOnline() == true) {
               // The member's own status, as computed by Server, competes with the running worst,
               // and Metrics.isWorse decides whether it takes over.
               if(Metrics.isWorse(worstStatus, currentServer.getStatus()) == true) {
                  worstStatus = currentServer.getStatus();
                  worstStatusSourceId = members[i];
               }

               Metrics metrics = currentServer.getMetrics();
               if(metrics != null) {
                  // Each check folds one metric's status into allWarningOrCriticalMetrics under a
                  // fixed name, so the same metric from several members shares one entry.
                  testMetric("RecentRequestMeanRuntimeMillis", members[i], metrics.getRecentRequestMeanRuntimeMillisStatus());
                  testMetric("MemoryProbe/Free", members[i], metrics.getMemoryProbe().getStatus());

                  testMetric("CrashProtectionData/RequestQuantity/CrashProtectionCounts", members[i], metrics.getRequestQuantityCrashProtectionMetric().getStatusForStatusPeriod());
                  testMetric("CrashProtectionData/RuntimeTimeout/CrashProtectionCounts", members[i], metrics.getRuntimeTimeoutCrashProtectionMetric().getStatusForStatusPeriod());
                  testMetric("CrashProtectionData/LowMemory/CrashProtectionCounts", members[i], metrics.getLowMemoryCrashProtectionMetric().getStatusForStatusPeriod());

                  testMetric("JDBC/JDBCDriver/JDBCPerformanceAverages", members[i], metrics.getJDBCStatusForStatusPeriod());
                  testMetric("RecentSlowPages", members[i], metrics.getRecentSlowPagesStatus());

                  // Members whose license ends with TST skip this check. For an inactive member,
                  // an activation expiry time of zero or less records Activation as CRITICAL, and
                  // a positive one records it as WARNING.
                  if (!currentServer.getMetrics().getLicense().endsWith("TST") && !currentServer.getMetrics().isActivated())
                  {
                      if (currentServer.getMetrics().getActivationExpiryTime() <= 0)
                      {
                          allWarningOrCriticalMetrics.put("Activation", new MetricStatusHolder("Activation", "CRITICAL"));
                      }
                      else
                      {
                          allWarningOrCriticalMetrics.put("Activation", new MetricStatusHolder("Activation", "WARNING"));
                      }
                  }
               }

               // Checked even when metrics are null: any poll status other than 1 marks pollStatus
               // CRITICAL for the group.
               if(currentServer.getCurrentPollStatus() != 1) {
                  allWarningOrCriticalMetrics.put("pollStatus", new MetricStatusHolder("pollStatus", "CRITICAL"));
               }
               
            }
         }
   }

   /**
    * OK statuses are ignored. The first non-OK status for a name creates a holder; later ones go
    * through Metrics.isWorse and may overwrite its level in place.
    */
   private void testMetric(String metricName, int memberId, String metricStatus) {
      if(metricStatus.equals("OK") == false) {
        if(allWarningOrCriticalMetrics.containsKey(metricName) == false) {
            allWarningOrCriticalMetrics.put(metricName, new MetricStatusHolder(metricName,metricStatus));
        }
        else {
           //an earlier server has a warning status and so we have to determine whether we should replace it with
           //a crititcal
           MetricStatusHolder msh = (MetricStatusHolder)allWarningOrCriticalMetrics.get(metricName);
           if(Metrics.isWorse(metricStatus, msh.status)) {
              msh.status = metricStatus;
           }
        }
      }
   }

   /**
    * Sums each figure over reporting members, then divides by how many reported. For example, two
    * members with average request times of 100 and 300 ms give 400 / 2 = 200.
    */
   private void computeAggregates(HashMap servers) {
      float aveRequestTimeMillisSum = 0.0f;
      float aveRecentRequestTimeMillisSum = 0.0f;
      float aveMemoryFreeSum = 0.0f;
      float aveMemoryTotalSum = 0.0f;
      float aveMemoryMaxSum = 0.0f;
      float aveCPUTimeSum = (float) 0;
      float aveJDBCPerformanceAverageSum = 0.0f;
      // A fresh map, so a map obtained earlier from getSumResultCodes is not changed by this pass.
      sumResultCodes = new HashMap();

      int sumReportingServers = 0;

      for(int i = 0;i < members.length;i++) {
         Server curServ = (Server) servers.get(new Integer(members[i]));
         if(curServ.isOnline() == true) {
            Metrics metrics = curServ.getMetrics();
            if(metrics != null) {
               // Counts only members that contributed, so the divisor below matches the number of
               // values summed.
               sumReportingServers++;

               aveRequestTimeMillisSum += metrics.getAverageRequestTimeMillis();
               aveRecentRequestTimeMillisSum += metrics.getRecentRequestMeanRuntimeMillis();

               aveMemoryFreeSum += (float) metrics.getMemoryProbe().getFreeMemory();
               aveMemoryTotalSum += (float) metrics.getMemoryProbe().getTotalMemory();
               aveMemoryMaxSum += (float) metrics.getMemoryProbe().getMaxMemory();
               aveCPUTimeSum += (float) metrics.getCPUProbe().getCPUTime();

               aveJDBCPerformanceAverageSum += (float) metrics.getJDBCAveragingValueForStatusPeriod();

               sumCurrentRequestCount += metrics.getCurrentRequestCount();
               sumCurrentRequestCountScales += metrics.getCurrentRequestCountScalingValue();
               sumRecentSlowPages += metrics.getRecentSlowPages();
               sumTotalRequestCount += metrics.getTotalRequestCount();
               // Merges per-member counts by code: members with {200:5} and {200:3, 404:1} give
               // {200:8, 404:1}.
               Map resultCodes = metrics.getResultCodeCounts();
               Iterator j = resultCodes.keySet().iterator();
               while(j.hasNext()) {
                  Integer code = (Integer) j.next();
                  int count = ((BoxedInt) resultCodes.get(code)).theInt;
                  BoxedLong total = (BoxedLong) sumResultCodes.get(code);
                  if(total == null) {
                     total = new BoxedLong(count);
                     sumResultCodes.put(code, total);
                  }
                  else
                     total.theLong += count;
               }
            }
         }
      }
      float count = (float) sumReportingServers;
      // With no reporting member the division is skipped and the averages keep their defaults of
      // 0, rather than becoming NaN from 0/0.
      if(sumReportingServers > 0) {
         aveAverageRequestTimeMillis = aveRequestTimeMillisSum / count;
         aveRecentRequestRuntimeMillis = aveRecentRequestTimeMillisSum / count;
         aveMemoryFree = aveMemoryFreeSum / count;
         aveMemoryTotal = aveMemoryTotalSum / count;
         aveMemoryMax = aveMemoryMaxSum / count;
         aveCPUTime = aveCPUTimeSum / count;
         aveJDBCPerformanceAverage = aveJDBCPerformanceAverageSum / count;
      }
   }

   /**
    * For each category, keeps the metric with the highest firing count in the status period. For
    * example, counts 0, 3, 3 and 5 across four members: the 0 is rejected, the first 3 is taken,
    * the second 3 is not greater, and the 5 wins with the fourth member as source.
    */
   private void computeWorstCrashProtection(HashMap servers) {
      for(int i = 0;i < members.length;i++)      //for each of the servers in this group
      {
         Server curServer = (Server) servers.get(new Integer(members[i]));
         if(curServer.isOnline() == true) {
            Metrics m = curServer.getMetrics();
            if(m != null) {
                  CrashProtectionMetric requestQuantity = m.getRequestQuantityCrashProtectionMetric();
                  // A strictly greater count is required, so on a tie the earlier member stays the
                  // source.
                  if(testOneCrashProtection(worstCPRequestQuantity, requestQuantity)) {
                     worstCPRequestQuantity = requestQuantity;
                     worstCPRequestQuantitySource = new Integer(members[i]);
                  }
                  CrashProtectionMetric runtimeTimeout = m.getRuntimeTimeoutCrashProtectionMetric();
                  if(testOneCrashProtection(worstCPRuntimeTimeout, runtimeTimeout)) {
                     worstCPRuntimeTimeout = runtimeTimeout;
                     worstCPRuntimeTimeoutSource = new Integer(members[i]);
                  }
                  CrashProtectionMetric lowMemory = m.getLowMemoryCrashProtectionMetric();
                  if(testOneCrashProtection(worstCPLowMemory, lowMemory)) {
                     worstCPLowMemory = lowMemory;
                     worstCPLowMemorySource = new Integer(members[i]);
                  }
            }
         }
      }
   }

   // true when toCheck fired more often in the status period than the current worst
   private boolean testOneCrashProtection(CrashProtectionMetric worst, CrashProtectionMetric toCheck) {
      long rqCount = toCheck.getFiringCountsForStatusPeriod();
      if(worst == null) {
         // With no worst yet, a zero count is rejected, so a category where nothing fired keeps a
         // null metric and a null source.
         return rqCount > 0;
      }
      else {
         return rqCount > worst.getFiringCountsForStatusPeriod();
      }
   }
   
   
   /**
    * @return the allWarningOrCriticalMetrics
    */
   public HashMap getAllWarningOrCriticalMetrics() {
      // Returns the field itself, so callers see and share the same map.
      return allWarningOrCriticalMetrics;
   }

   /**
    * @return the aveAverageRequestTimeMillis
    */
   public float getAveAverageRequestTimeMillis() {
      return aveAverageRequestTimeMillis;
   }

   /**
    * @return the aveCPUTime
    */
   public float getAveCPUTime() {
      return aveCPUTime;
   }

   /**
    * @return the aveJDBCPerformanceAverage
    */
   public float getAveJDBCPerformanceAverage() {
      return aveJDBCPerformanceAverage;
   }

   /**
    * @return the aveMemoryFree
    */
   public float getAveMemoryFree() {
      return aveMemoryFree;
   }

   /**
    * @return the aveMemoryMax
    */
   public float getAveMemoryMax() {
      return aveMemoryMax;
   }

   /**
    * @return the aveMemoryTotal
    */
   public float getAveMemoryTotal() {
      return aveMemoryTotal;
   }

   /**
    * @return the aveRecentRequestRuntimeMillis
    */
   public float getAveRecentRequestRuntimeMillis() {
      return aveRecentRequestRuntimeMillis;
   }

   /**
    * @return the id
    */
   public int getId() {
      return id;
   }

   /**
    * @return the members
    */
   public int[] getMembers() {
      // The same array that was given to the constructor.
      return members;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @return the sumCurrentRequestCount
    */
   public long getSumCurrentRequestCount() {
      return sumCurrentRequestCount;
   }

   /**
    * @return the sumCurrentRequestCountScales
    */
   public long getSumCurrentRequestCountScales() {
      return sumCurrentRequestCountScales;
   }

   /**
    * @return the sumRecentSlowPages
    */
   public long getSumRecentSlowPages() {
      return sumRecentSlowPages;
   }

   /**
    * @return the sumResultCodes
    */
   public HashMap getSumResultCodes() {
      return sumResultCodes;
   }

   /**
    * @return the sumTotalRequestCount
    */
   public long getSumTotalRequestCount() {
      return sumTotalRequestCount;
   }

   /**
    * @return the worstCPLowMemory
    */
   public CrashProtectionMetric getWorstCPLowMemory() {
      return worstCPLowMemory;
   }

   /**
    * @return the worstCPLowMemorySource
    */
   public Integer getWorstCPLowMemorySource() {
      // Null when no online member's low memory protection fired in the status period.
      return worstCPLowMemorySource;
   }

   /**
    * @return the worstCPRequestQuantity
    */
   public CrashProtectionMetric getWorstCPRequestQuantity() {
      return worstCPRequestQuantity;
   }

   /**
    * @return the worstCPRequestQuantitySource
    */
   public Integer getWorstCPRequestQuantitySource() {
      return worstCPRequestQuantitySource;
   }

   /**
    * @return the worstCPRuntimeTimeout
    */
   public CrashProtectionMetric getWorstCPRuntimeTimeout() {
      return worstCPRuntimeTimeout;
   }

   /**
    * @return the worstCPRuntimeTimeoutSource
    */
   public Integer getWorstCPRuntimeTimeoutSource() {
      return worstCPRuntimeTimeoutSource;
   }

   /**
    * @return the worstStatus
    */
   public String getWorstStatus() {
      return worstStatus;
   }

   /**
    * @return the worstStatusSourceId
    */
   public int getWorstStatusSourceId() {
      return worstStatusSourceId;
   }
}
