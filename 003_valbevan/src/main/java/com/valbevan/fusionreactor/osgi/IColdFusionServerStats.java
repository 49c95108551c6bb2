/*
 * Contract for reading database and hit-count statistics and for flags on thread manager,
 * monitoring and profiling.
 */
package com.valbevan.fusionreactor.osgi;

import java.util.List;

public interface IColdFusionServerStats {

    List<CFDBStats> getDBStats(final int autoReset);

    ColdFusionHitCounts getHitCountStats();

    boolean isCFThreadManagerLoaded();

    void setCFThreadManagerLoaded();

    boolean isMonitoringEnabled();

    boolean isMemoryMonitoringEnabled();

    boolean isProfilingEnabled();
}
