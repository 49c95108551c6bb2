package com.valbevan.fusionreactor.plugin.logtracker;

import com.valbevan.apm.metro.api.RingBufferSeriesData;
import com.valbevan.apm.transit.api.Context;

import java.util.Collection;

/**
 *
 * This is the context used to capture logging.
 * As this is a {@link RingBufferSeriesData} data set it will only store the last N log from the history of a transaction.
 *
 *
 */
public class LogContext extends Context {

    /**
     * The logging context
     */
    final public static String     LOG_CONTEXT     = LogContext.class.getName();

    /**
     * Bounded buffer, so older entries are dropped once the capacity given at construction is
     * reached.
     */
    private final RingBufferSeriesData<LogEntry> data;
    
    /**
     * Create with a ring buffer holding the given number of log entries
     */
    public LogContext(int ringBufferSize)

    {
        super(LOG_CONTEXT, "Logging");
        // The size comes from the caller; LogTrackerComponent only creates a context when the size
        // is above zero.
        this.data = new RingBufferSeriesData<LogEntry>(ringBufferSize);
    }

    /**
     * This will ingest the log
     * @param logEntry
     *          the log entry holding the level and the arguments sent with the message e.g. logging String's, {@link Throwable} etc
     */
    public void log(LogEntry logEntry)
    {
        data.add(logEntry);
    }

    /**
     *
     * This will list the log lines
     *
     * @return The {@link Collection} of {@link LogEntry}
     */
    public Collection<LogEntry> list()
    {
        return data.asList();
    }


    /**
     * Internal class to store information about the call to log.
     * Each {@link LogContext} contains multiple {@link LogEntry}
     *
     *
     */
    static public class LogEntry {

        private final String level;

        private final Object[] args;

        private final long timeStamp;

        public LogEntry(String level, long timeStamp, Object ...args) {

            this.level = level;
            this.timeStamp = timeStamp;
            // The varargs array is kept as passed, not copied, so later changes to it by the
            // caller show up here.
            this.args = args;
        }

        public String getLevel() {
            return level;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        /**
         * Return all the arguments sent to the logging method.
         * @return the arguments converted to a new line delimited string.
         */
        public String getArgsAsString(){

           StringBuilder str = new StringBuilder();
           // Arguments are joined with '\n' and no trailing separator, e.g. ("a", 5) gives "a\n5";
           // no arguments gives "".
           for (int i = 0; i < args.length; i++) {

               if(i != 0){
                   str.append('\n');
               }

               Object arg = args[i];
               // String concatenation turns a null argument into "null" instead of throwing.
               str.append(arg + ""); // safest in case some weird object is sent in as an arg.
           }

           return str.toString();
       }

        /**
         * Iterate over all arguments to find a {@link Throwable} to return.
         * returns null if no {@link Throwable} is identified.
         * @return the first {@link Throwable} in the arguments.
         */
        public Throwable getThrowable() {

            // Only the first Throwable is returned; any later ones are ignored.
            for(Object arg : args){

                if(arg instanceof Throwable){
                    return (Throwable)arg;
                }
            }

            return null;
        }
    }
    
    
}
