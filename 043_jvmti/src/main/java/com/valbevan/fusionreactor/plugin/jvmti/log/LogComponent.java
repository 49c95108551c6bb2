package com.valbevan.fusionreactor.plugin.jvmti.log;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The {@link ILog} service of the debugger: writes to the OSGi {@link LogService} and, while
 * active, backs the static {@link Log} methods. Without a LogService, errors and warnings go to
 * System.err.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILog.class)
public class LogComponent implements ILog {

    private static final String PREFIX = "Production Debugger: ";

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile LogService logService;

    @Activate
    protected void activate(ComponentContext context) {
        Log.setLog(this);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        Log.clearLog(this);
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }

    @Override
    public void logError(String message, Throwable t) {
        write(LogService.LOG_ERROR, message, t);
    }

    @Override
    public void logWarning(String message, Throwable t) {
        write(LogService.LOG_WARNING, message, t);
    }

    @Override
    public void logInfo(String message, Throwable t) {
        write(LogService.LOG_INFO, message, t);
    }

    @Override
    public void logDebug(String message, Throwable t) {
        write(LogService.LOG_DEBUG, message, t);
    }

    private void write(int level, String message, Throwable t) {
        LogService ls = logService;
        if (ls != null) {
            ls.log(level, PREFIX + message, t);
        } else if (level == LogService.LOG_ERROR || level == LogService.LOG_WARNING) {
            System.err.println(PREFIX + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
