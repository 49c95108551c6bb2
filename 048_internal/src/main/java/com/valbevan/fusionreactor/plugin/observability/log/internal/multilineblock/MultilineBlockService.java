/*
 * Merges the lines of a multiline block into one log entry per file path. For each line, a caller
 * asks shouldRollup, calls rollupLog to start or extend that file's block, and takes the finished
 * entry with getRolledUpLog. cleanStaleLogs flushes blocks that have stopped growing. All four
 * methods share one concurrent map keyed by file path, so each file has at most one open block.
 * Rules come from the bound IMultilineBlockConfig and are read again on every call.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config.IMultilineBlockConfig;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IMultilineBlockService.class)
public class MultilineBlockService implements IMultilineBlockService {
    /**
     * Converts milliseconds to nanoseconds so the rollup rate can be compared with System.nanoTime
     * differences.
     */
    private static final long TO_NANO_SECONDS = 1000000L;

    /**
     * Idle time in milliseconds after which cleanStaleLogs flushes a block. The default of 5000
     * becomes 5,000,000,000 ns.
     */
    private static final long LOG_ROLLUP_RATE = Long.getLong("fr.observability.log.rollup.rate", 5000L);
    /**
     * Upper bound on the lines in one block. Once a block holds this many, shouldRollup answers
     * false for its file.
     */
    private static final long LOG_ROLLUP_LINES = Long.getLong("fr.observability.log.rollup.lines", 200L);

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMultilineBlockConfig multilineBlockConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    /**
     * Open blocks keyed by file path. The map is created in activate, so the service methods rely
     * on activation having run.
     */
    private ConcurrentMap<String, RolledUpLog> rolledUpLogs;

    protected void activate(ComponentContext context) throws IOException {
        this.rolledUpLogs = new ConcurrentHashMap<>();
    }

    @Override
    public boolean shouldRollup(FusionReactorLogEntry log) {
        boolean shouldRollup = false;

        // Rules are tried in order, and the loop ends at the first rule that says to roll up.
        for (int i = 0; i < multilineBlockConfig.getRulesCount() && !shouldRollup; i++) {
            // A rule may list several comma-separated paths.
            String[] logFilenames = multilineBlockConfig.getLogFilenames(i).split(",");
            String logLine = log.getText();
            String userDefinedRegexPattern = multilineBlockConfig.getRegexPattern(i);
            // String.matches needs the whole line to match the pattern, not just part of it.
            boolean doesLogLineMatchExpression = logLine.matches(userDefinedRegexPattern);

            // No rollup is in progress for this file yet
            if (!rolledUpLogs.containsKey(log.getFilepath())) {
                // To start a block, the file must be one of the rule's targets and the line must
                // match the pattern.
                shouldRollup = FileUtils.isFileInTargetPaths(log.getFilepath(), logFilenames) && doesLogLineMatchExpression;
            }
            // Continue the existing rollup for this file, unless the max lines is reached
            else {
                if (rolledUpLogs.get(log.getFilepath()).getLinesCount() >= LOG_ROLLUP_LINES) {
                    // shouldRollup is still false here, so a full block ends the check for all
                    // remaining rules. For example, with the default of 200 lines, the 201st line
                    // is not added.
                    return shouldRollup;
                }

                /*
                 * Should the log line be rolled up or not? There are 2 possible answers to this:
                 * 1. Rollup the line if the regex matches and positive lookahead was specified, or;
                 * 2. Rollup the line if the regex does not match and positive lookahead was not specified
                 */
                shouldRollup = FileUtils.isFileInTargetPaths(log.getFilepath(), logFilenames)
                    && (doesLogLineMatchExpression == multilineBlockConfig.shouldPositivelyLookahead(i));
            }
        }

        return shouldRollup;
    }

    @Override
    public void rollupLog(FusionReactorLogEntry log) {
        // Rollup the log
        if (rolledUpLogs.containsKey(log.getFilepath())) {
            // Appending rebuilds the entry, raises the line count and refreshes the block's
            // timestamp.
            rolledUpLogs.get(log.getFilepath()).addRollupLineToText(log.getText());
        }
        // There is no single log entry that exists yet, so create one
        else {
            // The first line of a new block gets a count of 1 and a timestamp from which
            // cleanStaleLogs measures idleness.
            rolledUpLogs.put(log.getFilepath(), new RolledUpLog(log, System.nanoTime(), 1));
        }
    }

    @Override
    public FusionReactorLogEntry getRolledUpLog(FusionReactorLogEntry log) {
        // Removing the block means the file's next matching line starts a new one. The result is
        // null when no block is open.
        RolledUpLog rolledUpLog = rolledUpLogs.remove(log.getFilepath());

        if (rolledUpLog != null) {
            return rolledUpLog.getLog();
        }

        return null;
    }

    @Override
    public List<FusionReactorLogEntry> cleanStaleLogs() {
        List<FusionReactorLogEntry> staleLogs = new ArrayList<>();

        for (Map.Entry<String, RolledUpLog> log : rolledUpLogs.entrySet()) {
            // Elapsed time is a nanoTime difference, which stays correct if the counter wraps. For
            // example, a block last touched 6 s ago gives 6e9 ns, which is at least 5e9, so it is
            // flushed.
            if ((System.nanoTime() - log.getValue()
                .getInternalTimestamp()) >= (LOG_ROLLUP_RATE * TO_NANO_SECONDS)) {
                // A ConcurrentHashMap allows entries to be removed while its entry set is being
                // iterated.
                staleLogs.add(rolledUpLogs.remove(log.getKey())
                    .getLog());
            }
        }

        return staleLogs;
    }

    protected void bindMultilineBlockConfig(IMultilineBlockConfig multilineBlockConfig) {
        this.multilineBlockConfig = multilineBlockConfig;
    }

    protected void unbindMultilineBlockConfig(IMultilineBlockConfig config) {
        // Only the instance being unbound is cleared, so a replacement that was bound first is
        // kept.
        if (multilineBlockConfig == config) {
            this.multilineBlockConfig = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (logService == service) {
            this.logService = null;
        }
    }
}
