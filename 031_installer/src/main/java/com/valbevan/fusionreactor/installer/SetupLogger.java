/*
 * Prints every message, at any level, as one line on standard error, turning throwables into text.
 */
package com.valbevan.fusionreactor.installer;

import com.valbevan.fusionreactor.imi.ILogger;

public class SetupLogger implements ILogger {
    public void log(Object message) {
        this.writeStdErr(message.toString());
    }

    /**
     * Uses toString, so the output includes the throwable's class name; the severe variants print
     * only getMessage.
     */
    public void log(String message, Throwable t) {
        this.writeStdErr(message + ": " + t.toString());
    }

    public void logDebug(Object message) {
        this.writeStdErr(message.toString());
    }

    public void logSevere(String message) {
        this.writeStdErr(message);
    }

    public void logSevere(Throwable t) {
        this.writeStdErr(t.getMessage());
    }

    public void logSevere(String message, Throwable t) {
        this.writeStdErr(message + ": " + t.getMessage());
    }

    private void writeStdErr(String msg) {
        System.err.println(msg);
    }
}
