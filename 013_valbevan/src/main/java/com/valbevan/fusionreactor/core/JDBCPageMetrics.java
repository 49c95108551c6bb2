/*
 * Aggregates JDBC query metrics for one request hierarchy. handle() receives each query's holder
 * on its first report and on later updates. It folds times and row counts into running totals,
 * minima, maxima and averages, then keeps a subset of holders in one shared linked list according
 * to the configured store level. That list is the lock for every read or write of stored holders;
 * handle() is also synchronized on the instance and takes the list lock inside it. New queries are
 * passed on to PageMetrics and FusionReactor for page handling, optional logging and listener
 * events.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Stores, manages and encapsulates aggregate JDBC metrics for a
 * certain FusionRequest hierarchy's lifespan.
 * 
 * Thread-safe *except* for enumeration of the list returned by getMetrics(). This should be
 * done while synchronized on that list, which looks like:
 * 
 *     LinkedList myList = pageMetrics.getMetrics();
 *     ListIterator iterator;
 *  
 *     synchronized ( myList ) {
 *         iterator = myList.listIterator();
 *  
 *          while ( iterator.hasNext() ) {
 *              metric = (JDBCMetricHolder)iterator.next();
 *              //... The object is valid, do work here.
 *          }
 *     }
 * 
 *  There are additional methods included as helpers to get common aggregate data
 *  regarding the query metrics stored. (e.g. total Retrieval Time, etc.)
 *
 * @see com.valbevan.fusionreactor.core.PageMetrics
 * @see com.valbevan.fusionreactor.core.JDBCMetricHolder
 */
public class JDBCPageMetrics {

    /***** Vars *******************************************************************************************************/

    public final static int ORDER_SLOWEST_FIRST = 0;
    public final static int ORDER_RUN = 1;

    /**
     * These are the values handle() switches on for storeLevel, and decode() maps the same numbers
     * 1 to 5 to labels; any other level stores nothing and decodes to a "not supported" text.
     */
    public final static int LEVEL_METRICS_ONLY = 1;
    public final static int LEVEL_SLOWEST = 2;
    public final static int LEVEL_N_SLOWEST = 3;
    public final static int LEVEL_FIRST_N = 4;
    public final static int LEVEL_ALL = 5;

    /**
     * Minima start at Long.MAX_VALUE and maxima at Long.MIN_VALUE so the first reading replaces
     * them; until then the getters return these sentinels. Each average is its total divided by
     * jdbcQueriesRun in integer arithmetic.
     */
    private long jdbcTotalTime = 0;
    private long jdbcMinTotalTime = Long.MAX_VALUE;
    private long jdbcMaxTotalTime = Long.MIN_VALUE;
    private long jdbcAverageTotalTime = 0;

    private long jdbcTotalExecutionTime = 0;
    private long jdbcMinExecutionTime = Long.MAX_VALUE;
    private long jdbcMaxExecutionTime = Long.MIN_VALUE;
    private long jdbcAverageExecutionTime = 0;

    private long jdbcTotalRowCount = 0;
    private long jdbcMinRowCount = Long.MAX_VALUE;
    private long jdbcMaxRowCount = Long.MIN_VALUE;
    private long jdbcAverageRowCount = 0;

    private long jdbcQueriesRun = 0;

    /**
     * For levels 2 and 3, store() keeps this list slowest first by total result-set time; for
     * levels 4 and 5, add() appends in arrival order. The list is also the monitor guarding its
     * own contents.
     */
    private LinkedList storedMetrics_speedOrder = new LinkedList();

    private int storeLevel;
    private int storeQuantity;
    private int runtimeLimit;
    /**
     * Cleared on the first handle() call and reported by unset().
     */
    private boolean unset = true;

    /***** Constructors ***********************************************************************************************/

    public JDBCPageMetrics() {
	// The defaults are level 3 (N slowest) and quantity 30. A runtime limit of -1 gives no
	// threshold suffix in decodeThresholdString().
	this.storeLevel = FusionReactor.configuration.getIntValue("jdbc.store.level", 3);
	this.storeQuantity = FusionReactor.configuration.getIntValue("jdbc.store.quantity", 30);
	this.runtimeLimit = FusionReactor.configuration.getIntValue("jdbc.runtime.limit", -1);
	// Computed once from the values read above, so getModeString() reflects the configuration at
	// construction.
	modeString = decode(storeLevel, storeQuantity, runtimeLimit);
    }

