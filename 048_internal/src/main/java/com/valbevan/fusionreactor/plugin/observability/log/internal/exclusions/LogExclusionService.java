/*
 * Decides whether a log entry is excluded by testing its file path against the exclusion targets
 * held by the exclusion config, using `FileUtils.isFileInTargetPaths`. The targets are fetched and
 * split on every call, so a change made through `setTargets` applies to the next entry checked.
 * Each excluded path is also written to the OSGi log service at debug level.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions;

import com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config.ILogExclusionConfig;
import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogExclusionService.class)
public class LogExclusionService implements ILogExclusionService {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILogExclusionConfig logExclusionConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Override
    public boolean isLogExcluded(FusionReactorLogEntry fusionReactorLogEntry) {
        // The joined string is split on ",", so "/a,/b" becomes the two targets "/a" and "/b".
        // Spaces next to commas are kept, because `split` does not trim. This splits on a literal
        // comma rather than on `ILogExclusionConfig.DELIMITER`.
        boolean isExcluded = FileUtils.isFileInTargetPaths(fusionReactorLogEntry.getFilepath(),
                this.logExclusionConfig.getJoinedTargets().split(","));
        if (isExcluded) {
            // Only excluded entries produce a debug line. Included entries return silently.
            logService.log(LogService.LOG_DEBUG, String.format("%s is excluded", fusionReactorLogEntry.getFilepath()));
        }
        return isExcluded;
    }

    @SuppressWarnings("unused")
    protected void bindLogExclusionConfig(ILogExclusionConfig logExclusionConfig) {
        this.logExclusionConfig = logExclusionConfig;
    }

    @SuppressWarnings("unused")
    protected void unbindLogExclusionConfig(ILogExclusionConfig logExclusionConfig) {
        if (this.logExclusionConfig == logExclusionConfig) {
            this.logExclusionConfig = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    @SuppressWarnings("unused")
    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
