/*
 * Watches running requests on a background thread and stops those whose time of death has passed.
 * Every sleepInterval it scans the shared request map under its lock, collects overdue unfinished
 * requests, then starts a Killer thread for each one after releasing the lock. The killers map
 * holds the Killer running for each request, so a request never has two at once, and each Killer
 * removes its entry when it ends. doKill runs its stop sequence only once per request, guarded by
 * the notified flag. halt clears the running flag and interrupts the sleep so the loop can exit.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.crashprotection.CrashProtection;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class RequestAssassin extends Thread {
    
    long sleepInterval;
    boolean running = true;
    
    Thread raThread;
    
    public RequestAssassin( long sleepInterval ) {
        this.sleepInterval = sleepInterval;
    }
    
    public void run() {
        Thread.currentThread().setName("FusionReactor Request Monitor");
        
        LogHandler.log("reactor", Level.INFO, "Request Assassin Started.");
        
        raThread = Thread.currentThread();
        
        while(running) {
            try {
                // An interrupt from halt lands here as an exception, which the catch below logs as
                // a warning; the loop then sees running is false and ends.
                Thread.sleep(sleepInterval);
                
                Vector checkableRequests = new Vector();
                
                long now = System.currentTimeMillis();
                
                synchronized (FusionReactor.requestMap) {
                    Iterator i = FusionReactor.requestMap.values().iterator();
                    while (i.hasNext()) {
                        FusionRequest fr = (FusionRequest) i.next();
                        
                        long tod = fr.getTimeOfDeath();
                        
                        // A zero time of death is never collected, and a request is only collected
                        // once the current time is strictly past its time of death.
                        if(tod != 0 && !fr.hasFinished() &&  tod < now ) {
                            checkableRequests.add(fr);
                        }
                    }
                }
                
                Iterator i = checkableRequests.iterator();
                while(i.hasNext()) {
                    FusionRequest candidate = (FusionRequest )i.next();
                    
                    // The request may have finished or been aborted after the scan released the
                    // map lock, so its state is checked again here.
                    if( candidate != null && !candidate.isAborted() && !candidate.hasFinished()) {
                        
                        Killer killer = null;

                        // The map is already synchronized, but the containsKey and put must happen
                        // under one lock so two passes cannot both create a killer for the same
                        // request.
                        synchronized (killers) {
                            if( !killers.containsKey(candidate)) {
                                // only one killer per request at a time
                                killer = new Killer(candidate);
                                killers.put(candidate, killer);
                            }
                        }
                        if( killer != null)
                            killer.start();
                    }
                }
            } catch(Exception e) {
                LogHandler.log("reactor",Level.WARNING, "Request Assassin - during thread run, caught: "+e.getMessage());
            }
        }
        
        LogHandler.log("reactor", Level.INFO, "Request Assassin Halted.");
        
    }
    
    /**
     * Keyed by the request itself; an entry lives from when its Killer is created until that
     * Killer's run ends, whether or not the kill succeeded.
     */
    Map killers = Collections.synchronizedMap( new HashMap() );

    private class Killer extends Thread {
        public FusionRequest rq;
        public Killer(FusionRequest rq) {
            this.rq = rq;
        }
        public void run() {
            setName("Request Killer: " + rq.getRequestId());
            try {
                doKill(rq);
            } finally {
                // Removing in finally means a failed kill still frees the request, so a later pass
                // can start a new killer if it is still overdue and unfinished.
                killers.remove(rq);
            }
        }
    }
    
    
    public synchronized void halt() {
        running = false;
        if( raThread != null)
            raThread.interrupt();
    }

    private void doKill(FusionRequest fr) {

        Thread currentThread = fr.getThread();

        // The notified flag is set before any stop is tried, so a request that was notified but
        // not stopped will not be handled again by a later killer.
        if (!fr.hasBeenNotified()) {
            fr.setHasBeenNotified();
            try {
                boolean stopped = false, shouldStop = false;
                // strategy 0: stop the request
                if (FusionReactor.cpRequestTimeout_SurvivalStrategy == 0) {
                    shouldStop = true;
                    fr.lcSetStatus(4, "TimeoutProtection");
                    try {
                        stopped = fr.stopSoft();
                    } finally {
                        // This runs whenever the soft stop returned false or threw: the request's
                        // thread is suspended, an abort response is written with the timeout
                        // converted from seconds to milliseconds and the elapsed run time, and
                        // then a hard stop is tried.
                        if( !stopped) {
                            currentThread.suspend();
                            CrashProtection.abort( fr.getServletResponse(), "timeout", ""+(FusionReactor.cpRequestTimeout * 1000), ""+(System.currentTimeMillis() - fr.getStartedMillis()), fr );                    
                            stopped = fr.stop();
                        }
                        if (stopped) {
                            FusionReactor.finish(fr, null, true);
                        }
                    }
                }
                
                
                // exempt zombie requests from tracking if so configured
                if (FusionReactor.configuration.getBooleanValue("crashprotection.zombies.exempt", false))
                    fr.getCrashProtectionTrackingFlags().allFalse();
                
                
                // The flag and the code passed here depend only on whether the survival strategy
                // is 2; any other strategy passes false and 4.
                CrashProtection.doTimeoutAbort(fr.getServletRequest(), fr.getServletResponse(), fr, 
                    (FusionReactor.cpRequestTimeout_SurvivalStrategy == 2),
                    (FusionReactor.cpRequestTimeout_SurvivalStrategy == 2) ?  2 : 4);
                
                // If the zombie exemption above cleared all tracking flags, this check fails and
                // the request is not added to the timeout crash list.
                if (fr.getCrashProtectionTrackingFlags().cpTrackRuntime) {
                    synchronized (FusionReactor.timeoutCrashes) {
                        FusionReactor.timeoutCrashes.add(fr);
                    }
                }
                
                LogHandler.log("reactor",Level.FINEST, "Request Assassin sent stop signal to " + fr.toString());
                
            } catch (Exception e) {
                LogHandler.log("reactor",Level.WARNING, "Request Assassin - during kill, caught: "+e.getMessage());
                FusionReactorCoreFilter.log(e);
            }
        }
    }
}
