package com.valbevan.fusionreactor.capi.log;

/**
 * Handle redirecting the std out and std err streams to a log file
 */
public interface IStdRedirect {

    /**
     * Set the callback to be done when a std stream has something to be written.
     *
     * @param callback the callback that should be executed with the text
     */
    void setCallBack(IStdRedirectCallback callback);

    /**
     * Enable/Disable this std redirect. This is the core enable, disable for the entire std out redirect.
     *
     * @param enabled set the redirect to enabled
     */
    void setEnabled(boolean enabled);

    /**
     * An interface for a callback to be called when something needs to be written
     */
    interface IStdRedirectCallback {
        /**
         * Write to the wanted stream
         *
         * @param stream the stream to write to
         * @param text   the text to write
         */
        void write(Stream stream, String text);
    }

    /**
     * Enum for the redirects
     */
    enum Stream {
        /**
         * Stream representing std out - <code>stdout</code>
         */
        STD_OUT("stdout"),
        /**
         * Stream representing std err - <code>stderr</code>
         */
        STD_ERR("stderr");

        /**
         * The lowercase stream name: "stdout" or "stderr".
         */
        private final String name;

        Stream(String name) {
            this.name = name;
        }

        /**
         * Returns the lowercase name, not the enum constant name, so STD_OUT gives "stdout".
         */
        public String getName() {
            return name;
        }
    }
}
