package com.valbevan.fusionreactor.gcs.client.api.transport.manager;

import com.valbevan.fusionreactor.gcs.client.api.Datapack;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A datapack waiting in the transport manager's queue: its message, the pack it was built from,
 * and the audit trail of what was done with it. Two entries are equal when they hold the same
 * datapack message.
 */
public class DTMQueueEntry {

    private final DatapackMessage datapackMessage;
    private final Datapack datapack;
    private final List<AuditEntry> audits = new ArrayList<AuditEntry>();

    public DTMQueueEntry(DatapackMessage datapackMessage, Datapack datapack) {
        this.datapackMessage = datapackMessage;
        this.datapack = datapack;
    }

    public DatapackMessage getDatapackMessage() {
        return datapackMessage;
    }

    public Datapack getDatapack() {
        return datapack;
    }

    /**
     * Records a step, with the time it happened.
     *
     * @param source who did it, e.g. "DatapackTransportManager#enqueue"
     * @param text   what was done
     */
    public synchronized void addAuditEntry(String source, String text) {
        audits.add(new AuditEntry(new Date(), source, text));
    }

    /**
     * The entry as display cells: the irmid, the datapack time, and the audit trail (one line per
     * step, separated by &lt;br/&gt;).
     */
    public synchronized String[] toStringArray(SimpleDateFormat dateFormat) {
        StringBuilder auditText = new StringBuilder();
        for (AuditEntry audit : audits) {
            auditText.append(dateFormat.format(audit.time)).append(' ')
                     .append(audit.source).append(": ").append(audit.text).append("<br/>");
        }
        return new String[]{
                datapackMessage.getIrmid(),
                dateFormat.format(datapack.getTimestamp()),
                auditText.toString()
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DTMQueueEntry && ((DTMQueueEntry) o).datapackMessage == datapackMessage;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(datapackMessage);
    }

    @Override
    public String toString() {
        return "DTMQueueEntry{irmid=" + datapackMessage.getIrmid() + ", timestamp=" + datapack.getTimestamp()
               + ", audits=" + audits.size() + "}";
    }

    private static final class AuditEntry {
        private final Date time;
        private final String source;
        private final String text;

        AuditEntry(Date time, String source, String text) {
            this.time = time;
            this.source = source;
            this.text = text;
        }
    }
}
