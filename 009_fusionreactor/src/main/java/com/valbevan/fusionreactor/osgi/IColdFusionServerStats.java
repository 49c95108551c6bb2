package com.valbevan.fusionreactor.osgi;

import java.util.List;

/**
 * An interface for cf server stats to return some CF stats.
 */
public interface IColdFusionServerStats {
    /**
     * Declared here without any note on how maxDepth bounds the returned list; that is left to
     * implementations.
     */
    List<CFDBStats> getDBStats(int maxDepth);

    ColdFusionHitCounts getHitCountStats();

    boolean isCFThreadManagerLoaded();

    void setCFThreadManagerLoaded();

    boolean isMonitoringEnabled();

    boolean isMemoryMonitoringEnabled();

    boolean isProfilingEnabled();

    boolean isStandard();

    void setIsCf2018();

    boolean isCf2018();

    void updateDbPoolAvg();

}
