/*
 * Wraps a Queue that holds only FusionRequest objects, refusing and logging null adds. The
 * time-window queries walk the queue from its last entry back to its first and stop at the first
 * request that finished before the window, so entries are treated as ordered oldest to newest.
 * Null entries met during a scan are logged with a stack trace and skipped.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.logging.LogHandler;

import java.util.logging.Level;

public class RequestQueue {
    
    private Queue backing;
    
    public RequestQueue() {
        backing = new Queue();
    }
    
    public RequestQueue(long length) {
        backing = new Queue(length);
    }
    
    public boolean add(FusionRequest fr) {
        if (fr == null) {
            logNull("Attempted to add a null object to the request queue");
            return false;
        }
        return backing.add(fr);
    }
    
    public void resize(long newSize) {
        backing.resize(newSize);
    }
    
    public int size() {
        return backing.size();
    }
    
    public FusionRequest get(int index) {
        return (FusionRequest ) backing.get(index);
    }
    
    public long getMaxLength() {
        return backing.getMaxLength();
    }
    
    /**
     * Gets the number of requests that finished within the specified time period
     */
    public int getNumberOfRequests(long timeToExamineMs) {
        int count = 0;
        
        // For example, a 60000 ms window at a current time of 1000000 gives a boundary of 940000;
        // any request finishing before that ends the count.
        long boundary = System.currentTimeMillis() - timeToExamineMs;
        
        synchronized (this) {
            for (int i = backing.size() - 1; i >= 0 ; i--) {
                
                FusionRequest fr = get(i);
                
                if (fr == null) {
                    logNull("getNumberOfRequests -- Null backing member");
                } else {
                    if (fr.getFinishedMillis() < boundary)
                        return count;
                    
                    count++;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Requests excluded from statistics are passed over without ending the scan, and the
     * additional mean's sum and count are seeded into the totals first, so its samples weigh the
     * same as each queued request.
     */
    public float getMeanRequestRuntime(long timeToExamineMs, Mean additionalMean) {
        long sum = 0, count = 0;
        
        if (additionalMean != null) {
            sum = additionalMean.getSum();
            count = additionalMean.getN();
        }
        
        
        long boundary = System.currentTimeMillis() - timeToExamineMs;
        
        synchronized (this) {
            for (int i = backing.size() - 1; i >= 0 ; i--) {
                
                FusionRequest fr = get(i);
                
                if (fr == null) {
                    logNull("getMeanRequestRuntime -- Null backing member");
                } else {
                    if (fr.getFinishedMillis() < boundary)
                        break;
                    
                    if (fr.getCrashProtectionTrackingFlags().cpIncludeInStats) {
                        sum += fr.getExecutionTimeAsLong();
                        count++;
                    }
                }
            }
        }
        
        // With no samples at all, from the queue or the additional mean, 0 is returned instead of
        // dividing by zero.
        if (count == 0)
            return 0;
        
        return sum / count;
    }
    
    public FusionRequest[] toArray() {
        return (FusionRequest [] ) backing.toArray(new FusionRequest[0]);
    }
    
    private void logNull(String message) {
        LogHandler.log("reactor", Level.WARNING, message, new Exception("RequestQueue Null Member Exception"));
    }
    
    public FusionRequest find(long id) {
        FusionRequest fr = null;
        
        // Request ids are compared as strings, so the numeric id is converted once before the
        // scan; the newest matching entry is returned.
        String ids = Long.toString(id);
        
        synchronized(this) {
            for (int i = backing.size() - 1; i >= 0 ; i--) {
                fr = get(i);
                
                if (fr == null) {
                    logNull("find -- Null backing member");
                } else {
                    if (fr.getRequestId().equals(ids))
                        return fr;
                }
            }
        }
        
        return null;
    }
    
    public synchronized void clear() {
        backing.clear();
    }
}
