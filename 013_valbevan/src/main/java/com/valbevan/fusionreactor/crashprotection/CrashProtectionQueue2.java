/*
 * Holds servlet requests on a wait queue while any of the supplied crash protections says new work
 * should be held back, and releases them one at a time or all at once when a cycling thread
 * signals. A request thread calls enqueue, which under the shared cycle lock asks each protection
 * in array order whether to queue. If one says yes, or others are already waiting, it appends an
 * entry and blocks on that entry's monitor. cycleOne and cycleAll set the entry's notified flag
 * and wake it; the woken thread re-checks the protections and then returns its request, waits
 * again, or hands the entry to the protection's expiry or cancel callback and returns null. stop
 * wakes every waiter so that each one returns without further checks.
 */
package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.filter.CPTrackingFlags;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrashProtectionQueue2
{
    /**
     * Entries in arrival order, guarded by a lock on the list itself; cycleOne wakes the earliest
     * entry whose notified flag is still false.
     */
    private final LinkedList queue = new LinkedList(); // List<CPQueueEntry>

    /**
     * Checked in index order by shouldEnqueue, so the first protection that wants queuing becomes
     * the entry's source.
     */
    private final SingleCrashProtection[] crashprots;

    /**
     * Timeout in seconds; enqueue multiplies it by 1000 for both the timed wait and the expiry
     * deadline.
     */
    private final long queueTimeout;

    public CrashProtectionQueue2(SingleCrashProtection[] crashprots, long queueTimeout)
    {
        this.crashprots = crashprots;
        this.queueTimeout = queueTimeout;
    }

    private static boolean debug = false;

    private static final Object qcheck = new Object();

    /**
     * Returns the request so it can proceed, or null when the entry expired or was cancelled and
     * its protection callback has already dealt with it. Once stopped, requests pass straight
     * through, built with a false flag argument instead of true.
     */
    public FusionRequest enqueue(HttpServletRequest req, HttpServletResponse resp, HttpServletRequest proxyRequest, FusionReactorServletReponseProxy proxyResponse, CPTrackingFlags cpTrackingFlags)
    {
        if (stopped)
            return new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags, false);
        CPQueueEntry cpqe = null;
        SingleCrashProtection cp;
        boolean mustqueue = false;
        // Holding the cycle lock makes the check-and-add atomic with respect to cycleOne and
        // cycleAll, so no entry is added between a cycler's scan and its notify.
        synchronized (CYCLE_LOCK)
        {
            cp = shouldEnqueue();
            // A non-empty queue forces queuing even when no protection currently asks for it, so
            // later arrivals wait behind earlier ones instead of bypassing them.
            if (cp != null || queue.size() > 0)
            {
                //this is ok, no point creating a useless fr object!
                FusionRequest fr = new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags, true);
                cpqe = add(req, resp, fr, cp);
                mustqueue = true;
            }
        }
        if (mustqueue)
        {
            // The deadline falls 500 ms before the full timeout, so a full timed wait always
            // passes it; e.g. entry time 10000 ms and queueTimeout 30 gives 10000 + 30000 - 500 =
            // 39500.
            long queueExpiryTime = cpqe.getEntryTime().getTime() + this.queueTimeout * 1000L - 500L; // 500ms short of the full timeout
            if (cp != null)
            {
                // Entries queued only because others were waiting have a null source and get no
                // enqueue, expiry or cancel callbacks.
                cp.qHasEnqueued(cpqe);
            }
            boolean reenq = false;
            FusionRequest fr = cpqe.getFusionRequest();
            while (true)
            {
                if (debug)
                    System.out.println("FR " + fr.getRequestId() + " enqueueing");
                if (reenq)
                    if (debug)
                        System.out.println("FR " + fr.getRequestId() + " reenqueueing.");
                synchronized (cpqe)
                {
                    try
                    {
                        // Skipping the wait when notified is already set means a signal sent
                        // before this thread reached wait is not lost until the timeout.
                        if (!cpqe.notified)
                            cpqe.wait(this.queueTimeout * 1000); // basically only wait until we expire
                    }
                    catch (InterruptedException ie)
                    {
                        ie.printStackTrace(); // todo s/b logged
                    }
                }

                // Stop is checked first, so a stopped queue releases the request without
                // consulting protections or reporting expiry.
                if (stopped)
                {
                    this.remove(cpqe);
                    if (debug)
                        System.out.println("FR " + fr.getRequestId() + " - Released (Queue Stopped)");
                    return fr;
                }
                long now = System.currentTimeMillis();

                // Expiry is tested before cancellation, so an entry that is both past its deadline
                // and cancelled is reported through qHasExpired.
                if (now >= queueExpiryTime)
                {
                    if (cp != null)
                        cp.qHasExpired(cpqe);
                    if (debug)
                        System.out.println("FR " + fr.getRequestId() + " - expired");
                    this.remove(cpqe);
                    return null;
                }
                else if (cpqe.isCancelled())
                {
                    if (cp != null)
                        cp.qHasCancelled(cpqe);
                    if (debug)
                        System.out.println("FR " + fr.getRequestId() + " - cancelled");
                    this.remove(cpqe);
                    return null;
                }
                else
                {
                    // Re-asks every protection, not only the source, so release needs all of them
                    // to be clear.
                    SingleCrashProtection scp = this.shouldEnqueue();
                    if (scp == null)
                    { // the reason we got notified was because we may now be for release
                        this.remove(cpqe);
                        if (debug)
                            System.out.println("FR " + fr.getRequestId() + " - released");
                        this.remove(cpqe);
                        return fr;
                    }
                    else
                    {
                        if (debug)
                            System.out.println("FR " + fr.getRequestId() + " - re-enqueue");
                        // Clearing the flag makes this entry eligible again for cycleOne's search.
                        cpqe.notified = false;
                    }
                }
            }
        }
        else
        {
            FusionRequest fr = new FusionRequest(proxyRequest, proxyResponse, cpTrackingFlags, true);
            if (debug)
                System.out.println("FR " + fr.getRequestId() + " - bypassing");
            return fr;
        }
    }

    /**
     * Static, so every queue instance in the JVM shares this one lock.
     */
    private static final Object CYCLE_LOCK = new Object();

    /**
     * Wakes a single waiter, the earliest entry not yet notified. The flag is set under the queue
     * lock, and the notify is sent under the entry's own lock, which is the monitor the waiter
     * sleeps on.
     */
    public final void cycleOne()
    {
        // Only ever run one cycle thread at a time
        // However could have memComplete still coming in off this.enqueue whilst this is still notifying
        synchronized (CYCLE_LOCK)
        {
            CPQueueEntry cpqe = null;
            synchronized (queue)
            {
                if (queue.size() == 0)
                    return;

                for (int i = 0; i < queue.size(); i++)
                {
                    cpqe = (CPQueueEntry) queue.get(i);
                    if (!cpqe.notified)
                    {
                        break;
                    }
                }
                if (cpqe == null)
                    return;

                cpqe.notified = true;
            }
            synchronized (cpqe)
            {
                cpqe.notify();
            }
        }
    }

    /**
     * Marks and wakes every current waiter so each one re-checks the protections; those still
     * blocked clear their flag and wait again.
     */
    public final void cycleAll()
    {
        // Only ever run one cycle thread at a time
        // However could have memComplete still coming in off this.enqueue whilst this is still notifying
        synchronized (CYCLE_LOCK)
        {
            synchronized (queue)
            {
                if (queue.size() == 0)
                {
                    if (debug)
                        System.out.println("Memory Recovering: - queue empty");
                    return;
                }
                CPQueueEntry[] entries = (CPQueueEntry[]) queue.toArray(new CPQueueEntry[0]);
                for (int i = 0; i < entries.length; i++)
                {
                    synchronized (entries[i])
                    {
                        if (debug)
                            System.out.println("Memory Recovering: - nofied " + entries[i].getFusionRequest().getRequestId());
                        entries[i].notified = true;
                        entries[i].notify();
                    }
                }
            }
        }
    }

    /**
     * Returns the first protection whose qShouldEnqueue is true, or null when none is or the array
     * is empty.
     */
    private synchronized SingleCrashProtection shouldEnqueue()
    {
        if (crashprots.length == 0)
            return null;

        SingleCrashProtection cp = null;
        for (int i = 0; i < crashprots.length; i++)
        {
            if (crashprots[i].qShouldEnqueue())
            {
                cp = crashprots[i];
                break;
            }
        }

        return cp;
    }

    private final void add(CPQueueEntry cpqe)
    {
        synchronized (this.queue)
        {
            this.queue.add(cpqe);
        }
    }

    /**
     * Creates the entry with the triggering protection, possibly null, as its source and appends
     * it at the tail.
     */
    private final CPQueueEntry add(HttpServletRequest req, HttpServletResponse response, FusionRequest fr, SingleCrashProtection source)
    {
        CPQueueEntry qe = new CPQueueEntry(req, response, source, fr);
        synchronized (this.queue)
        {
            this.queue.add(qe);
        }
        return qe;
    }

    public boolean stopped = false;

    /**
     * The flag is set before notifying, so each woken thread sees stopped and returns its request;
     * later enqueue calls return at once.
     */
    public void stop()
    {
        this.stopped = true;
        for (int i = 0; i < this.queue.size(); i++)
        {
            CPQueueEntry cpqe = (CPQueueEntry) this.queue.get(i);
            synchronized (cpqe)
            {
                cpqe.notify();
            }
        }
    }

    public final void remove(CPQueueEntry entry)
    {
        synchronized (this.queue)
        {
            this.queue.remove(entry);
        }
    }

    public final CPQueueEntry[] entries()
    {
        synchronized (this.queue)
        {
            return (CPQueueEntry[]) queue.toArray(new CPQueueEntry[0]);
        }
    }

    /**
     * Matches the first entry whose request hashCode, widened to long, equals the argument, marks
     * it cancelled and wakes its thread. That thread removes the entry and runs qHasCancelled when
     * the entry has a source. Returns false when nothing matches.
     */
    public final synchronized boolean cancel(long hashCode)
    {
        CPQueueEntry found = null;
        synchronized (this.queue)
        {
            for (Iterator i = this.queue.iterator(); i.hasNext();)
            {
                CPQueueEntry cpqe = (CPQueueEntry) i.next();
                long h = cpqe.getFusionRequest().hashCode();
                if (h == hashCode)
                {
                    found = cpqe;
                    break;
                }
            }
        }
        if (found != null)
        {
            found.cancel();
            synchronized (found)
            {
                found.notify();
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean contains(CPQueueEntry e)
    {
        synchronized (this.queue)
        {
            return this.queue.contains(e);
        }
    }

    /**
     * Copies under the lock and sorts the copy outside it, so the comparator never runs with the
     * queue locked and the live order stays unchanged.
     */
    public final CPQueueEntry[] entries(Comparator comp)
    {
        CPQueueEntry[] entries;
        synchronized (this.queue)
        {
            entries = (CPQueueEntry[]) this.queue.toArray(new CPQueueEntry[0]);
        }
        Arrays.sort(entries, comp);
        return entries;
    }

    public final long size()
    {
        synchronized (this.queue)
        {
            return this.queue.size();
        }
    }
}
