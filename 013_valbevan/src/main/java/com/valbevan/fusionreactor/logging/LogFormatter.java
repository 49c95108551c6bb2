/*
 * Formats java.util.logging records on one line: an optional timestamp, an optional level name,
 * the formatted message and the platform line separator. When the record carries a throwable, its
 * stack trace follows.
 */
package com.valbevan.fusionreactor.logging;

import com.valbevan.fusionreactor.core.FastDateFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    
    static final int BUF_SIZE = 512;
    
    /**
     * The timestamp pattern comes from a system property. One quote at the start or end is
     * stripped before trimming, so a quoted pattern value still works.
     */
    public static final FastDateFormat FDF = FastDateFormat.getInstance( 
            System.getProperty("fusionreactor.logfile.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS").
                replaceAll("^[\"']|[\"']$", "").trim()
        );
    
    static final String LS = System.getProperty("line.separator");

    /**
     * One buffer is reused across calls, which is why format is synchronized and clears the buffer
     * first.
     */
    private final StringBuffer buf = new StringBuffer(BUF_SIZE);
    
    private boolean showDateTime = false;
    
    private boolean showLevel = true;

    public LogFormatter() {
    
    }

    
    public LogFormatter(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }
    
    public LogFormatter(boolean showDateTime, boolean showLevel) {
        this.showDateTime = showDateTime;
        this.showLevel = showLevel;
    }
    
    /* (non-Javadoc)
     * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
     */
    public synchronized String format(LogRecord record) {
        buf.delete(0,buf.length());
        if (this.showDateTime) {
            buf.append(FDF.format(new Date()));
            buf.append(" ");
        }
        
        if (this.showLevel) {
        	buf.append(this.getLevelName(record.getLevel()) + " ");
        }
        
        buf.append(formatMessage(record));
        buf.append(LS);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            buf.append(sw.toString());
        }
        return buf.toString();        
    }
    
    /**
     * Get the log level name
     * 
     * @param level
     * @return Returns the log level name
     */
    private String getLevelName(Level level) {
    	// FINE, FINER and FINEST all print as DEBUG. Together with the space that format appends,
    	// this leaves padding on both sides.
    	if (level == Level.FINEST || level == Level.FINER || level == Level.FINE) {
    		return " DEBUG ";
    	}
    	
    	return level.getName();
    }
}
