/*
 * Holds one day's monitoring summary for the reports plugin: aggregated metrics, errors, web and
 * JDBC series, three configurable custom series, a session count, outages and a per-report send
 * state. A CURRENT instance is fed by update(), which turns each cumulative snapshot into an
 * increment by remembering the previous snapshot of that series, and which records long gaps
 * between calls as outages; close() later marks the day HISTORIC. asMap() and toJSONString() write
 * every field as strings under fixed keys, and the Map constructors read those same keys back,
 * rejecting data whose version differs from VERSION. Copy constructors duplicate outages and
 * aggregates, and StateChanger writes send times and states into the instance it wraps.
 */
package com.valbevan.fusionreactor.plugin.reports;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidVersionDataException;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Equality and hashing use only id, while ordering uses the day, so two objects with different ids
 * but the same date compare as 0 without being equal.
 */
public class DailyData implements Comparable<DailyData>, IJson {
   /**
    * Type of a day that is still being collected; for this type getEndTime() measures up to the
    * current clock instead of the last heartbeat.
    */
   public static final int CURRENT = 0;
   /**
    * Type set by close() once the day is finished; toString() adds send states only for this type.
    */
   public static final int HISTORIC = 1;
   /**
    * Type of a placeholder day built by the (id, createOutage, timeProvider) constructor, which
    * cannot be updated.
    */
   public static final int FILLER = 2;
   /**
    * Written into every serialized map and compared by exact string match when reading, so
    * changing it makes all stored days fail with InvalidVersionDataException.
    */
   public static final String VERSION = "0.7";
   private final Calendar day;
   private final boolean updatable;
   private final long serverStartMilles;
   /**
    * Gaps in monitoring for the day; getDowntime() sums them, leaving out hibernate gaps.
    */
   protected List<Outage> outages;
   /**
    * Last error snapshot passed to updateErrors, used to turn cumulative error values into
    * increments; null means no snapshot yet, so the next values are integrated whole.
    */
   protected Map<String, AggregatePackage> previousErrors;
   /**
    * Starts at -1 and is reset to -1 on every update; no other assignment in this class sets it
    * except the restore from the "score" key.
    */
   private double score;
   /**
    * Time of the last update or restore, in epoch milliseconds; gaps measured from it become
    * outages, and it ends the day for any type other than CURRENT.
    */
   private volatile long heartbeat;
   private Map<String, MathAggregate> errors;
   /**
    * Aggregates keyed by metric name; on restore only the keys webc, webr, jdbcc, jdbcr, cpu and
    * mem are read back.
    */
   private Map<String, MathAggregate> data;
   private MathAggregate webMetrics;
   private MathAggregate jdbcMetrics;
   private final MathAggregate custom1;
   private final MathAggregate custom2;
   private final MathAggregate custom3;
   /**
    * Epoch milliseconds when close() ran; it stays 0 until then and is serialized as closed_date.
    */
   private long closed;
   private int type;
   private final boolean custom1Target;
   private final boolean custom2Target;
   private final boolean custom3Target;
   private final String custom1Id;
   private final String custom2Id;
   private final String custom3Id;
   private final String custom1Name;
   private final String custom2Name;
   private final String custom3Name;
   private volatile long sessionTotal;
   /**
    * This and the four previous* fields below hold the last cumulative snapshot of each series so
    * that update() can add only the change since that call.
    */
   private AggregatePackage previousWebMetric;
   private AggregatePackage previousJdbcMetric;
   private AggregatePackage previousCustom1;
   private AggregatePackage previousCustom2;
   private AggregatePackage previousCustom3;
   /**
    * Last cumulative session total seen by update(); -1 marks that no total has been seen yet.
    */
   private volatile long previousSessionTotal;
   /**
    * Keyed by report id: scheduled send time in epoch milliseconds, actual sent time, and
    * resulting State; the filler constructor seeds "daily" and "slareport".
    */
   protected Map<String, Long> sendTime;
   protected Map<String, Long> sentTime;
   protected Map<String, State> sent;
   private final long id;

   /**
    * Builds a non-updatable FILLER day with no custom series configuration; if createOutage is
    * true, the whole day is covered by one DOWNTIME outage of 86,400,000 ms (24 hours).
    */
   public DailyData(long id, boolean createOutage, ITimeProvider timeProvider) {
      this.outages = Collections.synchronizedList(new ArrayList<Outage>());
      this.score = -1.0D;
      this.heartbeat = System.currentTimeMillis();
      this.errors = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.data = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.webMetrics = new MathAggregate();
      this.jdbcMetrics = new MathAggregate();
      this.custom1 = new MathAggregate();
      this.custom2 = new MathAggregate();
      this.custom3 = new MathAggregate();
      this.sessionTotal = 0L;
      this.previousErrors = null;
      this.previousSessionTotal = -1L;
      this.sendTime = new HashMap<String, Long>();
      this.sentTime = new HashMap<String, Long>();
      this.sent = new HashMap<String, State>();
      this.id = id;
      this.day = timeProvider.getCalendar();
      this.updatable = false;
      this.type = FILLER;
      this.serverStartMilles = -1L;
      this.custom1Target = false;
      this.custom2Target = false;
      this.custom3Target = false;
      this.custom1Id = null;
      this.custom2Id = null;
      this.custom3Id = null;
      this.custom1Name = null;
      this.custom2Name = null;
      this.custom3Name = null;
      // Marking both reports FILLER makes beenProcessed() true for them, while hasSent() stays
      // false because the state is not SENT.
      this.sent.put("daily", DailyData.State.FILLER);
      this.sent.put("slareport", DailyData.State.FILLER);
      if (createOutage) {
         this.outages.add(new Outage(-1L, 86400000L, false, Outage.Reason.DOWNTIME));
      }

   }

   public DailyData(long id, ITimeProvider timeProvider) {
      this(id, false, timeProvider);
   }

