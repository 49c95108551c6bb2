/*
 * Event raised when a FusionRequest starts; unlike the completed event, it resolves the client
 * address itself from the request's address string, so a host name that cannot be resolved throws
 * UnknownHostException out of the constructor.
 */
package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.core.FusionRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class FusionRequestStartedEvent extends BaseFusionEvent {

    public FusionRequestStartedEvent(FusionRequest fr, String signature) throws UnknownHostException {
        super(signature, InetAddress.getByName(fr.getClientAddress()), fr, fr.getStartedMillis());
    }

    public FusionRequest getFusionRequest() {
        return (FusionRequest) getRawPayload();
    }

    public String toString() {
        return new StringBuffer().append(getFusionRequest().getThreadName()).append(" (").append(getFusionRequest().getScriptName()).append(")").toString();
    }
}
