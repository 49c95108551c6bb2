package com.valbevan.fusionreactor.gcs.signal.impl.mp;

import com.codahale.metrics.MetricRegistry;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.IRDatagramMessage;
import com.valbevan.fusionreactor.gcs.signal.api.responders.EStreamCloseReason;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponseStream;
import com.valbevan.fusionreactor.gcs.signal.impl.SignalCommunicatorThread;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * The queues between the users of the signal channel and the thread that talks to the server:
 * outgoing messages, outgoing response streams, and the text received from the server. The
 * observer (the communicator thread) is woken whenever something is queued.
 */
public class MessagePipeline {

    private static final String LOG_PREFIX = "MessagePipeline";

    /**
     * The most items taken from one stream in one pass, so one busy stream cannot hold up the
     * others.
     */
    private static final int MAX_STREAM_ITEMS_PER_POLL = 100;

    private final LogService log;

    private final BlockingQueue<BaseMessage> sendQueue = new LinkedBlockingQueue<BaseMessage>();

    private final List<IImmediateCommandResponseStream> streams = new CopyOnWriteArrayList<IImmediateCommandResponseStream>();

    private final BlockingQueue<String> receiveQueue = new LinkedBlockingQueue<String>();

    private volatile Object observer;

    public MessagePipeline(BundleContext context) {
        this.log = LogTools.getLog(context, LOG_PREFIX);
    }

    /**
     * Sets the object whose monitor is notified when something is queued.
     */
    public void setObserver(Object observer) {
        this.observer = observer;
    }

    private void wakeObserver() {
        Object o = observer;
        if (o != null) {
            synchronized (o) {
                o.notifyAll();
            }
        }
    }

    /**
     * Queues a message for sending.
     */
    public void sendQueueAdd(BaseMessage message) {
        sendQueue.add(message);
        wakeObserver();
    }

    /**
     * Queues a response stream; its items are sent as they come, until it is closed and empty or
     * it times out.
     */
    public void sendQueueAdd(IImmediateCommandResponseStream stream) {
        streams.add(stream);
        wakeObserver();
    }

    /**
     * Queues text received from the server.
     */
    public void receiveQueueAdd(String text) {
        receiveQueue.add(text);
        wakeObserver();
    }

    /**
     * @return true if a message is waiting to be sent or handled, or a stream has items or asks to
     * be flushed
     */
    public boolean hasData() {
        if (!sendQueue.isEmpty() || !receiveQueue.isEmpty()) {
            return true;
        }
        for (IImmediateCommandResponseStream stream : streams) {
            if (!stream.isEmpty() || stream.requiresFlush() || stream.isClosed() || stream.hasTimedOut()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the next outgoing message as JSON text, counting it in the metrics under
     * "Messages out - " and its class name.
     *
     * @return the text, or null when nothing is queued
     */
    public String sendQueuePoll(MetricRegistry metrics) {
        BaseMessage message = sendQueue.poll();
        if (message == null) {
            return null;
        }
        if (metrics != null) {
            metrics.counter(SignalCommunicatorThread.mtrMsgOutPrefix + message.getClass().getSimpleName()).inc();
        }
        return toText(message);
    }

    /**
     * Takes, without waiting, the items ready on the response streams as JSON text. A stream that
     * timed out is closed and a timeout notice sent; a stream that is closed and empty is dropped
     * after a closing notice.
     *
     * @return the texts to send, possibly none
     */
    public List<String> sendStreamQueuePollFast() {
        List<String> out = new ArrayList<String>();
        for (IImmediateCommandResponseStream stream : streams) {
            try {
                for (int i = 0; i < MAX_STREAM_ITEMS_PER_POLL; i++) {
                    IRDatagramMessage item = stream.poll();
                    if (item == null) {
                        break;
                    }
                    out.add(toText(item));
                }
                if (!stream.isClosed() && stream.hasTimedOut()) {
                    stream.close();
                    streams.remove(stream);
                    addNotice(out, stream, EStreamCloseReason.STREAM_TIMED_OUT);
                } else if (stream.isClosed() && stream.isEmpty()) {
                    streams.remove(stream);
                    addNotice(out, stream, EStreamCloseReason.STREAM_CLOSE);
                }
            } catch (RuntimeException e) {
                log.log(LogService.LOG_WARNING, "Dropping response stream " + stream.getId() + " after an error.", e);
                streams.remove(stream);
            }
        }
        return out;
    }

    private void addNotice(List<String> out, IImmediateCommandResponseStream stream, EStreamCloseReason reason) {
        IRDatagramMessage notice = stream.generateAdministrativeMessage(reason);
        if (notice != null) {
            out.add(toText(notice));
        }
    }

    /**
     * @return the next received text, or null when none is waiting
     */
    public String receiveQueuePoll() {
        return receiveQueue.poll();
    }

    /**
     * Waits up to the given time for received text.
     *
     * @return the text, or null on timeout or interruption (the interrupt is kept)
     */
    public String receiveQueuePoll(long timeout, TimeUnit unit) {
        try {
            return receiveQueue.poll(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Drops everything queued and closes the open response streams.
     */
    public void drain() {
        sendQueue.clear();
        receiveQueue.clear();
        for (IImmediateCommandResponseStream stream : streams) {
            try {
                stream.closeAsynchronous();
            } catch (RuntimeException e) {
                // closing as best we can
            }
        }
        streams.clear();
    }

    private static String toText(BaseMessage message) {
        JSONObject json = new JSONObject();
        message.toJson(json);
        return json.toJSONString();
    }
}