   /**
    * Builds a fresh, updatable CURRENT day. Custom series targets, ids and names come from the
    * configuration; the target flags are false unless the value parses as "true" in any letter
    * case.
    */
   public DailyData(long id, long serverstart, IReportConfiguration configuration, ITimeProvider timeProvider) {
      this.outages = Collections.synchronizedList(new ArrayList<Outage>());
      this.score = -1.0D;
      this.heartbeat = System.currentTimeMillis();
      this.errors = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.data = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.webMetrics = new MathAggregate();
      this.jdbcMetrics = new MathAggregate();
      this.custom1 = new MathAggregate();
      this.custom2 = new MathAggregate();
      this.custom3 = new MathAggregate();
      this.sessionTotal = 0L;
      this.previousErrors = null;
      this.previousSessionTotal = -1L;
      this.sendTime = new HashMap<String, Long>();
      this.sentTime = new HashMap<String, Long>();
      this.sent = new HashMap<String, State>();
      this.id = id;
      this.day = timeProvider.getCalendar();
      this.type = CURRENT;
      this.updatable = true;
      this.serverStartMilles = serverstart;
      this.custom1Target = Boolean.parseBoolean(configuration.getValue("customonetarget"));
      this.custom2Target = Boolean.parseBoolean(configuration.getValue("customtwotarget"));
      this.custom3Target = Boolean.parseBoolean(configuration.getValue("customthreetarget"));
      this.custom1Id = configuration.getValue("customoneid");
      this.custom2Id = configuration.getValue("customtwoid");
      this.custom3Id = configuration.getValue("customthreeid");
      this.custom1Name = configuration.getValue("customonename");
      this.custom2Name = configuration.getValue("customtwoname");
      this.custom3Name = configuration.getValue("customthreename");
   }

   /**
    * Like the configuration constructor, but it carries over the previous snapshots of the day
    * given in data. The first update() of the new day then adds only what changed since data's
    * last update, instead of that day's whole running totals.
    */
   public DailyData(long id, long serverstart, IReportConfiguration configuration, DailyData data, ITimeProvider timeProvider) {
      this.outages = Collections.synchronizedList(new ArrayList<Outage>());
      this.score = -1.0D;
      this.heartbeat = System.currentTimeMillis();
      this.errors = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.data = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.webMetrics = new MathAggregate();
      this.jdbcMetrics = new MathAggregate();
      this.custom1 = new MathAggregate();
      this.custom2 = new MathAggregate();
      this.custom3 = new MathAggregate();
      this.sessionTotal = 0L;
      this.previousErrors = null;
      this.previousSessionTotal = -1L;
      this.sendTime = new HashMap<String, Long>();
      this.sentTime = new HashMap<String, Long>();
      this.sent = new HashMap<String, State>();
      this.id = id;
      this.day = timeProvider.getCalendar();
      this.updatable = true;
      this.type = CURRENT;
      this.serverStartMilles = serverstart;
      this.custom1Target = Boolean.parseBoolean(configuration.getValue("customonetarget"));
      this.custom2Target = Boolean.parseBoolean(configuration.getValue("customtwotarget"));
      this.custom3Target = Boolean.parseBoolean(configuration.getValue("customthreetarget"));
      this.custom1Id = configuration.getValue("customoneid");
      this.custom2Id = configuration.getValue("customtwoid");
      this.custom3Id = configuration.getValue("customthreeid");
      this.custom1Name = configuration.getValue("customonename");
      this.custom2Name = configuration.getValue("customtwoname");
      this.custom3Name = configuration.getValue("customthreename");
      if (data.previousCustom1 != null) {
         this.previousCustom1 = (AggregatePackage)data.previousCustom1.clone();
      }

      if (data.previousCustom2 != null) {
         this.previousCustom2 = (AggregatePackage)data.previousCustom2.clone();
      }

      if (data.previousCustom3 != null) {
         this.previousCustom3 = (AggregatePackage)data.previousCustom3.clone();
      }

      // Always non-null here even when data had no snapshot, so updateErrors takes its delta
      // branch from the first call; keys without a previous value are still integrated whole.
      this.previousErrors = new HashMap<String, AggregatePackage>();
      if (data.previousErrors != null) {
         this.deepCopyAggMap(data.previousErrors, this.previousErrors);
      }

      if (data.previousWebMetric != null) {
         this.previousWebMetric = (AggregatePackage)data.previousWebMetric.clone();
      }

      if (data.previousJdbcMetric != null) {
         this.previousJdbcMetric = (AggregatePackage)data.previousJdbcMetric.clone();
      }

      // Carrying the -1 sentinel over unchanged keeps the first-session-total rule of update()
      // intact when data was never updated.
      this.previousSessionTotal = data.previousSessionTotal;
   }

