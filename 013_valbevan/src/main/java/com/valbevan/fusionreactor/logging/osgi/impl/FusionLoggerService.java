package com.valbevan.fusionreactor.logging.osgi.impl;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerTask;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The core's {@link IFusionLoggerService}: the logs of the instance, written by {@link LogHandler} to one
 * file per log prefix under the configured "logpath". A call without a prefix writes to
 * {@link IFusionLoggerService#LOG_REACTOR}, and a call without a level logs at INFO.
 * <p>
 * The log files need the running configuration, so the service comes up once the core has loaded it (it
 * waits for the core's {@link IConfiguration} service). While active it is also the logger of the core
 * ({@link FusionReactorService#logService}) and of the agent's own code ({@link FusionLoggerServiceHook}).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IFusionLoggerService.class)
public class FusionLoggerService implements IFusionLoggerService {

    /**
     * Not read: the service only waits for it, as the sign that the configuration is loaded.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.STATIC)
    private IConfiguration configuration;

    @Activate
    protected void activate() {
        FusionLoggerServiceHook.setLogger(this);
        FusionReactorService.logService = this;
    }

    @Deactivate
    protected void deactivate() {
        FusionLoggerServiceHook.setLogger(null);
        if (FusionReactorService.logService == this) {
            FusionReactorService.logService = FusionLoggerServiceHook.getLogger();
        }
    }

    /**
     * The log lines always carry the date and time (the format of each log is set when it is opened), so
     * logDateTime is not used.
     */
    public void log(String logPrefix, boolean logDateTime, Level level, String message, Throwable t) {
        if (t == null) {
            LogHandler.log(logPrefix, level, message);
        } else {
            LogHandler.log(logPrefix, level, message, t);
        }
    }

    public void log(String logPrefix, Level level, String message, Throwable t) {
        log(logPrefix, true, level, message, t);
    }

    public void log(Level level, String message, Throwable t) {
        log(LOG_REACTOR, level, message, t);
    }

    public void log(String logPrefix, Level level, String message) {
        log(logPrefix, level, message, null);
    }

    public void log(Level level, String message) {
        log(LOG_REACTOR, level, message, null);
    }

    public void log(String logPrefix, String message) {
        log(logPrefix, Level.INFO, message, null);
    }

    public void log(String message) {
        log(LOG_REACTOR, Level.INFO, message, null);
    }

    public void log(String logPrefix, Throwable t) {
        log(logPrefix, Level.INFO, message(t), t);
    }

    public void log(Throwable t) {
        log(LOG_REACTOR, Level.INFO, message(t), t);
    }

    public void log(Level level, Throwable t) {
        log(LOG_REACTOR, level, message(t), t);
    }

    /**
     * @return the message of the throwable, or its description when it has none (a log line needs a text)
     */
    private static String message(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    public void setLevel(String logPrefix, Level level) {
        LogHandler.setLevel(logPrefix, level);
    }

    public boolean isLoggable(String prefix, Level level) {
        return LogHandler.isLoggable(prefix, level);
    }

    public Object getSystemMutex() {
        return LogHandler.getMutex();
    }

    public void initLogging(boolean reopen) {
        LogHandler.initLogging(reopen);
    }

    public boolean useNewLoggers() {
        return LogHandler.useNewLoggers();
    }

    /**
     * Starts a new log folder: when the logs are written to a dated folder (a name of digits only, as
     * {@link LogHandler#initLogging(boolean)} makes them), a new one dated now is made beside it, saved as
     * "logpath", and the logs are opened there. A log folder named otherwise is the user's choice and stays.
     */
    public void rotateLogPath() {
        synchronized (LogHandler.getMutex()) {
            Configuration config = FusionReactor.configuration;
            String logpath = config.getStringValue("logpath");
            if (logpath == null) {
                // the first dated folder is made here
                LogHandler.initLogging(true);
                return;
            }
            File current = new File(logpath);
            if (!endsNumeric(current) || current.getParentFile() == null) {
                return;
            }
            String name;
            synchronized (SchedulerTask.sdf) {
                name = SchedulerTask.sdf.format(new Date());
            }
            File next = new File(current.getParentFile(), name);
            next.mkdirs();
            config.setValue("logpath", next.getPath());
            try {
                ConfigurationHandler.save(config, config.getFile());
            } catch (IOException e) {
                FusionReactor.log("The new log folder " + next + " could not be saved in the configuration", e);
            }
            LogHandler.initLogging(true);
        }
    }

    public void truncateLogFile(String file) {
        LogHandler.truncateLogfile(file);
    }

    public void shutdown() {
        LogHandler.shutdown();
    }

    public void getLogTail(String fileKey, StringBuffer stringBuffer, boolean isHtmlDisplay) {
        LogHandler.getLogtail(fileKey, stringBuffer, isHtmlDisplay);
    }

    /**
     * @return whether the name of the file consists of digits only (a dated log folder)
     */
    public boolean endsNumeric(File f) {
        return f.getName().matches("[0-9]*");
    }

    /**
     * Writes a line whose level comes as text (INFO, WARNING, ERROR...; null logs without a level) to the
     * log of the given name, with the log settings of the given source.
     */
    public void logFromSource(String filename, String type, String text, String logSource) {
        LogHandler.log(filename, type, text, logSource);
    }

    public File getLogfile(String logPrefix) {
        return LogHandler.getLogfile(logPrefix);
    }

    public boolean deleteLog(String logPrefix) {
        return LogHandler.deleteLog(logPrefix);
    }

    public String toLogQuotedString(String s) {
        if (s != null && s.length() > 0) {
            return "\"" + FusionReactor.escapeQuotes(s) + "\"";
        }
        return "\"\"";
    }

    public String toLogString(String val) {
        return FusionReactor.toLogString(val);
    }

    public String toLogString(Integer val) {
        return toLogString(val == null ? null : String.valueOf(val));
    }

    public String toLogString(Long val) {
        return toLogString(val == null ? null : String.valueOf(val));
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
