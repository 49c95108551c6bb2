package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.ImmediateRequestMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandStreamResponder;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Writes one line to the ir-audit2 log for each step of an immediate request: its start and its
 * outcome. A line is: time (ms), log format, instance start time, event, irmid, command, then the
 * quoted detail (parameters, responder class or error).
 */
public class IRAuditWriter {

    public static final String LOG_PREFIX = "ir-audit2";

    public static final int LOG_FORMAT = 2;

    public static final String EVENT_START = "start";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_RESPONSE = "response";
    public static final String EVENT_STREAM = "stream";

    private final long serverStartTime;

    /**
     * Null when no logger service was available; then nothing is written.
     */
    private final IFusionLoggerService fls;

    public IRAuditWriter(long serverStartTime, IFusionLoggerService fls) {
        this.serverStartTime = serverStartTime;
        this.fls = fls;
    }

    public void auditStart(ImmediateRequestMessage message) {
        Object detail = message.getPayload(ImmediateRequestMessage.KEY_DETAIL);
        write(EVENT_START, message, detail instanceof Map ? JSONObject.toJSONString((Map) detail) : "{}");
    }

    public void auditError(ImmediateRequestMessage message, NakMessage nak) {
        NakError error = nak.getNakError();
        write(EVENT_ERROR, message, error == null ? "" : error.toString());
    }

    public void auditSimpleResponse(ImmediateRequestMessage message, AckMessage ack, IImmediateCommandResponder responder) {
        write(EVENT_RESPONSE, message, responder.getClass().getName());
    }

    public void auditStreamResponse(ImmediateRequestMessage message, AckMessage ack, IImmediateCommandStreamResponder responder) {
        write(EVENT_STREAM, message, responder.getClass().getName() + " " + ack.getHeader("dg_stream_id"));
    }

    private void write(String event, ImmediateRequestMessage message, String detail) {
        if (fls == null) {
            return;
        }
        fls.log(LOG_PREFIX, String.format("%d %d %d %s %s %s %s",
                System.currentTimeMillis(),
                LOG_FORMAT,
                serverStartTime,
                event,
                message.getIrmid(),
                message.getCommand(),
                fls.toLogQuotedString(detail)));
    }
}
