package com.valbevan.fusionreactor.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticServlet;
import com.valbevan.fusionreactor.agent.utils.AgentManifestInfo;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.ISessionTrackerProvider;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.osgi.fwh.impl.FusionReactorAgentVersion;
import com.valbevan.fusionreactor.osgi.fwh.impl.HTMLProviderImpl;
import com.valbevan.fusionreactor.osgi.fwh.impl.InstrumentationProviderImpl;
import com.valbevan.fusionreactor.plugin.SessionTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

/**
 * Runs the agent jar's bundles as the framework host would once the licence allowed them all. Started with the agent
 * jar as -javaagent and -Dfr.no.framework.start=true, so premain has set up the agent (management jar, transformers,
 * the agent jar on the class path, from which the system bundle exports the agent-side packages) and left the
 * framework to this probe: it loads Felix from the agent jar's framework trees as FrameworkHostManager does, configures
 * it with the jar's fr-osgi.conf, registers the services FrameworkHost.startup registers before its licence check,
 * installs and starts the bundles of its arguments (the licence stand-in, the Deep agent stand-in) and every autostart
 * and plugin bundle of the jar, gets every component service once (activating delayed components), prints what the
 * Deep agent holds with the deep plugin active and stopped ("DEEP ACTIVE", "DEEP STOPPED"), then after "PROBE REPORT"
 * each bundle that is not ACTIVE and each component of ours that Felix SCR holds unsatisfied or failed. The OSGi API
 * lives only in the framework's loader, so it is called by reflection.
 */
public class BundlesProbe {