    /***** Methods ****************************************************************************************************/

    public long getJdbcMaxRowCount() {
	return jdbcMaxRowCount;
    }

    public long getJdbcMaxExecutionTime() {
	return this.jdbcMaxExecutionTime;
    }

    public long getJdbcMaxTotalTime() {
	return this.jdbcMaxTotalTime;
    }

    public long getJdbcMinRowCount() {
	return this.jdbcMinRowCount;
    }

    public long getJdbcMinExecutionTime() {
	return this.jdbcMinExecutionTime;
    }

    public long getJdbcMinTotalTime() {
	return this.jdbcMinTotalTime;
    }

    public long getJdbcAverageExecutionTime() {
	return this.jdbcAverageExecutionTime;
    }

    public long getJdbcAverageRowCount() {
	return this.jdbcAverageRowCount;
    }

    public long getJdbcAverageTotalTime() {
	return this.jdbcAverageTotalTime;
    }

    public long getJdbcQueriesRun() {
	return this.jdbcQueriesRun;
    }

    public int getStoreLevel() {
	return this.storeLevel;
    }

    public long getJdbcTotalExecutionTime() {
	return this.jdbcTotalExecutionTime;
    }

    public long getJdbcTotalRowCount() {
	return jdbcTotalRowCount;
    }

    public long getJdbcTotalTime() {
	return jdbcTotalTime;
    }

    public int getStoreQuantity() {
	return this.storeQuantity;
    }

    public int getRuntimeLimit() {
	return this.runtimeLimit;
    }

    /**
     * Sums only the stored holders, so it is below getJdbcTotalTime() whenever the store level
     * keeps fewer than all queries.
     */
    public long getJdbcStoredQueryTotalTime() {
	long jdbcStoredQueryTotalTime = 0L;
	ListIterator slowMetrics;
	JDBCMetricHolder slowMetric = null;

	synchronized (this.storedMetrics_speedOrder) {
	    slowMetrics = this.storedMetrics_speedOrder.listIterator();
	    while (slowMetrics.hasNext()) {
		slowMetric = (JDBCMetricHolder) slowMetrics.next();
		jdbcStoredQueryTotalTime += slowMetric.getTotalResultSetElapsedTime();
	    }
	}
	return jdbcStoredQueryTotalTime;
    }

    public long getJdbcStoredQueryTotalExecTime() {
	long jdbcStoredQueryTotalExecTime = 0L;
	ListIterator slowMetrics;
	JDBCMetricHolder slowMetric = null;

	synchronized (this.storedMetrics_speedOrder) {
	    slowMetrics = this.storedMetrics_speedOrder.listIterator();
	    while (slowMetrics.hasNext()) {
		slowMetric = (JDBCMetricHolder) slowMetrics.next();
		jdbcStoredQueryTotalExecTime += slowMetric.getExecutionElapsedTime();
	    }
	}
	return jdbcStoredQueryTotalExecTime;
    }

    public long getJdbcStoredQueryTotalRowCount() {
	long jdbcStoredQueryTotalRowCount = 0L;
	ListIterator metrics;
	JDBCMetricHolder metric = null;

	synchronized (this.storedMetrics_speedOrder) {
	    metrics = this.storedMetrics_speedOrder.listIterator();
	    while (metrics.hasNext()) {
		metric = (JDBCMetricHolder) metrics.next();
		// Each stored holder contributes its accumulated row high watermark.
		jdbcStoredQueryTotalRowCount += metric.getRowHighWatermark();
	    }
	}
	return jdbcStoredQueryTotalRowCount;
    }

    /**
     * Returns the live list of stored metrics; synchronize on it while iterating.
     * 
     * @see JDBCMetricHolder
     * @see java.util.LinkedList
     */
    public LinkedList getMetrics() {
	// Hands out the internal list itself, so callers see later additions and removals made under
	// its lock.
	return this.storedMetrics_speedOrder;
    }

