package java.mixins.fusionreactor.api.log;

import java.management.fusionreactor.ILogTracker;
import java.management.fusionreactor.Management;

/**
 * Hands captured log calls to the log tracker registered in {@link Management}; while no tracker
 * is registered they are dropped.
 */
public class LogUtils
{
    private LogUtils()
    {
    }

    /**
     * @param args the message and arguments of an error log call
     */
    public static void trackLogError(Object[] args)
    {
        ILogTracker logTracker = Management.getLogTracker();
        if (logTracker != null)
        {
            logTracker.error(args);
        }
    }

    /**
     * @param args the message and arguments of a warning log call
     */
    public static void trackLogWarn(Object[] args)
    {
        ILogTracker logTracker = Management.getLogTracker();
        if (logTracker != null)
        {
            logTracker.warn(args);
        }
    }

    /**
     * @param args the message and arguments of a fatal log call
     */
    public static void trackLogFatal(Object[] args)
    {
        ILogTracker logTracker = Management.getLogTracker();
        if (logTracker != null)
        {
            logTracker.fatal(args);
        }
    }
}
