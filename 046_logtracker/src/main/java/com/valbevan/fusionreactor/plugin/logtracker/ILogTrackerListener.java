package com.valbevan.fusionreactor.plugin.logtracker;

/**
 * Listener added to the {@link LogTrackerImpl}.
 *
 *
 */
public interface ILogTrackerListener {

    /**
     * The level the log statement was in
     */
    public enum LEVEL {

        /**
         * Not logging
         */
        OFF(0),

        /**
         * Only fatal message
         */
        FATAL  (1),

        /**
         * Only error and fatal messages
         */
        ERROR (2),

        /**
         * All message sent as warning and above
         */
        WARN (3);

        /**
         * Ordinal used for level filtering: a smaller number is more severe, so OFF (0) admits
         * nothing and WARN (3) admits warn, error and fatal.
         */
        private int loggingLevel;

        LEVEL(int loggingLevel) {
            this.loggingLevel = loggingLevel;
        }

        /**
         * Callers compare these values with "greater than means too verbose"; reordering the
         * numbers changes which messages are captured.
         */
        public int getLoggingLevelInt() {
            return loggingLevel;
        }
    }
    /**
     * This will ingest the log
     * @param level
     *          the level the message was flagged to
     * @param args
     *          the arguments sent with message
     */
    public void log(LEVEL level,Object ...args);

}