   /**
    * Builds a non-updatable snapshot of copy under the given id. Outages, aggregate maps and
    * series are duplicated through their copy constructors, but the previous* snapshots are not
    * carried, so the copy cannot compute deltas.
    */
   public DailyData(long id, DailyData copy) {
      this.outages = Collections.synchronizedList(new ArrayList<Outage>());
      this.score = -1.0D;
      this.heartbeat = System.currentTimeMillis();
      this.errors = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.data = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.webMetrics = new MathAggregate();
      this.jdbcMetrics = new MathAggregate();
      this.custom1 = new MathAggregate();
      this.custom2 = new MathAggregate();
      this.custom3 = new MathAggregate();
      this.sessionTotal = 0L;
      this.previousErrors = null;
      this.previousSessionTotal = -1L;
      this.sendTime = new HashMap<String, Long>();
      this.sentTime = new HashMap<String, Long>();
      this.sent = new HashMap<String, State>();
      this.id = id;
      // The custom series go through integrate() into fresh aggregates because those fields are
      // final and already assigned above.
      this.serverStartMilles = copy.getServerStart();
      this.updatable = false;
      this.type = copy.getType();
      this.day = (Calendar)copy.getDate().clone();
      this.deepCopyList(copy.getOutages(), this.outages);
      this.heartbeat = copy.getHeartBeat();
      this.deepCopyMap(copy.getAggregatedData(), this.data);
      this.deepCopyMap(copy.getErrors(), this.errors);
      this.webMetrics = new MathAggregate(copy.getWebMetrics());
      this.jdbcMetrics = new MathAggregate(copy.getJdbcMetrics());
      this.custom1.integrate(copy.getCustom1());
      this.custom2.integrate(copy.getCustom2());
      this.custom3.integrate(copy.getCustom3());
      this.custom1Target = copy.getCustom1Target();
      this.custom2Target = copy.getCustom2Target();
      this.custom3Target = copy.getCustom3Target();
      this.custom1Id = copy.getCustom1Id();
      this.custom2Id = copy.getCustom2Id();
      this.custom3Id = copy.getCustom3Id();
      this.custom1Name = copy.getCustom1Name();
      this.custom2Name = copy.getCustom2Name();
      this.custom3Name = copy.getCustom3Name();
      this.sendTime = this.deepCopyLongMap(copy.sendTime);
      this.sentTime = this.deepCopyLongMap(copy.sentTime);
      this.sent = this.deepCopyStateMap(copy.sent);
      this.sessionTotal = copy.getSessions();
   }

   public DailyData(DailyData copy) {
      this(copy.getId(), copy);
   }

   /**
    * State values are enum constants, so a shallow map copy is enough to make later put() calls
    * independent of the source.
    */
   private Map<String, State> deepCopyStateMap(Map<String, State> sent) {
      return new HashMap<String, State>(sent);
   }

   /**
    * Copies copy into an updatable day and re-reads the custom series settings from configuration.
    * The custom aggregates and their previous snapshots are not copied, so custom values start
    * again from empty.
    */
   public DailyData(DailyData copy, IReportConfiguration configuration) {
      this.outages = Collections.synchronizedList(new ArrayList<Outage>());
      this.score = -1.0D;
      this.heartbeat = System.currentTimeMillis();
      this.errors = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.data = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.webMetrics = new MathAggregate();
      this.jdbcMetrics = new MathAggregate();
      this.custom1 = new MathAggregate();
      this.custom2 = new MathAggregate();
      this.custom3 = new MathAggregate();
      this.sessionTotal = 0L;
      this.previousErrors = null;
      this.previousSessionTotal = -1L;
      this.sendTime = new HashMap<String, Long>();
      this.sentTime = new HashMap<String, Long>();
      this.sent = new HashMap<String, State>();
      this.id = copy.id;
      this.serverStartMilles = copy.getServerStart();
      this.updatable = true;
      this.day = copy.getDate();
      this.type = copy.getType();
      this.deepCopyList(copy.getOutages(), this.outages);
      this.heartbeat = copy.getHeartBeat();
      this.deepCopyMap(copy.getAggregatedData(), this.data);
      this.deepCopyMap(copy.getErrors(), this.errors);
      this.webMetrics = new MathAggregate(copy.getWebMetrics());
      this.jdbcMetrics = new MathAggregate(copy.getJdbcMetrics());
      this.custom1Target = Boolean.parseBoolean(configuration.getValue("customonetarget"));
      this.custom2Target = Boolean.parseBoolean(configuration.getValue("customtwotarget"));
      this.custom3Target = Boolean.parseBoolean(configuration.getValue("customthreetarget"));
      this.custom1Id = configuration.getValue("customoneid");
      this.custom2Id = configuration.getValue("customtwoid");
      this.custom3Id = configuration.getValue("customthreeid");
      this.custom1Name = configuration.getValue("customonename");
      this.custom2Name = configuration.getValue("customtwoname");
      this.custom3Name = configuration.getValue("customthreename");
      // previousErrors stays null when copy had none, so the next updateErrors call integrates the
      // incoming values whole.
      if (copy.previousErrors != null) {
         this.previousErrors = new HashMap<String, AggregatePackage>();
         this.deepCopyAggMap(copy.previousErrors, this.previousErrors);
      }

      if (copy.previousWebMetric != null) {
         this.previousWebMetric = (AggregatePackage)copy.previousWebMetric.clone();
      }

      if (copy.previousJdbcMetric != null) {
         this.previousJdbcMetric = (AggregatePackage)copy.previousJdbcMetric.clone();
      }

      this.previousSessionTotal = copy.previousSessionTotal;
      this.sendTime = this.deepCopyLongMap(copy.sendTime);
      this.sentTime = this.deepCopyLongMap(copy.sentTime);
      this.sent = this.deepCopyStateMap(copy.sent);
      this.sessionTotal = copy.getSessions();
   }

   /**
    * Restores a stored day and records the time since its last heartbeat as an outage.
    */
   public DailyData(Map data) throws InvalidReportDataException, InvalidVersionDataException {
      this(data, true);
   }

