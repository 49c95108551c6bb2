/*
 * Read-only view of one tracked request, with accessors for its identifiers, URL, timing, thread,
 * client address, method, session values, status, crash protection and JDBC figures. FRAPI hands
 * these out as arrays from getRunningRequests and getRecentRequests, and singly from getRequest.
 */
package com.valbevan.fusionreactor.api;

import java.net.URL;

public interface IFusionRequestSurrogate {
    /**
     * Both this and getRequestId return a long identifier; FRAPI.getRequest and FRAPI.kill each
     * take a long requestId.
     */
    public long getFusionRequestId();

    public URL getRequestUrl();

    public long getStartTimeMillis();

    public long getRuntime();

    public String getThread();

    public String getIpAddress();

    public String getMethod();

    public String jdbcGetRunningStatement();

    public String jdbcGetRunningStatementDatasource();

    public long jdbcGetRunningStatementStartTimeMillis();

    public boolean getOutputCompressorState();

    public String getCfid();

    public String getCftoken();

    public String getJavaSessionId();

    public boolean wasQueued();

    public long getTimeOfDeath();

    public boolean isImmortal();

    public long getRequestId();

    public String getRequestStatus();

    public String getCrashProtection();

    public int getCrashProtectionStatus();

    public long getExecutionTime();

    public String getQueryString();

    public int getStatusCode();

    public long getThreadCpuTime();

    public long jdbcTotalQueryCount();

    public long jdbcTotalTime();

    public long jdbcTotalExecutionTime();

    public long jdbcTotalRows();

    public long getBytes();

    public long getTtfb();

    public long getTtlb();

    public long getTimeOpened();

    public long getTimeClosed();
}