    /**
     * Highest holder id seen. A holder counts as new only if its id exceeds this, so new queries
     * need rising ids.
     */
    long maxSeenLong = Long.MIN_VALUE;

    // Last total result-set time reported per prepared statement id, whether stored or not.
    private HashMap reportedTotalTimes = new HashMap();

    /**
     * isUpdate marks a later report for a query already counted. rsIncomingRowCount is the rows
     * added since the last report, with -1 meaning none were counted. withLog gates the log event
     * for new queries.
     */
    public synchronized void handle(JDBCMetricHolder metric, boolean isUpdate, int rsIncomingRowCount, FusionRequest fr, boolean withLog) {
	unset = false;
	long id = metric.getId();

	// Example: ids 5 then 7 are both new; a later id 6 is not new and takes the update path below.
	boolean isNew = (id > maxSeenLong);

	// it is new, so update our stats.
	if (isNew) {
	    maxSeenLong = id;
	}

	// When an update arrives and the high mark has reached Long.MAX_VALUE, it drops back to
	// Long.MIN_VALUE, so the next ids are treated as new again.
	if (isUpdate && (maxSeenLong == Long.MAX_VALUE)) {
	    maxSeenLong = Long.MIN_VALUE;
	}

	long lastReportedTotalTime = 0L;
	// If the id is not in the stored list, for example because the store level filtered it out,
	// nothing is changed here and lastReportedTotalTime stays 0.
	if (isUpdate || !isNew) {

	    // we've seen it before, so it is an update. So lets just update
	    // the stored one, and the aggregate one (where applicable)
	    synchronized (this.storedMetrics_speedOrder) {
		ListIterator metrics = this.storedMetrics_speedOrder.listIterator();
		JDBCMetricHolder foundMetric = null;

		while (metrics.hasNext()) {
		    foundMetric = (JDBCMetricHolder) metrics.next();

		    if (foundMetric.getId() == metric.getId()) {
			// found it.
			lastReportedTotalTime = foundMetric.getTotalResultSetElapsedTime();
			foundMetric.rowHighWatermark = foundMetric.rowHighWatermark + rsIncomingRowCount;
			foundMetric.rsTotalElapsedTime = metric.rsTotalElapsedTime;
			break;
		    }
		}
	    }
	}

	if (metric.isPreparedStatement) {
	    // put() returns the previous time for this id, or null on first report. Because every
	    // prepared statement id is recorded, stored or not, the delta below uses the last report
	    // rather than 0.
	    Long previousReported = (Long) this.reportedTotalTimes.put(new Long(id), new Long(metric.getTotalResultSetElapsedTime()));
	    if (isNew) {
		this.jdbcTotalTime += metric.getTotalResultSetElapsedTime();
	    } else {
		// Example: previous report was 40ms, this call reports 65ms, so 25ms is added and the
		// total reflects 65ms for this query.
		long delta = (metric.getTotalResultSetElapsedTime() - ((previousReported == null) ? lastReportedTotalTime : previousReported.longValue()));
		this.jdbcTotalTime += delta;
	    }
	} else {
	    // A non-prepared statement adds its time only once; its updates leave jdbcTotalTime
	    // unchanged.
	    if (isNew) {
		// new, so its whole time has not been counted yet.
		this.jdbcTotalTime += metric.getTotalResultSetElapsedTime();
	    }
	}
	if (!isUpdate) {
	    // Execution time is counted only on the first report, because updates carry result-set
	    // progress only.
	    this.jdbcTotalExecutionTime += metric.queryExecutionElapsedTime;
	}

	// count each query once, not on its updates.
	if ((!metric.isPreparedStatement && !isUpdate) || (metric.isPreparedStatement && !isUpdate)) {
	    this.jdbcQueriesRun++;
	}

	// Guards the divisions below against zero when the first call is an update. Example: total
	// time 90 over 3 queries gives an average of 30.
	long effectivenessCheckerHack = (jdbcQueriesRun == 0L) ? 1L : jdbcQueriesRun;

	this.jdbcMinExecutionTime = (metric.getExecutionElapsedTime() < this.jdbcMinExecutionTime) ? metric.getExecutionElapsedTime() : this.jdbcMinExecutionTime;
	this.jdbcMaxExecutionTime = (metric.getExecutionElapsedTime() > this.jdbcMaxExecutionTime) ? metric.getExecutionElapsedTime() : this.jdbcMaxExecutionTime;
	this.jdbcAverageExecutionTime = this.jdbcTotalExecutionTime / effectivenessCheckerHack;

	// The first report of a prepared statement is left out of the minimum; only its updates, or
	// any non-prepared report, can lower it.
	if ((!metric.isPreparedStatement) || (metric.isPreparedStatement && isUpdate)) {
	    this.jdbcMinTotalTime = Math.min(metric.getTotalResultSetElapsedTime(), this.jdbcMinTotalTime);
	}

	this.jdbcMaxTotalTime = (metric.getTotalResultSetElapsedTime() > this.jdbcMaxTotalTime) ? metric.getTotalResultSetElapsedTime() : this.jdbcMaxTotalTime;
	this.jdbcAverageTotalTime = this.jdbcTotalTime / effectivenessCheckerHack;

	// -1 means no row count was calculated
	this.jdbcTotalRowCount += (rsIncomingRowCount == -1) ? 0 : rsIncomingRowCount;

	// Compares the holder's accumulated watermark, not just the rows in this report.
	this.jdbcMaxRowCount = (metric.getRowHighWatermark() > this.jdbcMaxRowCount) ? metric.getRowHighWatermark() : this.jdbcMaxRowCount;
	this.jdbcAverageRowCount = this.jdbcTotalRowCount / effectivenessCheckerHack;

	if ((!metric.isPreparedStatement) || (metric.isPreparedStatement && isUpdate)) {
	    this.jdbcMinRowCount = (metric.getRowHighWatermark() < this.jdbcMinRowCount) ? metric.getRowHighWatermark() : this.jdbcMinRowCount;
	}

	// Stores only on the first report and only when the holder qualifies; updates reach stored
	// holders through the loop above.
	if (metric.qualifiesForStore() && !isUpdate) {

	    switch (this.storeLevel) {
	    case LEVEL_SLOWEST:
		// if we're not working on the first row,
		// and we're behind the last (i.e. slowest) one, 
		// we don't care about the result anyway. 
		// So, don't generate a stack trace.
		this.storeIfSlowest(metric);
		break;
	    case LEVEL_N_SLOWEST:
		// keep it only if it is among the N slowest seen so far.
		this.storeIfAmongstSlowest(metric, this.storeQuantity);
		break;
	    case LEVEL_FIRST_N:
		// Keeps the first storeQuantity qualifying queries in arrival order and drops every later
		// one.
		if (this.getNumberOfStoredMetrics() < this.storeQuantity) {
		    this.add(metric);
		}
		break;
	    case LEVEL_METRICS_ONLY:
		break;
	    case LEVEL_ALL:
		this.add(metric);
		break;
	    default:
		break;
	    }
	}

	// Downstream handling runs only for new ids, so updates never re-fire events or log entries.
	if (isNew) {
	    PageMetrics.jdbcHandleQuery(metric, fr);

	    if (withLog && FusionReactorCoreFilter.isFilterActive() && metric.qualifiesForLog()) {
		FusionReactor.jdbcLogMetricEvent(metric, fr);
	    }

	    FusionReactor.fireJDBCMetricAddedEvent(fr, metric);
	}
    }

