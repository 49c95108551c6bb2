/*
 * Defines the string keys that name metric series, plus a default data point count and one shared
 * lock object. Most keys are slash-separated paths built by joining a root with category segments
 * and a leaf name. Prefixes and roots mostly end with "/" and suffixes mostly start with "/", so
 * callers can put a name such as a pool, collector or flavour between them. A few pieces break
 * this pattern, so check the exact string before joining.
 */
package com.valbevan.fusionreactor.capi.metro;

public interface IMetroConstants {
	/**
	 * A count, not a path. It is the only int here; every other constant is a string, apart from
	 * the lock object.
	 */
	public static final int DEFAULT_DATA_POINTS = 60;
	public static final String FR_ROOT = "/com/valbevan/fusionreactor/";
	/**
	 * Roots end with "/" so a name can be appended directly, e.g. APM_ROOT is
	 * "/com/valbevan/fusionreactor/apm/".
	 */
	public static final String APM_ROOT = FR_ROOT + "apm/";
	/**
	 * Sits beside APM_ROOT under FR_ROOT, not inside it, giving
	 * "/com/valbevan/fusionreactor/uem/".
	 */
	public static final String UEM_ROOT = FR_ROOT + "uem/";
	
	// JVM memory
	public static final String MEM_ROOT = APM_ROOT + "memory/";
	
	// JVM heap and nonheap memory roots
	public static final String MEM_HEAP = MEM_ROOT + "heap/";
	/**
	 * Heap and nonheap are sibling folders under memory/, and their leaves are plain names with no
	 * trailing slash.
	 */
	public static final String MEM_NONHEAP = MEM_ROOT + "nonheap/";
	
	/**
	 * For example, MEM_HEAP_MAX resolves to "/com/valbevan/fusionreactor/apm/memory/heap/max".
	 */
	public static final String MEM_HEAP_MAX = MEM_HEAP + "max";
	public static final String MEM_HEAP_ALLOCATED = MEM_HEAP + "allocated";
	public static final String MEM_HEAP_USED = MEM_HEAP + "used";
	/**
	 * The percentage keys are series of their own, apart from the absolute allocated and used
	 * keys. Only heap has them; nonheap has max, allocated and used only.
	 */
	public static final String MEM_HEAP_ALLOCATED_PERCENTAGE = MEM_HEAP + "allocatedpercent";
	public static final String MEM_HEAP_USED_PERCENTAGE = MEM_HEAP + "usedpercent";
	
	// JVM nonheap memory
	public static final String MEM_NONHEAP_MAX = MEM_NONHEAP + "max";
	public static final String MEM_NONHEAP_ALLOCATED = MEM_NONHEAP + "allocated";
	public static final String MEM_NONHEAP_USED = MEM_NONHEAP + "used";
	
	// Memory pools
	public static final String MEM_POOL_ROOT = MEM_ROOT + "pool/";
	
	// Garbage collector
	public static final String GC__PREFIX = MEM_ROOT + "gc/";
	/**
	 * The freed key is a leaf placed directly under the gc/ folder.
	 */
	public static final String GC_FREED = GC__PREFIX + "freed";
	/**
	 * These suffixes start with "/" so they can follow a name appended to GC__PREFIX. For example,
	 * GC__PREFIX + "x" + GC_TIME_SUFFIX gives ".../apm/memory/gc/x/time".
	 */
	public static final String GC_ACTIVITY_SUFFIX = "/activity";
	public static final String GC_TIME_SUFFIX = "/time";
	
	// CPU
	public static final String CPU_ROOT = APM_ROOT + "cpu/";
	/**
	 * Both CPU keys share the cpu/all/ folder and differ only in their last segment.
	 */
	public static final String CPU_TOTAL = CPU_ROOT + "all/total";
	public static final String CPU_INSTANCE = CPU_ROOT + "all/instance";
	
	// Threads
	public static final String THREAD_COUNT = CPU_ROOT + "thread/activity";
	/**
	 * Thread keys live under CPU_ROOT rather than a root of their own. This prefix ends with "/"
	 * so a state name can be appended.
	 */
	public static final String THREAD_STATE_PREFIX = CPU_ROOT + "thread/status/";
	
