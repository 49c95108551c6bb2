package com.valbevan.fusionreactor.gcs.signal.api;

/**
 * Records the changes of state of the connections to the Cloud (one line per change in the
 * cloud-state log).
 */
public interface ICloudStateLogger {

    /**
     * Records a change of state.
     *
     * @param channel        the connection that changed
     * @param changeType     FIRST for the first line of a change, CONTINUATION for further lines
     *                       of the same change
     * @param old            the state before
     * @param nuw            the state now
     * @param text           free text describing the change
     * @param exceptionChain the exception behind the change, or null
     */
    void stateChange(Channel channel, ChangeType changeType, State old, State nuw, String text, Throwable exceptionChain);

    /**
     * The connection whose state changed.
     */
    enum Channel {
        /** The signal (control) channel WebSocket. */
        CONTROL_CHANNEL("control"),
        /** The datapack (metric) transport. */
        METRIC_CHANNEL("metric");

        private final String logPrefix;

        Channel(String logPrefix) {
            this.logPrefix = logPrefix;
        }

        /**
         * The word written for this channel in the log line.
         */
        public String getLogPrefix() {
            return logPrefix;
        }
    }

    /**
     * Whether a line opens a change or continues the one before.
     */
    enum ChangeType {
        FIRST("first"),
        CONTINUATION("continuation");

        private final String logPrefix;

        ChangeType(String logPrefix) {
            this.logPrefix = logPrefix;
        }

        public String getLogPrefix() {
            return logPrefix;
        }
    }

    /**
     * Connection states; NASCENT is the state before the first report.
     */
    enum State {
        NASCENT,
        CONNECTED,
        DISCONNECTED;

        /**
         * @return CONNECTED for true, DISCONNECTED for false
         */
        public static State fromBoolean(boolean connected) {
            return connected ? CONNECTED : DISCONNECTED;
        }
    }
}