    private String modeString = null;

    /**
     * Returns the modeString
     */
    public String getModeString() {
	return this.modeString;
    }

    /**
     * Returns the store level
     */
    public int getModeId() {
	return this.storeLevel;
    }

    /**
     * Provides a readable name for the level
     */
    public static String decode(int mode, int q, int runtimeLimit) {
	// Example: decode(3, 30, -1) gives "Slowest 30 queries", and decode(4, 1, 100) gives "First
	// query taking 100ms or longer".
	switch (mode) {
	case 1:
	    return "Summary Only";
	case 2:
	    return "Slowest query" + decodeThresholdString(runtimeLimit);
	case 3:
	    return (q > 1) ? "Slowest " + q + " queries" + decodeThresholdString(runtimeLimit) : "Slowest query" + decodeThresholdString(runtimeLimit);
	case 4:
	    return (q > 1) ? "First " + q + " queries" + decodeThresholdString(runtimeLimit) : "First query" + decodeThresholdString(runtimeLimit);
	case 5:
	    return "All Queries" + decodeThresholdString(runtimeLimit);
	default:
	    return "JDBC Level: " + mode + " not supported.";
	}
    }

    public static String decodeThresholdString(int runtimeLimit) {

	// Any limit of 0 or more adds the threshold suffix; -1 or below adds nothing.
	if (runtimeLimit > -1) {
	    return " taking " + runtimeLimit + "ms or longer";
	}

	return "";
    }

