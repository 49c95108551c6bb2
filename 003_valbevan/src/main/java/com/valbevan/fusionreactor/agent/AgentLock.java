/*
 * Guards a file with an exclusive operating-system file lock, retrying until a deadline passes.
 * lock() opens the file and its channel once and reuses them across attempts. locked() reports
 * whether the held lock is still valid. close() releases the lock, then the channel, then the
 * file, and deletes the file if it had been locked. Every method that touches the fields is
 * synchronized or is called only from a synchronized one.
 */
package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class AgentLock {
        private final File file;
        private RandomAccessFile raf;
        private FileChannel channel;
        private FileLock lock;

        public AgentLock(File file) {
            this.file = file;
        }

        public synchronized boolean locked() {
            return lock != null && lock.isValid();
        }

        public boolean lock() {
            // The wait limit in milliseconds comes from the system property frlockmaxduration, or
            // 2000 if it is unset or not a number, with a 10 ms pause between attempts.
            return lock(Integer.getInteger("frlockmaxduration", 2000), 10);
        }

        public synchronized boolean lock(long maxDuration, long pauseBeforeRetry) {
            long end = System.currentTimeMillis() + maxDuration;
            // retry until the lock is acquired or the maximum duration has passed
            while (!locked()) {
                try {
                    tryLock();
                    if (locked())
                        return true;
                } catch (IOException ioe) {}
                // The deadline is checked only after an attempt, so a zero or negative maxDuration
                // still makes one attempt.
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                // only sleep if requested
                if (pauseBeforeRetry != 0)
                    try {
                        Thread.sleep(pauseBeforeRetry);
                    } catch (InterruptedException ex) {}
            }
            return locked();
        }

        private void tryLock() throws IOException {
            if (raf == null) {
                raf = new RandomAccessFile(file, "rw");
            }
            if (channel == null && raf != null) {
                channel = raf.getChannel();
            }

            // channel.tryLock returns null while another program holds the lock, which leaves lock
            // null so the next call tries again; a lock that has become invalid is also replaced.
            if (lock == null || (!lock.isValid() && channel != null))
                lock = channel.tryLock();
        }

        /**
         * closes the lock and releases valid locks.
         */
        public synchronized void close() {
            // Captured before release, because locked() turns false once the lock is released.
            boolean wasLocked = locked();
            if (wasLocked) {
                // delete the lock file while the lock is still held
                file.delete();
            }
            try {
                if (lock != null)
                    lock.release();
            } catch (IOException ex) {}
            try {
                if (channel != null)
                    channel.close();
            } catch (IOException ex) {}
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException ex) {}
            // on windows delete again once the file has been released
            if (wasLocked && isWindows()) {
                file.delete();
            }
        }

        public static boolean isWindows() {
            String os = System.getProperty("os.name");
            // A missing os.name counts as not Windows.
            return (os != null ? os.startsWith("Windows") : false);
        }
    }
