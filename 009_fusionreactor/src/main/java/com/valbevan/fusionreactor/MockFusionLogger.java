/*
 * Implements the logger service interface with no real logging. The only state is the public field
 * t, which keeps the throwable handed to the prefix, level, message and throwable overload. Every
 * other call does nothing, and every query returns false or null.
 */
package com.valbevan.fusionreactor;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.io.File;
import java.util.logging.Level;

public class MockFusionLogger implements IFusionLoggerService {
    /**
     * Holds the throwable from the latest call to that one overload, null included. No other
     * overload writes it, including those with a parameter named t.
     */
    public Throwable t;

    /**
     * Drops its throwable as well; only the four-argument prefix and level overload records one.
     */
    @Override
    public void log(String logPrefix, boolean logDateTime, Level level, String s, Throwable throwable) {

    }

    @Override
    public void log(String logPrefix, Level level, String msg, Throwable thrown) {
        // Overwrites the field rather than accumulating, so only the last throwable survives.
        t = thrown;
    }

    @Override
    public void log(Level level, String msg, Throwable thrown) {

    }

    @Override
    public void log(String logPrefix, Level level, String message) {

    }

    @Override
    public void log(Level level, String message) {

    }

    @Override
    public void log(String logPrefix, String textMessage) {

    }

    @Override
    public void log(String textMessage) {

    }

    @Override
    public void log(String logPrefix, Throwable t) {

    }

    @Override
    public void log(Throwable t) {

    }

    @Override
    public void log(Level level, Throwable t) {

    }

    @Override
    public void setLevel(String logPrefix, Level level) {

    }

    @Override
    public boolean isLoggable(String logPrefix, Level level) {
        // Reports no level as loggable, whatever the prefix.
        return false;
    }

    @Override
    public Object getSystemMutex() {
        // Returns null rather than a lock object.
        return null;
    }

    @Override
    public void initLogging(boolean forceInit) {

    }

    @Override
    public boolean useNewLoggers() {
        return false;
    }

    @Override
    public void rotateLogPath() {

    }

    @Override
    public boolean endsNumeric(File profileLogPath) {
        return false;
    }

    @Override
    public void truncateLogFile(String fileName) {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void logFromSource(String filename, String type, String text, String logSource) {

    }

    @Override
    public File getLogfile(String key) {
        return null;
    }

    @Override
    public boolean deleteLog(String key) {
        return false;
    }

    @Override
    public void getLogTail(String filename, StringBuffer stringBuffer, boolean reverse) {

    }

    @Override
    public String toLogQuotedString(String string) {
        // All four string conversions return null, not a form of their input.
        return null;
    }

    @Override
    public String toLogString(String string) {
        return null;
    }

    @Override
    public String toLogString(Integer val) {
        return null;
    }

    @Override
    public String toLogString(Long val) {
        return null;
    }
}