   /**
    * Restores a day written by asMap(). Any parse or cast failure, including a missing key read as
    * the string "null", is rethrown as InvalidReportDataException; a missing or different version
    * throws InvalidVersionDataException before any field is read.
    */
   public DailyData(Map data, boolean checkOutage) throws InvalidReportDataException, InvalidVersionDataException {
      this.outages = Collections.synchronizedList(new ArrayList<Outage>());
      this.score = -1.0D;
      this.heartbeat = System.currentTimeMillis();
      this.errors = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.data = Collections.synchronizedMap(new HashMap<String, MathAggregate>());
      this.webMetrics = new MathAggregate();
      this.jdbcMetrics = new MathAggregate();
      this.custom1 = new MathAggregate();
      this.custom2 = new MathAggregate();
      this.custom3 = new MathAggregate();
      this.sessionTotal = 0L;
      this.previousErrors = null;
      this.previousSessionTotal = -1L;
      this.sendTime = new HashMap<String, Long>();
      this.sentTime = new HashMap<String, Long>();
      this.sent = new HashMap<String, State>();
      this.updatable = true;
      Object ver = data.get("version");
      // The check runs before the try block, so a version mismatch is not wrapped into
      // InvalidReportDataException.
      if (ver != null && VERSION.equals(ver)) {
         try {
            this.id = Long.valueOf(String.valueOf(data.get("pack_id"))).longValue();
            this.serverStartMilles = Long.parseLong(String.valueOf(data.get("serverstart")));
            Object obj = data.get("date");
            this.day = Calendar.getInstance();
            String date = String.valueOf(obj);
            // The date is parsed with the same formatter asMap() uses to write it, so changing one
            // format without the other breaks every restore.
            Date parse = Formatter.getFullDateTimeFormat().parse(date);
            this.day.setTime(parse);
            Object sendDate = data.get("senddate");
            this.closed = Long.parseLong(String.valueOf(data.get("closed_date")));
            // senddate and sentdate are optional; when they are absent the empty maps created
            // above are kept.
            if (sendDate != null) {
               this.sendTime = (Map)SerializeJson.deSerializeJson(String.valueOf(sendDate));
            }

            Object sentDate = data.get("sentdate");
            if (sentDate != null) {
               this.sentTime = (Map)SerializeJson.deSerializeJson(String.valueOf(sentDate));
            }

            this.type = Integer.valueOf(String.valueOf(data.get("type"))).intValue();
            Object sentObj = data.get("sent");
            if (sentObj != null) {
               this.sent = this.decodeStateJson((Map)SerializeJson.deSerializeJson(String.valueOf(sentObj)));
            }

            this.sessionTotal = Long.valueOf(String.valueOf(data.get("sessions"))).longValue();
            this.score = Double.valueOf(String.valueOf(data.get("score"))).doubleValue();
            this.heartbeat = Long.valueOf(String.valueOf(data.get("heartbeat"))).longValue();
            // The restored outage list replaces the one created above, and it is also a
            // synchronized list.
            this.outages = this.deSerializeOutages(String.valueOf(data.get("outages")));
            this.webMetrics = new MathAggregate((Map)SerializeJson.deSerializeJson(String.valueOf(data.get("webmetrics"))));
            this.jdbcMetrics = new MathAggregate((Map)SerializeJson.deSerializeJson(String.valueOf(data.get("jdbcmetrics"))));
            this.initAggs((Map)SerializeJson.deSerializeJson(String.valueOf(data.get("aggregatemap"))));
            this.initErrors((Map)SerializeJson.deSerializeJson(String.valueOf(data.get("errorsmap"))));
            // Restore time is treated as the end of an outage that began at the stored heartbeat.
            // For example, a heartbeat of 1,000,000 and a current time of 1,600,000 add an outage
            // of 600,000 ms starting at 1,000,000, then move the heartbeat to 1,600,000.
            if (checkOutage) {
               long now = System.currentTimeMillis();
               this.outages.add(new Outage(this.heartbeat, now - this.heartbeat, false, this.getOutageReason()));
               this.heartbeat = now;
            }

            // These casts to String need the values to be strings or absent; an absent value is
            // passed to deSerializeJson as null.
            this.custom1.integrate(new MathAggregate((Map)SerializeJson.deSerializeJson((String)data.get("customone"))));
            this.custom2.integrate(new MathAggregate((Map)SerializeJson.deSerializeJson((String)data.get("customtwo"))));
            this.custom3.integrate(new MathAggregate((Map)SerializeJson.deSerializeJson((String)data.get("customthree"))));
            this.custom1Target = Boolean.valueOf(String.valueOf(data.get("customonetarget"))).booleanValue();
            this.custom2Target = Boolean.valueOf(String.valueOf(data.get("customtwotarget"))).booleanValue();
            this.custom3Target = Boolean.valueOf(String.valueOf(data.get("customthreetarget"))).booleanValue();
            // String.valueOf turns a missing id or name into the literal text "null", not a null
            // reference.
            this.custom1Id = String.valueOf(data.get("customoneid"));
            this.custom2Id = String.valueOf(data.get("customtwoid"));
            this.custom3Id = String.valueOf(data.get("customthreeid"));
            this.custom1Name = String.valueOf(data.get("customonename"));
            this.custom2Name = String.valueOf(data.get("customtwoname"));
            this.custom3Name = String.valueOf(data.get("customthreename"));
         } catch (Exception e) {
            throw new InvalidReportDataException("There was a problem parsing the data, see cause: " + e.toString(), e);
         }
      } else {
         throw new InvalidVersionDataException("Stored data is from old version. Destroying.");
      }
   }

   /**
    * Turns the deserialized {reportId: stateName} map into State values by name; an unknown name
    * makes Enum.valueOf throw IllegalArgumentException, which the restoring constructor wraps.
    */
   private Map<String, State> decodeStateJson(Map json) {
      HashMap<String, State> map = new HashMap<String, State>();
      Set set = json.entrySet();
      Iterator entryIterator = set.iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         Object value = entry.getValue();
         Object key = entry.getKey();
         State state = Enum.valueOf(State.class, String.valueOf(value));
         map.put(String.valueOf(key), state);
      }

