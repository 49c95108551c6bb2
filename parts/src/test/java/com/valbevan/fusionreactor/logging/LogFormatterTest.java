package com.valbevan.fusionreactor.logging;

import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

/**
 * A record logged with an exception shows that exception.
 */
public class LogFormatterTest {

    @Test
    public void recordWithExceptionShowsIt() {
        LogRecord record = new LogRecord(Level.WARNING, "could not read");
        record.setThrown(new IllegalStateException("disk gone"));

        String text = new LogFormatter().format(record);

        assertTrue(text, text.startsWith("WARNING could not read"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: disk gone"));
    }
}
