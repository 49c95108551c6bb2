/*
 * Names metric series as slash-separated path strings, plus one default count and one shared
 * object. Fixed roots are written out in full, and longer names join a root or prefix to suffix
 * constants. Every string here is a compile-time constant, so its text is copied into each class
 * that reads it. A change reaches that class only after it is recompiled.
 */
package com.valbevan.fusionreactor.capi.metro;

public interface IMetroConstants {

	/**
	 * This is the one int member and UEM_SYNC is the one Object, made once when the interface is
	 * initialized; every other member is a String.
	 */
	public static final int DEFAULT_DATA_POINTS = 60;

	/**
	 * No other constant is built from this one; the roots below repeat its text, so editing it
	 * moves no other name.
	 */
	public static final String FR_ROOT = "/com/valbevan/fusionreactor/";

	// APM

	public static final String APM_ROOT = "/com/valbevan/fusionreactor/apm/";

	// UEM

	public static final String UEM_ROOT = "/com/valbevan/fusionreactor/uem/";

	// Memory

	public static final String MEM_ROOT = "/com/valbevan/fusionreactor/apm/memory/";
	/**
	 * Ends in a slash, so leaf names are appended bare: MEM_HEAP_MAX becomes
	 * /com/valbevan/fusionreactor/apm/memory/heap/max.
	 */
	public static final String MEM_HEAP = "/com/valbevan/fusionreactor/apm/memory/heap/";
	public static final String MEM_NONHEAP = "/com/valbevan/fusionreactor/apm/memory/nonheap/";
	public static final String MEM_HEAP_MAX = MEM_HEAP + "max";
	public static final String MEM_HEAP_ALLOCATED = MEM_HEAP + "allocated";
	public static final String MEM_HEAP_USED = MEM_HEAP + "used";
	public static final String MEM_HEAP_ALLOCATED_PERCENTAGE = MEM_HEAP + "allocatedpercent";
	public static final String MEM_HEAP_USED_PERCENTAGE = MEM_HEAP + "usedpercent";
	/**
	 * The non-heap set has max, allocated and used only; it has no percentage names.
	 */
	public static final String MEM_NONHEAP_MAX = MEM_NONHEAP + "max";
	public static final String MEM_NONHEAP_ALLOCATED = MEM_NONHEAP + "allocated";
	public static final String MEM_NONHEAP_USED = MEM_NONHEAP + "used";

	public static final String MEM_POOL_ROOT = "/com/valbevan/fusionreactor/apm/memory/pool/";

	// GC

	public static final String GC__PREFIX = "/com/valbevan/fusionreactor/apm/memory/gc/";
	public static final String GC_FREED = GC__PREFIX + "freed";
	// Per GC collector
	public static final String GC_ACTIVITY_SUFFIX = "/activity";
	/**
	 * These tails start with a slash and name no collector, so whatever precedes them must supply
	 * that segment without a trailing slash.
	 */
	public static final String GC_TIME_SUFFIX = "/time";

	// CPU 

	public static final String CPU_ROOT = "/com/valbevan/fusionreactor/apm/cpu/";
	public static final String CPU_TOTAL = CPU_ROOT + "all/total";
	// only CPU usage for this FR instance (effectively a sub measure of CPU_TOTAL)
	public static final String CPU_INSTANCE = CPU_ROOT + "all/instance";

           
	public static final String THREAD_COUNT = CPU_ROOT + "thread/activity";
	public static final String THREAD_STATE_PREFIX = CPU_ROOT + "thread/status/";

	// FusionReactor
		 
	public static final String TRANSACTION_PREFIX = "/transit/txntracker/";
	/**
	 * Flavour names are plain words with no slashes. Joined to TRANSACTION_PREFIX, which sits
	 * outside FR_ROOT, they form a series root.
	 */
	public static final String FUSION_REQUEST_FLAVOUR = "WebRequest";
	public static final String JDBC_REQUEST_FLAVOUR = "JDBCRequest";
	public static final String CFPOP_REQUEST_FLAVOUR = "CFPOP";
	public static final String CFIMAP_REQUEST_FLAVOUR = "CFIMAP";
	public static final String CFLDAP_REQUEST_FLAVOUR = "CFLDAP";
	public static final String CFMAIL_REQUEST_FLAVOUR = "CFMAIL";
	public static final String CFHTTP_REQUEST_FLAVOUR = "CFHTTP";
	public static final String CFFTP_REQUEST_FLAVOUR = "CFFTP";

