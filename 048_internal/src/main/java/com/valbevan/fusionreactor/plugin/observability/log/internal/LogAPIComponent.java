package com.valbevan.fusionreactor.plugin.observability.log.internal;

import com.valbevan.fusionreactor.plugin.observability.api.log.FrLogDataType;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config.ILogExclusionConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.IMultilineBlockService;
import com.valbevan.fusionreactor.plugin.observability.log.internal.shipper.ILogGroupConfig;
import com.valbevan.fusionreactor.plugin.observability.log.internal.store.ILogStore;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The {@link ILogAPI} service: takes log lines from their sources (the agent's own logs and the log
 * scraper), joins multi-line blocks ({@link IMultilineBlockService}) and puts the entries in the
 * {@link ILogStore}, from which the log shipper takes them. Blocks that stop growing are moved to the
 * store by a task that runs every second.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogAPI.class)
public class LogAPIComponent implements ILogAPI {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogStore logStore;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IMultilineBlockService multilineBlockService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogExclusionConfig exclusionConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogGroupConfig logGroupConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScheduler scheduler;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    private IScheduledTask staleBlockTask;

    protected void activate(ComponentContext context) {
        staleBlockTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    for (FusionReactorLogEntry block : multilineBlockService.cleanStaleLogs()) {
                        logStore.store(block);
                    }
                } catch (Throwable t) {
                    LogService logService = LogAPIComponent.this.logService;
                    if (logService != null) {
                        logService.log(LogService.LOG_ERROR, "error storing multiline log blocks", t);
                    }
                }
            }
        }, 1000, 1000);
    }

    protected void deactivate(ComponentContext context) {
        if (staleBlockTask != null) {
            staleBlockTask.cancel();
            staleBlockTask = null;
        }
    }

    @Override
    public void submitLog(String filepath, String filename, String text, Level level, Throwable stackTrace,
                          boolean scraped, String traceID, Long timestamp, Map<String, String> structuredMetadata) {
        if (text == null) {
            text = "";
        }
        if (stackTrace != null) {
            StringWriter trace = new StringWriter();
            stackTrace.printStackTrace(new PrintWriter(trace));
            text = text.isEmpty() ? trace.toString() : text + "\n" + trace;
        }

        // A scraped line comes from a file, not from the thread that read it, so it has no source
        // thread.
        FusionReactorLogEntry entry = new FusionReactorLogEntry(filepath, filename, text, level, null, traceID,
                scraped ? null : Thread.currentThread(), timestamp, scraped, dataTypeOf(filename, scraped),
                structuredMetadata);

        IMultilineBlockService multilineBlockService = this.multilineBlockService;
        ILogStore logStore = this.logStore;
        if (multilineBlockService.shouldRollup(entry)) {
            multilineBlockService.rollupLog(entry);
            return;
        }

        // A line that does not continue the open block of its file closes the block; it may then
        // start a new block itself.
        FusionReactorLogEntry block = multilineBlockService.getRolledUpLog(entry);
        if (block != null) {
            logStore.store(block);
            if (multilineBlockService.shouldRollup(entry)) {
                multilineBlockService.rollupLog(entry);
                return;
            }
        }
        logStore.store(entry);
    }

    @Override
    public boolean shippingEnabledForLog(String filepath) {
        return !FileUtils.isFileInTargetPaths(filepath,
                exclusionConfig.getJoinedTargets().split(ILogExclusionConfig.DELIMITER));
    }

    @Override
    public boolean shippingEnabledForLogDataType(FrLogDataType frDataType) {
        return logGroupConfig.shouldShipLog(frDataType);
    }

    /**
     * The group of a log, by the name of the agent log it comes from: crash protection, the
     * transaction logs (request, jdbc, transaction, exceptions), the metric logs (resource, memory,
     * garbage collection, class, thread and ColdFusion statistics) and, for the agent's other logs,
     * support. Scraped logs are in the default group.
     */
    static FrLogDataType dataTypeOf(String filename, boolean scraped) {
        if (scraped) {
            return FrLogDataType.DEFAULT;
        }
        if (filename == null) {
            return FrLogDataType.UNDEFINED;
        }
        switch (filename) {
            case "crashprotection":
                return FrLogDataType.CRASH_PROTECTION;
            case "request":
            case "jdbc":
            case "transaction":
            case "fr-exception":
                return FrLogDataType.TRANSACTION;
            case "resource":
            case "memorysummary":
            case "classes":
            case "thread-state":
            case "cputhread":
            case "realtimestats":
            case "hitcountstats":
            case "dbpoolstats":
                return FrLogDataType.METRIC;
            default:
                if (filename.startsWith("memory-") || filename.startsWith("gc-")) {
                    return FrLogDataType.METRIC;
                }
                return FrLogDataType.SUPPORT;
        }
    }

    protected void bindLogStore(ILogStore logStore) {
        this.logStore = logStore;
    }

    protected void unbindLogStore(ILogStore store) {
        if (this.logStore == store) {
            this.logStore = null;
        }
    }

    protected void bindMultilineBlockService(IMultilineBlockService multilineBlockService) {
        this.multilineBlockService = multilineBlockService;
    }

    protected void unbindMultilineBlockService(IMultilineBlockService service) {
        if (this.multilineBlockService == service) {
            this.multilineBlockService = null;
        }
    }

    protected void bindExclusionConfig(ILogExclusionConfig exclusionConfig) {
        this.exclusionConfig = exclusionConfig;
    }

    protected void unbindExclusionConfig(ILogExclusionConfig config) {
        if (this.exclusionConfig == config) {
            this.exclusionConfig = null;
        }
    }

    protected void bindLogGroupConfig(ILogGroupConfig logGroupConfig) {
        this.logGroupConfig = logGroupConfig;
    }

    protected void unbindLogGroupConfig(ILogGroupConfig config) {
        if (this.logGroupConfig == config) {
            this.logGroupConfig = null;
        }
    }

    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
