/*
 * Declares one operation that writes a thread snapshot to a file from its source kind, attributes,
 * stack frames, thread objects and stack-trace text.
 */
package com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot;

import java.io.File;
import java.util.Map;

public interface IJvmtiThreadSnapshot {

    /**
     * Create a type specific thread snapshot document.
     */
    File createThreadSnapshot(ThreadSnapshotSource threadSnapshotSource, Map<String, Object> attributes,
        StackTraceElement[] traceElements, Object thread, Object t, String stacktrace);

    /**
     * The first argument of createThreadSnapshot takes one of these.
     */
    enum ThreadSnapshotSource {
        EXCEPTION, LOG, TRAPPED_THROWABLE
    }
}