	public static final String ALL_FLAVOUR = "All Transactions";
	public static final String MASTERS_FLAVOUR = "Root Transactions";

	/**
	 * Only web and JDBC get prefixes here. The result, /transit/txntracker/WebRequest, has no
	 * trailing slash, so every suffix starts with one.
	 */
	public static final String WEB_TRANSACTION_PREFIX = TRANSACTION_PREFIX + FUSION_REQUEST_FLAVOUR;
	public static final String JDBC_TRANSACTION_PREFIX = TRANSACTION_PREFIX + JDBC_REQUEST_FLAVOUR;

	// ACTIVITY - gauge (is ongoing)
	public static final String WEB_ACTIVITY = WEB_TRANSACTION_PREFIX + IMetroConstants.ACTIVE_SUFFIX + IMetroConstants.ACTIVITY_SUFFIX;
	// ACTIVITY - snapshot (occurred)
	public static final String WEB_ACTIVITY_SNAPSHOT = WEB_TRANSACTION_PREFIX + IMetroConstants.HISTORY_ACTIVITY_SUFFIX;
	// TIME - gauge (is ongoing)
	public static final String WEB_ACTIVITY_AVETIME = WEB_TRANSACTION_PREFIX + IMetroConstants.ACTIVE_SUFFIX + IMetroConstants.TIME_SUFFIX;
	// TIME - snapshot (occurred)
	public static final String WEB_ACTIVITY_AVETIME_SNAPSHOT = WEB_TRANSACTION_PREFIX + IMetroConstants.HISTORY_TIME_SUFFIX;
	/**
	 * Error names use literal tails rather than the shared suffixes:
	 * /transit/txntracker/WebRequest/error/activity.
	 */
	public static final String WEB_ERROR_ACTIVITY = WEB_TRANSACTION_PREFIX + "/error/activity";
	public static final String WEB_ERROR_AVETIME = WEB_TRANSACTION_PREFIX + "/error/time";

	// ACTIVITY - gauge (is ongoing)
	public static final String JDBC_ACTIVITY = JDBC_TRANSACTION_PREFIX + IMetroConstants.ACTIVE_SUFFIX + IMetroConstants.ACTIVITY_SUFFIX;
	// ACTIVITY - snapshot (occurred)
	public static final String JDBC_ACTIVITY_SNAPSHOT = JDBC_TRANSACTION_PREFIX + IMetroConstants.HISTORY_ACTIVITY_SUFFIX;
	// TIME - gauge (is ongoing)
	public static final String JDBC_ACTIVITY_AVETIME = JDBC_TRANSACTION_PREFIX + IMetroConstants.ACTIVE_SUFFIX + IMetroConstants.TIME_SUFFIX;
	// TIME - snapshot (occurred)
	public static final String JDBC_ACTIVITY_AVETIME_SNAPSHOT = JDBC_TRANSACTION_PREFIX + IMetroConstants.HISTORY_TIME_SUFFIX;

	// UEM

	public static final Object UEM_SYNC = new Object();

	/**
	 * These ids are fixed literals with no trailing slash, unlike UEM_ROOT; the network one is
	 * /com/valbevan/fusionreactor/uem/all/net.
	 */
	public static final String UEM_ID_ROOT = "/com/valbevan/fusionreactor/uem/all";
	public static final String UEM_NET_ID = "/com/valbevan/fusionreactor/uem/all/net";
	public static final String UEM_WEB_ID = "/com/valbevan/fusionreactor/uem/all/web";
	public static final String UEM_DB_ID = "/com/valbevan/fusionreactor/uem/all/db";
	public static final String UEM_RQ_ID = "/com/valbevan/fusionreactor/uem/all/wr";

	// MX

	public static final String MX_JIT = "/com/valbevan/fusionreactor/jit/time";
	public static final String MX_CLASS_LOADED = "/com/valbevan/fusionreactor/class/loaded";
	public static final String MX_CLASS_UNLOADED = "/com/valbevan/fusionreactor/class/unloaded";
	public static final String MX_CLASSES = "/com/valbevan/fusionreactor/classes";
        
