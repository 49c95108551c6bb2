/*
 * Keeps the most recent log entries in a fixed-size ring buffer for later batch retrieval. The
 * buffer is created in activate, which must run before store, collect or isEmpty are called.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.store;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.collections4.QueueUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogStore.class)
public class LogStore implements ILogStore {
    /**
     * The capacity comes from a JVM system property and defaults to 2048 when it is unset.
     */
    private static final Integer QUEUE_SIZE = Integer.getInteger("fr.observability.log.store.size", 2048);

    private Queue<FusionReactorLogEntry> backingQueue;

    protected void activate(ComponentContext context) {
        // The circular queue drops its oldest entry when full, and the synchronized wrapper
        // serialises each single call.
        backingQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue<>(QUEUE_SIZE));
    }

    @Override
    public void store(FusionReactorLogEntry log) {
        // At capacity this succeeds by evicting the oldest entry rather than rejecting the new
        // one.
        backingQueue.offer(log);
    }

    @Override
    public List<FusionReactorLogEntry> collect() {
        List<FusionReactorLogEntry> entries = new LinkedList<>();
        FusionReactorLogEntry entry;
        while ((entry = backingQueue.poll()) != null) {
            entries.add(entry);
            // This caps one drain at QUEUE_SIZE entries even if concurrent stores keep refilling
            // the queue during polling.
            if (entries.size() >= QUEUE_SIZE)
                break;
        }
        return entries;
    }

    @Override
    public boolean isEmpty() {
        return backingQueue.isEmpty();
    }

}
