/*
 * An OSGi service that records which threads are currently serving FusionReactor UI pages. It maps
 * the current thread to its request when a page starts and removes the entry when the page
 * finishes, so both callbacks must run on the same thread. The block watchdog reads the resulting
 * thread set.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.capi.filter.IRequest;
import com.valbevan.fusionreactor.plugin.ux.IPageListener;
import com.valbevan.fusionreactor.plugin.ux.IPageResponse;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(policy = ConfigurationPolicy.IGNORE)
@Service( { IPageListener.class, IFRUIRequests.class })
public class FRUIPageTracker implements IPageListener, IFRUIRequests {

    // A concurrent map lets the watchdog read it while page threads write; the concurrency level
    // is 1.
    private final Map<Thread, IRequest> running =
        new ConcurrentHashMap<Thread, IRequest>(8, 0.75f, 1);

    @Override
    public void pageStarted(IRequest request) {
        running.put(Thread.currentThread(), request);
    }

    @Override
    public void pageFinished(IRequest request, IPageResponse response) {
        running.remove(Thread.currentThread());
    }

    @Override
    public Collection<Thread> listRunningFRRequests() {
        // Returns the live key-set view, which changes as pages start and finish, not a copy.
        return running.keySet();
    }
}