	/**
	 * Starts its own tree at "/transit/txntracker/" instead of building on FR_ROOT.
	 */
	public static final String TRANSACTION_PREFIX = "/transit/txntracker/";
	/**
	 * Flavours are bare segments with no slashes, appended straight onto TRANSACTION_PREFIX.
	 */
	public static final String FUSION_REQUEST_FLAVOUR = "WebRequest";
	public static final String JDBC_REQUEST_FLAVOUR = "JDBCRequest";
	public static final String CFPOP_REQUEST_FLAVOUR = "CFPOP";
	public static final String CFIMAP_REQUEST_FLAVOUR = "CFIMAP";
	public static final String CFLDAP_REQUEST_FLAVOUR = "CFLDAP";
	public static final String CFMAIL_REQUEST_FLAVOUR = "CFMAIL";
	public static final String CFHTTP_REQUEST_FLAVOUR = "CFHTTP";
	public static final String CFFTP_REQUEST_FLAVOUR = "CFFTP";
	/**
	 * These two flavours contain spaces, so any key built from them contains spaces too.
	 */
	public static final String ALL_FLAVOUR = "All Transactions";
	public static final String MASTERS_FLAVOUR = "Root Transactions";
	/**
	 * Gives "/transit/txntracker/WebRequest" with no trailing slash. Child segments must therefore
	 * start with "/".
	 */
	public static final String WEB_TRANSACTION_PREFIX = TRANSACTION_PREFIX + FUSION_REQUEST_FLAVOUR;
	public static final String JDBC_TRANSACTION_PREFIX = TRANSACTION_PREFIX + JDBC_REQUEST_FLAVOUR;
	
	/**
	 * Each key is the flavour prefix plus a state (active, history or error) plus a metric
	 * (activity or time).
	 */
	public static final String WEB_ACTIVITY = WEB_TRANSACTION_PREFIX + "/active/activity";
	public static final String WEB_ACTIVITY_SNAPSHOT = WEB_TRANSACTION_PREFIX + "/history/activity";
	public static final String WEB_ACTIVITY_AVETIME = WEB_TRANSACTION_PREFIX + "/active/time";
	public static final String WEB_ACTIVITY_AVETIME_SNAPSHOT = WEB_TRANSACTION_PREFIX + "/history/time";
	public static final String WEB_ERROR_ACTIVITY = WEB_TRANSACTION_PREFIX + "/error/activity";
	public static final String WEB_ERROR_AVETIME = WEB_TRANSACTION_PREFIX + "/error/time";
	
	/**
	 * Mirrors the web active and history keys but has no error keys.
	 */
	public static final String JDBC_ACTIVITY = JDBC_TRANSACTION_PREFIX + "/active/activity";
	public static final String JDBC_ACTIVITY_SNAPSHOT = JDBC_TRANSACTION_PREFIX + "/history/activity";
	public static final String JDBC_ACTIVITY_AVETIME = JDBC_TRANSACTION_PREFIX + "/active/time";
	public static final String JDBC_ACTIVITY_AVETIME_SNAPSHOT = JDBC_TRANSACTION_PREFIX + "/history/time";
	
	//UEM
	public static final Object UEM_SYNC = new Object();
	/**
	 * Has no trailing slash, so ids add their own leading "/". For example, UEM_NET_ID is
	 * "/com/valbevan/fusionreactor/uem/all/net".
	 */
	public static final String UEM_ID_ROOT = UEM_ROOT + "all";
	public static final String UEM_NET_ID = UEM_ID_ROOT + "/net";
	public static final String UEM_WEB_ID = UEM_ID_ROOT + "/web";
	public static final String UEM_DB_ID = UEM_ID_ROOT + "/db";
	public static final String UEM_RQ_ID = UEM_ID_ROOT + "/wr";

	// MX beans compilation time and class loading
	public static final String MX_JIT = FR_ROOT + "jit/time";
	/**
	 * The JIT and class keys sit directly under FR_ROOT, not under APM_ROOT.
	 */
	public static final String MX_CLASS_LOADED = FR_ROOT + "class/loaded";
	public static final String MX_CLASS_UNLOADED = FR_ROOT + "class/unloaded";
	public static final String MX_CLASSES = FR_ROOT + "classes";
	
