/*
 * Boots the agent's OSGi framework host through a lazily created shared manager. init derives an
 * instance directory from the agent jar path, ensures conf/reactor.conf exists and gathers
 * instance details from the agent arguments. It then loads the host class through a dedicated
 * resource classloader and drives it reflectively: construct, then initialize, then startup. A
 * static object registry hands configuration, instrumentation and stream redirection to the host
 * and answers getFrameworkObject. Failures in init become warnings, and shutdown clears the host
 * only when its reflective shutdown succeeds.
 */
package com.valbevan.fusionreactor.agent.frameworkhostmanager;

import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticServlet;
import com.valbevan.fusionreactor.agent.utils.AgentManifestInfo;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.agent.utils.TransformerUtils;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IStdRedirect;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FrameworkHostManager {
    private File instanceRoot;

    /**
     * Host instance created reflectively by init; non-null means a host was already built, and a
     * successful shutdown clears it.
     */
    private Object fwh;

    /**
     * Host class used for every reflective call; shutdown does nothing while it is null.
     */
    private Class<?> clazz;

    private String config;

    private Map<String, String> arguments;

    private Map<String, Object> instanceInfo = new HashMap<String, Object>();

    /**
     * Set at the very start of init, before any step can fail, so it reports that init was
     * attempted rather than that the host started.
     */
    private boolean initialized = false;

    /**
     * Static, so the registry from the latest init is shared by all instances; it stays null until
     * init reaches that point.
     */
    private static Map<String, Object> frameworkObjectRegistry;

    private static FrameworkHostManager fwhm;

    /**
     * Set up the instance location and configuration, then load and start the framework host.
     *
     * @param args the agent arguments
     * @param cl the agent classloader
     * @param instrumentation the instrumentation instance
     * @param stdRedirect the std redirect
     */
    public void init(Map<String, String> args, ClassLoader cl, Instrumentation instrumentation,
        IStdRedirect stdRedirect) {
        try {
            initialized = true;

            this.arguments = args;
            // Keeps the directory part with its trailing separator, e.g. /opt/fr/agent.jar gives
            // /opt/fr/; with no separator, lastIndexOf returns -1 and the result is empty. A
            // missing jarpath throws here and ends in the warning below.
            String root = arguments.get("jarpath").substring(0,
                                                             arguments.get("jarpath")
                                                                 .lastIndexOf(File.separatorChar) + 1); // add 1 for the separator
            instanceRoot = FileUtil.createInstanceLocation(root);
            instanceInfo.put("instanceRoot", instanceRoot.getAbsolutePath());
            // Falls back to the instance directory's own name when no name argument is given.
            instanceInfo.put("instanceName",
                             arguments.get("name") == null ? instanceRoot.getName() : arguments.get("name"));

            String external = arguments.get("external");
            if ( external != null ) {
                instanceInfo.put("external", external);
            }

            String fullAddress = arguments.get("address");
            if ( fullAddress != null ) {
                instanceInfo.putAll(parseAddress("instance", fullAddress));
            }

            File reactorConf;

            File conf = new File(instanceRoot, "conf");

            if ( !conf.exists() ) {
                conf.mkdir();
                reactorConf = new File(conf, "reactor.conf");
                reactorConf.createNewFile();
            } else {
                reactorConf = new File(conf, "reactor.conf");
                // reactor.conf is created empty when absent, so the host is handed the path of a
                // file that exists in the normal case.
                if ( !reactorConf.exists() ) reactorConf.createNewFile();
            }

            config = reactorConf.getAbsolutePath();

            File runlock = new File(conf, "fr-run.lck");
            // Records whether a run lock file is already present at startup, exposed to the host
            // as the recovery flag.
            instanceInfo.put("recovery", runlock.exists());

            debug("INFO FusionReactor Framework Host Manager - Initializing");
            // Checked only after the directory setup, so a second init still writes conf and
            // instanceInfo before failing; the exception is caught below and only logged.
            if ( fwh != null ) {
                throw new RuntimeException("FusionReactor FrameworkHost is already initialized.");
            }

            frameworkObjectRegistry = new HashMap<String, Object>();

            JarPathClassLoader loader =
                new JarPathClassLoader(new String[]{"com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.core",
                    "com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.compendium",
                    "com.valbevan.fusionreactor.resources/osgi/env/sys/org.apache.felix.main",
                    "com.valbevan.fusionreactor.resources/osgi/env/sys/fr-osgi-frameworkhost"}, cl, cl,
                                       System.getProperty("frosgiclassloaderexclusions",
                                                          "org.apache.felix.*,javax.servlet.*,org.eclipse.jetty.*"));

            TransformerUtils.excludeClassloader(loader);

            // Initialize the static Filter and Servlet code
            FusionReactorStaticFilter.init(cl);
            // The static entry points build their loaders from this agent loader, so it must be
            // set before any intercepted request reaches them.
            FusionReactorStaticServlet.init(cl);

            clazz = loader.loadClass("com.valbevan.fusionreactor.osgi.fwh.FrameworkHost");

            Constructor<?> c =
                clazz.getConstructor(new Class[]{File.class, ClassLoader.class, Map.class});

            frameworkObjectRegistry.put("conf", new File(config).getAbsolutePath());
            frameworkObjectRegistry.put("instance_info", instanceInfo);
            frameworkObjectRegistry.put("jarpath", arguments.get("jarpath"));
            frameworkObjectRegistry.put("manifest", AgentManifestInfo.getManifestInfo());
            frameworkObjectRegistry.put("instrumentation", instrumentation);
            frameworkObjectRegistry.put("std_redirect", stdRedirect);

            // Order is construct, initialize, startup; fwh is assigned before initialize, so if
            // either later call throws, a repeated init is still rejected.
            fwh = c.newInstance(instanceRoot, cl, frameworkObjectRegistry);
            Method initialize = clazz.getMethod("initialize", new Class[]{});
            initialize.invoke(fwh, new Object[]{});
            Method startup = clazz.getMethod("startup", new Class[]{});
            startup.invoke(fwh, new Object[]{});
            debug("INFO FusionReactor Framework Host Manager - Initialized");
        } catch ( Exception e ) {
            // The failure is reported on both stderr and stdout and not rethrown, so the caller
            // carries on without the framework.
            System.err.println("Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e
                .getMessage());
            System.out.println("Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e
                .getMessage());
            e.printStackTrace();
        }
    }

    private Map<String, String> parseAddress(String prefix, String fullAddress) {
        Map<String, String> address = new HashMap<String, String>();

        String[] split = fullAddress.trim().split(":");

        String ipPattern = "^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$";
        String portPattern =
            "^0*(?:6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[0-9])$";
        for ( String s : split ) {
            if ( s.trim().matches(ipPattern) ) address.put(prefix + ".address", s.trim());
            else if ( s.trim().matches(portPattern) ) address.put(prefix + ".port", s.trim());
        }
        return address;
    }

    /**
     * fwh and clazz are cleared only on success, so a failed shutdown can be retried, while a
     * repeated call after success does nothing.
     */
    public void shutdown() {
        if ( clazz != null ) {
            long startNano = System.nanoTime();
            try {
                Method shutdown = clazz.getMethod("shutdown", new Class[]{});
                shutdown.invoke(fwh, new Object[]{});
                fwh = null;
                clazz = null;
            } catch ( IllegalArgumentException e ) {
                e.printStackTrace();
            } catch ( IllegalAccessException e ) {
                e.printStackTrace();
            } catch ( InvocationTargetException e ) {
                e.printStackTrace();
            } catch ( SecurityException e ) {
                e.printStackTrace();
            } catch ( NoSuchMethodException e ) {
                e.printStackTrace();
            } finally {
                // Timing is printed in finally, so snapshot builds report it even when shutdown
                // fails; for example, 2500000 ns prints as 2.5 ms.
                boolean snapshot = AgentManifestInfo.isSnapshot();
                if ( snapshot ) {
                    long nanoSec = System.nanoTime() - startNano;
                    System.out.println("FusionReactor Shutdown took: " + nanoSec + " ns; " + (nanoSec / 1000000.0) + " ms");
                }
            }
        }
    }

    /**
     * Get an object that has been registered within the frameworks framework
     *
     * @param object The object name to pull back.
     * @return the Object that has been registered.
     */
    public Object getFrameworkObject(String object) {
        // The registry is null until the FWH has been initialised.
        if ( frameworkObjectRegistry != null ) {
            // Returns null for unknown names; init stores conf, instance_info, jarpath, manifest,
            // instrumentation and std_redirect.
            return frameworkObjectRegistry.get(object);
        }
        return null;
    }

    /**
     * Get the instance of the FrameworkHostManager
     *
     * @return FWH
     */
    public synchronized static FrameworkHostManager getInstance() {
        // Lazily creates the single shared manager; the method is synchronized so concurrent first
        // calls receive the same instance.
        if ( fwhm == null ) {
            fwhm = new FrameworkHostManager();
        }
        return fwhm;
    }

    /**
     * Indicates if we are initialized
     *
     * @return true if we are setup
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    public void debug(String message) {
        if ( FusionLoggerServiceHook.FR_DEBUG ) {
            System.out.println(message);
        }
    }

}