    /**
     * Keeps only the single slowest holder. On an empty list it stores the metric, and the
     * following comparison against itself is not greater, so nothing is cleared. A tie with the
     * current slowest keeps the older holder.
     */
    private void storeIfSlowest(JDBCMetricHolder metric) {
	synchronized (this.storedMetrics_speedOrder) {
	    if (this.storedMetrics_speedOrder.size() == 0) {
		this.store(metric);
	    }
	    if (metric.getTotalResultSetElapsedTime() > ((JDBCMetricHolder) this.storedMetrics_speedOrder.getFirst()).getTotalResultSetElapsedTime()) {
		this.storedMetrics_speedOrder.clear();
		this.store(metric);
	    }
	}
    }

    /**
     * Inserts the holder so the list stays in descending total result-set time. Example: with 90,
     * 50, 20 stored, inserting 60 gives 90, 60, 50, 20. A holder equal to an entry goes after it;
     * one faster than all is appended.
     */
    private void store(JDBCMetricHolder metric) {
	if (this.getNumberOfStoredMetrics() == 0) {
	    this.add(metric);
	} else {
	    synchronized (this.storedMetrics_speedOrder) {
		ListIterator slowMetrics = this.storedMetrics_speedOrder.listIterator();
		JDBCMetricHolder slowMetric = null;
		boolean added = false;
		long queryTotalResultSetElapsedTime = metric.getTotalResultSetElapsedTime();

		while (slowMetrics.hasNext()) {
		    slowMetric = (JDBCMetricHolder) slowMetrics.next();

		    if (slowMetric.getTotalResultSetElapsedTime() < queryTotalResultSetElapsedTime) {
			// After next() returned the smaller entry, it is removed and the cursor sits at its
			// index. Adding the new holder and then the removed one puts the new holder just ahead
			// of it.
			slowMetrics.remove();
			metric.generateStackTrace();
			slowMetrics.add(metric);
			// restore the last one so we don't lose any.
			slowMetrics.add(slowMetric);
			added = true;
			break;
		    }
		}

		if (!added) {
		    metric.generateStackTrace();
		    slowMetrics.add(metric);
		}
	    }
	}
    }

    private void add(JDBCMetricHolder metric) {
	// The stack trace is generated before taking the list lock, and only for holders that are
	// actually stored.
	metric.generateStackTrace();
	synchronized (this.storedMetrics_speedOrder) {
	    this.storedMetrics_speedOrder.add(metric);
	}
    }

    /**
     * Keeps up to q slowest. Example: with q of 3 and 90, 60, 20 stored, a 40 evicts 20 to give
     * 90, 60, 40, while a 10 is dropped. Because the list is kept slowest first, the last entry is
     * the fastest one kept.
     */
    private void storeIfAmongstSlowest(JDBCMetricHolder metric, int q) {
	synchronized (this.storedMetrics_speedOrder) {
	    if (this.storedMetrics_speedOrder.size() < q) {
		// just store it. 
		// we're slower than nobody
		this.store(metric);
	    } else {
		JDBCMetricHolder leastSlowest = (JDBCMetricHolder) this.storedMetrics_speedOrder.getLast();
		if (metric.getTotalResultSetElapsedTime() > leastSlowest.getTotalResultSetElapsedTime()) {
		    this.storedMetrics_speedOrder.removeLast();
		    this.store(metric);
		}
	    }
	}
    }

