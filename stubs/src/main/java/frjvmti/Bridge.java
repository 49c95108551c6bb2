/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

/**
 * The exchange slot between this JVM's objects and their JDI mirrors: the debugger side writes an
 * array here, reads its mirror through JDI, and stores or reads mirrors in it, so that objects found
 * through JDI become real references (and the other way round). Guarded by Jdi's bridge lock.
 */
public final class Bridge {

    public static volatile Object[] slots;

    private Bridge() {
    }
}
