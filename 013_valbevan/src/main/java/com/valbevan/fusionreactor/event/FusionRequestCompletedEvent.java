/*
 * Event raised when a FusionRequest completes; the request goes to the base event as payload,
 * together with a client address the caller has already resolved and the request's start time, and
 * toString names its thread and script.
 */
package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.core.FusionRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class FusionRequestCompletedEvent extends BaseFusionEvent {

    public FusionRequestCompletedEvent(FusionRequest frequest, String signature, InetAddress clientAddress) throws UnknownHostException {
        super(signature, clientAddress, frequest, frequest.getStartedMillis());
    }

    public FusionRequest getFusionRequest() {
        return (FusionRequest) getRawPayload();
    }

    public String toString() {
        return new StringBuffer().append(getFusionRequest().getThreadName()).append(" (").append(getFusionRequest().getScriptName()).append(")").toString();
    }
}
