package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

public abstract class PageMetrics {
    public static boolean active = false;    
    public static HashMap resultCounts = new HashMap();
    
    private static int pc = 0;
    public static Object highestPageCountsMutex = new Object();
    public static FusionRequest[] highestPageCounts = null;
    public static int highestPageCountsHwm = -1;
    
    /**
     * Counters for abort strategies.
     *
     */
    private static int complete = 0, memoryAbort = 0, quantityAbort = 0;
    private static Object abortStatsMutex = new Object();
    
    /**
     * Accumulated runtime of finished pages, with the number of pages sampled and the number counted
     * towards the mean.
     *
     */
    private static long accumulatedRuntime = 0, nPageSamples = 0, nPageSamplesForMean = 0;
    private static Object pageStatsMutex = new Object();

    /**
     * A vehicle to track the slowest requests.
     *
     */
    private static LinkedList jdbcLongestRequests = new LinkedList();
    private static int jdbcLongestRequestMaxSize;
    private static HashMap referenceMap = new HashMap();
    
    public static void reinitPageCounts(int count) {
        synchronized(highestPageCountsMutex) {
            highestPageCounts = new FusionRequest[count];
            Arrays.fill(highestPageCounts,null);
            highestPageCountsHwm = -1;
        }
    }
    
    public static void zero(int count) {
        synchronized(resultCounts) {
            resultCounts = new HashMap();
        }
        reinitPageCounts(count);
        // reset slowest requests list...
        jdbcClearSlowestRequestList();
        
        synchronized(pageStatsMutex) {
            accumulatedRuntime = 0;
            nPageSamples = 0;
            nPageSamplesForMean = 0;
        }
    }
    
