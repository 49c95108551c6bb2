package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot.IJvmtiThreadSnapshot;

import java.io.File;

/**
* PCT Interface to process and pass messages to the Thread Snapshot Processor.
*/
public interface IThreadSnapshotGenerator extends IJvmtiThreadSnapshot {
	
	/**
	 * Generate a thread dump for the specified exception event.
	 * @param bp The event being thrown
	 * @param tc The current active TC
	 * @param thrown The exception being thrown 
	 * @param thrownLocation The location the exception was thrown.
	 */
	public File generateExceptionThreadDump(BreakpointLocation bp, ThreadContext tc, Throwable thrown, BreakpointLocation thrownLocation);

}
