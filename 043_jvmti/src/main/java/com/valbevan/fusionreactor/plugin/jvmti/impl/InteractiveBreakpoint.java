/*
 * A breakpoint listener that answers every hit with STOP. In single-threaded mode it lets only one
 * thread hold the pause permit at a time, using an atomic flag as a non-blocking try-lock.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadPauseRateLimiter;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pause the threads that hit a breakpoint
 */
public class InteractiveBreakpoint implements IBreakpointListener, ICell, IThreadPauseRateLimiter {

    /**
     * false means the permit is free and true means a thread holds it.
     */
    private final AtomicBoolean lock = new AtomicBoolean(false);

    @Expose
    private final boolean singleThreaded;

    public InteractiveBreakpoint() {
        this.singleThreaded = false;
    }

    public InteractiveBreakpoint(boolean singleThreaded) {
        this.singleThreaded = singleThreaded;
    }

    public boolean isSingleThreaded() {
        return singleThreaded;
    }

    @Override
    public int breakpointHit(BreakpointEvent event) {
        return STOP;
    }

    @Override
    public String toString() {
        return "InteractiveBreakpoint#" + hashCode();
    }

    @Override
    public Cell getCell() {
        return new Cell("Interactive Breakpoint");
    }

    @Override
    public boolean canPauseThread(Thread thread) {
        if (!this.singleThreaded) {
            return true;
        }
        // The first caller swaps false to true and gets true; every later caller gets false until
        // released() clears the flag.
        boolean lockAquired = this.lock.compareAndSet(false, true);
        return lockAquired;
    }

    @Override
    public void released(Thread thread) {
        if (!this.singleThreaded) {
            return;
        }
        // The flag is cleared whichever thread calls this method, without checking that it is the
        // holder.
        this.lock.compareAndSet(true, false);
    }
}
