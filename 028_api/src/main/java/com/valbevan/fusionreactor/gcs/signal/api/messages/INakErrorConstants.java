package com.valbevan.fusionreactor.gcs.signal.api.messages;

/**
 * NAK Error codes are located here.
 */
public interface INakErrorConstants {
    
    /** Represents a unimplemented error in the client */
    long NAK_ERROR_UNIMPLEMENTED = -1L;
    
    /** The command packet recevied by the client did not have the required fields */
    long NAK_INSUFFICIENT_COMMAND_DETAIL = 1001L;
    
    /** The sub-command packet received by the client did not have the required fields */
    long NAK_INSUFFICIENT_SUBCOMMAND_DETAIL = 1002L;
    
    /** A command could not be processed because the client has no responding component */
    long NAK_CLIENT_HAS_NO_RESPONDER = 1050L;
    
    /**
     * The system property of the client restricts this operation from being performed
     */
    long NAK_BLOCKED_BY_SYSTEM_PROP = 1051L;
    
    /** The client's signal connector has been disabled by the user */
    long NAK_CONNECTOR_DISABLED = 1052L;
    
    /** Configure security set failed */
    long CONFIGURE_SECURITY_SET_UNAVAILABLE = 1101L;
    
    /** Cannot unsubscribe, no overrides currently set */
    long CONFIGURE_SECURITY_UNSET_UNAVAILABLE = 1102L;
    
    /** A java decompiler invalid index was given */
    long JAVA_DECOMP_INTEGER_PARSE = 1201L;
    
    /** Error preventing decompilation */
    long JAVA_DECOMP_PROBLEM = 1202L;
    
    /** Class Wasn't found */
    long JAVA_DECOMP_CLASS_NOT_FOUND = 1203L;
    
    /** An invalid live data bundle context was given */
    long LIVE_DATA_INVALID_BUNDLE_CONTEXT = 1301L;
    
    /** An invalid live data command mode was given */
    long LIVE_DATA_INVALID_COMMAND_MODE = 1302L;
    
    /** A bundle used in an historical applet can only contain Number or String values */
    long LIVE_WRONG_TYPE = 1303L;
    
    /** The command mode given for the live notifications command was not valid */
    long NOTIF_INVALID_COMMAND_MODE = 1401L;
    
    /** The Id given to the live notifications command was not valid */
    long NOTIF_INVALID_ID = 1402L;
    
    /** The notification could not be found */
    long NOTIF_NOT_FOUND = 1403L;
    
    /** Profiler Thread not found */
    long PROFILER_THREAD_NOT_FOUND = 1501L;
    
    /** Profiler Thread ID invalid */
    long PROFILER_THREAD_ID_INVALID = 1502L;
    
    /** Profiler limit parameter invalid */
    long PROFILER_LIMIT_INVALID = 1503L;
    
    /** Profiler transaction not found */
    long PROFILER_TXN_NOT_FOUND = 1504L;
    
    /** Profiler id had incorrect format */
    long PROFILER_ID_INCORRECT_FORMAT = 1505L;
    
    /** Profiler id had incorrect domain */
    long PROFILER_ID_INVALID_DOMAIN = 1506L;
    
    /** Profiler id had incorrect session */
    long PROFILER_ID_INVALID_SESSION = 1507L;
    
    /** cannot start profiler, already started */
    long PROFILER_PROFILE_ALREADY_STARTED = 1508L;
    
    /** cannot stop profiler, not found */
    long PROFILER_PROFILE_NOT_FOUND = 1509L;
    
    /** Invalid GC iterations parameter */
    long GC_ITERATIONS_INVALID = 1601L;
    
    /** Invalid GC sleep parameter */
    long GC_SLEEP_INVALID = 1602L;
    
    /** StackTrace Thread ID invalid */
    long STACKTRACE_THREAD_ID_INVALID = 1701L;
    
    /** StackTrace Too many arguments */
    long STACKTRACE_TOO_MANY_ARGS = 1702L;
    
    /** StackTrace Couldn't find any threads to trace */
    long STACKTRACE_NO_THREADS_FOUND = 1703L;
    
    /** StackTrace invalid thread state */
    long STACKTRACE_THREAD_STATE_INVALID = 1704L;
    
    /** Thread with given id not found */
    long THREAD_KILL_NOT_FOUND = 1802L;
    
    /** the thread.kill command received an invalid thread id */
    long THREAD_KILL_ID_INVALID = 1801L;
    
    /** A security exception was thrown by the JVM trying to kill the thread. */
    long THREAD_KILL_SECURITY_EXCEPTION = 1803L;
    
    /** txn flav command does not recognize options */
    long TXN_FLAV_INVALID_OPTION = 2001L;
    
    /** Incorrect id format for a transaction query */
    long TXN_QUERY_INCORRECT_ID_FORMAT = 2101L;
    
    /** Incorrect id domain for a transaction query */
    long TXN_QUERY_INCORRECT_ID_DOMAIN = 2102L;
    
    /** Incorrect id session for transaction query */
    long TXN_QUERY_INCORRECT_ID_SESSION = 2103L;
    
    /** Log file not found */
    long LOG_FILE_NOT_FOUND = 2201L;
    
    /** Log file type not specified */
    long LOG_FILE_TYPE_NOT_SPECIFIED = 2202L;
    
    /** Log file not deleted */
    long LOG_FILE_NOT_DELETED = 2203L;
    
    /** Cannot list snapshots, transaction not found */
    long SNAPSHOT_TXN_NOT_FOUND = 2301L;
    
    /** Cannot list snapshots, snapshot not found */
    long SNAPSHOT_SNAPSHOT_NOT_FOUND = 2302L;
    
    /** snapshots id incorrect format */
    long SNAPSHOT_ID_INCORRECT_FORMAT = 2303L;
    
    /** snapshots id incorrect domain */
    long SNAPSHOT_ID_INCORRECT_DOMAIN = 2304L;
    
    /** snapshots id incorrect session */
    long SNAPSHOT_ID_INCORRECT_SESSION = 2305L;
}
