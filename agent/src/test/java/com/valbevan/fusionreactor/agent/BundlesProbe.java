package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;

/**
 * Runs the agent jar's bundles as the framework would once the licence allowed them all: loads Felix and the OSGi API
 * from the agent jar's framework trees as FrameworkHostManager does (the agent jar is this JVM's class path, so the
 * system bundle exports the agent-side packages from it), configures it with the jar's fr-osgi.conf, installs and
 * starts every autostart and plugin bundle and the licence stand-in, then prints each bundle that is not ACTIVE and
 * each component of ours that Felix SCR does not hold satisfied or active. The OSGi API is reached by reflection
 * since it lives only in the framework's own loader. Arguments: agent jar, licence bundle, storage folder.
 */
public class BundlesProbe {

    private static final String RES = "com.valbevan.fusionreactor.resources/";
    private static ClassLoader osgi;

    public static void main(String[] args) throws Exception {
        ClassLoader cl = BundlesProbe.class.getClassLoader();
        osgi = new JarPathClassLoader(new String[]{RES + "osgi/env/sys/org.osgi.core", RES + "osgi/env/sys/org.osgi.compendium",
                RES + "osgi/env/sys/org.apache.felix.main"}, cl, cl, "org.apache.felix.*,javax.servlet.*,org.eclipse.jetty.*");
        Properties conf = new Properties();
        conf.load(cl.getResourceAsStream(RES + "osgi/fr-osgi.conf"));
        Map<String, String> config = new HashMap<String, String>();
        for (String key : conf.stringPropertyNames()) {
            config.put(key, conf.getProperty(key));
        }
        config.put("org.osgi.framework.storage", args[2]);
        config.put("felix.cm.dir", new File(args[2], "cm").getPath());

        Object factory = osgi.loadClass("org.apache.felix.framework.FrameworkFactory").newInstance();
        Object fwk = call(factory, "org.osgi.framework.launch.FrameworkFactory", "newFramework", Map.class, config);
        call(fwk, "org.osgi.framework.launch.Framework", "start");
        Object ctx = call(fwk, "org.osgi.framework.Bundle", "getBundleContext");

        List<Object> bundles = new ArrayList<Object>();
        JarFile jar = new JarFile(args[0]);
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            if (name.matches(RES + "(osgi/env/bundle|plugins)/[^/]+\\.jar")) {
                bundles.add(install(ctx, name, jar.getInputStream(jar.getEntry(name))));
            }
        }
        bundles.add(install(ctx, args[1], new FileInputStream(args[1])));
        for (Object b : bundles) {
            try {
                call(b, "org.osgi.framework.Bundle", "start");
            } catch (InvocationTargetException e) {
                System.out.println("BUNDLE " + call(b, "org.osgi.framework.Bundle", "getSymbolicName") + " not started: "
                        + e.getCause());
            }
        }

        // Delayed components activate when their service is first got: get each service of our bundles once.
        Object[] refs = (Object[]) call(ctx, "org.osgi.framework.BundleContext", "getAllServiceReferences", String.class, null,
                String.class, "(component.id=*)");
        for (Object ref : refs == null ? new Object[0] : refs) {
            try {
                call(ctx, "org.osgi.framework.BundleContext", "getService", osgi.loadClass("org.osgi.framework.ServiceReference"), ref);
            } catch (InvocationTargetException e) {
                // SCR records the failure in the component's state.
            }
        }

        for (Object b : bundles) {
            int state = (Integer) call(b, "org.osgi.framework.Bundle", "getState");
            if (state != 32) {
                System.out.println("BUNDLE " + call(b, "org.osgi.framework.Bundle", "getSymbolicName") + " state " + state);
            }
        }
        Object scrRef = call(ctx, "org.osgi.framework.BundleContext", "getServiceReference", String.class,
                "org.osgi.service.component.runtime.ServiceComponentRuntime");
        Object scr = call(ctx, "org.osgi.framework.BundleContext", "getService", osgi.loadClass("org.osgi.framework.ServiceReference"), scrRef);
        Class<?> runtime = scr.getClass().getClassLoader().loadClass("org.osgi.service.component.runtime.ServiceComponentRuntime");
        Class<?> bundleArray = Array.newInstance(osgi.loadClass("org.osgi.framework.Bundle"), 0).getClass();
        TreeSet<String> lines = new TreeSet<String>();
        for (Object d : (java.util.Collection<?>) call(scr, runtime, "getComponentDescriptionDTOs",
                bundleArray, Array.newInstance(bundleArray.getComponentType(), 0))) {
            String owner = (String) field(field(d, "bundle"), "symbolicName");
            if (!owner.startsWith("fr-") && !owner.startsWith("fusionreactor")) {
                continue;
            }
            String where = owner + " " + field(d, "name");
            if (!(Boolean) field(d, "defaultEnabled")) {
                lines.add("COMPONENT " + where + " DISABLED");
            }
            for (Object c : (java.util.Collection<?>) call(scr, scr.getClass().getInterfaces()[0].getName(),
                    "getComponentConfigurationDTOs", d.getClass(), d)) {
                int state = (Integer) field(c, "state");
                if (state == 2) {
                    StringBuilder missing = new StringBuilder();
                    for (Object u : (Object[]) field(c, "unsatisfiedReferences")) {
                        missing.append(' ').append(field(u, "name")).append('=').append(interfaceOf(d, (String) field(u, "name")));
                    }
                    lines.add("COMPONENT " + where + " UNSATISFIED_REFERENCE" + missing);
                } else if (state == 16) {
                    lines.add("COMPONENT " + where + " FAILED_ACTIVATION " + field(c, "failure"));
                } else if (state == 1) {
                    lines.add("COMPONENT " + where + " UNSATISFIED_CONFIGURATION");
                }
            }
        }
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.println("PROBE DONE " + bundles.size() + " bundles");
        call(fwk, "org.osgi.framework.launch.Framework", "stop");
        System.exit(0);
    }

    private static Object install(Object ctx, String location, InputStream in) throws Exception {
        return call(ctx, "org.osgi.framework.BundleContext", "installBundle", String.class, location, InputStream.class, in);
    }

    private static String interfaceOf(Object description, String reference) throws Exception {
        for (Object r : (Object[]) field(description, "references")) {
            if (reference.equals(field(r, "name"))) {
                return (String) field(r, "interfaceName");
            }
        }
        return "?";
    }

    /** Calls a method of an OSGi API type (a class or its name); arguments come as (type, value) pairs. */
    private static Object call(Object target, Object type, String method, Object... typesAndArgs) throws Exception {
        Class<?>[] types = new Class<?>[typesAndArgs.length / 2];
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>) typesAndArgs[2 * i];
            values[i] = typesAndArgs[2 * i + 1];
        }
        Class<?> c = type instanceof Class ? (Class<?>) type : Class.forName((String) type, false, osgi);
        Method m = c.getMethod(method, types);
        return m.invoke(target, values);
    }

    private static Object field(Object dto, String name) throws Exception {
        return dto.getClass().getField(name).get(dto);
    }
}
