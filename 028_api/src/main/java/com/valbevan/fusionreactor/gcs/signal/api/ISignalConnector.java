package com.valbevan.fusionreactor.gcs.signal.api;

import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;

/**
 * Sends messages to the Cloud over the signal (control) channel, synchronously or asynchronously.
 * Obtained from {@link ISignalConnectorFactory#getConnector()}.
 */
public interface ISignalConnector {
    /**
     * Returns the next message id (irmid) to put on an outgoing message; ids are unique within this
     * JVM.
     *
     * @return the next irmid
     */
    String getNextIrmid();

    /**
     * Sends the message and waits for its Ack or Nak.
     *
     * @param message the message to send
     * @return the AckMessage or NakMessage received, or null if none arrived in time or the
     * connector is disabled
     */
    BaseMessage send(BaseMessage message);

    /**
     * Queues the message for sending and returns at once; any reply is posted on the event bus.
     *
     * @param message the message to send
     */
    void sendAsync(BaseMessage message);

    /**
     * Queues the message for sending and returns at once; the callback is told of the Ack or Nak
     * that answers the message's irmid.
     *
     * @param message  the message to send
     * @param callback told of the reply
     */
    void sendAsync(BaseMessage message, ICompletionCallback callback);

    /**
     * Told of the reply to a message sent with {@link #sendAsync(BaseMessage, ICompletionCallback)};
     * exactly one of the methods is called, at most once.
     */
    interface ICompletionCallback {
        void ack(AckMessage message);

        void nak(NakMessage message);
    }
}
