package com.valbevan.fusionreactor.gcs.signal.api.messages;

import java.util.Map;
import java.util.UUID;

/**
 * One item of a response stream (see
 * {@link com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponseStream}):
 * the stream's id and the item's sequence number travel as the headers "dg_stream_id" and
 * "dg_seq", the item's data as the payload "data".
 */
public class IRDatagramMessage extends BaseMessage {

    public static final String TYPE = "datagram";
    public static final String HEADER_STREAM_ID = "dg_stream_id";
    public static final String HEADER_SEQUENCE = "dg_seq";
    public static final String KEY_DATA = "data";

    /**
     * @param irmid    the message id
     * @param streamId the id of the stream
     * @param sequence the item's number in the stream, from 0
     * @param data     the item's data
     */
    public IRDatagramMessage(String irmid, UUID streamId, long sequence, Map<String, Object> data) {
        super(TYPE, irmid);
        addHeader(HEADER_STREAM_ID, streamId.toString());
        addHeader(HEADER_SEQUENCE, String.valueOf(sequence));
        setPayload(KEY_DATA, data);
    }
}
