/*
 * Guards against too many concurrent requests, using the configured request limit and survival
 * strategy. With strategy 0, handle rejects the incoming request once the number of tracked
 * requests reaches the limit. With strategy 2 it reports the limit and lets the request run.
 * Strategy 1 defers to the crash protection queue through qShouldEnqueue, qHasEnqueued and
 * qHasExpired. Rejections and expiries go into the shared quantity crash queue and are counted in
 * one static metric shared by all instances.
 */
package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.RequestQueue;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestQuantityCrashProtection extends SingleCrashProtection
{
    /**
     * The limit counts as reached at equality: with a limit of 50 and 50 entries in the request
     * map, the check passes. A limit of zero or less disables it, and every path except a strategy
     * 0 rejection returns CONTINUE.
     */
    public int handle(FusionRequest fusionRequest, HttpServletRequest request, HttpServletResponse response)
    {
        if (FusionReactor.cpRequestLimit > 0 && FusionReactor.requestMap.size() >= FusionReactor.cpRequestLimit)
        {
            if (FusionReactor.cpRequestLimit_SurvivalStrategy == 0)
            {
                // The map size is read again here, so a request that finished since the outer
                // check lets this one through.
                if (FusionReactor.requestMap.size() >= FusionReactor.cpRequestLimit)
                {
                    CrashProtection.doRequestLimit(request, response, FusionReactor.cpRequestLimit, false, 0, fusionRequest);
                    fusionRequest.lcSetStatus(0, getLogName());
                    fusionRequest.lcLog();
                    synchronized (FusionReactor.quantityCrashes)
                    {
                        FusionReactor.quantityCrashes.add(fusionRequest);
                    }
                    fusionRequest.setAborted(true);
                    fusionRequest.lcSetStatus(0);
                    try
                    {
                        FusionReactor.finish(fusionRequest, null, true);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    cpMetric.signalFired();
                    return SingleCrashProtection.DISPOSE_STATUS_DISPOSED;
                }
            }
            else if (FusionReactor.cpRequestLimit_SurvivalStrategy == 2)
            {
                // Reports the limit with true and strategy 2 but does not dispose of the request.
                CrashProtection.doRequestLimit(request, response, FusionReactor.cpRequestLimit, true, 2, fusionRequest);
            }
        }
        return SingleCrashProtection.DISPOSE_STATUS_CONTINUE;
    }

    private static CrashProtectionMetric cpMetric = new CrashProtectionMetric();

    public static void reinitThresholds()
    {
        cpMetric.initializeResettables();
    }

    RequestQueue getMetricsQueue()
    {
        return FusionReactor.quantityCrashes;
    }

    public static CrashProtectionMetric getCrashProtectionMetric()
    {
        return cpMetric;
    }

    CrashProtectionMetric getMetric()
    {
        return cpMetric;
    }

    public static void zeroCrashProtectionMetric()
    {
        cpMetric.zero();
    }

    public String getShortName()
    {
        return "Request Quantity";
    }

    public boolean qShouldEnqueue()
    {
        // Counts running requests through calculateNumberOfRunningRequests rather than the request
        // map size used by handle, and is evaluated afresh on every queue check.
        return FusionReactor.cpRequestLimit > 0 && FusionReactor.cpRequestLimit_SurvivalStrategy == 1 && FusionReactor.calculateNumberOfRunningRequests(false) >= FusionReactor.cpRequestLimit;
    }

    /**
     * Skipped while crash protection logging is inhibited; otherwise logs the current map size
     * against the limit and lists the running requests.
     */
    void qHasEnqueued_PerformLogging(CPQueueEntry cpqe, FusionRequest runningRequests[])
    {
        if (!CrashProtection.isInhibited())
        {
            CrashProtection.logRequestProtection(3, cpqe.getFusionRequest(), FusionReactor.requestMap.size(), FusionReactor.cpRequestLimit);
            CrashProtection.logRunningRequests(runningRequests, false);
        }
    }

    /**
     * Logs status 3, sends the alert email with the running request list when email is enabled,
     * then writes the protection log.
     */
    public void qHasEnqueued(CPQueueEntry cpqe)
    {
        FusionRequest fusionRequest = cpqe.getFusionRequest();
        fusionRequest.lcSetStatus(3, getLogName());
        fusionRequest.lcLog();
        FusionRequest runningRequests[] = CrashProtection.getRunningRequestArray();
        if (FusionReactor.cpEmailActive)
        {
            String emailMessage = CrashProtection.generateRequestLimitLogstring(cpqe.getRequest(), cpqe.getFusionRequest(), FusionReactor.cpRequestLimit, CrashProtection.getRunningRequestArray(),
                    3, true);
            String emailTitle = CrashProtectionEmailUtility.getEmailTitle(2);
            CrashProtection.email(emailTitle,
                    emailMessage + "\n\n" + CrashProtection.decodeActionLong(3) + CrashProtection.listRunningRequests(runningRequests, new Integer(FusionReactor.cpRequestLimit)),
                    CrashProtection.listRunningRequestsLong(runningRequests));
        }

        this.qHasEnqueued_PerformLogging(cpqe, CrashProtection.getRunningRequestArray());
    }

    /**
     * Runs when a queued request times out: writes the limit response under strategy 1, logs
     * status 1, marks the request aborted, adds it to the metrics queue under that queue's lock,
     * finishes it and counts the firing.
     */
    public void qHasExpired(CPQueueEntry cpqe)
    {
        FusionRequest fusionRequest = cpqe.getFusionRequest();
        CrashProtection.doRequestLimit(cpqe.getRequest(), cpqe.getResponse(), FusionReactor.cpRequestLimit, false, 1, fusionRequest);
        fusionRequest.lcSetStatus(1, getLogName());
        fusionRequest.lcLog();
        fusionRequest.setAborted(true);
        RequestQueue metricsQueue = this.getMetricsQueue();
        synchronized (metricsQueue)
        {
            metricsQueue.add(fusionRequest);
        }
        try
        {
            FusionReactor.finish(fusionRequest, null, false);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        this.getMetric().signalFired();
    }
}
