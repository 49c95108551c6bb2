package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks session counts per application and for the server as a whole; the raw counters only grow,
 * and capture() turns them into the values the getters return.
 */
public class SessionTracker implements ISessionTrackerProvider {

    /**
     * Single shared tracker returned by getInstance; it is created when the class loads.
     */
    private static ISessionTrackerProvider instance = new SessionTracker();

    public static ISessionTrackerProvider getInstance() {
        return instance;
    }

    // These are the ones we return for the server as a whole
    protected long globalActiveSessions = 0;
    protected long globalCreated = 0;
    protected long globalRejectedSessions = 0;
    protected long globalDestroyed = 0;
    protected long globalTotalSessions = 0;

    // These are the ones we return for the active application
    protected Map<String, Long> currentActive = new ConcurrentHashMap<String, Long>();
    protected Map<String, Long> currentCreated = new ConcurrentHashMap<String, Long>();
    protected Map<String, Long> currentDestroyed = new ConcurrentHashMap<String, Long>();
    protected Map<String, Long> currentTotal = new ConcurrentHashMap<String, Long>();

    // These are the fields that hold track of the creation and destruction
    protected Map<String, Long> previousCreatedSessions = new ConcurrentHashMap<String, Long>();
    protected Map<String, Long> previousDestroyedSessions = new ConcurrentHashMap<String, Long>();

    // These are the fields that holds the raw counts
    protected Map<String, AtomicLong> createdSessions = new ConcurrentHashMap<String, AtomicLong>();
    protected Map<String, AtomicLong> destroyedSessions = new ConcurrentHashMap<String, AtomicLong>();

    protected Set<String> applicationNames = new ConcurrentSkipListSet<String>();


    @Override
    public long getTotalCount() {
        return globalTotalSessions;
    }

    @Override
    public long getRejected() {
        return globalRejectedSessions;
    }

    @Override
    public long getDestroyed() {
        return globalDestroyed;
    }

    @Override
    public long getCreated() {
        return globalCreated;
    }

    @Override
    public long getActive() {
        return globalActiveSessions;
    }

    @Override
    public long getTotalCount(String appName) {
        // Returns the total stored by the last captureTotalCount, not the live counter, so it
        // reads 0 until a capture has run.
        Long prev = currentTotal.get(appName);
        if (prev == null)
            return 0;
        return prev;
    }

    @Override
    public long getRejected(String appName) {
        // TODO Figure out what to return here if anything
        return 0;
    }

    @Override
    public long getDestroyed(String appName) {
        Long prev = currentDestroyed.get(appName);
        if (prev == null)
            return 0;
        return prev;
    }

    @Override
    public long getCreated(String appName) {
        Long prev = currentCreated.get(appName);
        if (prev == null)
            return 0;
        return prev;
    }

    @Override
    public long getActive(String appName) {
        Long value = currentActive.get(appName);
        if (value == null)
            return 0;
        return value;
    }

    /**
     * Called to calculate the active sessions for the specified application, this only applies to the local copy and not the global
     *
     * @param appName The application name to capture
     * @return The current active count
     */
    public long captureActive(String appName) {
        // Get the current count
        AtomicLong destroyedLong = destroyedSessions.get(appName);
        long destroyed;
        if (destroyedLong == null)
            destroyed = 0;
        else
            destroyed = destroyedLong.longValue();

        long created = getTotalCount(appName);
        // Active is lifetime created minus lifetime destroyed, e.g. 10 created and 3 destroyed
        // gives 7.
        long activeSessions = created - destroyed;

        // Save the current active to the map
        currentActive.put(appName, activeSessions);

        // return the current active count
        return activeSessions;
    }

    /**
     * Stores the lifetime created count for the application and returns it; an unknown or null
     * name gives 0 and stores nothing.
     */
    public long captureTotalCount(String appName) {
        if (appName == null)
            return 0;
        AtomicLong atomicLong = getCreatedSessions().get(appName);
        if (atomicLong == null)
            return 0;
        long value = atomicLong.longValue();

        currentTotal.put(appName, value);

        return value;
    }

