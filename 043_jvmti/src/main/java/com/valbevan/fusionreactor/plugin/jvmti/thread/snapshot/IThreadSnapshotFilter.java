package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

/**
 * {@link IThreadSnapshotFilter} instances are used to determine if the values for local variables or child objects
 * should be included in a thread snapshot.
 * <p>
 * Local variables are checked per frame with {@link #skipVariables(StackTraceElement)}, and the children of objects
 * are checked by the name of their parent with {@link #skipChildren(String)}.
 */
public interface IThreadSnapshotFilter {

    /**
     * Based off the given frame do we allow the local variables in this frame to be captured.
     *
     * @param sce The frame we want to check.
     *
     * @return {@code false} if the frame is allowed to capture local variables, {@code true} otherwise
     */
    boolean skipVariables( StackTraceElement sce );

    /**
     * Given the name of the parent object, do we skip capturing the children of this object.
     *
     * @param parent The {@link String} representing the name of the parent object.
     *
     * @return {@code false} if children will be captured. {@code true} to skip capture of the children.
     */
    boolean skipChildren( String parent );

}