      return map;
   }

   /**
    * Chooses the reason for the gap found on restore: CRASH only when the FusionReactor API is
    * available and says the last shutdown was not clean, otherwise RESTART.
    */
   private Outage.Reason getOutageReason() {
      FRAPI instance = FRAPI.getInstance();
      if (instance == null) {
         return Outage.Reason.RESTART;
      } else {
         boolean shutdownCleanly = instance.wasShutdownCleanly();
         if (!shutdownCleanly) {
            return Outage.Reason.CRASH;
         } else {
            return Outage.Reason.RESTART;
         }
      }
   }

   /**
    * Long values are immutable, so this shallow copy is independent of the source map.
    */
   private Map<String, Long> deepCopyLongMap(Map<String, Long> map) {
      return new HashMap(map);
   }

   /**
    * Appends a copy of each outage to outList through the Outage copy constructor; existing
    * entries in outList are kept.
    */
   private void deepCopyList(List<Outage> inList, List<Outage> outList) {
      Iterator outageIterator = inList.iterator();

      while(outageIterator.hasNext()) {
         Outage outage = (Outage)outageIterator.next();
         outList.add(new Outage(outage));
      }

   }

   /**
    * Puts a new MathAggregate for each entry, replacing any value already under the same key in
    * outMap.
    */
   private void deepCopyMap(Map<String, MathAggregate> inMap, Map<String, MathAggregate> outMap) {
      Iterator entryIterator = inMap.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<String, MathAggregate> entry = (Map.Entry)entryIterator.next();
         outMap.put(entry.getKey(), new MathAggregate(entry.getValue()));
      }

   }

   /**
    * Uses the AggregatePackage copy constructor so later changes to the source snapshots do not
    * reach outMap.
    */
   private void deepCopyAggMap(Map<String, AggregatePackage> inMap, Map<String, AggregatePackage> outMap) {
      Iterator entryIterator = inMap.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<String, AggregatePackage> entry = (Map.Entry)entryIterator.next();
         outMap.put(entry.getKey(), new AggregatePackage(entry.getValue()));
      }

   }

   /**
    * Restores every error key found in the stored map; unlike initAggs, there is no fixed key
    * list.
    */
   private void initErrors(Map map) {
      Set entries = map.entrySet();
      Iterator entryIterator = entries.iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         Object key = entry.getKey();
         this.initAgg(this.errors, map, String.valueOf(key));
      }

   }

   /**
    * Expects a JSON array of outage objects; anything else fails the cast and is wrapped by the
    * restoring constructor.
    */
   private List<Outage> deSerializeOutages(String json) {
      List<Outage> ret = Collections.synchronizedList(new ArrayList());
      List outagesJson = (List)SerializeJson.deSerializeJson(json);
      Iterator outageIterator = outagesJson.iterator();

      while(outageIterator.hasNext()) {
         Map outageMap = (Map)outageIterator.next();
         ret.add(new Outage(outageMap));
      }

      return ret;
   }

   /**
    * Only these six metric keys are restored, so any other key in the aggregate map is dropped on
    * reload.
    */
   private void initAggs(Map json) {
      this.initAgg(this.data, json, "webc");
      this.initAgg(this.data, json, "webr");
      this.initAgg(this.data, json, "jdbcc");
      this.initAgg(this.data, json, "jdbcr");
      this.initAgg(this.data, json, "cpu");
      this.initAgg(this.data, json, "mem");
   }

   /**
    * Skips keys that are absent so the target map never holds null values for them.
    */
   private void initAgg(Map<String, MathAggregate> target, Map json, String key) {
      Map aggMap = (Map)json.get(key);
      if (aggMap == null) {
         return;
      }

      MathAggregate agg = new MathAggregate(aggMap);
      target.put(key, agg);
   }

   /**
    * A CURRENT day runs up to now; any other type ends at its last heartbeat, so a closed or
    * filler day's uptime does not grow over time.
    */
   private long getEndTime() {
      if (this.type == CURRENT) {
         return System.currentTimeMillis();
      } else {
         return this.heartbeat;
      }
   }

   /**
    * Returns a non-updatable snapshot of the argument, not of this, through the
    * DailyData(DailyData) constructor.
    */
   protected synchronized DailyData copy(DailyData dailyData) {
      return new DailyData(dailyData);
   }

   /**
    * Every value is a string, and the keys match those read by the Map constructor; keep both in
    * step when adding a field. Custom ids and names may be null for a filler day.
    */
   public Map<String, String> asMap() {
      Map<String, String> jsonMap = new HashMap();
      jsonMap.put("pack_id", String.valueOf(this.id));
      jsonMap.put("score", String.valueOf(this.score));
      jsonMap.put("heartbeat", String.valueOf(this.heartbeat));
      jsonMap.put("aggregatemap", String.valueOf(SerializeJson.serialize(this.data)));
      jsonMap.put("errorsmap", String.valueOf(SerializeJson.serialize(this.errors)));
      jsonMap.put("date", Formatter.getFullDateTimeFormat().format(this.day.getTime()));
      jsonMap.put("closed_date", String.valueOf(this.closed));
      jsonMap.put("senddate", SerializeJson.serialize(this.sendTime).toString());
      jsonMap.put("sentdate", SerializeJson.serialize(this.sentTime).toString());
      jsonMap.put("sent", SerializeJson.serialize(this.sent).toString());
      jsonMap.put("sessions", String.valueOf(this.sessionTotal));
      jsonMap.put("jdbcmetrics", this.jdbcMetrics.toJSONString());
      jsonMap.put("webmetrics", this.webMetrics.toJSONString());
      jsonMap.put("outages", String.valueOf(SerializeJson.serialize(this.outages)));
      jsonMap.put("serverstart", String.valueOf(this.serverStartMilles));
      jsonMap.put("customone", this.custom1.toJSONString());
      jsonMap.put("customtwo", this.custom2.toJSONString());
      jsonMap.put("customthree", this.custom3.toJSONString());
      jsonMap.put("customonetarget", String.valueOf(this.custom1Target));
      jsonMap.put("customtwotarget", String.valueOf(this.custom2Target));
      jsonMap.put("customthreetarget", String.valueOf(this.custom3Target));
      jsonMap.put("customoneid", this.custom1Id);
      jsonMap.put("customtwoid", this.custom2Id);
      jsonMap.put("customthreeid", this.custom3Id);
      jsonMap.put("customonename", this.custom1Name);
      jsonMap.put("customtwoname", this.custom2Name);
      jsonMap.put("customthreename", this.custom3Name);
      jsonMap.put("type", String.valueOf(this.getType()));
      jsonMap.put("version", VERSION);
      return jsonMap;
   }

   /**
    * Adds error values to this.errors. With no previous snapshot, each incoming value is
    * integrated whole, or copied when the key is new, and keys that exist only locally are left as
    * they are. With a snapshot, a new map is built over the union of all keys, and the incoming
    * map becomes the snapshot for the next call.
    */
   protected void updateErrors(Map<String, AggregatePackage> errors) {
      String key;
      if (this.previousErrors == null) {
         Collection<String> keys = this.mergeKeys(errors.keySet(), this.errors.keySet());
         Iterator keyIterator = keys.iterator();

         while(keyIterator.hasNext()) {
            key = (String)keyIterator.next();
            MathAggregate currentVal = this.errors.get(key);
            AggregatePackage newVal = errors.get(key);
            // Keys present only in this.errors fall through both branches and keep their current
            // value.
            if (currentVal == null && newVal != null) {
               this.errors.put(key, new MathAggregate(newVal));
            } else if (currentVal != null && newVal != null) {
               currentVal.integrate(newVal);
            }
         }
      } else {
         HashMap<String, MathAggregate> map = new HashMap();
         Collection<String> keys = this.mergeKeys(errors.keySet(), this.errors.keySet(), this.previousErrors.keySet());
         Iterator keyIterator = keys.iterator();

         while(keyIterator.hasNext()) {
            key = (String)keyIterator.next();
            AggregatePackage previous = this.previousErrors.get(key);
            AggregatePackage newValue = errors.get(key);
            // When neither the snapshot nor the incoming map has the key, it can only come from
            // this.errors, so the existing aggregate is carried into the new map unchanged.
            if (previous == null && newValue == null) {
               map.put(key, this.errors.get(key));
            } else {
               MathAggregate currentValue = this.errors.get(key);
               if (currentValue == null) {
                  currentValue = new MathAggregate();
               }

               // A key seen for the first time has no baseline, so its whole incoming value counts
               // for this day.
               if (previous == null) {
                  currentValue.integrate(newValue);
                  map.put(key, currentValue);
               } else {
                  // incoming values are running totals, so only the change since the last update is added
                  AggregatePackage delta = AggregatePackage.delta(newValue, previous);
                  currentValue.integrate(delta);
                  map.put(key, currentValue);
               }
            }
         }

         // The rebuilt map replaces this.errors entirely.
         this.errors = map;
      }

      // Only the map is copied, so the snapshot holds the same AggregatePackage objects the caller
      // passed in.
      this.previousErrors = new HashMap(errors);
   }

   /**
    * Returns the union of the given key sets; duplicates collapse because the result is a HashSet.
    */
   private Collection<String> mergeKeys(Set<String>... sets) {
      HashSet<String> keys = new HashSet();
      int count = sets.length;

      for(int index = 0; index < count; ++index) {
         Set<String> set = sets[index];
         keys.addAll(set);
      }

      return keys;
   }

   /**
    * Adds each incoming AggregatePackage to the aggregate under the same key, creating an empty
    * aggregate first when the key is new. Values of other types are ignored, and these values are
    * integrated as given, without any delta.
    */
   private void updateMap(Map currentData, Map newValues) {
      Set entries = newValues.entrySet();
      Iterator entryIterator = entries.iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         Object key = entry.getKey();
         Object value = entry.getValue();
         if (value instanceof AggregatePackage) {
            MathAggregate currentVal = (MathAggregate)currentData.get(key);
            if (currentVal == null) {
               currentVal = new MathAggregate();
               currentData.put(key, currentVal);
            }

            currentVal.integrate((AggregatePackage)value);
         }
      }

   }

   /**
    * Maximum gap between updates, in milliseconds, before the gap is logged as a hibernate outage:
    * the system property value in minutes times 60,000. The default "2" gives 120,000 ms and "1.5"
    * gives 90,000 ms; a non-numeric value throws NumberFormatException.
    */
   protected long getThreshold() {
      return (long)(60000.0D * Double.valueOf(System.getProperty("fr.report.heartbeat.threshold", "2")).doubleValue());
   }

   /**
    * Merges each aggregate into out, copying it when the key is missing so that later changes to
    * the source do not reach out.
    */
   private void integrateMap(Map<String, MathAggregate> aggregatedData, Map<String, MathAggregate> out) {
      Iterator entryIterator = aggregatedData.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<String, MathAggregate> entry = (Map.Entry)entryIterator.next();
         String key = entry.getKey();
         MathAggregate value = entry.getValue();
         MathAggregate mathAggregate = out.get(key);
         if (mathAggregate == null) {
            out.put(key, new MathAggregate(value));
         } else {
            mathAggregate.integrate(value);
         }
      }

   }

   public String toJSONString() {
      Map<String, String> jsonMap = this.asMap();
      return SerializeJson.serialize(jsonMap).toString();
   }

   public long getHeartBeat() {
      return this.heartbeat;
   }

   public long getServerStart() {
      return this.serverStartMilles;
   }

   public Calendar getDate() {
      return this.day;
   }

   /**
    * Before close() runs, closed is 0, so this returns the epoch start.
    */
   public Calendar getClosedDate() {
      Calendar instance = Calendar.getInstance();
      instance.setTimeInMillis(this.closed);
      return instance;
   }

   public List<Outage> getOutages() {
      return this.outages;
   }

   /**
    * Sums outage durations, leaving out outages whose reason matches HIBERNATE, so gaps found by
    * update() count toward uptime.
    */
   public long getDowntime() {
      long downtime = 0L;

      for(Iterator outageIterator = this.outages.iterator(); outageIterator.hasNext(); ) {
         Outage outage = (Outage)outageIterator.next();
         if (outage.getReason().equals(Outage.Reason.HIBERNATE.getReason())) {
            continue;
         }

         downtime += outage.getDuration();
      }

      return downtime;
   }

   /**
    * The day's elapsed time, from the day's time to getEndTime(), minus downtime, floored at 0.
    * For example, if the day's time is 0, the end is 43,200,000 and downtime is 3,600,000, the
    * uptime is 39,600,000 ms.
    */
   public long getUptime() {
      long uptime = this.getEndTime() - this.getDate().getTimeInMillis() - this.getDowntime();
      return uptime < 0L ? 0L : uptime;
   }

   /**
    * Uptime divided by the elapsed time; with the numbers above, 39,600,000 / 43,200,000 ≈ 0.917.
    * When uptime is 0 the result is 0, which also avoids dividing by a zero elapsed time.
    */
   public double getUptimePercentage() {
      long uptime = this.getUptime();
      return uptime <= 0L ? 0.0D : (double)uptime / (double)(this.getEndTime() - this.getDate().getTimeInMillis());
   }

   public MathAggregate getWebMetrics() {
      return this.webMetrics;
   }

   public MathAggregate getJdbcMetrics() {
      return this.jdbcMetrics;
   }

   /**
    * Returns a copy of the map, but its MathAggregate values are the live ones.
    */
   public Map<String, MathAggregate> getErrors() {
      return new HashMap(this.errors);
   }

   public Map<String, MathAggregate> getAggregatedData() {
      return this.data;
   }

   public long getSessions() {
      return this.sessionTotal;
   }

   /**
    * Merges another day's totals into this one by adding its outages, series, session count and
    * maps; score, heartbeat, type and send states are left unchanged.
    */
   public void integrate(DailyData newData) {
      this.outages.addAll(newData.getOutages());
      this.custom1.integrate(newData.getCustom1());
      this.custom2.integrate(newData.getCustom2());
      this.custom3.integrate(newData.getCustom3());
      this.webMetrics.integrate(newData.getWebMetrics());
      this.jdbcMetrics.integrate(newData.getJdbcMetrics());
      this.sessionTotal += newData.getSessions();
      this.integrateMap(newData.getAggregatedData(), this.data);
      this.integrateMap(newData.getErrors(), this.errors);
   }

   /**
    * Takes cumulative snapshots from the monitoring source and adds their increase since the last
    * call to this day's totals. A null series argument leaves that series and its previous
    * snapshot unchanged. The call throws IllegalStateException on a non-updatable instance.
    */
   public void update(Map<String, AggregatePackage> aggregatePackages, Map<String, AggregatePackage> errors, AggregatePackage webSeriesMetrics, AggregatePackage jdbcSeriesMetric, long totalSessions, AggregatePackage custom1Agg, AggregatePackage custom2Agg, AggregatePackage custom3Agg) throws IllegalStateException {
      if (!this.updatable) {
         throw new IllegalStateException("Unable to update this data point, it is marked as not updateable, type: " + this.getType());
      } else {
         this.score = -1.0D;
         long now = System.currentTimeMillis();
         // A gap longer than getThreshold() since the last heartbeat is recorded as a HIBERNATE
         // outage starting at the old heartbeat, which getDowntime() does not count.
         long diff = now - this.heartbeat;
         if (diff > this.getThreshold()) {
            this.outages.add(new Outage(this.heartbeat, diff, true, Outage.Reason.HIBERNATE));
         }

         // The heartbeat moves forward before the data is merged, so the next gap is measured from
         // this call.
         this.heartbeat = now;
         this.updateErrors(errors);
         this.updateMap(this.data, aggregatePackages);
         AggregatePackage delta;
         if (webSeriesMetrics != null) {
            delta = AggregatePackage.delta(webSeriesMetrics, this.previousWebMetric);
            this.webMetrics.integrate(delta);
            // Stores a copy of the snapshot as the new baseline, so later changes to the caller's
            // object do not affect the next delta.
            this.previousWebMetric = new AggregatePackage(webSeriesMetrics);
         }

         if (jdbcSeriesMetric != null) {
            delta = AggregatePackage.delta(jdbcSeriesMetric, this.previousJdbcMetric);
            this.jdbcMetrics.integrate(delta);
            this.previousJdbcMetric = new AggregatePackage(jdbcSeriesMetric);
         }

         // The first total seen is added whole; later ones add only their difference. For example,
         // totals of 10 and then 14 leave sessionTotal at 10 and then 14, because the second call
         // adds 4.
         if (this.previousSessionTotal == -1L) {
            this.previousSessionTotal = totalSessions;
            this.sessionTotal += totalSessions;
         } else {
            this.sessionTotal += totalSessions - this.previousSessionTotal;
            this.previousSessionTotal = totalSessions;
         }

         if (custom1Agg != null) {
            delta = AggregatePackage.delta(custom1Agg, this.previousCustom1);
            this.custom1.integrate(delta);
            this.previousCustom1 = new AggregatePackage(custom1Agg);
         }

         if (custom2Agg != null) {
            delta = AggregatePackage.delta(custom2Agg, this.previousCustom2);
            this.custom2.integrate(delta);
            this.previousCustom2 = new AggregatePackage(custom2Agg);
         }

         if (custom3Agg != null) {
            delta = AggregatePackage.delta(custom3Agg, this.previousCustom3);
            this.custom3.integrate(delta);
            this.previousCustom3 = new AggregatePackage(custom3Agg);
         }

      }
   }

   public int getType() {
      return this.type;
   }

   /**
    * Changes only the type and the closed time; updatable is not changed here.
    */
   public void close(ITimeProvider timeProvider) {
      this.type = HISTORIC;
      this.closed = timeProvider.getCurrentTimeMillis();
   }

   /**
    * Returns the scheduled send time for a report id as a new Calendar, or null when none is
    * recorded.
    */
   public Calendar getSendTime(String id) {
      Long mills = this.sendTime.get(id);
      if (mills == null) {
         return null;
      } else {
         Calendar instance = Calendar.getInstance();
         instance.setTime(new Date(mills));
         return instance;
      }
   }

   public Calendar getSentTime(String id) {
      Long mills = this.sentTime.get(id);
      if (mills == null) {
         return null;
      } else {
         Calendar instance = Calendar.getInstance();
         instance.setTime(new Date(mills));
         return instance;
      }
   }

   /**
    * True for any recorded state, including FILLER and failures; hasSent() is true only for SENT.
    */
   public boolean beenProcessed(String id) {
      State sent = this.sent.get(id);
      return sent != null;
   }

   public boolean hasSent(String id) {
      State sent = this.sent.get(id);
      return sent != null && sent == DailyData.State.SENT;
   }

   public AggregatePackage getCustom1() {
      return this.custom1;
   }

   public AggregatePackage getCustom2() {
      return this.custom2;
   }

   public AggregatePackage getCustom3() {
      return this.custom3;
   }

   public String getCustom1Id() {
      return this.custom1Id;
   }

   public String getCustom2Id() {
      return this.custom2Id;
   }

   public String getCustom3Id() {
      return this.custom3Id;
   }

   public boolean getCustom1Target() {
      return this.custom1Target;
   }

   public boolean getCustom2Target() {
      return this.custom2Target;
   }

   public boolean getCustom3Target() {
      return this.custom3Target;
   }

   public String getCustom1Name() {
      return this.custom1Name;
   }

   public String getCustom2Name() {
      return this.custom2Name;
   }

   public String getCustom3Name() {
      return this.custom3Name;
   }

   public String toString() {
      // Uses the class name DailyDataImpl in the text, and shows send states and times only for
      // HISTORIC days.
      String str = "DailyDataImpl{day=" + this.day.getTime() + ", serverStart=" + new Date(this.serverStartMilles) + ",type=" + this.getType() + ",id=" + this.getId();
      if (this.getType() != HISTORIC) {
         return str + '}';
      } else {
         str = str + ",sent=" + this.sent + ",sendTimes=" + this.sendTime + ",sentTimes=" + this.sentTime + '}';
         return str;
      }
   }

   /**
    * Two days are equal when they share an id, whatever their contents; a subclass instance such
    * as StateChanger is never equal to a plain DailyData, because the classes must match exactly.
    */
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         DailyData dailyData = (DailyData)o;
         return this.id == dailyData.id;
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Folds the 64-bit id into an int by XOR-ing its high and low halves, which stays consistent
      // with equals().
      return (int)(this.id ^ this.id >>> 32);
   }

   /**
    * Compares the argument's date to this one's, reversing natural order so that sorting puts the
    * newest day first.
    */
   public int compareTo(DailyData dailyData) {
      return dailyData.getDate().compareTo(this.getDate());
   }

   public long getId() {
      return this.id;
   }

   /**
    * The superclass part is a non-updatable copy of data, but both mutators write to the wrapped
    * data's own maps, so changes show up on the original instance. Each change is logged at FINEST
    * with the maps' contents before and after.
    */
   public static class StateChanger extends DailyData {
      private final IReportLogger logger;
      private final DailyData data;

      public StateChanger(DailyData data, IReportLogger logger) {
         super(data);
         this.data = data;
         this.logger = logger;
      }

      /**
       * Records when a report is due for id; sent state and sent time are not touched.
       */
      public void setSendTime(String id, long sendTime) {
         this.logger.log(Level.FINEST, "StateChanger", "Attempting to change state to: sendTime=" + new Date(sendTime) + ", for id: " + id);
         this.logger.log(Level.FINEST, "StateChanger", "Current states sent: " + this.data.sent.toString());
         this.logger.log(Level.FINEST, "StateChanger", "Current states times: " + this.data.sendTime.toString());
         this.data.sendTime.put(id, sendTime);
         this.logger.log(Level.FINEST, "StateChanger", "State has changed to: " + this.data.sendTime.get(id) + ", for: " + id);
         this.logger.log(Level.FINEST, "StateChanger", "New states sent: " + this.data.sent.toString());
         this.logger.log(Level.FINEST, "StateChanger", "New states send times: " + this.data.sendTime.toString());
         this.logger.log(Level.FINEST, "StateChanger", "New states sent times: " + this.data.sentTime.toString());
      }

      /**
       * Records both the outcome and the time for id; a later call for the same id overwrites
       * both.
       */
      public void send(String id, State state, long time) {
         this.logger.log(Level.FINEST, "StateChanger", "Attempting to change state to: State=" + state + ", for id: " + id);
         this.logger.log(Level.FINEST, "StateChanger", "Current states sent: " + this.data.sent.toString());
         this.logger.log(Level.FINEST, "StateChanger", "Current states times: " + this.data.sendTime.toString());
         this.data.sent.put(id, state);
         this.data.sentTime.put(id, time);
         this.logger.log(Level.FINEST, "StateChanger", "State has changed to: " + this.data.sent.get(id) + ", for: " + id);
         this.logger.log(Level.FINEST, "StateChanger", "New states sent: " + this.data.sent.toString());
         this.logger.log(Level.FINEST, "StateChanger", "New states send times: " + this.data.sendTime.toString());
         this.logger.log(Level.FINEST, "StateChanger", "New states sent times: " + this.data.sentTime.toString());
      }
   }

   /**
    * Per-report outcome stored in sent and serialized by name; renaming a constant makes stored
    * days containing it fail to restore.
    */
   public static enum State {
      SENT,
      FAILURE,
      FILLER,
      LICENSE_FAILURE,
      INACTIVE;

      private State() {
      }
   }
}
