package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * This class implements the locking mechanism used by the current version of FusionReactor.
 * <p>
 * It will use a {@link FileLock} and automatically retry for a period of time if possible.
 */
public class AgentLock {
    private final File file;
    /**
     * The file, channel and lock are opened lazily by tryLock and kept open while the lock is
     * held, since closing the channel releases the lock.
     */
    private RandomAccessFile raf;
    private FileChannel channel;
    private FileLock lock;

    /**
     * @param lock the file to lock
     */
    public AgentLock(final File lock) {
        file = lock;
    }

    /**
     * Test if the lock is OK.
     *
     * @return true or false depending on whether the lock is valid.
     */
    public synchronized boolean locked() {
        return lock != null && lock.isValid();
    }

    /**
     * Try to lock, retrying for frlockmaxduration ms (default 2000) with a 10ms pause between attempts.
     *
     * @return true if locked otherwise false
     */
    public boolean lock() {
        // frlockmaxduration is read as an Integer; a value that is not a number falls back to
        // 2000.
        return lock(Integer.getInteger("frlockmaxduration", 2000), 10);
    }

    /**
     * Try to lock, retrying for a set time.
     *
     * @param retry_duration how long to continue retrying in ms.
     * @param pauseBeforeRetry pause a set amount of ms before the next retry, '0' means no pause
     * @return true if locked otherwise false
     */
    public synchronized boolean lock(final long retry_duration, final long pauseBeforeRetry) {
        // At least one attempt is always made, even with a zero or negative duration.
        final long end = System.currentTimeMillis() + retry_duration;
        while (!locked()) {
            try {
                tryLock();
                if (locked()) {
                    return true;
                }
            } catch (final Throwable _ignore) {
            }
            if (System.currentTimeMillis() >= end) {
                break;
            }
            if (pauseBeforeRetry != 0) {
                try {
                    Thread.sleep(pauseBeforeRetry);
                } catch (final InterruptedException _ignore) {
                }
            }
        }
        return locked();
    }

    /**
     * Try to get the file lock. If the raf is null create and continue, if channel is null create from raf and continue.
     * If the lock is null or not valid, try to acquire the lock.
     *
     * @throws IOException
     */
    private void tryLock() throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(file, "rw");
        }
        if (channel == null && raf != null) {
            channel = raf.getChannel();
        }
        // If the lock is held by another process, tryLock returns null and the next attempt tries
        // again on the same channel.
        if (lock == null || (!lock.isValid() && channel != null)) {
            lock = channel.tryLock();
        }
    }

    /**
     * If the lock is active, delete the file.
     * <p>
     * Next close the {@link FileLock} channel and RAF.
     * <p>
     * Finally if, on windows, the lock was held, delete the file again.
     */
    public synchronized void close() {
        final boolean wasLocked = locked();
        if (wasLocked) {
            // The file is deleted only by the holder, so an instance that never got the lock
            // cannot remove another instance's lock file.
            file.delete();
        }
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (final IOException _ignore) {
        }
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (final IOException _ignore) {
        }
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (final IOException _ignore) {
        }
        // A file that is still open cannot be deleted on Windows, so the first delete may fail and
        // is tried again after the channel and file are closed.
        if (wasLocked && isWindows()) {
            file.delete();
        }
    }

    /**
     * Checks the value of the <code>os.name</code> system property
     *
     * @return Returns true if the os.name property starts with Windows
     */
    public static boolean isWindows() {
        final String os = System.getProperty("os.name");
        return os != null && os.startsWith("Windows");
    }
}
