/*
 * Event carrying a newly added JDBC metric and, optionally, the FusionRequest it belongs to;
 * toString reports the metric's own string rather than the request.
 */
package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCMetricHolder;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JDBCMetricAddedEvent extends BaseFusionEvent {

    private JDBCMetricHolder metric;

    public JDBCMetricAddedEvent(FusionRequest frequest, String signature, JDBCMetricHolder metric) throws UnknownHostException {
        // A null request is allowed: the address passed up is then null and the start time 0, so
        // no host lookup happens.
        super(signature, frequest != null ? InetAddress.getByName(frequest.getClientAddress()) : null, frequest, frequest != null ? frequest.getStartedMillis() : 0L);

        this.metric = metric;
    }

    public FusionRequest getFusionRequest() {
        return (FusionRequest) getRawPayload();
    }

    public JDBCMetricHolder getNewestMetric() {
        return metric;
    }

    public String toString() {
        return metric.toMetricString();
    }
}
