/*
 * Defines the path-like identifiers for metric series, each built by joining segments onto a
 * shared root string, along with bare suffixes that form a full path only once a caller appends
 * them to one of the prefixes. Most ids sit under FR_ROOT, but the transaction and Session ids sit
 * under a separate "/transit/txntracker/" tree. Because every constant is a compile-time
 * concatenation, MEM_HEAP_USED, for example, resolves to
 * "/com/valbevan/fusionreactor/apm/memory/heap/used".
 */
package com.valbevan.fusionreactor.capi.metro;

public interface IMetroConstants {
    /**
     * A count of data points, the same kind of value that IMetroSeries.getDiscreteValues(int)
     * accepts.
     */
    int DEFAULT_DATA_POINTS = 60;

    /**
     * Starts and ends with a slash, so each child root only appends a segment plus a trailing
     * slash and never adds a leading one.
     */
    String FR_ROOT = "/com/valbevan/fusionreactor/";
    String APM_ROOT = FR_ROOT + "apm/";

    String UEM_ROOT = FR_ROOT + "uem/";

    // Memory Heap series
    String MEM_ROOT = APM_ROOT + "memory/";
    String MEM_HEAP = MEM_ROOT + "heap/";
    String MEM_NONHEAP = MEM_ROOT + "nonheap/";
    String MEM_HEAP_MAX = MEM_HEAP + "max";
    String MEM_HEAP_ALLOCATED = MEM_HEAP + "allocated";
    String MEM_HEAP_USED = MEM_HEAP + "used";
    String MEM_HEAP_ALLOCATED_PERCENTAGE = MEM_HEAP + "allocatedpercent";
    String MEM_HEAP_USED_PERCENTAGE = MEM_HEAP + "usedpercent";

    // Memory Non-heap series
    String MEM_NONHEAP_MAX = MEM_NONHEAP + "max";
    String MEM_NONHEAP_ALLOCATED = MEM_NONHEAP + "allocated";
    String MEM_NONHEAP_USED = MEM_NONHEAP + "used";
    String MEM_POOL_ROOT = MEM_ROOT + "pool/";

    //Memory GC series
    String GC__PREFIX = MEM_ROOT + "gc/";
    String GC_FREED = GC__PREFIX + "freed";
    String GC_ACTIVITY_SUFFIX = "/activity";
    String GC_TIME_SUFFIX = "/time";

    String CPU_ROOT = APM_ROOT + "cpu/";

    // CPU series
    String CPU_TOTAL = CPU_ROOT + "all/total";
    String CPU_INSTANCE = CPU_ROOT + "all/instance";
    String THREAD_COUNT = CPU_ROOT + "thread/activity";
    String THREAD_STATE_PREFIX = CPU_ROOT + "thread/status/";

    // Transaction series
    String TRANSACTION_PREFIX = "/transit/txntracker/";
    String FUSION_REQUEST_FLAVOUR = "WebRequest";
    String JDBC_REQUEST_FLAVOUR = "JDBCRequest";
    /**
     * Has no trailing slash, which is why every suffix joined to it starts with "/", giving e.g.
     * "/transit/txntracker/WebRequest/active/activity".
     */
    String WEB_TRANSACTION_PREFIX = TRANSACTION_PREFIX + FUSION_REQUEST_FLAVOUR;
    String JDBC_TRANSACTION_PREFIX = TRANSACTION_PREFIX + JDBC_REQUEST_FLAVOUR;
    String WEB_ACTIVITY = WEB_TRANSACTION_PREFIX + "/active/activity";
    String WEB_ACTIVITY_SNAPSHOT = WEB_TRANSACTION_PREFIX + "/history/activity";
    String WEB_ACTIVITY_AVETIME = WEB_TRANSACTION_PREFIX + "/active/time";
    String WEB_ACTIVITY_AVETIME_SNAPSHOT = WEB_TRANSACTION_PREFIX + "/history/time";

    String JDBC_ACTIVITY = JDBC_TRANSACTION_PREFIX + "/active/activity";
    String JDBC_ACTIVITY_SNAPSHOT = JDBC_TRANSACTION_PREFIX + "/history/activity";
    String JDBC_ACTIVITY_AVETIME = JDBC_TRANSACTION_PREFIX + "/active/time";
    String JDBC_ACTIVITY_AVETIME_SNAPSHOT = JDBC_TRANSACTION_PREFIX + "/history/time";

