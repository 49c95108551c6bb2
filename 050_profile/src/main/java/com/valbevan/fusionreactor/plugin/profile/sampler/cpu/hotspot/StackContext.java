package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;

import java.lang.management.ThreadInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains all stack of samples to hold on to about one stack instance.
 *
 */
public class StackContext {

    /**
     * Set at construction and replaced with the thread's current stack before each later sample.
     */
    private StackTraceElement[] stackTrace;

    /**
     * Small initial capacity and a single concurrency level, as one thread writes while getters
     * may read.
     */
    private final Map<MethodCall, MethodContext> frames = new ConcurrentHashMap<>( 2, 0.75f, 1 );
    private final long threadId;
    private final String threadName;
    private boolean died = false;
    private long lastSampleTime = 0;
    private long lastCpuTime = 0;

    /**
     * Creates the stack context for the given thread id, thread name and stack trace.
     *
     */
    public StackContext( final long threadId, final String threadName, final StackTraceElement[] stackTrace ) {

        this.threadId = threadId;
        this.threadName = threadName;
        this.stackTrace = stackTrace;
    }

    public StackContext( final ThreadInfo threadInfo ) {

        this( threadInfo.getThreadId(), threadInfo.getThreadName(), threadInfo.getStackTrace() );
    }

    /**
     * Add a sample worth of data from one whole StackTrace obtained from a single {@link ThreadInfo}
     *
     * @param cpuTime
     *           The time supplied from
     *           {@link java.lang.management.ThreadMXBean#getThreadCpuTime(long)} for the Thread ID
     *           linked to this {@link StackContext}.
     */
    public synchronized void sample( final long cpuTime ) {

        // A negative CPU time is taken to mean the thread is gone; the sample below still runs
        // once with that value.
        if ( cpuTime < 0 && !this.died ) {
            this.died = true;
        }

        // Deltas stay zero on the first sample
        final long sampleTime = System.nanoTime();
        // Deltas stay zero until a previous sample exists, since lastSampleTime is zero before
        // that.
        long cpuTimeDelta = 0, sampleTimeDelta = 0;

        if ( this.lastSampleTime != 0 ) {
            // For example lastCpuTime 4,000,000 and cpuTime 6,500,000 give a 2,500,000 ns delta.
            cpuTimeDelta = cpuTime < 0 ? 0 : cpuTime - lastCpuTime;
            sampleTimeDelta = sampleTime - lastSampleTime;
        }

        // Walks from the outermost caller down to the top frame at index 0.
        for ( int level = stackTrace.length - 1; level >= 0; level-- ) {
            final StackTraceElement element = stackTrace[level];
            final String classname = element.getClassName();
            final String method = element.getMethodName();
            final String filename = element.getFileName();
            final boolean isNative = element.isNativeMethod();

            final MethodCall methodCall = new MethodCall( classname, method, filename, isNative );
            // The line number is set after construction, so it must not affect the map key for
            // frames to be reused across samples.
            methodCall.updateLineNumber( element.getLineNumber() );

            MethodContext methodContext = this.frames.get( methodCall );
            if ( methodContext == null ) {
                methodContext = new MethodContext( threadId, threadName );
                this.frames.put( methodCall, methodContext );
            }

            methodContext.sample( cpuTimeDelta, sampleTimeDelta, level );
        }

        // Stored after the loop so every frame in this sample used the same previous values.
        this.lastSampleTime = sampleTime;
        this.lastCpuTime = cpuTime;
    }

    public boolean hasDied() {

        return this.died;
    }

    public int getFrameCount() {

        return this.frames.size();
    }

    public Map<MethodCall, MethodContext> getFrames() {

        return this.frames;
    }

    public long getThreadId() {

        return this.threadId;
    }

    public String getThreadName() {

        return this.threadName;
    }

    public StackTraceElement[] getStackTrace() {

        return this.stackTrace;
    }

    public void setStackTrace( final StackTraceElement[] stackTrace ) {

        this.stackTrace = stackTrace;
    }
}