    private static final String RES = "com.valbevan.fusionreactor.resources/";
    private static ClassLoader osgi;

    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } finally {
            System.exit(0);
        }
    }

    private static void run(String[] args) throws Exception {
        // What FrameworkHostManager.init sets up for the framework host, in the agent this JVM was started with.
        ClassLoader cl = Agent.class.getClassLoader();
        String jarPath = Agent.getJarPath();
        File instance = new File(jarPath).getParentFile();
        File reactorConf = new File(instance, "conf/reactor.conf");
        reactorConf.getParentFile().mkdirs();
        reactorConf.createNewFile();
        Map<String, Object> instanceInfo = new HashMap<String, Object>();
        instanceInfo.put("instanceRoot", instance.getAbsolutePath());
        instanceInfo.put("instanceName", "bundlestest");
        instanceInfo.put("instance.port", "0");
        instanceInfo.put("recovery", false);
        Map<String, Object> registry = new HashMap<String, Object>();
        registry.put("conf", reactorConf.getAbsolutePath());
        registry.put("instance_info", instanceInfo);
        registry.put("jarpath", jarPath);
        registry.put("manifest", AgentManifestInfo.getManifestInfo());
        registry.put("instrumentation", AgentInstrumentation.getInstrumentation());
        FusionReactorStaticFilter.init(cl);
        FusionReactorStaticServlet.init(cl);
        FRAPI.setSharedMap(registry);
        osgi = new JarPathClassLoader(new String[]{RES + "osgi/env/sys/org.osgi.core", RES + "osgi/env/sys/org.osgi.compendium",
                RES + "osgi/env/sys/org.apache.felix.main"}, cl, cl, "org.apache.felix.*,javax.servlet.*,org.eclipse.jetty.*");
        TransformerUtils.excludeClassloader(osgi);

        // FrameworkHost.initialize: the framework configured from the agent jar's fr-osgi.conf.
        Properties conf = new Properties();
        conf.load(cl.getResourceAsStream(RES + "osgi/fr-osgi.conf"));
        Map<String, String> config = new HashMap<String, String>();
        for (String key : conf.stringPropertyNames()) {
            config.put(key, conf.getProperty(key));
        }
        config.put("org.osgi.framework.storage", new File(instance, "osgi/env/runtimefw").getPath());
        config.put("felix.cm.dir", new File(instance, "osgi/env/cm").getPath());
        Object factory = osgi.loadClass("org.apache.felix.framework.FrameworkFactory").newInstance();
        Object fwk = call(factory, "org.osgi.framework.launch.FrameworkFactory", "newFramework", Map.class, config);
        call(fwk, "org.osgi.framework.launch.Framework", "start");
        Object ctx = call(fwk, "org.osgi.framework.Bundle", "getBundleContext");

        // FrameworkHost.startup: the host's services, registered before the licence check.
        Hashtable<String, Object> launch = new Hashtable<String, Object>();
        launch.put("LaunchRegistry", "true");
        register(ctx, Map.class, registry, launch);
        register(ctx, IHTMLProvider.class, new HTMLProviderImpl(cl, instanceInfo), null);
        register(ctx, ILog.class, new ILog() {
            public void log(String msg) {
                log(Level.INFO, msg, null);
            }

            public void log(Throwable t, String msg) {
                log(Level.WARNING, msg, t);
            }

            public void log(Level level, String msg) {
                log(level, msg, null);
            }

            public void log(Level level, String msg, Throwable thrown) {
                System.out.println(level + " FW: " + msg + (thrown == null ? "" : " " + thrown));
            }

            public void setLevel(Level level) {
            }
        }, null);
        register(ctx, IVersion.class, new FusionReactorAgentVersion((Map) registry.get("manifest")), null);
        register(ctx, IInstrumentationProvider.class, new InstrumentationProviderImpl(AgentInstrumentation.getInstrumentation()), null);
        register(ctx, ISessionTrackerProvider.class, ColdFusionSessionsTracker.instance(), null);
        register(ctx, ISessionTrackerProvider.class, SessionTracker.getInstance(), null);
        register(ctx, IColdFusionServerStats.class, ColdFusionServerStats.getInstance(), null);

        // Then every bundle, as if the licence allowed them all, in the host's order: the stand-ins (from the instance's
        // osgi/env/bundle folder, read before the jar), the agent jar's autostart bundles, its plugins.
        TreeSet<String> lines = new TreeSet<String>();
        List<Object> bundles = new ArrayList<Object>();
        for (String bundle : args) {
            bundles.add(install(ctx, bundle, new FileInputStream(bundle)));
        }
        JarFile jar = new JarFile(jarPath);
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            if (name.matches(RES + "(osgi/env/bundle|plugins)/[^/]+\\.jar")) {
                bundles.add(install(ctx, name, jar.getInputStream(jar.getEntry(name))));
            }
        }
        for (Object b : bundles) {
            try {
                call(b, "org.osgi.framework.Bundle", "start");
            } catch (InvocationTargetException e) {
                lines.add("BUNDLE " + call(b, "org.osgi.framework.Bundle", "getSymbolicName") + " not started: " + e.getCause());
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
                lines.add("BUNDLE " + call(b, "org.osgi.framework.Bundle", "getSymbolicName") + " state " + state);
            }
        }
        Object scrRef = call(ctx, "org.osgi.framework.BundleContext", "getServiceReference", String.class,
                "org.osgi.service.component.runtime.ServiceComponentRuntime");
        Object scr = call(ctx, "org.osgi.framework.BundleContext", "getService", osgi.loadClass("org.osgi.framework.ServiceReference"), scrRef);
        Class<?> runtime = scr.getClass().getClassLoader().loadClass("org.osgi.service.component.runtime.ServiceComponentRuntime");
        Class<?> bundleArray = Array.newInstance(osgi.loadClass("org.osgi.framework.Bundle"), 0).getClass();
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
            for (Object c : (java.util.Collection<?>) call(scr, runtime, "getComponentConfigurationDTOs", d.getClass(), d)) {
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
        // The deep plugin's Deep agent (the stand-in from the instance folder): what it holds while the plugin is
        // active, and once the plugin has stopped.
        for (Object b : bundles) {
            if ("fr-deep-plugin".equals(call(b, "org.osgi.framework.Bundle", "getSymbolicName"))) {
                Object deep = ((Class<?>) call(b, "org.osgi.framework.Bundle", "loadClass", String.class,
                        "com.valbevan.deep.api.DeepAPILoader")).getMethod("api").invoke(null);
                System.out.println("DEEP ACTIVE " + deep);
                call(b, "org.osgi.framework.Bundle", "stop");
                System.out.println("DEEP STOPPED " + deep);
            }
        }
        System.out.println("PROBE REPORT");
        for (String line : lines) {
            System.out.println(line);
        }
        System.out.println("PROBE DONE " + bundles.size() + " bundles");
        call(fwk, "org.osgi.framework.launch.Framework", "stop");
    }

    private static void register(Object ctx, Class<?> type, Object service, Hashtable<String, Object> properties) throws Exception {
        call(ctx, "org.osgi.framework.BundleContext", "registerService", String.class, type.getName(), Object.class, service,
                Dictionary.class, properties);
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
