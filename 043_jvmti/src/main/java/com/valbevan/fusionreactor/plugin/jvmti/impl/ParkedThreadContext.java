/*
 * Holds one thread stopped at a breakpoint, together with the handshake between that thread and
 * the threads that decide how it continues. The hitting thread calls park or parkWithTimeout and
 * waits on this object's monitor. Controllers set howToProceed to a continue or step code and
 * notify it. Inspection and variable changes are passed to the breakpoint event only while the
 * state is STOP. Each instance takes a unique id from a static counter, and equality and hashing
 * use that id alone.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IMonitorListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.concurrent.atomic.AtomicLong;

public class ParkedThreadContext {

    private static final AtomicLong COUNTER = new AtomicLong();

    protected final BreakpointEvent event;
    protected final long id;

    /**
     * Starts as PARKING before the thread waits; it is volatile so that unsynchronized readers
     * such as howToProceed() and getParkTimeoutEnd() see the latest value.
     */
    protected volatile int howToProceed = IBreakpointListener.PARKING;

    public ParkedThreadContext(BreakpointEvent event) {
        id = COUNTER.incrementAndGet();
        this.event = event;
    }

    public BreakpointLocation getLocation() {
        return event.getSource();
    }

    public ThreadContext getContext() {
        return event.getThreadContext();
    }

    public long getThreadId() {
        return getContext().getThreadId();
    }

    public String getThreadName() {
        return getContext().getThreadName();
    }

    public BreakpointEvent getEvent() {
        return event;
    }

    /**
     * Turns a timed park into an unbounded one: setting PARKING and notifying makes the waiter in
     * parkWithTimeout leave its loop and call park, which sets STOP. The wait(1) loop releases the
     * monitor so the parked thread can get in, and rechecks every millisecond until it sees STOP.
     */
    public synchronized void stop() throws IllegalStateException {
        // 6 is STOP_WITH_TIMEOUT
        if (howToProceed == IBreakpointListener.STOP_WITH_TIMEOUT) {
            howToProceed = IBreakpointListener.PARKING;
            notifyAll();
            // need to wait for the parked thread to wake up and park (1 is STOP)
            while (howToProceed != IBreakpointListener.STOP) {
                try {
                    wait(1);
                } catch (InterruptedException ignore) {
                }
            }
        } else {
            throw new IllegalStateException("STOP is only supported from STOP_WITH_TIMEOUT state");
        }
    }

    /**
     * These methods set the code that the parked thread reads when it wakes; any value other than
     * STOP ends the loop in park, and any value other than STOP_WITH_TIMEOUT ends the timed loop.
     */
    public synchronized void resume() {
        howToProceed = IBreakpointListener.CONTINUE;
        unpark();
    }

    public synchronized void stepIn() {
        howToProceed = IBreakpointListener.STEP_IN;
        unpark();
    }

    public synchronized void stepOut() {
        howToProceed = IBreakpointListener.STEP_OUT;
        unpark();
    }

    public synchronized void stepOver() {
        howToProceed = IBreakpointListener.STEP_OVER;
        unpark();
    }

    synchronized void unpark() {
        notifyAll();
    }

    synchronized void park() {
        howToProceed = IBreakpointListener.STOP;
        // Loops because wait can return spuriously; interrupts, ThreadDeath and other throwables
        // are swallowed, so the thread stays held until a controller changes the state.
        while (howToProceed == IBreakpointListener.STOP) {
            try {
                wait();
            } catch (InterruptedException | ThreadDeath ignored) {
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Absolute end time, in milliseconds, of the current timed park, or -1 when no timed park is
     * running.
     */
    private volatile long parkTimeoutEnd = -1;

    /**
     * Returns true when the wait ran out. Example: a timeout of 5000 at time 1000 sets the end to
     * 6000; if nothing changes the state by then, the state becomes CONTINUE and true is returned.
     */
    synchronized boolean parkWithTimeout(long timeout) {
        parkTimeoutEnd = System.currentTimeMillis() + timeout;
        try {
            howToProceed = IBreakpointListener.STOP_WITH_TIMEOUT;
            while (howToProceed == IBreakpointListener.STOP_WITH_TIMEOUT) {
                long left = parkTimeoutEnd - System.currentTimeMillis();

                if (left <= 0) {
                    // we have timed out
                    howToProceed = IBreakpointListener.CONTINUE;
                    return true;
                }
                try {
                    wait(left);
                } catch (InterruptedException | ThreadDeath ignored) {
                } catch (Throwable ignored) {
                }
            }
            // PARKING here means stop() was called, so the thread switches to an unbounded park
            // and reports no timeout.
            if (howToProceed == IBreakpointListener.PARKING) {
                park();
                return false;
            }
            // A resume or step code ended the wait; this reports whether that happened at or after
            // the deadline.
            return System.currentTimeMillis() >= parkTimeoutEnd;
        } finally {
            // Reset on every exit path, including the return after park(), so getParkTimeoutEnd
            // never reports a stale deadline.
            parkTimeoutEnd = -1;
        }
    }

    public long getParkTimeoutEnd() {
        // The deadline is reported only while the timed park is still running; in any other state
        // this returns -1.
        if (howToProceed == IBreakpointListener.STOP_WITH_TIMEOUT) {
            return parkTimeoutEnd;
        }
        return -1L;
    }

    public int howToProceed() {
        return howToProceed;
    }

    public synchronized void listVariables(ILocalVariableListener callback, int frameStart, int frames) {
        // The event is queried only while the thread is held in STOP; in any other state a warning
        // is logged and the callback is never called.
        if (howToProceed == IBreakpointListener.STOP) {
            event.listVariables(callback, frameStart, frames);
        } else {
            Log.logWarning("howToProceed != STOP");
        }
    }

    public synchronized void listVariables(ILocalVariableListener callback) {
        // Defaults to the top frame only, starting at offset 0 with one frame.
        listVariables(callback, 0, 1);
    }

    public synchronized void listStack(IStackTraceListener callback) {
        if (howToProceed == IBreakpointListener.STOP) {
            event.listStack(callback);
        } else {
            Log.logWarning("howToProceed != STOP");
        }
    }

    public synchronized void listOwnedMonitors(IMonitorListener callback) {
        if (howToProceed == IBreakpointListener.STOP) {
            event.listOwnedMonitors(callback);
        } else {
            Log.logWarning("howToProceed != STOP");
        }
    }

    public synchronized void listContendedMonitor(IMonitorListener callback) {
        if (howToProceed == IBreakpointListener.STOP) {
            event.listContendedMonitor(callback);
        } else {
            Log.logWarning("howToProceed != STOP");
        }
    }

    public synchronized void setVariable(String variableName, Object newValue) {
        // Frame offset 0 targets the frame where the breakpoint was hit.
        setVariable(0, variableName, newValue);
    }

    public synchronized void setVariable(int frameOffSet, String variableName, Object newValue) {
        if (howToProceed == IBreakpointListener.STOP) {
            event.setVariable(frameOffSet, variableName, newValue);
        } else {
            Log.logWarning("howToProceed != STOP");
        }
    }

    public final long getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Two contexts are equal only when their ids match; the event and the state are not
        // compared.
        if (obj instanceof ParkedThreadContext) {
            ParkedThreadContext hit = (ParkedThreadContext) obj;
            return hit.id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return LongUtils.hashCode(id);
    }

    @Override
    public String toString() {
        return "ParkedThreadContext:" + id + " thread:" + getThreadId() + " state:" + howToProceed;
    }
}
