package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.util.List;
import java.util.Map;

/**
 * Exposes the in-memory monitoring service of ColdFusion 2018 and later (the object
 * coldfusion.server.ServiceFactory.getInMemoryMonitoringService() returns) to
 * ColdFusion2018NewAPIProbe. The service already has these methods, so the mixin only adds the
 * interface.
 */
@ClassMatcher(
        value = {"coldfusion/monitor/InMemoryMonitoringServiceImpl", "coldfusion/server/InMemoryMonitoringServiceImpl"},
        interfaceType = InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin.class)
public class InMemoryMonitoringServiceImplMixin
{
    public interface $fr$IInMemoryMonitoringServiceImplMixin
    {
        boolean isMonitoringEnabled();

        void startMonitoring();

        List getDbPoolStats();

        Map getHitCountStats();

        Map getHeartBeat();

        Map getCFThreadQueueStats();

        int getActiveThreadCount();

        Map getCurrentThrottleStats();

        Map getQueryCacheStats();

        Map getTemplateCacheStats();

        Map getMemoryUtilizationSummary();

        Map getJVMMemoryStats();

        boolean isMemoryMonitoringEnabled();

        boolean isProfilingEnabled();

        Map getRequestQueueStats();

        double getRequestLoad();

        double getAverageResponseTime();

        int getLoggedInUserCount();

        int getActiveSessionCount(String appName);
    }
}
