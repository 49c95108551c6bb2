/*
 * Guards requests against low free memory, choosing a survival strategy from the settings. With
 * strategy 0, handle rejects the incoming request itself when free megabytes drop below the
 * threshold; with strategy 2 it reports the shortage and lets the request go on. Strategy 1 is
 * left to the crash protection queue, which polls qShouldEnqueue, then calls qHasEnqueued when it
 * queues a request and qHasExpired when that request times out. All instances share one static
 * metric and record rejected requests in the shared memory crash queue.
 */
package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.RequestQueue;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FreeMemoryCrashProtection extends SingleCrashProtection
{
    /**
     * Returns DISPOSED only when the request was rejected and finished here; every other path
     * returns CONTINUE, including strategy 1 and a threshold of zero or less. For example, a
     * threshold of 100 with 80 free megabytes triggers, while 120 free does not.
     */
    public int handle(FusionRequest fusionRequest, HttpServletRequest request, HttpServletResponse response)
    {
        if (FusionReactor.cpFreeMemory > 0)
        {
            MemoryProbe mp = fusionRequest.getMemoryProbe();
            if (mp.getTotalFreeMegabytes() < FusionReactor.cpFreeMemory)
            {
                if (FusionReactor.cpFreeMemory_SurvivalStrategy == 0)
                {
                    // The shortage response is written, status 0 logged and the request recorded
                    // in the memory crash list before it is marked aborted and finished.
                    CrashProtection.doMemoryShortage(request, response, mp, FusionReactor.cpFreeMemory, false, 0, fusionRequest);
                    fusionRequest.lcSetStatus(0, getLogName());
                    fusionRequest.lcLog();
                    synchronized (FusionReactor.memoryCrashes)
                    {
                        FusionReactor.memoryCrashes.add(fusionRequest);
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
                else if (FusionReactor.cpFreeMemory_SurvivalStrategy == 2)
                {
                    // Passes true and strategy 2 to the shortage handler but leaves the request
                    // running.
                    CrashProtection.doMemoryShortage(request, response, mp, FusionReactor.cpFreeMemory, true, 2, fusionRequest);
                }
            }
        }
        return SingleCrashProtection.DISPOSE_STATUS_CONTINUE;
    }

    private static CrashProtectionMetric cpMetric = new CrashProtectionMetric();

    /**
     * Takes a new memory probe on every call, so each queue re-check sees current free memory
     * rather than the value from when the request arrived.
     */
    public boolean qShouldEnqueue()
    {
        return FusionReactor.cpFreeMemory > 0 && FusionReactor.cpFreeMemory_SurvivalStrategy == 1 && new MemoryProbe().getTotalFreeMegabytes() < FusionReactor.cpFreeMemory;
    }

    /**
     * Writes nothing while crash protection logging is inhibited.
     */
    void qHasEnqueued_PerformLogging(CPQueueEntry cpqe, FusionRequest runningRequests[])
    {
        if (!CrashProtection.isInhibited())
        {
            CrashProtection.logMemoryProtection(3, cpqe.getFusionRequest(), cpqe.getFusionRequest().getMemoryProbe().getTotalFreeMemoryPercentage(),
                    FusionReactor.configuration.getIntValue("crashprotection.freemem"));
            CrashProtection.logRunningRequests(runningRequests, true);
        }
    }

    RequestQueue getMetricsQueue()
    {
        return FusionReactor.memoryCrashes;
    }

    public static void reinitThresholds()
    {
        cpMetric.initializeResettables();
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
        return "Memory Shortage";
    }

    /**
     * Logs status 3 for the queued request, emails an alert listing running requests when email is
     * enabled, then writes the protection log.
     */
    public void qHasEnqueued(CPQueueEntry cpqe)
    {
        FusionRequest fusionRequest = cpqe.getFusionRequest();
        fusionRequest.lcSetStatus(3, getLogName());
        fusionRequest.lcLog();
        FusionRequest[] runningRequests = CrashProtection.getRunningRequestArray();
        if (FusionReactor.cpEmailActive)
        {
            String emailMessage = CrashProtection.generateMemoryAlertLogstring(cpqe.getRequest(), cpqe.getFusionRequest(), new MemoryProbe(), FusionReactor.cpFreeMemory,
                    3, true);
            String emailTitle = CrashProtectionEmailUtility.getEmailTitle(1);
            CrashProtection.email(emailTitle,
                    emailMessage + "\n\n" + CrashProtection.decodeActionLong(3) + CrashProtection.listRunningRequests(runningRequests, new Integer(FusionReactor.cpRequestLimit)),
                    CrashProtection.listRunningRequestsLong(runningRequests));
        }

        this.qHasEnqueued_PerformLogging(cpqe, CrashProtection.getRunningRequestArray());
    }

    /**
     * Runs when the wait has run out: writes the shortage response under strategy 1, logs status
     * 1, marks the request aborted, adds it to the metrics queue under that queue's lock, finishes
     * it and counts the firing.
     */
    public void qHasExpired(CPQueueEntry cpqe)
    {
        FusionRequest fusionRequest = cpqe.getFusionRequest();
        CrashProtection.doMemoryShortage(cpqe.getRequest(), cpqe.getResponse(), new MemoryProbe(), FusionReactor.cpFreeMemory, false, 1, fusionRequest);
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
