/*
 * Combines the standard breakpoint options into one listener: an optional email alert, a pause
 * timeout, an optional Groovy script, and an optional single-thread limit. breakpointHit picks the
 * action the engine takes when the breakpoint fires. timedOut runs the script once a timed pause
 * expires. canPauseThread and released share one AtomicBoolean, so in single-threaded mode at most
 * one thread holds the pause slot at a time.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadPauseRateLimiter;
import com.valbevan.fusionreactor.plugin.jvmti.ITimeoutProvider;
import com.valbevan.fusionreactor.plugin.jvmti.email.EmailListener;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.groovy.GroovyScriptRunner;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.util.concurrent.atomic.AtomicBoolean;

public class StandardUseModelListener
    implements IBreakpointListener, ITimeoutProvider, ICell, IThreadPauseRateLimiter {

    /**
     * This flag is true while a thread holds the single pause slot. canPauseThread sets it and
     * released clears it.
     */
    private final AtomicBoolean lock = new AtomicBoolean(false);

    @Expose
    private final EmailListener email;
    @Expose
    private final GroovyScriptRunner groovy;
    @Expose
    private final long timeout;
    @Expose
    private final boolean singleThreaded;

    /**
     * With no email, a timeout of -1 and no script, breakpointHit on this instance returns NOOP.
     */
    private StandardUseModelListener() {

        email = null;
        groovy = null;
        timeout = -1;
        singleThreaded = false;

    }

    /**
     * The timeout is passed to the email listener and also stored here. A scriptId of -1 or lower
     * means no script runner is created.
     */
    public StandardUseModelListener(final boolean sendEmail, final boolean goInteractive,
        final int timeout, final long scriptId, final boolean singleThreaded) {

        if (sendEmail) {
            email = new EmailListener(goInteractive, timeout);
        } else {
            email = null;
        }
        this.timeout = timeout;
        if (scriptId > -1) {
            groovy = new GroovyScriptRunner(scriptId);
        } else {
            groovy = null;
        }
        this.singleThreaded = singleThreaded;

    }

    @Override
    public int breakpointHit(BreakpointEvent event) {

        // When email is configured, it alone decides the result and the script is not run here. A
        // STOP becomes STOP_WITH_TIMEOUT when the timeout is positive; for example, with 30000 the
        // result is STOP_WITH_TIMEOUT.
        if (email != null) {
            final int rtn = email.breakpointHit(event);
            if (rtn == STOP && timeout > 0) {
                return STOP_WITH_TIMEOUT;
            }
            return rtn;
        }else if (timeout == 0) {
            return STOP;
        } else if(timeout >0){
            return STOP_WITH_TIMEOUT;
        } else if (groovy != null) {
            return groovy.breakpointHit(event);
        }

        return NOOP;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }

    public boolean isSingleThreaded() {
        return singleThreaded;
    }

    @Override
    public int timedOut(final BreakpointEvent event) {
        // With no script configured, an expired pause returns NOOP.
        if (groovy != null) {
            return groovy.breakpointHit(event);
        }
        return NOOP;
    }

    @Override public Cell getCell() {

        final StringBuilder str = new StringBuilder();
        if (email != null) {
            str.append("Email Alert<br>");
        }
        // The timeout is shown in whole seconds by integer division: 45500 gives "45s". A negative
        // value also takes the else branch, so -1 shows "0s".
        if (timeout == 0) {
            str.append("Interactive");
            str.append("<br>");
        } else {
            str.append("Interactive with ").append(timeout / 1000).append("s timeout");
            str.append("<br>");
        }
        if (groovy != null) {
            str.append(groovy.getCell().getValue());
            str.append("<br>");
        }

        return new Cell(str.toString());
    }

    public EmailListener getEmailListener() {

        return email;
    }

    public GroovyScriptRunner getScriptListener() {

        return groovy;
    }

    @Override
    public boolean canPauseThread(final Thread thread) {

        // Outside single-threaded mode, every thread may pause.
        if (!singleThreaded) {
            return true;
        }
        // this allows the update to happen the false value of expect is updated as 'true'
        boolean lockAquired = lock.compareAndSet(false, true);
        // Only the caller that finds the flag false gets true. Other callers get false until
        // released clears the flag.
        return lockAquired;
    }

    @Override
    public void released(final Thread thread) {

        if(!singleThreaded){
            return;
        }
        // Clearing the flag lets the next canPauseThread succeed. The thread argument is not
        // compared with the thread that set the flag.
        lock.compareAndSet(true, false);
    }
}
