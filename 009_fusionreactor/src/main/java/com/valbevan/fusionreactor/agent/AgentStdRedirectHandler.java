/*
 * Mirrors everything written to System.out and System.err into a line-based callback while still
 * sending it to the original streams. The constructor installs a DualPrintStream for each stream;
 * it forwards every call both to the original stream and to a PrintStream over a
 * StdWrapperOutputStream. Each StdWrapperOutputStream collects bytes into a line and, on a
 * newline, either hands the line to the current callback or queues it until a callback is set. The
 * enabled flag and the callback are shared by both wrappers, and callbackLock orders line delivery
 * against setEnabled and setCallBack.
 */
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.capi.log.IStdRedirect;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AgentStdRedirectHandler implements IStdRedirect {
    /**
     * Cap on lines queued per stream while no callback is set, read once from a system property
     * with a default of 500; it is shared by stdout and stderr but counted separately for each.
     */
    private static final int MAX_LINES = Integer.getInteger("fr.std.redirect.max.lines", 500);
    
    /**
     * Volatile because write() reads it on every byte without taking a lock, from any thread that
     * prints.
     */
    private volatile boolean enabled = false;
    private volatile IStdRedirectCallback callback = null;
    /**
     * The write lock is held by setEnabled and setCallBack and the read lock by each line
     * delivery, so swapping the callback or draining cannot run while a line is being queued or
     * handed over.
     */
    private final ReentrantReadWriteLock callbackLock = new ReentrantReadWriteLock();
    private final StdWrapperOutputStream outStream = new StdWrapperOutputStream(Stream.STD_OUT);
    private final StdWrapperOutputStream errStream = new StdWrapperOutputStream(Stream.STD_ERR);
    
    /**
     * Replaces the JVM-wide System.out and System.err as soon as it is built, so output is
     * captured from then on; nothing is captured until setEnabled(true), because enabled starts
     * false.
     */
    public AgentStdRedirectHandler(PrintStream out, PrintStream err) throws FileNotFoundException {
        PrintStream wrappedOut = new DualPrintStream(out, new PrintStream(outStream));
        PrintStream wrappedErr = new DualPrintStream(err, new PrintStream(errStream));
        System.setOut(wrappedOut);
        System.setErr(wrappedErr);
    }
    
    @Override
    public void setEnabled(final boolean enable) {
        // Set before the lock is taken, so write() starts dropping bytes at once; the lock then
        // waits for any line still being delivered before the queue is cleared.
        this.enabled = enable;
        final ReentrantReadWriteLock.WriteLock lock = callbackLock.writeLock();
        lock.lock();
        try {
            // Disabling discards queued lines without delivering them; enabling keeps whatever is
            // queued for the next callback.
            if (!this.enabled) {
                outStream.drain(null);
                errStream.drain(null);
            }
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void setCallBack(final IStdRedirectCallback callback) {
        final ReentrantReadWriteLock.WriteLock lock = callbackLock.writeLock();
        lock.lock();
        try {
            this.callback = callback;
            // Queued lines are replayed to the new callback, stdout's before stderr's, so their
            // original interleaving across the two streams is lost; a null callback just empties
            // both queues.
            outStream.drain(callback);
            errStream.drain(callback);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Inner class, so it reads the outer handler's enabled flag, callback and callbackLock; each
     * instance keeps its own partial line and its own queue.
     */
    public final class StdWrapperOutputStream extends OutputStream {
        
        private final ReentrantLock recursiveLock = new ReentrantLock();
        
        /**
         * Holds the current line without its newline; it is appended outside any lock and replaced
         * with a fresh builder after each newline.
         */
        private StringBuilder str = new StringBuilder();
        private final Stream stream;
        /**
         * Created on the first line queued while no callback is set, so it stays null when a
         * callback is present from the start.
         */
        private Queue<String> lines;
        
        public StdWrapperOutputStream(Stream stream) {
            this.stream = stream;
        }
        
        /**
         * Must run under the outer write lock; both callers take it. Every queued line goes to cb,
         * then the queue is cleared, or it is only cleared when cb is null.
         */
        public void drain(IStdRedirectCallback cb) {
            if (lines != null) {
                if (cb != null) {
                    for (String line : lines) {
                        cb.write(stream, line);
                    }
                }
                lines.clear();
            }
        }
        
        @Override
        public void write(int b) throws IOException {
            // early return if we are not enabled
            if (enabled) {
                // skip output produced while this thread is already handling a line, to avoid recursion
                if (recursiveLock.isHeldByCurrentThread())
                    return;
                
                // Each byte is taken as one char with no charset decoding, so only single-byte
                // text round-trips as written.
                char c = (char) b;
                if (c == '\n') {
                    // lock this as we do not want to be re-entrant
                    recursiveLock.lock();
                    try {
                        // read lock keeps the callback from changing while the line is handed over
                        final ReentrantReadWriteLock.ReadLock lock = callbackLock.readLock();
                        lock.lock();
                        try {
                            final IStdRedirectCallback cb = callback;
                            if (cb == null) {
                                if (lines == null) {
                                    lines = new ArrayDeque<String>();
                                }
                                // With the default 500: lines are queued until the queue holds
                                // 500, the next line is replaced by the warning (size 501), and
                                // every later line is thrown away until a drain empties the queue.
                                if (lines.size() > MAX_LINES) {
                                    // we have too many lines not being read, chuck this away.
                                    str = new StringBuilder();
                                    return;
                                } else if(lines.size() == MAX_LINES) {
                                    // warn we have too many lines, but carry on, hopefully
                                    // the next line will trigger with a non-null callback and we
                                    // drain everything.
                                    lines.add("*** WARNING: FusionReactor StdRedirect Line Limit reached, we cannot log any more until the logger service starts.  Limit of internal lines is " + MAX_LINES);
                                } else {
                                    lines.add(str.toString());
                                }
                            } else {
                                // The callback gets the line without its trailing newline and is
                                // called while both locks are held.
                                cb.write(stream, str.toString());
                            }
                            // Runs for both the queued and delivered cases; the early return above
                            // clears the line itself.
                            str = new StringBuilder();
                        } finally {
                            lock.unlock();
                        }
                    } finally {
                        recursiveLock.unlock();
                    }
                } else {
                    str.append(c);
                }
            }
        }
    }
    
    /**
     * Discards every byte; it only gives DualPrintStream's superclass a stream to hold.
     */
    public static final class NoopOutputStream extends OutputStream {

        @Override
        public void write(byte[] b) throws IOException {
        }

        @Override
        public void write(int b) throws IOException {
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
        }
    }

    /**
     * PrintStream that forwards each overridden call to the original stream first and then to the
     * clone, so the user's console output is written before the line reaches the capture path.
     */
    public final static class DualPrintStream extends PrintStream {
        
        private final PrintStream original;
        private final PrintStream clone;

        public DualPrintStream(PrintStream original, PrintStream clone) throws FileNotFoundException {
            // The superclass's own stream is a sink, so any PrintStream method not overridden here
            // writes nowhere.
            super(new NoopOutputStream());
            this.clone = clone;
            this.original = original;
        }

        /**
         * Returns this rather than a delegate, so chained calls keep going to both streams.
         */
        public PrintStream append(char c) {
            original.append(c);
            clone.append(c);
            return this;
        }

        public PrintStream append(CharSequence csq, int start, int end) {
            original.append(csq, start, end);
            clone.append(csq, start, end);
            return this;
        }

        public PrintStream append(CharSequence csq) {
            original.append(csq);
            clone.append(csq);
            return this;
        }

        public PrintStream format(Locale l, String format, Object... args) {
            original.format(l, format, args);
            clone.format(l, format, args);
            return this;
        }

        public PrintStream format(String format, Object... args) {
            original.format(format, args);
            clone.format(format, args);
            return this;
        }

        public PrintStream printf(Locale l, String format, Object... args) {
            original.printf(l, format, args);
            clone.printf(l, format, args);
            return this;
        }

        public PrintStream printf(String format, Object... args) {
            original.printf(format, args);
            clone.printf(format, args);
            return this;
        }

        public void println(Object x) {
            original.println(x);
            clone.println(x);
        }

        public void println(String x) {
            original.println(x);
            clone.println(x);
        }

        public void println(char[] x) {
            original.println(x);
            clone.println(x);
        }

        public void println(double x) {
            original.println(x);
            clone.println(x);
        }

        public void println(float x) {
            original.println(x);
            clone.println(x);
        }

        public void println(long x) {
            original.println(x);
            clone.println(x);
        }

        public void println(int x) {
            original.println(x);
            clone.println(x);
        }

        public void println(char x) {
            original.println(x);
            clone.println(x);
        }

        public void println(boolean x) {
            original.println(x);
            clone.println(x);
        }

        public void println() {
            original.println();
            clone.println();
        }

        public void print(Object obj) {
            original.print(obj);
            clone.print(obj);
        }

        public void print(String s) {
            original.print(s);
            clone.print(s);
        }

        public void print(char[] s) {
            original.print(s);
            clone.print(s);
        }

        public void print(double d) {
            original.print(d);
            clone.print(d);
        }

        public void print(float f) {
            original.print(f);
            clone.print(f);
        }

        public void print(long l) {
            original.print(l);
            clone.print(l);
        }

        public void print(int i) {
            original.print(i);
            clone.print(i);
        }

        public void print(char c) {
            original.print(c);
            clone.print(c);
        }

        public void print(boolean b) {
            original.print(b);
            clone.print(b);
        }

        public void write(byte[] buf, int off, int len) {
            original.write(buf, off, len);
            clone.write(buf, off, len);
        }

        public void write(int b) {
            original.write(b);
            clone.write(b);
        }

        /**
         * The dual stream's own error flag is never set or cleared; errors are read from the
         * delegates in checkError.
         */
        protected void clearError() {
            // no-op
        }

        protected void setError() {
            // no-op
        }

        /**
         * Reports an error if either delegate has one; the short-circuit skips the clone's check,
         * and the flush that check does, when the original already reports one.
         */
        public boolean checkError() {
            return original.checkError() || clone.checkError();
        }

        /**
         * Closing closes the original stream too, so closing System.out after installation closes
         * the real console stream.
         */
        public void close() {
            original.close();
            clone.close();
        }

        public void flush() {
            original.flush();
            clone.flush();
        }
    }
}