    // UEM
    Object UEM_SYNC = new Object();
    String UEM_ID_ROOT = UEM_ROOT + "all";
    String UEM_NET_ID = UEM_ID_ROOT + "/net";
    String UEM_WEB_ID = UEM_ID_ROOT + "/web";
    String UEM_DB_ID = UEM_ID_ROOT + "/db";
    String UEM_RQ_ID = UEM_ID_ROOT + "/wr";

    // Class Loader
    String MX_JIT = FR_ROOT + "jit/time";
    String MX_CLASS_LOADED = FR_ROOT + "class/loaded";
    String MX_CLASS_UNLOADED = FR_ROOT + "class/unloaded";
    String MX_CLASSES = FR_ROOT + "classes";

    String MX_BUF_POOL_PREFIX = FR_ROOT + "buffer/pool/";
    String MX_BUF_POOL_CAPACITY_SUFFIX = "/capacity";
    String MX_BUF_POOL_SIZE_SUFFIX = "/size";
    String MX_BUF_POOL_USED_SUFFIX = "/used";

    String HISTORY_SUFFIX = "/history";
    String ACTIVE_SUFFIX = "/active";
    String ACTIVITY_SUFFIX = "/activity";
    /**
     * Resolves to "/history/activity", so WEB_TRANSACTION_PREFIX + HISTORY_ACTIVITY_SUFFIX yields
     * the same string as WEB_ACTIVITY_SNAPSHOT.
     */
    String HISTORY_ACTIVITY_SUFFIX = HISTORY_SUFFIX + ACTIVITY_SUFFIX;
    String TIME_SUFFIX = "/time";
    String HISTORY_TIME_SUFFIX = HISTORY_SUFFIX + TIME_SUFFIX;

    // Guard Series
    String FR_GUARD_PREFIX = APM_ROOT + "Guard/Counter";
    String FR_GUARD_REQUEST_QUANTITY_SUFFIX = "/RequestQuantityProtection";
    String FR_GUARD_MEMORY_SUFFIX = "/MemoryProtection";
    String FR_GUARD_TIMEOUT_SUFFIX = "/RequestTimeoutProtection";
    String FR_GUARD_REQUEST_QTY = FR_GUARD_PREFIX + FR_GUARD_REQUEST_QUANTITY_SUFFIX;
    String FR_GUARD_MEMORY = FR_GUARD_PREFIX + FR_GUARD_MEMORY_SUFFIX;
    String FR_GUARD_TIMEOUT = FR_GUARD_PREFIX + FR_GUARD_TIMEOUT_SUFFIX;
    String FR_GUARD_REJECTION_SUFFIX = "Rejection";
    String FR_GUARD_QUEUETIMEOUT_SUFFIX = "QueueTimeout";

    /**
     * Joined with no separator, so this resolves to
     * ".../Guard/Counter/RequestQuantityProtectionRejection" rather than a deeper path level.
     */
    String FR_GUARD_REJECTION = FR_GUARD_REQUEST_QTY + FR_GUARD_REJECTION_SUFFIX;
    String FR_GUARD_QUEUETIMEOUT = FR_GUARD_REQUEST_QTY + FR_GUARD_QUEUETIMEOUT_SUFFIX;

    // Sessions
    String SESSION_FLAVOUR = "Session";
    /**
     * SESSIONS lives in the transaction tree while SESSIONS_PREFIX and its children live under
     * FR_ROOT, so the two groups never share a prefix.
     */
    String SESSIONS = TRANSACTION_PREFIX + SESSION_FLAVOUR;
    String SESSIONS_PREFIX = FR_ROOT + "sessions/";
    String SESSIONS_TOTAL = SESSIONS_PREFIX + "total";
    String SESSIONS_CREATED = SESSIONS_PREFIX + "created";
    String SESSIONS_DESTROYED = SESSIONS_PREFIX + "destroyed";
    String SESSIONS_REJECTED = SESSIONS_PREFIX + "rejected";
    String SESSIONS_ACTIVE = SESSIONS_PREFIX + "active";

    // FREC
    String FREC_ROOT = FR_ROOT + "frec/";
    String FREC_REAL_TIME_STATS = FREC_ROOT + "realtime/";
    String FREC_HIT_COUNT_STATS = FREC_ROOT + "hicount/";
    String FREC_DB_POOL_STATS = FREC_ROOT + "dbpool/";

}