	/**
	 * The prefix ends with a slash and each suffix starts with one, leaving room for one pool
	 * segment between them.
	 */
	public static final String MX_BUF_POOL_PREFIX ="/com/valbevan/fusionreactor/buffer/pool/";
	public static final String MX_BUF_POOL_CAPACITY_SUFFIX ="/capacity";
	public static final String MX_BUF_POOL_SIZE_SUFFIX ="/size";
	public static final String MX_BUF_POOL_USED_SUFFIX ="/used";

	/**
	 * The web and JDBC names above reach these suffixes through IMetroConstants because they come
	 * earlier, and a bare name would be an illegal forward reference. As constants, WEB_ACTIVITY
	 * still gets /transit/txntracker/WebRequest/active/activity.
	 */
	public static final String HISTORY_SUFFIX = "/history";
	public static final String ACTIVE_SUFFIX = "/active";
	public static final String ACTIVITY_SUFFIX = "/activity";
	public static final String HISTORY_ACTIVITY_SUFFIX = HISTORY_SUFFIX + ACTIVITY_SUFFIX;
	public static final String TIME_SUFFIX = "/time";
	public static final String HISTORY_TIME_SUFFIX = HISTORY_SUFFIX + TIME_SUFFIX;

	// Guard

	public static final String FR_GUARD_PREFIX ="/com/valbevan/fusionreactor/apm/Guard/Counter";

	/**
	 * Guard tails start with a slash because FR_GUARD_PREFIX ends without one; FR_GUARD_CPU is
	 * /com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection.
	 */
	public static final String FR_GUARD_REQUEST_QUANTITY_SUFFIX ="/RequestQuantityProtection";
	public static final String FR_GUARD_MEMORY_SUFFIX = "/MemoryProtection";
	public static final String FR_GUARD_CPU_SUFFIX = "/CPUProtection";
	public static final String FR_GUARD_TIMEOUT_SUFFIX = "/RequestTimeoutProtection";
	public static final String FR_GUARD_REQUEST_QTY = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX;
	public static final String FR_GUARD_MEMORY = FR_GUARD_PREFIX + FR_GUARD_MEMORY_SUFFIX;
	public static final String FR_GUARD_CPU = FR_GUARD_PREFIX + FR_GUARD_CPU_SUFFIX;
	public static final String FR_GUARD_TIMEOUT = FR_GUARD_PREFIX + FR_GUARD_TIMEOUT_SUFFIX;

	/**
	 * These two tails have no slash, so they extend the last segment, giving
	 * …/RequestQuantityProtectionRejection, rather than adding a new one.
	 */
	public static final String FR_GUARD_REJECTION_SUFFIX = "Rejection";
	public static final String FR_GUARD_QUEUETIMEOUT_SUFFIX = "QueueTimeout";
	// special case of Request Quantity
	public static final String FR_GUARD_REJECTION = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX + FR_GUARD_REJECTION_SUFFIX;
	public static final String FR_GUARD_QUEUETIMEOUT = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX + FR_GUARD_QUEUETIMEOUT_SUFFIX;

	// Sessions

	public static final String SESSION_FLAVOUR = "Session";
	/**
	 * Resolves to /transit/txntracker/Session, in the transaction tree, apart from the
	 * SESSIONS_PREFIX names under the fusionreactor root.
	 */
	public static final String SESSIONS = TRANSACTION_PREFIX + SESSION_FLAVOUR;

	public static final String SESSIONS_PREFIX = "/com/valbevan/fusionreactor/sessions/";
	public static final String SESSIONS_TOTAL = SESSIONS_PREFIX + "total";
	public static final String SESSIONS_CREATED = SESSIONS_PREFIX + "created";
	public static final String SESSIONS_DESTROYED = SESSIONS_PREFIX + "destroyed";
	public static final String SESSIONS_REJECTED = SESSIONS_PREFIX + "rejected";
	public static final String SESSIONS_ACTIVE = SESSIONS_PREFIX + "active";

	// FREC

	public static final String FREC_ROOT = "/com/valbevan/fusionreactor/frec/";
	/**
	 * Sub-roots end with a slash, for example /com/valbevan/fusionreactor/frec/realtime/, so leaf
	 * names are appended directly.
	 */
	public static final String FREC_REAL_TIME_STATS = FREC_ROOT + "realtime/";
	public static final String FREC_HIT_COUNT_STATS = FREC_ROOT + "hicount/";
	public static final String FREC_DB_POOL_STATS = FREC_ROOT + "dbpool/";

	// JMX

	public static final String JMX_ROOT = "/com/valbevan/fusionreactor/jmx/";

}
