/*
 * Builds the event snapshot for a transaction by loading the JSON file recorded in the
 * transaction's thread snapshot context. The loaded map keeps its original id under txn_id, and
 * its id is replaced with the context payload's event_snapshot_id. Null comes back when there is
 * no context, no file is set, the file is gone, or loading throws an IOException, which is logged.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.eventsnapshot.IEventSnapshotRetriever;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IEventSnapshotRetriever.class)
public class EventSnapshotRetrieverImpl implements IEventSnapshotRetriever {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected LogService log;

    @Override
    public Map<String, Object> getEventSnapshotForTxn(BaseTransaction txn) {
        Context context = txn.getContext(ThreadSnapshotContext.THREAD_SNAPSHOT_CONTEXT);
        if (context == null) {
            return null;
        }
        // The lookup used the name that ThreadSnapshotContext registers under, so this cast relies
        // on that context type being what is stored there.
        File snapshotFromDisk = ((ThreadSnapshotContext) context).getFile();
        if (snapshotFromDisk != null && snapshotFromDisk.exists()) {
            ThreadSnapshotFile tsFile = new ThreadSnapshotFile(snapshotFromDisk);
            try {
                Map<String, Object> loadedFile = tsFile.load(Map.class);
                // The file's id must be copied to txn_id before the next line overwrites it, or it
                // would be lost.
                loadedFile.put("txn_id", loadedFile.get("id"));
                loadedFile.put("id", context.getPayload().get("event_snapshot_id"));
                return loadedFile;
            } catch (IOException e) {
                log.log(LogService.LOG_ERROR, "Failed to parse event snapshot as JSON", e);
            }
        }
        return null;
    }

    protected void bindLog(LogService log) {
        this.log = log;
    }

    protected void unbindLog(LogService log) {
        // Clearing the field only when this same instance is unbound keeps a newer binding from
        // being wiped.
        if (this.log == log) {
            this.log = null;
        }
    }
}
