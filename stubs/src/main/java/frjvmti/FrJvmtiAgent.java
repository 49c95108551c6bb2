/*
 * Stand-in for the native JVMTI library of the Production Debugger (libfrjvmti_x64.so,
 * libfrjvmti_x64.dylib, frjvmti_x64.dll), which this project does not hold and no registry
 * serves. It is not part of the agent jar.
 *
 * Where the native library is loaded with -agentpath, the stand-in is loaded with -javaagent (its
 * jar's manifest names this class as Premain-Class and Agent-Class, with Can-Redefine-Classes,
 * Can-Retransform-Classes and Can-Set-Native-Method-Prefix true). It registers NativeBinder, which
 * gives the native methods of com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi Java bodies
 * when that class is loaded (the project's class file is left as it is on disk); those bodies call
 * FrJvmti.HANDLER. FrJvmti does the work with what the JVM gives Java: JDI (module jdk.jdi) over a
 * loopback debug connection to this JVM's own jdwp agent, java.lang.instrument,
 * java.lang.management and the DiagnosticCommand MBean.
 *
 * The JVM must run with, for example:
 *   -javaagent:<stubs>/frjvmti.jar
 *   -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0
 * (a fixed port works as well; with port 0 the port is read from the jdwp agent's properties).
 */
package frjvmti;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The -javaagent entry of the JVMTI stand-in: keeps the Instrumentation and binds the natives.
 */
public final class FrJvmtiAgent {

    private static volatile Instrumentation instrumentation;

    private FrJvmtiAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        install(inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        install(inst);
    }

    static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    private static synchronized void install(Instrumentation inst) {
        if (instrumentation != null) {
            return;
        }
        instrumentation = inst;
        openAgentProperties(inst);
        inst.addTransformer(new NativeBinder(), false);
    }

    /**
     * Lets the stand-in read the jdwp agent's properties (jdk.internal.vm.VMSupport), which hold the
     * port the agent listens on when it was given port 0.
     */
    private static void openAgentProperties(Instrumentation inst) {
        try {
            Module javaBase = Object.class.getModule();
            Module self = FrJvmtiAgent.class.getModule();
            if (inst.isModifiableModule(javaBase)) {
                Map<String, Set<Module>> exports = Collections.singletonMap("jdk.internal.vm", Collections.singleton(self));
                inst.redefineModule(javaBase, Collections.<Module>emptySet(), exports,
                        Collections.<String, Set<Module>>emptyMap(), Collections.<Class<?>>emptySet(),
                        Collections.<Class<?>, java.util.List<Class<?>>>emptyMap());
            }
        } catch (Throwable t) {
            FrJvmti.log("cannot open jdk.internal.vm: " + t);
        }
    }
}
