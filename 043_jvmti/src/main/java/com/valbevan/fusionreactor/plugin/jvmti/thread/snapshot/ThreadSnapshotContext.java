/*
 * Transaction context that carries a stack hash and an optional snapshot file, and exposes the
 * hash as event_snapshot_id in its payload.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.apm.transit.api.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ThreadSnapshotContext extends Context {
    public static final String THREAD_SNAPSHOT_CONTEXT = ThreadSnapshotContext.class.getName();

    private File file;
    private final String stackHash;

    public ThreadSnapshotContext(String stackHash) {
        super(THREAD_SNAPSHOT_CONTEXT, "Event Snapshot");
        this.stackHash = stackHash;
    }


    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }


    @Override
    public Map<Object, Object> getPayload() {
        // A new map is built on each call, so any change a caller makes to it is not kept.
        Map<Object, Object> payload = new HashMap<Object, Object>();
        payload.put("event_snapshot_id", stackHash);
        return payload;
    }
}
