/*
 * Base for each crash protection. handle decides on an incoming request and returns one of the two
 * dispose codes. The q-prefixed methods are the hooks the crash protection queue calls to ask
 * whether to queue and to report enqueue, expiry and cancellation. Subclasses supply the name,
 * metric and metrics queue.
 */
package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.RequestQueue;

import java.io.IOException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SingleCrashProtection
{
    
    public static final int DISPOSE_STATUS_DISPOSED = 0;
    
    public static final int DISPOSE_STATUS_CONTINUE = 1;
    
    private static final Random rand = new Random();
    
    private String cachedLogName = null;
    
    private long queueEntryTime;
    
    public abstract int handle(FusionRequest fusionRequest, HttpServletRequest request, HttpServletResponse response);
    
    public abstract String getShortName();
    
    public String getLogName()
    {
        // Computed once per instance; e.g. "Memory Shortage" becomes "MemoryShortage".
        if(this.cachedLogName==null) this.cachedLogName = this.getShortName().replaceAll(" ", "");
        return this.cachedLogName;
    }

    abstract CrashProtectionMetric getMetric();
    
    abstract RequestQueue getMetricsQueue();
    
    public abstract boolean qShouldEnqueue();
    
    final boolean hasExpiredFromQueue()
    {
        return System.currentTimeMillis() > this.getQueueExpiryTime();
    }
    
    /**
     * Entry time plus the configured maximum queue time in seconds; e.g. an entry at 10000 ms with
     * 20 s gives 30000, and hasExpiredFromQueue turns true only after that instant.
     */
    final long getQueueExpiryTime()
    {
        return this.queueEntryTime+ FusionReactor.cpMaxQueueTime*1000;
    }
    
    void setQueueEntryTime()
    {
        this.queueEntryTime = System.currentTimeMillis();
    }
    
    int getDelay()
    {
        return 1000;
    }
    
    public abstract void qHasEnqueued(CPQueueEntry cpqe);
    
    abstract void qHasEnqueued_PerformLogging(CPQueueEntry cpqe, FusionRequest runningRequests[]);
    
    public abstract void qHasExpired(CPQueueEntry cpqe);
    
    /**
     * Aborts the queued response, logs status 9 and finishes the request; subclasses inherit this
     * unless they override it.
     */
    public void qHasCancelled(CPQueueEntry cpqe)
    {
        FusionRequest fusionRequest = cpqe.getFusionRequest();
        
        CrashProtection.abort(cpqe.getResponse(), null, null, null, true, cpqe.getFusionRequest());
        
        cpqe.getFusionRequest().lcSetStatus(9);
        cpqe.getFusionRequest().lcLog();
        
        try
        {
            FusionReactor.finish(fusionRequest, null, false);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
