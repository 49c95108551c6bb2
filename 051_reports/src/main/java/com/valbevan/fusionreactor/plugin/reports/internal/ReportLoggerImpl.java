/*
 * Declarative-services component that sends report log messages either to standard out or to an
 * optionally bound OSGi LogService. System properties read when an instance is created, plus a
 * shared static flag, decide which route is taken and whether the level is overridden.
 */
package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * Report logger - provides access to logging methods for other classes to use. This class is used so that logging can
 * be easily turned on and off.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IReportLogger.class)
public class ReportLoggerImpl implements IReportLogger {
    /**
     * The reference is optional and may be bound or unbound while the component runs. It is
     * volatile so logging threads see the current service, and while it is null, messages outside
     * test-debug mode are dropped.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile LogService logger;

    /**
     * Public and static, so one setting applies to every instance; setting it to true has the same
     * effect as the reports.debug property.
     */
    public static Boolean forceLog = Boolean.FALSE;

    /**
     * When true, output goes only to standard out and the LogService and level are ignored.
     */
    private boolean REPORTS_TEST_DEBUG = Boolean.getBoolean("reports.test.debug");

    private boolean REPORTS_DEBUG = Boolean.getBoolean("reports.debug");

    @Override
    public void log(String source, String message) {
        // Messages without a level are logged at INFO.
        log(Level.INFO, source, message);
    }


    @Override
    public void log(Level level, String source, String message) {
        log(level, source, message, null);
    }

    @Override
    public void log(Level level, String source, String message, Throwable t) {
        if (REPORTS_TEST_DEBUG) {
            System.out.println("[" + source + "] " + message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        } else {
            // In debug mode every message is written at INFO level
            if (REPORTS_DEBUG || forceLog) {
                if(level != Level.INFO) {
                    level = Level.INFO;
                }
            }
            // The source is written in brackets before the message, for example "[Scheduler]
            // sent".
            String actualMessage = "[" + source + "] " + message;
            if (logger != null) {
                // The java.util.logging level is converted to the matching OSGi log level before
                // the call.
                logger.log(LogTools.javaLevelToOsgiLevel(level), actualMessage, t);
            }
        }
    }
    protected void bindLogger(LogService logger) {
        this.logger = logger;
    }

    protected void unbindLogger(LogService service) {
        // The reference is cleared only if the service being unbound is the one held, so a
        // replacement bound first is kept.
        if (this.logger == service) {
            this.logger = null;
        }
    }

}
