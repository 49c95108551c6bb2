/*
 * Boots an OSGi-based framework host for the agent through reflection. init derives an instance
 * directory from the agent jar's folder, makes sure conf/reactor.conf exists, and gathers instance
 * details and shared objects into a static registry. It then loads the host class through a
 * dedicated class loader, constructs it with that registry, and calls initialize followed by
 * startup. shutdown calls the host's shutdown and clears the handles, getFrameworkObject reads
 * registry entries back, and getInstance hands out one lazily created manager.
 */
package com.valbevan.fusionreactor.agent.frameworkhostmanager;

import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticServlet;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.utils.AgentManifestInfo;
import com.valbevan.fusionreactor.agent.utils.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FrameworkHostManager {

    private File instanceRoot;

    private Object fwh;

    private Class<?> clazz;

    private String config;

    private Map<String, String> arguments;

    private Map<String, Object> instanceInfo = new HashMap<String, Object>();

    private boolean initialized = false;

    private static Map<String, Object> frameworkObjectRegistry;

    private static FrameworkHostManager fwhm;

    /**
     * Wrapper for callers that cannot handle checked exceptions: it logs to System.out and reports
     * any failure on both the error and output streams, with a stack trace, instead of rethrowing.
     */
    public void init(Map<String, String> args, ClassLoader cl, PointCutTransformer pointCutTransformer,
            Instrumentation instrumentation) {
        try {
            this.init(args, new PrintWriter(System.out), cl, pointCutTransformer, instrumentation);
        } catch (Exception e) {
            System.err.println(
                    "Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e.getMessage());
            System.out.println(
                    "Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void init(Map<String, String> args, PrintWriter logPrinter, ClassLoader cl,
            PointCutTransformer pointCutTransformer, Instrumentation instrumentation) throws Exception {

        // Set before any step that can throw, so isInitialized reports true once this method has
        // been entered, even when the host later fails to start.
        this.initialized = true;

        this.arguments = args;

        // Keeps the jar's directory including the trailing separator; for example, jarpath
        // /opt/fr/agent.jar gives /opt/fr/.
        String root = this.arguments.get("jarpath").substring(0,
                this.arguments.get("jarpath").lastIndexOf(File.separatorChar) + 1);

        instanceRoot = FileUtil.createInstanceLocation(root);

        instanceInfo.put("instanceRoot", instanceRoot.getAbsolutePath());

        // The name argument wins; without it, the instance directory's own name is used.
        instanceInfo.put("instanceName",
                this.arguments.get("name") == null ? instanceRoot.getName() : this.arguments.get("name"));

        String external = this.arguments.get("external");

        if (external != null) {
            instanceInfo.put("external", external);
        }

        String fullAddress = this.arguments.get("address");

        if (fullAddress != null) {
            instanceInfo.putAll(parseAddress("instance", fullAddress));
        }

        File conf = new File(instanceRoot, "conf");

        File reactorConf;
        // Either branch leaves conf/reactor.conf present, creating the directory and an empty file
        // as needed; its absolute path becomes the config value handed to the host.
        if (!conf.exists()) {
            conf.mkdir();
            reactorConf = new File(conf, "reactor.conf");
            reactorConf.createNewFile();
        } else {
            reactorConf = new File(conf, "reactor.conf");
            if (!reactorConf.exists()) {
                reactorConf.createNewFile();
            }
        }

        this.config = reactorConf.getAbsolutePath();

        logPrinter.println("INFO FusionReactor Framework Host Manager - Initializing");

        // Blocks a second start while a host object exists; this runs after the conf work, so a
        // repeated call still touches the file system before throwing.
        if (fwh != null) {
            throw new RuntimeException("FusionReactor FrameworkHost is already initialized.");
        }

        // Static, so each init replaces the registry that getFrameworkObject reads on every
        // manager.
        frameworkObjectRegistry = new HashMap<String, Object>();

        // Uses cl as parent over the OSGi core, compendium, Felix and host resource paths;
        // exclusion patterns come from the frosgiclassloaderexclusions system property, defaulting
        // to Felix, servlet and Jetty packages.
        JarPathClassLoader loader = new JarPathClassLoader(new String[]{
                "com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.core",
                "com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.compendium",
                "com.valbevan.fusionreactor.resources/osgi/env/sys/org.apache.felix.main",
                "com.valbevan.fusionreactor.resources/osgi/env/sys/fr-osgi-frameworkhost"}, cl, cl,
                System.getProperty("frosgiclassloaderexclusions", "org.apache.felix.*,javax.servlet.*,org.eclipse.jetty.*"));

        if (pointCutTransformer != null) {
            pointCutTransformer.addExcludedClassLoader(loader);
        }

        FusionReactorStaticFilter.init(cl);

        FusionReactorStaticServlet.init(cl);

        try {
            this.clazz = loader.loadClass("com.valbevan.fusionreactor.osgi.fwh.FrameworkHost");

            Constructor<?> c = this.clazz.getConstructor(
                    new Class[]{File.class, ClassLoader.class, Map.class, PrintWriter.class});

            // Filled before construction because the host receives this same map object.
            frameworkObjectRegistry.put("conf", new File(this.config).getAbsolutePath());
            frameworkObjectRegistry.put("instance_info", instanceInfo);
            frameworkObjectRegistry.put("jarpath", this.arguments.get("jarpath"));
            frameworkObjectRegistry.put("manifest", AgentManifestInfo.getManifestInfo());
            frameworkObjectRegistry.put("instrumentation", instrumentation);

            // Host lifecycle order: construct with instance root, parent loader, registry and log
            // writer, then initialize, then startup.
            this.fwh = c.newInstance(instanceRoot, cl, frameworkObjectRegistry, logPrinter);

            Method initialize = this.clazz.getMethod("initialize", new Class[]{});
            initialize.invoke(this.fwh, new Object[]{});

            Method startup = this.clazz.getMethod("startup", new Class[]{});
            startup.invoke(this.fwh, new Object[]{});

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }

        logPrinter.println("INFO FusionReactor Framework Host Manager - Initialized");

    }

    private Map<String, String> parseAddress(String prefix, String fullAddress) {
        Map<String, String> address = new HashMap<String, String>();

        String[] split = fullAddress.trim().split(":");

        String ipPattern = "^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$";

        String portPattern = "^0*(?:6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[0-9])$";

        for (String s : split) {
            if (s.trim().matches(ipPattern)) {
                address.put(prefix + ".address", s.trim());
            } else if (s.trim().matches(portPattern)) {
                address.put(prefix + ".port", s.trim());
            }
        }

        return address;
    }

    /**
     * Does nothing if no host class was loaded; the handles are cleared only when the reflective
     * call succeeds, and the caught exceptions are only printed.
     */
    public void shutdown() {
        if (this.clazz != null) {
            try {
                Method shutdown = this.clazz.getMethod("shutdown", new Class[]{});
                shutdown.invoke(this.fwh, new Object[]{});
                this.fwh = null;
                this.clazz = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null before any init or for an unknown key; init stores conf, instance_info,
     * jarpath, manifest and instrumentation.
     */
    public Object getFrameworkObject(String object) {
        if (frameworkObjectRegistry != null)
            return frameworkObjectRegistry.get(object);
        return null;
    }

    public static synchronized FrameworkHostManager getInstance() {
        if (fwhm == null) {
            fwhm = new FrameworkHostManager();
        }
        return fwhm;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
