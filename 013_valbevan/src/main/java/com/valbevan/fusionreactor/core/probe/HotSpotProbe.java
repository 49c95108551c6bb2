/*
 * Calls operations of the HotSpot diagnostic MBean by name through MBeanServer.invoke, so no
 * HotSpot-specific type is needed at compile time. Each static method builds the object name,
 * pairs its arguments with a matching signature array and returns the operation's result.
 */
package com.valbevan.fusionreactor.core.probe;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class HotSpotProbe {

    /**
     * Set once by the static block below when the class loads, and read by every method.
     */
    private static boolean managementAvailable = true;

    static {
        // If ManagementFactory cannot be loaded, every method returns null instead of touching the
        // MBean server.
        try {
            Class.forName("java.lang.management.ManagementFactory");
        } catch (ClassNotFoundException cfne) {
            managementAvailable = false;
        }
    }


    public static Object dumpHeap() throws MalformedObjectNameException,
            NullPointerException, InstanceNotFoundException,
            MBeanException, ReflectionException {
        // Dumps live objects only (the TRUE argument) to the relative path heap.bin and returns
        // null, since dumpHeap is void; an unregistered MBean surfaces as
        // InstanceNotFoundException.
        if (!managementAvailable) return null;

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname =
                new ObjectName("com.sun.management:type=HotSpotDiagnostic");

        Object[] params = new Object[]{"heap.bin", Boolean.TRUE};
        String[] sigs = new String[]{"java.lang.String", "boolean"};
        return mbs.invoke(oname, "dumpHeap", params, sigs);
    }


    public static Object setVMOption(String name, String value) throws MalformedObjectNameException,
            NullPointerException, InstanceNotFoundException,
            MBeanException, ReflectionException {
        // Both name and value are passed as strings, matching the operation's two-String
        // signature.
        if (!managementAvailable) return null;

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname =
                new ObjectName("com.sun.management:type=HotSpotDiagnostic");

        Object[] params = new Object[]{name, value};
        String[] sigs = new String[]{"java.lang.String", "java.lang.String"};
        return mbs.invoke(oname, "setVMOption", params, sigs);
    }


    public static Object getDiagnosticOptions() throws MalformedObjectNameException,
            NullPointerException, InstanceNotFoundException,
            MBeanException, ReflectionException {
        if (!managementAvailable) return null;

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname =
                new ObjectName("com.sun.management:type=HotSpotDiagnostic");

        // Empty parameter and signature arrays match the no-argument operation.
        Object[] params = new Object[0];
        String[] sigs = new String[0];
        return mbs.invoke(oname, "getDiagnosticOptions", params, sigs);
    }
}
