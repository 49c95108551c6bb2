package com.valbevan.fusionreactor.fac.scheduler;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.mailer.IMailer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The log archive monitor: once a day, at "fac.scheduler.mailjob.time" (HH:MM), it measures the
 * disk space taken by the log folder and the archive folder and mails a report through the
 * {@link IMailer} service to the notification recipients. The subject carries "[WARNING!]" when the
 * total reaches "fac.scheduler.mailjob.thresholdk" MB. It runs only while
 * "fac.scheduler.mailjob.enable" and notification email ("crashprotection.email.active") are on.
 */
public class DiskSizerMailoutJob extends BaseReactorLogger {

    private static final String CK_ENABLE = "fac.scheduler.mailjob.enable";
    private static final String CK_TIME = "fac.scheduler.mailjob.time";
    private static final String CK_THRESHOLD = "fac.scheduler.mailjob.thresholdk";
    private static final long MB = 1024L * 1024;
    private static final long CHECK_PERIOD = 60000L;

    private static DiskSizerMailoutJob instance;

    private Timer timer;
    /** The day (yyyy * 1000 + day of year) a scheduled report was last sent. */
    private int lastRunDay = -1;

    private DiskSizerMailoutJob() {
        super("LogArchiveMonitor");
    }

    public static synchronized DiskSizerMailoutJob instance() {
        if (instance == null) {
            instance = new DiskSizerMailoutJob();
        }
        return instance;
    }

    /**
     * Starts checking once a minute whether the report is due.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer("FusionReactor Log Archive Monitor", true);
        timer.schedule(new TimerTask() {
            public void run() {
                checkSchedule();
            }
        }, CHECK_PERIOD, CHECK_PERIOD);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void checkSchedule() {
        if (!FusionReactor.configuration.getBooleanValue(CK_ENABLE, false)
                || !FusionReactor.configuration.getBooleanValue("crashprotection.email.active", false)) {
            return;
        }
        int[] time = parseTime(FusionReactor.configuration.getStringValue(CK_TIME, "01:00"));
        if (time == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        synchronized (this) {
            if (today == lastRunDay || minuteOfDay < time[0] * 60 + time[1]) {
                return;
            }
            lastRunDay = today;
        }
        Throwable t = sendImmediately();
        if (t != null) {
            log("WARNING: the log archive report could not be mailed: " + t.getMessage());
        }
    }

    /**
     * Measures the log and archive folders and mails the report now.
     *
     * @return null if the report was mailed, else what went wrong
     */
    public Throwable sendImmediately() {
        try {
            IMailer mailer = OsgiServiceFinder.find(IMailer.class);
            if (mailer == null) {
                return new Exception("OSGi mail service is not available - this mail has not been sent.");
            }
            String logPath = FusionReactor.configuration.getStringValue("logpath");
            long logs = logPath == null ? 0 : sizeOf(new File(logPath));
            File archiveFolder = Archiver.instance().getArchiveSystemFolder();
            long archives = archiveFolder == null ? 0 : sizeOf(archiveFolder);
            long total = logs + archives;
            long threshold = FusionReactor.configuration.getLongValue(CK_THRESHOLD, 100L);
            boolean warning = total >= threshold * MB;

            String name = FusionReactor.getInstanceName();
            StringBuilder text = new StringBuilder();
            text.append("Hello, this is the FusionReactor Log Archive Monitor at instance ").append(name).append(".\n\n");
            text.append("Disk usage at ").append(new Date()).append(":\n\n");
            text.append("  Logs (").append(logPath).append("): ").append(mb(logs)).append(" MB\n");
            text.append("  Archives (").append(archiveFolder).append("): ").append(mb(archives)).append(" MB\n");
            text.append("  Total: ").append(mb(total)).append(" MB\n\n");
            text.append("Warning threshold: ").append(threshold).append(" MB");
            text.append(warning ? " - EXCEEDED.\n" : ".\n");
            text.append("\nFusionReactor\n");
            String subject = (warning ? "[WARNING!] " : "") + "FusionReactor Log Archive Report - " + name;

            mailer.sendPlainText(FusionReactor.configuration.getStringValue("crashprotection.email.server"),
                    FusionReactor.configuration.getStringValue("crashprotection.email.address.to"),
                    FusionReactor.configuration.getStringValue("crashprotection.email.address.from"), subject, text.toString(), null);
            log("Log archive report mailed (" + mb(total) + " MB).");
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static String mb(long bytes) {
        return new DecimalFormat("0.00").format(bytes / (double) MB);
    }

    /**
     * @return {hours, minutes}, or null if the value is not a 24-hour HH:MM time
     */
    private static int[] parseTime(String value) {
        if (value == null) {
            return null;
        }
        int colon = value.indexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            int hours = Integer.parseInt(value.substring(0, colon).trim());
            int minutes = Integer.parseInt(value.substring(colon + 1).trim());
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                return null;
            }
            return new int[] { hours, minutes };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Checks the mail job settings of an incoming configuration.
     *
     * @throws ConfigurationInvalidException if the time is not HH:MM or the threshold not a whole
     *             number of MB, at least 1
     */
    public static void fixUpIncomingConfiguration(Configuration newConfig) throws ConfigurationInvalidException {
        String time = newConfig.getStringValue(CK_TIME);
        if (time != null && time.length() > 0 && parseTime(time) == null) {
            throw new ConfigurationInvalidException("The Log Archive Monitor time '" + time + "' must be of the form HH:MM (24 hours).");
        }
        String threshold = newConfig.getStringValue(CK_THRESHOLD);
        if (threshold != null && threshold.length() > 0) {
            try {
                if (Long.parseLong(threshold.trim()) < 1) {
                    throw new NumberFormatException(threshold);
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationInvalidException("The Log Archive Monitor threshold '" + threshold + "' must be a whole number of MB, at least 1.");
            }
        }
    }
}
