/*
 * Declares the read/write settings for thread snapshots: directory, per-minute and per-transaction
 * caps, enabled flag, logging level and purge limits, on top of the plugin API interface.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot.IJvmtiThreadSnapshotConfig;

import java.io.File;

public interface IThreadSnapshotConfig extends IJvmtiThreadSnapshotConfig {

    /**
     * Sentinel, -1, that ThreadSnapshotConfig uses as its default snapshot size limit.
     */
    static final int PURGE_SIZE_UNBOUNDED = -1;

    File getDir();

    void setDir( File dir );

    int getMaxPerMinute();

    void setMaxPerMinute( int max );

    int getMaxPerTxn();

    void setMaxPerTxn( int max );

    boolean isEnabled();

    void setEnabled( boolean enabled );

    void setLoggingLevelPerTxn( String threadSnapshotLoggingLevel );

    int getSnapshotLimitQuantity();

    void setSnapshotLimitQuantity( int snapshotLimitQuantity );

    int getSnapshotLimitSize();

    void setSnapshotLimitSize( int snapshotLimitSize );

}