    /**
     * Returns the number of metrics currently stored in storedMetrics_speedOrder
     */
    public int getNumberOfStoredMetrics() {
	// Taking the list lock makes the size consistent with concurrent store() or add() calls.
	synchronized (this.storedMetrics_speedOrder) {
	    return this.storedMetrics_speedOrder.size();
	}
    }

    /**
     * Compares two JDBCMetricHolders and makes a decision based on their start times.
     */
    private static class JDBCMetricHolderStartTimeComparator implements Comparator {

	/**
	 * Orders holders by ascending start time. Any argument that is not a JDBCMetricHolder throws a
	 * RuntimeException.
	 */
	public int compare(Object o1, Object o2) {
	    if (o1 instanceof JDBCMetricHolder && o2 instanceof JDBCMetricHolder) {
		long startTime1 = ((JDBCMetricHolder) o1).getStartTime();
		long startTime2 = ((JDBCMetricHolder) o2).getStartTime();
		if (startTime1 < startTime2)
		    return -1;
		if (startTime1 > startTime2)
		    return 1;
		return 0;
	    } else {
		throw new RuntimeException("This comparator only handles JDBCMetricHolder types");
	    }
	}
    }

    /**
     * Writes to standard error. With no queries run it stops after the count, so the min/max
     * sentinels are never printed. The list lock is held for the whole listing.
     */
    public void dump() {
	System.err.println("JDBC Metrics Dump:");
	System.err.println("   nQueries:            " + this.jdbcQueriesRun);
	if (this.jdbcQueriesRun == 0) {
	    return;
	}

	synchronized (this.storedMetrics_speedOrder) {
	    System.err.println("   RS time:             " + formatStats(this.jdbcMinTotalTime, this.jdbcMaxTotalTime, this.jdbcTotalTime, this.jdbcAverageTotalTime));
	    System.err.println("   Exe time:            " + formatStats(this.jdbcMinExecutionTime, this.jdbcMaxExecutionTime, this.jdbcTotalExecutionTime, this.jdbcAverageExecutionTime));
	    System.err.println("   Row count:           " + formatStats(this.jdbcMinRowCount, this.jdbcMaxRowCount, this.jdbcTotalRowCount, this.jdbcAverageRowCount));
	    System.err.println("   JDBC store lvl/qty:  " + this.storeLevel + "/" + this.storeQuantity);
	    System.err.println("   SM-SpeedOrder sz:    " + this.storedMetrics_speedOrder.size());

	    System.err.println("   SM-EntryOrder Dmp:");
	    // Walks the same stored list in its stored order, which is speed order for levels 2 and 3.
	    ListIterator entryMetrics = this.getMetrics().listIterator();
	    JDBCMetricHolder eMetric = null;
	    int i = 0;
	    while (entryMetrics.hasNext()) {
		eMetric = (JDBCMetricHolder) entryMetrics.next();
		System.err.println("      Metric " + i);
		this.dumpSingleMetric(eMetric);
		i++;
	    }
	}
    }

    private String formatStats(long min, long max, long total, long ave) {
	// The layout is "min - max, total, average".
	return min + " - " + max + ", " + total + ", " + ave;
    }

    private void dumpSingleMetric(JDBCMetricHolder metric) {
	// The start time is read as epoch milliseconds by Date.
	System.err.println("       Runtime  : " + new Date(metric.getStartTime()));
	System.err.println("       Row HWM  : " + metric.getRowHighWatermark());
	System.err.println("       RS time  : " + metric.getTotalResultSetElapsedTime());
	System.err.println("       Exe time : " + metric.getExecutionElapsedTime());
	System.err.println("       Query    : " + JDBCMetricHolder.formatStatement(metric.getPrintableStatement(), true));

	// Counts the frames captured by generateStackTrace() when the holder was stored.
	System.err.println("       Frames   : " + metric.getStackFrames().size());
    }

    public boolean unset() {
	// True until handle() first runs, meaning no JDBC activity has been recorded.
	return this.unset;
    }
}