    /**
     * Returns the destroyed count since the last capture, e.g. totals of 5 then 8 give 3; a null
     * or unknown name gives 0.
     */
    public long captureDestroyed(String appName) {
        if (appName == null)
            return 0;
        // Compute the delta since the last capture
        AtomicLong total = getDestroyedSessions().get(appName);
        if (total == null)
            return 0;

        Long prev = previousDestroyedSessions.get(appName);
        // On the first capture the whole total counts as the delta, but currentDestroyed is not
        // written, so getDestroyed(appName) still reads 0 or its old value.
        if (prev == null) {
            previousDestroyedSessions.put(appName, total.longValue());
            return total.longValue();
        }

        // save the current total to the prev list
        previousDestroyedSessions.put(appName, total.longValue());

        // create the new delta and save to the destroyed map and return
        long value = total.longValue() - prev;
        currentDestroyed.put(appName, value);
        return value;
    }

    /**
     * Returns the created count since the last capture, e.g. totals of 4 then 9 give 5; a null or
     * unknown name gives 0.
     */
    public long captureCreated(String appName) {
        if (appName == null)
            return 0;
        // Compute the delta since the last capture
        AtomicLong total = getCreatedSessions().get(appName);
        if (total == null)
            return 0;

        Long prev = previousCreatedSessions.get(appName);
        // On the first capture the whole total counts as the delta, but currentCreated is not
        // written, so getCreated(appName) still reads 0 or its old value.
        if (prev == null) {
            previousCreatedSessions.put(appName, total.longValue());
            return total.longValue();
        }

        // save the current total to the prev list
        previousCreatedSessions.put(appName, total.longValue());

        // create the new delta and save to the created map and return
        long value = total.longValue() - prev;
        currentCreated.put(appName, value);
        return value;
    }

    /**
     * Return the map of the created session names and their totals so the local copy can calculate closing and opening.
     *
     * @return the created session counts by application name
     */
    protected Map<String, AtomicLong> getCreatedSessions() {
        return createdSessions;
    }

    /**
     * Return the map of the destroyed session names and their totals so the local copy can calculate closing and opening.
     *
     * @return the destroyed session counts by application name
     */
    protected Map<String, AtomicLong> getDestroyedSessions() {
        return destroyedSessions;
    }

    /**
     * Returns a list of the application names that have sessions that are being tracked.
     *
     * @return the list of application names
     */
    @Override
    public List<String> getApplicationNames() {
        // Returns a copy, so callers can change the list without touching the tracked set.
        return new ArrayList<String>(applicationNames);
    }

    @Override
    public void capture() throws Throwable {
        // Works on a snapshot of the names, so applications added during the loop are picked up on
        // the next capture.
        List<String> applicationNames = getApplicationNames();

        // Sums into locals and writes the fields only at the end, so readers never see a
        // half-built total.
        long globalActiveSessions = 0;
        long globalCreated = 0;
        long globalRejectedSessions = 0;
        long globalDestroyed = 0;
        long globalTotalSessions = 0;

        // loop each name and capture the active session
        for (String name : applicationNames) {
            globalCreated += captureCreated(name);
            globalRejectedSessions += getRejected(name);
            globalDestroyed += captureDestroyed(name);
            globalTotalSessions += captureTotalCount(name);
            // captureActive must come after captureTotalCount, which stores the created total it
            // reads.
            globalActiveSessions += captureActive(name);
        }

        // capture the global totals
        this.globalActiveSessions = globalActiveSessions;
        this.globalCreated = globalCreated;
        this.globalRejectedSessions = globalRejectedSessions;
        this.globalDestroyed = globalDestroyed;
        this.globalTotalSessions = globalTotalSessions;
    }

    @Override
    public void createSession(String appName) {
        // first make sure it starts with a /
        final String useAppName = appName.startsWith("/") ? appName : '/' + appName;

        // make sure its records this application name
        addApplication(useAppName);

        // Get the current number from the set
        AtomicLong atomicLong = createdSessions.get(useAppName);
        // The get-then-put is not atomic, so two first calls at once for one application can each
        // put their own counter and lose an increment.
        if (atomicLong == null) {
            atomicLong = new AtomicLong();
            createdSessions.put(useAppName, atomicLong);
        }

        // increment the number
        atomicLong.incrementAndGet();
    }

    @Override
    public void destroySession(String appName) {
        // first make sure it starts with a /
        final String useAppName = appName.startsWith("/") ? appName : '/' + appName;

        // make sure its records this application name
        addApplication(useAppName);

        // Get the current number from the set
        AtomicLong atomicLong = destroyedSessions.get(useAppName);
        if (atomicLong == null) {
            atomicLong = new AtomicLong();
            destroyedSessions.put(useAppName, atomicLong);
        }

        // increment the number
        atomicLong.incrementAndGet();
    }

    private void addApplication(String appName) {
        applicationNames.add(appName);
    }
}