    public static void fixUpIncomingConfiguration(Configuration oldConfig, Configuration newConfig) {
        String enablement = "metrics.active";
        boolean def = false;
        boolean oldValue = oldConfig.getBooleanValue(enablement, def);
        boolean newValue = newConfig.getBooleanValue(enablement, def);
        
        if (!oldValue && newValue) {
            zero(newConfig.getIntValue("metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE));
        }
    }
    
    /**
     * Logs the execution times of the tracked requests, for debugging.
     */
    private static void debugArrayDump(FusionRequest[] array) {
        // Only the first highestPageCountsHwm entries are printed, so the entry at the high-water
        // mark itself is not logged.
        for( int i = 0; i < highestPageCountsHwm; i++) {
            LogHandler.log("reactor", Level.INFO, i+": "+array[i].getExecutionTimeAsLong());
        }
    }
    
    /**
     * Finds where a request with the given execution time belongs in the array, which is sorted by
     * descending execution time. Returns -1 if it falls past the end of the array.
     *
     */
    public static int findInsertionLocation(FusionRequest[] array, long newTimeValue) {
        // Binary search over the filled part of the array, from 0 to highestPageCountsHwm
        // inclusive; the caller must hold highestPageCountsMutex so the array and mark stay
        // consistent.
        int l = 0, r = highestPageCountsHwm;
        // lets check for reordering
        boolean found = false;
        int testIndex;
        long testValue;
        // An empty array has a mark of -1, so the first request always goes at index 0.
        if( r == -1 ) return 0; // set element zero, everything else stays put
        
        boolean foundAdjacentValue = false, hit = false;
        
        while(true) {
            // Rounds the midpoint up, so with l=2 and r=5 the test index is 2+ceil(1.5)=4 and l
            // can still move when the range is two wide.
            testIndex = l + (int )Math.ceil((r-l)/2.0);
            testValue = array[testIndex].getExecutionTimeAsLong();

            /*
                We are looking for an adjacent pair of values like:
                
                - <our value> used to be between i and i+1
                - l tests < i and r tests > i+1
    
                we gradually reduce the space and walk to the insertion point, if there is one.
             */

            if( r-l <= 1) {
                // linear scan backwards from r
                int lsearchindex = r;
                // Once the range is one or two wide, a backward scan from r finds the last entry
                // strictly slower than the new time and inserts after it, so equal times go after
                // existing ones.
                long lsearchvalue;
                hit = false;
                while(!hit) {
                    if( lsearchindex == -1) { // past start of array
                        return 0;
                    }
                    lsearchvalue = array[lsearchindex].getExecutionTimeAsLong();
                    if( lsearchvalue > newTimeValue) {
                        // insertion after lsearchindex
                        return (lsearchindex+1 < highestPageCounts.length) ? lsearchindex+1 : -1;
                    }
                    lsearchindex--;
                }
            }

            // The array is sorted slowest first, so a smaller time moves the search toward the
            // end.
            if( newTimeValue < testValue ) {
                // shift left
                l = testIndex;
            } 
            else if( newTimeValue >= testValue ) {
                // shift right
                r = testIndex;
            }
        }
    }
    
    public static void processFinishedRequest( FusionRequest request ) {
        if (!active) {
            return;
        }
        int status = request.getStatusCode();
        // Status counts are keyed by the boxed status code and updated while holding the map's
        // lock.
        HashMap counts = resultCounts;
        synchronized(counts) {
            BoxedInt bi = (BoxedInt )counts.get(new Integer(status));
            if( bi == null) {
                bi = new BoxedInt(1);
                counts.put(new Integer(status), bi);
            } else {
                bi.theInt++;
            }
        }
        
        synchronized(highestPageCountsMutex) {
            if( highestPageCounts.length > 0) {
                if( highestPageCounts[0] == null) {
                    highestPageCounts[0] = request;
                } else {
                    int ourLocation = -1;
                    // The shift below uses the configured queue size, not the array length, so
                    // this value and the array length must agree.
                    int metricsQ = FusionReactor.configuration.getIntValue("metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE);
                    
                    long exetime = request.getExecutionTimeAsLong();
                    ourLocation = findInsertionLocation(highestPageCounts, exetime);
                    
                    
                    if( ourLocation != -1 ) {
                        // Shifts entries down from the insertion point so the last one drops off
                        // the end, keeping the array sorted by descending execution time.
                        for( int j = metricsQ - 2; j >= ourLocation; j--) {
                            highestPageCounts[j+1] = highestPageCounts[j];
                        }
                        
                        highestPageCounts[ourLocation] = request;
                    }
                }
            }
            // Recomputes the high-water mark as the index of the last non-null entry before the
            // first gap; it is -1 when the array is empty.
            highestPageCountsHwm = -1;
            for( int i = 0; i < highestPageCounts.length; i++) {
                if( highestPageCounts[i] == null) break;
                highestPageCountsHwm = i;
            }
        }
        // Resets the totals to this one request instead of adding to them once the sum is judged
        // too large.
        if( (accumulatedRuntime+request.getExecutionTimeAsLong()) > Long.MAX_VALUE) {
            synchronized( pageStatsMutex ) {
                nPageSamples = 1;
                // Every finished request is counted in nPageSamples, but only those flagged for
                // stats add to the mean.
                if (request.getCrashProtectionTrackingFlags().cpIncludeInStats) {
                    nPageSamplesForMean = 1;
                    accumulatedRuntime = request.getExecutionTimeAsLong();
                }
            }
        } else {
            synchronized( pageStatsMutex ) {
                nPageSamples++;
                if (request.getCrashProtectionTrackingFlags().cpIncludeInStats) {
                    nPageSamplesForMean++;
                    accumulatedRuntime += request.getExecutionTimeAsLong();
                }
            }
        }



        // requests slower than the configured threshold are added to the long running requests list
        if (request.getCrashProtectionTrackingFlags().cpIncludeInStats && request.getExecutionTimeAsLong() > (FusionReactor.configuration.getIntValue("metrics.slow_threshold", ConfigurationDefaults.METRICS_SLOW_THRESHOLD) * 1000)) {
            FusionReactor.longRunningRequests.add(request);
        }
    }
    
    public static long getAccumulatedRuntime() {
        return accumulatedRuntime;
    }
    
    public static int getMemoryAbort() {
        return memoryAbort;
    }
    
    public static void incrMemoryAbort() {
        if( metricsActive() )
            synchronized(abortStatsMutex) {
                memoryAbort++;
            }
    }
    
    public static int getQuantityAbort() {
        return quantityAbort;
    }
    
    public static void incrQuantityAbort() {
        if( metricsActive() )
            synchronized(abortStatsMutex) {
                quantityAbort++;
            }
    }
    
    public static float getMeanRuntime() {
        // Reads the totals without pageStatsMutex, so the count and the sum may come from
        // different updates.
        long nSamples = nPageSamplesForMean;
        long runtime = accumulatedRuntime;
        {
            // Requests still running are added to the totals, so the mean covers unfinished work
            // as well as finished pages.
            synchronized (FusionReactor.requestMap) {
                Iterator i = FusionReactor.requestMap.values().iterator();
                while (i.hasNext()) {
                    FusionRequest frequest = (FusionRequest )i.next();
                    if (frequest.getCrashProtectionTrackingFlags().cpIncludeInStats) {
                        nSamples++;
                        runtime += frequest.getExecutionTimeAsLong();
                    }
                }
            }
        }
        if( nSamples > 0)
            return (float )(runtime / nSamples);
        return 0;
    }
    
    public static long getNumberOfPageSamples() {
        return nPageSamples;
    }
    
    public static boolean metricsActive() {
        return FusionReactor.configuration.getBooleanValue("metrics.active", false);
    }
    
    public static long getPageSampleCount() {
        return nPageSamples;
    }
    
    /**
     * Resize the pagecount array.
     *
     */
    public static void resizeHighestPageCounts(int newsize) {
        // 1) nothing to do if the size is unchanged
        if( newsize == highestPageCounts.length) return;
        // 1) lock the array
        synchronized(highestPageCountsMutex) {
            // 2) create a new array
            FusionRequest[] newHighestPageCounts = new FusionRequest[newsize];
            // 3) copy the data into the new array
            for( int i = 0; i < Math.min(highestPageCounts.length, newHighestPageCounts.length); i++) {
                newHighestPageCounts[i] = highestPageCounts[i];
            }
            // 4) swap it in while the array is still locked
            highestPageCounts = newHighestPageCounts;
            // 5) correct the highestPageCountsHwm value, for safety.
            for( int i = 0; i < highestPageCounts.length; i++) {
                if( highestPageCounts[i] == null) break;
                highestPageCountsHwm = i;
            }
        }
    }

    /**
     * re-adjust for a new queue size.
     */
    public static void jdbcResizeQueue() {
        synchronized(jdbcLongestRequests) {
            jdbcLongestRequestMaxSize = FusionReactor.configuration.getIntValue("metrics.longest_jdbc_queue_size", 100);
            jdbcTrim();
        }
    }
    
    private static final void jdbcTrim() {
        synchronized(jdbcLongestRequests) {
            // The tail of the list holds the fastest entries, so trimming removes from the end and
            // drops one reference for each removed entry.
            if( jdbcLongestRequests.size() <= jdbcLongestRequestMaxSize) return;

            do {
                QueryRequestCouple qrc = (QueryRequestCouple )jdbcLongestRequests.removeLast();
                jdbcDelRef(qrc.getRequest());
            } while( jdbcLongestRequests.size() > jdbcLongestRequestMaxSize);
        }
    }

    /**
     * Return true if the data is entered, false if it is not considered "interesting"
     */
    public static final boolean jdbcHandleQuery(JDBCMetricHolder query, FusionRequest fr) {
        synchronized(jdbcLongestRequests) {
            if( jdbcLongestRequests.size() == 0) {
                jdbcAddToList(query, fr);
                return true;
            } else {
                // The last entry is the fastest kept query, which is the one a new query has to
                // beat once the list is full.
                long fastestTime = ((QueryRequestCouple )jdbcLongestRequests.getLast()).getJdbcMetric().getTotalResultSetElapsedTime();
                // only if we are full and this value is not slower will we not do anything
                if( jdbcLongestRequests.size() >= jdbcLongestRequestMaxSize && 
                    query.getTotalResultSetElapsedTime() < fastestTime) {
                    return false;
                } else {
                    if( jdbcLongestRequests.size() < jdbcLongestRequestMaxSize ) {
                        // there is space, so add it
                        jdbcAddToList(query, fr);
                        return true;
                    } else {
                        // full: add it, then the fastest entries are trimmed from the end
                        jdbcAddToList(query, fr);
                        return true;
                    }
                }            
            }
        }
    }

    /**
     * Sorted add called from the primary handler when we have determined that the add is actually worthwhile.
     */
    private static final void jdbcAddToList(JDBCMetricHolder query, FusionRequest fr) {
        synchronized(jdbcLongestRequests) {
            /*
                The list is kept in descending order of result set time: insert before the first
                element that is faster than the new one, then trim the list back to its maximum size.
             */
            int i = 0;
            // A linear scan over a linked list, where get(i) is itself linear, so one insertion
            // costs quadratic time in the list size.
            for( i = 0; i < jdbcLongestRequests.size(); i++) {
                QueryRequestCouple cr = (QueryRequestCouple )jdbcLongestRequests.get(i);
                // The new query goes before the first faster entry, so it lands after entries with
                // an equal time.
                if( cr.getJdbcMetric().getTotalResultSetElapsedTime() < query.getTotalResultSetElapsedTime() ) {
                    break;
                }
            }

            jdbcLongestRequests.add(i, new QueryRequestCouple(query, fr));
            // Each list entry holds one reference on its request, so jdbcFindRequest can find a
            // request while it still has an entry in the list.
            jdbcAddRef(fr);
            if( jdbcLongestRequests.size() > jdbcLongestRequestMaxSize ) {
                jdbcTrim();
            }
        
        }
    }


    public static final QueryRequestCouple[] jdbcGetSlowestRequestList() {
        synchronized(jdbcLongestRequests) {
            if( jdbcLongestRequests.size() == 0)
                return new QueryRequestCouple[0];
            QueryRequestCouple[] ra = new QueryRequestCouple[jdbcLongestRequests.size()];
            return (QueryRequestCouple[] )jdbcLongestRequests.toArray(ra);
        }
    }
    
    public static final int jdbcGetSlowestRequestListMaxSize() {
        return jdbcLongestRequestMaxSize;
    }
    
    /**
     * Look up the slowest request list and find an active, referenced pagerequest with the given id
     * If the request is logically outside of the "slowest request" window, it will not be matched
     * (and null will be returned).
     *
     */
    public static final FusionRequest jdbcFindRequest(int frid) {
        synchronized(jdbcLongestRequests) {
            if( jdbcLongestRequests.size() == 0)
                return null;
            // The map is keyed by boxed Integer ids, and jdbcAddRef builds its key from the same
            // request id.
            JdbcReference ref = (JdbcReference )referenceMap.get(new Integer(frid));
            return (ref == null) ? null : ref.fr;
        }
    }

    /**
     * Reference count of a request in the slowest query list. A request may appear in the list
     * several times; it is dropped from the reference map once none of its entries remain.
     *
     */
    private static final class JdbcReference {
        FusionRequest fr;
        int rc = 0;
        JdbcReference(FusionRequest fr) {
            this.fr = fr;
            rc = 1;
        }
    }
    
    private static final void jdbcAddRef(FusionRequest fr) {
        Integer id = new Integer(fr.getRequestId());
        synchronized(jdbcLongestRequests) {
            JdbcReference ref = (JdbcReference )referenceMap.get(id);
            if( ref != null ) {
                ref.rc++;
            } else {
                referenceMap.put(id, new JdbcReference(fr));
            }
        }
    }
    
    private static final void jdbcDelRef(FusionRequest fr) {
        Integer id = new Integer(fr.getRequestId());
        synchronized(jdbcLongestRequests) {
            JdbcReference ref = (JdbcReference )referenceMap.get(id);
            if( ref != null) {
                ref.rc--;
                // The map entry is removed when the last list entry for the request is trimmed.
                if( ref.rc <= 0 ) referenceMap.remove(id);
            }
        }
    }
    
    public static void jdbcClearSlowestRequestList() {
        synchronized(jdbcLongestRequests) {
            jdbcLongestRequests.clear();
            referenceMap.clear();
            // Re-reads the maximum size from the configuration so a cleared list uses the current
            // setting.
            jdbcLongestRequestMaxSize = FusionReactor.configuration.getIntValue("metrics.longest_jdbc_queue_size", 100);
        }
    }
    
    public static final String jdbcDebugReferenceData() {
        synchronized(jdbcLongestRequests) {
            String rt = "Ref size: "+referenceMap.size()+":  ";
            Iterator i = referenceMap.values().iterator();
            while(i.hasNext()) {
                JdbcReference ref = (JdbcReference )i.next();
                rt += " "+ref.fr.getRequestId()+"*"+ref.rc+" ";
            }
            rt += "\n\n";
            return rt;
        }
    }

}