	// MX beans buffer pool
	public static final String MX_BUF_POOL_PREFIX = FR_ROOT + "buffer/pool/";
	/**
	 * These suffixes follow a pool name appended to MX_BUF_POOL_PREFIX.
	 */
	public static final String MX_BUF_POOL_CAPACITY_SUFFIX = "/capacity";
	public static final String MX_BUF_POOL_SIZE_SUFFIX = "/size";
	public static final String MX_BUF_POOL_USED_SUFFIX = "/used";
	
	/**
	 * Generic tails for any flavour prefix. For example, TRANSACTION_PREFIX +
	 * CFHTTP_REQUEST_FLAVOUR + HISTORY_ACTIVITY_SUFFIX gives
	 * "/transit/txntracker/CFHTTP/history/activity".
	 */
	public static final String HISTORY_SUFFIX = "/history";
	public static final String ACTIVE_SUFFIX = "/active";
	public static final String ACTIVITY_SUFFIX = "/activity";
	public static final String HISTORY_ACTIVITY_SUFFIX = HISTORY_SUFFIX + ACTIVITY_SUFFIX;
	public static final String TIME_SUFFIX = "/time";
	public static final String HISTORY_TIME_SUFFIX = HISTORY_SUFFIX + TIME_SUFFIX;
	
	/**
	 * Written out in full, this equals APM_ROOT + "Guard/Counter", with no trailing slash.
	 */
	public static final String FR_GUARD_PREFIX = "/com/valbevan/fusionreactor/apm/Guard/Counter";

	public static final String FR_GUARD_REQUEST_QUANTITY_SUFFIX = "/RequestQuantityProtection";
	public static final String FR_GUARD_MEMORY_SUFFIX = "/MemoryProtection";
	public static final String FR_GUARD_TIMEOUT_SUFFIX = "/RequestTimeoutProtection";

	public static final String FR_GUARD_REQUEST_QTY = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX;
	public static final String FR_GUARD_MEMORY = FR_GUARD_PREFIX + FR_GUARD_MEMORY_SUFFIX;
	public static final String FR_GUARD_TIMEOUT = FR_GUARD_PREFIX + FR_GUARD_TIMEOUT_SUFFIX;

	/**
	 * These suffixes have no leading slash, so they extend the last segment. FR_GUARD_REJECTION
	 * ends in "/RequestQuantityProtectionRejection".
	 */
	public static final String FR_GUARD_REJECTION_SUFFIX = "Rejection";
	public static final String FR_GUARD_QUEUETIMEOUT_SUFFIX = "QueueTimeout";

	public static final String FR_GUARD_REJECTION = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX + FR_GUARD_REJECTION_SUFFIX;
	public static final String FR_GUARD_QUEUETIMEOUT = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX + FR_GUARD_QUEUETIMEOUT_SUFFIX;

	/**
	 * SESSIONS is a transaction-tracker key, "/transit/txntracker/Session", separate from the
	 * session counters under SESSIONS_PREFIX.
	 */
	public static final String SESSION_FLAVOUR = "Session";
	public static final String SESSIONS = TRANSACTION_PREFIX + SESSION_FLAVOUR;
	/**
	 * Written out in full, this equals FR_ROOT + "sessions/".
	 */
	public static final String SESSIONS_PREFIX = "/com/valbevan/fusionreactor/sessions/";
	public static final String SESSIONS_TOTAL = SESSIONS_PREFIX + "total";
	public static final String SESSIONS_CREATED = SESSIONS_PREFIX + "created";
	public static final String SESSIONS_DESTROYED = SESSIONS_PREFIX + "destroyed";
	public static final String SESSIONS_REJECTED = SESSIONS_PREFIX + "rejected";
	public static final String SESSIONS_ACTIVE = SESSIONS_PREFIX + "active";
	
	/**
	 * The frec roots and JMX_ROOT end with "/" so a stat name can be appended.
	 */
	public static final String FREC_ROOT = FR_ROOT + "frec/";
	public static final String FREC_REAL_TIME_STATS = FREC_ROOT + "realtime/";
	public static final String FREC_HIT_COUNT_STATS = FREC_ROOT + "hicount/";
	public static final String FREC_DB_POOL_STATS = FREC_ROOT + "dbpool/";

	public static final String JMX_ROOT = FR_ROOT + "jmx/";
}
