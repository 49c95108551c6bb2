/*
 * Holds one thread's sampling counters for one method. Each sample adds the elapsed wall and CPU
 * nanoseconds to the total times, and to the self times only when the method is the top frame. The
 * delta fields keep only the latest sample's self share. copy sums another context into this one,
 * so results from several threads can be merged.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot;

import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFilterableContext;

import java.util.concurrent.atomic.AtomicLong;

public class MethodContext implements IFilterableContext {

    private final String threadName;

    private final long threadId;

    private boolean executing;

    private int stackIndex;

    private AtomicLong sampleCount = new AtomicLong(0);

    private long selfTime, selfCpuTime;

    private long deltaSelfTime, deltaSelfCpuTime;

    private long totalTime, totalCpuTime;

    public MethodContext( final long threadId, final String threadName ) {

        this.threadId = threadId;
        this.threadName = threadName;
    }

    /**
     * Index 0 is the top, executing frame. For example, sample(5, 8, 0) adds 5 to selfCpuTime and
     * totalCpuTime and 8 to selfTime and totalTime, while sample(5, 8, 2) adds only to the totals
     * and zeroes both delta self fields.
     */
    public synchronized void sample( final long cpuDeltaTime, final long sampleTimeDelta, final int stackIndex ) {

        this.stackIndex = stackIndex;
        this.executing = (stackIndex == 0);

        this.sampleCount.getAndIncrement();

        if ( this.executing ) {
            deltaSelfCpuTime = cpuDeltaTime;
            deltaSelfTime = sampleTimeDelta;

            selfCpuTime += cpuDeltaTime;
            selfTime += sampleTimeDelta;
        } else {
            deltaSelfCpuTime = 0;
            deltaSelfTime = 0;
        }
        totalTime += sampleTimeDelta;
        totalCpuTime += cpuDeltaTime;
    }

    /**
     * Adds the other context's counters to this context's own, leaving the other one unchanged.
     */
    public void copy( MethodContext value ) {

        if ( !threadName.equals( value.threadName ) ) {
            //TODO sort this out
        }
        sampleCount.addAndGet( value.sampleCount.get() );
        // The merged context counts as executing if either side was the top frame in its latest
        // sample.
        executing |= value.executing;
        selfTime += value.selfTime;
        selfCpuTime += value.selfCpuTime;
        // Delta fields are summed too, so a merged delta is the sum of each source's latest delta.
        deltaSelfTime += value.deltaSelfTime;
        deltaSelfCpuTime += value.deltaSelfCpuTime;
        totalTime += value.totalTime;
        totalCpuTime += value.totalCpuTime;
    }

    public long getSamples() {

        return sampleCount.get();
    }

    public int getStackIndex() {

        return stackIndex;
    }

    public boolean isExecuting() {

        return executing;
    }

    public long getDeltaSelfTime() {

        return deltaSelfTime;
    }

    public long getDeltaSelfCpuTime() {

        return deltaSelfCpuTime;
    }

    public long getSelfTime() {

        return selfTime;
    }

    public long getSelfCpuTime() {

        return selfCpuTime;
    }

    public long getTotalTime() {

        return totalTime;
    }

    public long getTotalCpuTime() {

        return totalCpuTime;
    }

    public long getThreadId() {

        return threadId;
    }

    public String getThreadName() {

        return threadName;
    }

    /**
     * Filtering against this context compares the thread name.
     */
    @Override
    public String getCriteria() {

        return threadName;
    }

    @Override
    public String getDescription() {

        return "Thread name";
    }
}
