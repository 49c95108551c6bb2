package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A class to handle the agent lock that is used on FusionReactor startup
 */
public class AgentLock {

    private final File file;

    private RandomAccessFile raf;

    private FileChannel channel;

    private FileLock lock;
    
    /**
     * default constructor
     * @param file the file to lock
     */
    public AgentLock(File file) {
        this.file = file;
    }

    /**
     * Whether this lock is currently held.
     * 
     * @return true if the file is locked.
     * @see FileLock#isValid()
     */
    public synchronized boolean locked() {
        // A released or closed channel leaves lock non-null but invalid, so validity is checked as
        // well.
        return lock != null && lock.isValid();
    }

    /**
     * Will attempt to lock the resource with the default duration of 2000ms.
     * This behaviour can also be modified with
     * <code>-Dfrlockmaxduration=123</code>
     * 
     * @return true if the lock was able to be done
     */
    public boolean lock() {
        // Waits up to frlockmaxduration ms (default 2000), retrying every 10 ms.
        return lock(Integer.getInteger("frlockmaxduration", 2000), 10);
    }

    /**
     * This will attempt to lock the existing filesystem resource.<br>
     * <br>
     * 
     * This method can handle the case when we fail to obtain a lock, and class
     * users can specify both: the time to try, and the time to wait for before
     * each re-attempt.
     * 
     * @param maxDuration
     *            the maximum amount of time that we want to try to obtain a
     *            lock.
     * @param pauseBeforeRetry
     *            a length of time that we can pause for during each re-attempt.
     * @return if we succeeded in obtaining the lock
     */
    public synchronized boolean lock(long maxDuration, long pauseBeforeRetry) {
        // Always tries at least once, even with maxDuration 0.
        long end = System.currentTimeMillis() + maxDuration;

        while (!locked()) {
            try {
                // IOException, or null from tryLock when another process holds the file, both
                // count as a failed attempt and lead to a retry.
                tryLock();
                if (locked())
                    return true;
            } catch (IOException ioe) {

            }
            // Deadline is wall-clock time; a pause of 0 retries without sleeping.
            if (System.currentTimeMillis() >= end) {
                break;
            } else if (pauseBeforeRetry != 0) {
                try {
                    // An interrupt just ends this pause early; the loop keeps going until the
                    // deadline.
                    Thread.sleep(pauseBeforeRetry);
                } catch (InterruptedException ex) {

                }
            }
        }
        return locked();
    }

    private void tryLock() throws IOException {
        // File, channel and lock are opened lazily and reused across retries.
        if (raf == null) {
            raf = new RandomAccessFile(file, "rw");
        }
        if (channel == null && raf != null) {
            channel = raf.getChannel();
        }
        if (lock == null || !lock.isValid() && channel != null) {
            lock = channel.tryLock();
        }
    }

    /**
     * Releases the lock and closes the file channel, deleting the lock file if it was locked
     */
    public synchronized void close() {
        // Only the holder deletes the file, so a failed locker leaves another instance's file
        // alone.
        boolean wasLocked = locked();
        if (wasLocked) {
            // Deleted before release so no other instance sees an unlocked stale file.
            file.delete();
        }
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (IOException ioe) {

        }
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ioe) {

        }
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException ioe) {

        }
        // Second delete after the handles are closed, as Windows will not delete an open file.
        if(wasLocked && isWindows()) {
            file.delete();
        }
    }
    public static boolean isWindows() {
        final String os = System.getProperty("os.name");
        return os != null && os.startsWith("Windows");
    }
}
