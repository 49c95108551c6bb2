package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.osgi.IJvmtiStatus;
import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.ISteppingAbortedHook;
import com.valbevan.fusionreactor.plugin.jvmti.ISuspendListener;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadFilter;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadListener;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadPauseRateLimiter;
import com.valbevan.fusionreactor.plugin.jvmti.ITimeoutProvider;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.conf.IJvmtiConfig;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Pauses the threads that stop at a breakpoint or after a step, and keeps them until the user
 * resumes or steps them from the pages (or their pause times out). A thread is paused in the hook
 * that reported the breakpoint, so it waits inside the JVM's breakpoint event and can be inspected
 * meanwhile. Threads suspended from the thread list are held by the native library instead and
 * come back through {@link #resume(Thread, int)}.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IInteractiveHandler.class, IJvmtiThreadStatus.class, IJvmtiStatus.class})
public class InteractiveHandler
        implements IInteractiveHandler, IJvmtiThreadStatus, IJvmtiStatus, ISteppingAbortedHook, IResumeListener {

    /**
     * The paused threads by thread id; a thread is paused at one place at a time.
     */
    private final ConcurrentHashMap<Long, ParkedThreadContext> parked = new ConcurrentHashMap<Long, ParkedThreadContext>();

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IJvmtiConfig config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IThreadFilter threadFilter;

    /**
     * Parks the current thread, the one the event is for, until it is resumed or stepped, and
     * returns that command. A breakpoint pause is refused (the thread goes on) when the maximum
     * number of paused threads is reached or the rate limiter says no; a stop after a step is
     * always made. With a timeout provider and a positive timeout the pause ends by itself, and
     * the provider then decides how the thread goes on.
     */
    @Override
    public int handle(final BreakpointEvent event, final ITimeoutProvider timeoutProvider,
            final IThreadPauseRateLimiter rateLimiter, boolean interactive) {
        final ThreadContext context = event.getThreadContext();
        final Thread thread = context.getThread();
        if (interactive) {
            IJvmtiConfig cfg = config;
            int max = cfg == null ? -1 : cfg.getMaxPausedThreads();
            if (max >= 0 && parked.size() >= max) {
                Log.logInfo("Thread " + context.getThreadName() + " not paused: " + max + " threads are paused already");
                return IBreakpointListener.CONTINUE;
            }
        }
        if (rateLimiter != null && !rateLimiter.canPauseThread(thread)) {
            return IBreakpointListener.CONTINUE;
        }
        final ParkedThreadContext hit = new ParkedThreadContext(event);
        parked.put(context.getThreadId(), hit);
        try {
            long timeout = timeoutProvider == null ? -1 : timeoutProvider.getTimeout();
            if (timeout > 0) {
                boolean timedOut = hit.parkWithTimeout(timeout);
                if (timedOut) {
                    return afterTimeout(timeoutProvider.timedOut(event));
                }
            } else {
                hit.park();
            }
            return hit.howToProceed();
        } finally {
            parked.remove(context.getThreadId(), hit);
            if (rateLimiter != null) {
                rateLimiter.released(thread);
            }
        }
    }

    /**
     * A timed pause is over: a request to stop again becomes a resume, other answers (a step, a
     * resume, NOOP) stand; the DISABLE flag is kept.
     */
    private static int afterTimeout(int state) {
        int flags = state & IBreakpointListener.DISABLE;
        int action = state & ~IBreakpointListener.DISABLE;
        if (action == IBreakpointListener.PARKING || action == IBreakpointListener.STOP
                || action == IBreakpointListener.STOP_WITH_TIMEOUT) {
            action = IBreakpointListener.CONTINUE;
        }
        return action | flags;
    }

    @Override
    public ParkedThreadContext getHitForThread(long threadId) {
        return parked.get(threadId);
    }

    @Override
    public Collection<ParkedThreadContext> listAll() {
        return new ArrayList<ParkedThreadContext>(parked.values());
    }

    @Override
    public void resumeAll() {
        for (ParkedThreadContext hit : listAll()) {
            hit.resume();
        }
    }

    @Override
    public boolean hasPausedThreads() {
        return !parked.isEmpty();
    }

    // IJvmtiThreadStatus

    @Override
    public boolean hasSuspendSupport() {
        return JvmtiApi.isInstalled() && !JvmtiApi.isOutOfDate() && JvmtiApi.isActive();
    }

    @Override
    public boolean isPaused(long threadId) {
        return parked.containsKey(threadId);
    }

    /**
     * Suspends a running thread where it is, through the native library; it is then listed like
     * a thread paused at a breakpoint.
     */
    @Override
    public void suspendThread(final long threadID) {
        if (isPaused(threadID)) {
            return;
        }
        final Thread thread = findThread(threadID);
        if (thread == null) {
            throw new IllegalArgumentException("No live thread with id " + threadID);
        }
        if (thread == Thread.currentThread()) {
            throw new IllegalArgumentException("A thread cannot suspend itself");
        }
        JvmtiApi.suspendThread(thread, new ISuspendListener() {
            @Override
            public void suspended(BreakpointLocation location, ThreadContext threadContext) {
                SuspendedThreadContext hit = new SuspendedThreadContext(new BreakpointEvent(threadContext, location),
                        InteractiveHandler.this);
                parked.put(threadID, hit);
            }
        });
    }

    @Override
    public void resumeThread(long threadID) {
        ParkedThreadContext hit = parked.get(threadID);
        if (hit != null) {
            hit.resume();
        }
    }

    @Override
    public int getNumberOfPausedThreads() {
        return parked.size();
    }

    @Override
    public boolean canSuspendThread(long threadId) {
        if (!hasSuspendSupport() || isPaused(threadId)) {
            return false;
        }
        Thread thread = findThread(threadId);
        if (thread == null || thread == Thread.currentThread()) {
            return false;
        }
        IThreadFilter filter = threadFilter;
        return filter == null || filter.isAllowedThread(thread);
    }

    // IJvmtiStatus

    @Override
    public boolean hasExceptionSupport() {
        return JvmtiApi.isInstalled() && !JvmtiApi.isOutOfDate() && JvmtiApi.isExceptionsEnabled();
    }

    // IResumeListener: a suspended thread is resumed (2) or stepped (3 to 5)

    @Override
    public void resume(Thread self, int operation) {
        ParkedThreadContext hit = parked.get(self.getId());
        if (hit instanceof SuspendedThreadContext) {
            parked.remove(self.getId(), hit);
        }
        try {
            JvmtiApi.resumeThread(self, operation);
        } catch (RuntimeException e) {
            Log.logWarning("Cannot resume thread " + self.getName(), e);
        }
    }

    // ISteppingAbortedHook

    @Override
    public void steppingAborted(Thread thread) {
        Log.logInfo("Stepping on thread " + thread.getName()
                + " took longer than the maximum step duration; the thread was resumed");
    }

    private static Thread findThread(final long threadId) {
        final Thread[] found = new Thread[1];
        JvmtiApi.listThreads(new IThreadListener() {
            @Override
            public void thread(Thread thread) {
                if (thread.getId() == threadId && thread.isAlive()) {
                    found[0] = thread;
                }
            }
        });
        return found[0];
    }

    protected void bindConfig(IJvmtiConfig config) {
        this.config = config;
    }

    protected void unbindConfig(IJvmtiConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    protected void bindThreadFilter(IThreadFilter threadFilter) {
        this.threadFilter = threadFilter;
    }

    protected void unbindThreadFilter(IThreadFilter threadFilter) {
        if (this.threadFilter == threadFilter) {
            this.threadFilter = null;
        }
    }
}
