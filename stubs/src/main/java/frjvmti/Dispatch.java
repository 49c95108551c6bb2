/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

/**
 * Invoked through JDI in a thread that stopped at an event, so that the debugger's hook runs in
 * that thread, as the native library's callbacks do.
 */
public final class Dispatch {

    private Dispatch() {
    }

    /**
     * Runs the pending hook call with the given id and returns its answer (CONTINUE on failure).
     */
    public static int run(long id) {
        return FrJvmti.runPending(id);
    }
}
