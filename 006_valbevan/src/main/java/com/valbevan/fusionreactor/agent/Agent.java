package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.agent.advice.factory.AdviceFactory;
import com.valbevan.fusionreactor.agent.frameworkhostmanager.FrameworkHostManager;
import com.valbevan.fusionreactor.agent.transformer.MixinTransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.Transformers;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer2;
import com.valbevan.fusionreactor.agent.transformer.weblogic.WebLogicFixupTransformer;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.agent.utils.HttpServer;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.management.fusionreactor.Management;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * This is the entry class for FusionReactor, the agent
 *
 */
public class Agent {
    /**
     * an internal instance reference
     */
    public static AgentInstrumentation agentInstrumentation;


    /**
     * An unused class loader reference
     */
    private static ClassLoader classLoader = null;

    /**
     * A map of the arguments passed to this startup of FusionReactor
     */
    private static Map<String, String> arguments;
    /**
     * This is set when the shutdown hook for the {@link Agent#lockFile} is called
     */
    private static boolean shutdown = false;
    /**
     * A reference to the instrumentation instance used by this version of FusionReactor
     */
    private static Instrumentation instrumentation = null;
    /**
     * A reference to the lock file used by FusionReactor
     */
    private static AgentLock lockFile;

    /**
     * Handler for the Standard redirect if used
     */
    private static AgentStdRedirectHandler redirect = null;

    /**
     * Should the redirect for standard streams be used
     */
    private static final boolean FR_STD_REDIRECT = Boolean.parseBoolean(System.getProperty("fr.std.redirect", "true"));

    /**
     * This is set to true if premain has run once, in this case multiple attempts should be
     * prevented.
     */
    private static boolean premainRan = false;

    /**
     * This is the starting point for FusionReactor's agent.
     *
     * @param args the agent arguments given in the javaagent option
     * @param inst this is the object that controls access to the JVM
     */
    @IgnoreJRERequirement
    public static void premain(final String args, Instrumentation inst) {
        // The directory holding the agent jar, with its trailing separator kept; for
        // "/opt/fr/fusionreactor.jar" this gives "/opt/fr/". getJarPath is called twice.
        String root = getJarPath().substring(0, getJarPath().lastIndexOf(File.separatorChar) + 1);

        // Guards against a second -javaagent entry in the same JVM; the second premain call prints
        // an error and leaves the first setup in place.
        if (!Agent.premainRan) {
            Agent.premainRan = true;
        } else {
            String message = "FusionReactor has been configured twice for this java process.  Please check your -javaagent arguments.";
            System.err.println("ERROR " + message);
            return;
        }

        // The frnostartupchecks property skips this Java version check as well as the CommandBox
        // and lock file checks below.
        if (ClassUtil.isPreJava6() && System.getProperty("frnostartupchecks") == null) {
            String message = "This version of FusionReactor is requires Java version 1.6 or higher";

            System.out.println(message);
            System.err.println(message);


            System.out.flush();
            System.err.flush();
            return;
        }

        if (System.getProperty("fr.no.cf.startup.checks") == null) {
            // A ColdFusion stop or status command starts a short-lived JVM with the same agent
            // options; returning here keeps it from taking the lock or instrumenting anything.
            if (isCFStatusOrStop()) {
                return;
            }
        }

        String startCommandProperty = System.getProperty("sun.java.command");
        if (System.getProperty("frnostartupchecks") == null) {
            if (isCommandBoxStatusOrStop(startCommandProperty)) {
                return;
            }
        }

        try {
            File instanceRoot = FileUtil.createInstanceLocation(root);


            if (System.getProperty("frnostartupchecks") == null) {
                File fusionReactorLockFile = new File(instanceRoot, "fusionreactor.lock");
                // The lock must be taken before any instrumentation so that a second JVM sharing
                // this instance folder stops before it changes anything.
                lockFile = new AgentLock(fusionReactorLockFile);
                if (lockFile.lock()) {
                    // The hook releases the lock and sets the shutdown flag, which a delayed
                    // startup thread checks before starting the framework.
                    Runtime.getRuntime().addShutdownHook(new Thread() {
                        public void run() {
                            shutdown();
                        }
                    });

                } else {
                    String message;
                    // A lock file that exists in a writable folder points to another running
                    // instance; otherwise the likelier cause is missing permissions.
                    if (fusionReactorLockFile.exists() && instanceRoot.canWrite()) {
                        message =
                            "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n" + "Please make sure that another instance is not already running in the same folder (" + instanceRoot.getAbsolutePath() + ")\n" + "If you believe this to be an error, please delete the fusionreactor.lock in this directory and restart your server.";
                    } else {
                        message =
                            "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n" + "Please make sure that the user/process has permission to read and write in the '" + instanceRoot.getAbsolutePath() + "' directory";
                    }
                    System.err.println("ERROR " + message);
                    return;
                }
            }

            // Set the instrumentation so that it can be used later
            Agent.instrumentation = inst;
            Agent.agentInstrumentation = new AgentInstrumentation(inst);

            // get all the properties
            Properties agentTransformerProperties = Agent.getAgentTransformerProperties();
            // add the properties to the transformers
            Transformers transformers = new Transformers(inst, agentTransformerProperties);

            // This allows JBoss modules to load the classes
            if (System.getProperty("jboss.modules.system.pkgs") != null) {
                // JBoss modules only expose packages listed here to module class loaders, so the
                // agent packages are appended to the existing list rather than replacing it.
                String pkgs = System.getProperty("jboss.modules.system.pkgs");
                System.setProperty("jboss.modules.system.pkgs",
                    pkgs + ",com.valbevan.fusionreactor,com.valbevan.apm,java.management.fusionreactor,java.mixins.fusionreactor");
            }


            if (System.getProperty("frnofixups") == null) {
                fixUps();
            }

            if (System.getProperty("frnopointcuts") == null) {

                // The management jar ships inside the agent jar and is written into the instance
                // folder, because appendToBootstrapClassLoaderSearch needs a JarFile on disk.
                InputStream imageJar =
                    Agent.class.getClassLoader().getResourceAsStream("com.valbevan.fusionreactor.resources/management/fr-management.jar");
                File managementJar = new File(instanceRoot, "fr-management.jar");
                FileUtil.inputStreamToFile(imageJar, managementJar);

                if (System.getProperty("frmanagementjarinsystemclassloader") != null) {
                    inst.appendToSystemClassLoaderSearch(new JarFile(managementJar));
                }
                if (System.getProperty("frnomanagementjarinbootstrapclassloader") == null) {
                    // The jar is added to the bootstrap search by default so that classes from any
                    // loader can resolve the java.management.fusionreactor types.
                    inst.appendToBootstrapClassLoaderSearch(new JarFile(managementJar));
                }

                // now load the class
                Class<?> frManagementClass = Class.forName(ClassUtil.getFusionReactorAgentBeanClass());

                Class<?> iTransactionFactory = Class.forName("java.management.fusionreactor.ITransactionFactory");

                try {
                    AdviceFactory agent = new AdviceFactory(inst);

                    TransactionFactoryImpl tranFac = new TransactionFactoryImpl();

                    InterposerFactoryImpl intFac = new InterposerFactoryImpl();

                    SystemUtilsImpl utilFac = new SystemUtilsImpl();

                    // When the default bean class is in use it is called directly; any other
                    // configured class is reached by reflection with the same setter names.
                    if (ClassUtil.getFusionReactorAgentBeanClass()
                        .equals("java.management.fusionreactor.Management")) {
                        Management.setFusionReactorAgent(agent);
                        Management.setTransactionFactory(tranFac);
                        Management.setSystemUtils(utilFac);
                        Management.setiInterposerFactory(intFac);
                    } else {

                        Method m = frManagementClass.getMethod("setFusionReactorAgent", InvocationHandler.class);
                        m.invoke(null, agent);

                        m = frManagementClass.getMethod("setTransactionFactory", Object.class);
                        m.invoke(null, tranFac);

                        m = frManagementClass.getMethod("setSystemUtils", Object.class);
                        m.invoke(null, utilFac);

                        m = frManagementClass.getMethod("setiInterposerFactory", Object.class);
                        m.invoke(null, intFac);

                    }
                } catch (Exception e) {
                    // The arguments are parsed here only to find the address for the error page,
                    // since the normal parse further down is never reached on this path.
                    Agent.arguments = parseArgs(args);
                    String message =
                        "FusionReactor was unable to prepare the JVM for monitoring due to the following problem :" + e.toString() + "\n" + "If other javaagents are in use it may help to make FusionReactor the first javaagent or use the -Dfragentbeanclass JVM option.";

                    try {
                        // The failure message is served over HTTP so it can be seen without the
                        // console; startup stops after this.
                        new HttpServer(HttpServer.getServerPort(Agent.arguments.get("address")), message);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return;
                }

                // add the transformers
                transformers.addActive(new MixinTransformer());
                // Transformers are added only after the management classes are wired, because the
                // woven code calls into them.
                transformers.addActive(new MixinTransformer2());

                transformers.addActive(new WebLogicFixupTransformer());

                // ensure that the engine initializes with the point cuts enabled
                PointCutTransformer pointCutClassTransformer = new PointCutTransformer(agentTransformerProperties);
                // The point cut transformer is added last, after the mixin and WebLogic
                // transformers.
                transformers.addActive(pointCutClassTransformer);
            }
        } catch (Throwable t) {
            // ensure that if there is an error we get it displayed to the user
            System.err.println("FusionReactor failed to initialize. Problem was : " + t);
            t.printStackTrace(System.err);

            System.out.println("FusionReactor failed to initialize. Problem was : " + t);

            t.printStackTrace(System.out);
            return;
        }

        // The redirect is enabled here so output is captured during startup; it is disabled again
        // if the OSGi startup below is skipped.
        if (FR_STD_REDIRECT) {
            try {
                Agent.redirect = new AgentStdRedirectHandler(System.out, System.err);
                Agent.redirect.setEnabled(true);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        if (System.getProperty("frnoosgi") == null) {
            Agent.arguments = parseArgs(args);
            // The startup code reads the jar path from the argument map under the key "jarpath".
            Agent.arguments.put("jarpath", Agent.getJarPath());
            if (System.getProperty("frstartupinline") == null) {
                // create a new thread, set it as a demon then run the startup
                Thread t = new FusionReactorThread(new Runnable() {

                    public void run() {
                        // frstartupdelay is in milliseconds; a value that is not a number throws
                        // NumberFormatException on this thread, not in premain.
                        Agent.startup(Long.valueOf(System.getProperty("frstartupdelay", "0")));
                    }
                });

                t.setDaemon(true);
                t.start();
            } else {
                // create a new thread, set it as a demon, run the startup and wait for it to finish
                Thread t = new FusionReactorThread(new Runnable() {

                    public void run() {
                        Agent.startup(0);
                    }
                });
                t.setDaemon(true);
                t.start();
                try {
                    // With frstartupinline set, premain blocks until startup finishes, so the
                    // application main does not begin before the framework is up.
                    t.join();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (Agent.redirect != null) {
                Agent.redirect.setEnabled(false);
            }
        }
    }

    /**
     * If the shutdown hook has been called, release the {@link Agent#lockFile}.
     */
    private static void shutdown() {
        if (Agent.lockFile != null) {
            Agent.lockFile.close();
        }

        Agent.shutdown = true;
    }

    /**
     * Ensures that the local SHA1PRNG is initialized.
     */
    private static void fixUps() {
        try {
            // Requesting one value forces SHA1PRNG to seed during premain; a JVM without the
            // algorithm just skips this.
            SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
            prng.nextLong();
        } catch (NoSuchAlgorithmException e) {
            // ignore this
        }
    }

    /**
     * Load the properties used by the transformers
     *
     * @return the loaded properties
     */
    private static Properties getAgentTransformerProperties() {
        Properties prop = new Properties();
        // fr.agent.props replaces the default file next to the agent jar; a missing file yields
        // empty properties, not an error.
        String property = System.getProperty("fr.agent.props");

        File agentPropLocation;

        // use the default location
        if (property == null) {
            // get the folder from the jar path and append the props file
            agentPropLocation = new File(new File(Agent.getJarPath()).getParentFile()
                .getAbsolutePath() + File.separator + "fusionreactoragent.properties");
        } else {
            // use the defined properties file
            agentPropLocation = new File(property);
        }

        InputStream properties = null;
        try {
            properties = new FileInputStream(agentPropLocation);
            // load the properties
            prop.load(properties);
        } catch (FileNotFoundException e) {
            // expected catch. If the file doesn't exist just ignore and return the prop
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (properties != null) {
                    properties.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return prop;
    }

    /**
     * Parse the arguments into a map
     *
     * @param args the raw arguments
     * @return the mapped arguments for an easier lookup
     */
    private static Map<String, String> parseArgs(String args) {
        HashMap<String, String> arguments = new HashMap<String, String>();

        if (args == null) {
            return arguments;
        }

        // there may be multiple arguments, so split by the space char
        args = args.split(" ")[0];

        // split by , so we have each command
        String[] fullSets = args.split(",");
        // for each command
        for (String set : fullSets) {
            // split out the name and value
            String[] split = set.split("=");
            // if we got 2 we should have a argument key => value
            if (split.length == 2) {
                // Entries with no '=' or more than one, such as "a=b=c", are dropped, and a
                // repeated key keeps its last value.
                arguments.put(split[0], split[1]);
            }
        }
        return arguments;
    }

    /**
     * Get the location of the fusionreactor.jar. This is to allow reading from disk later.
     *
     * @return the absolute path to the fusionreactor.jar
     */
    public static String getJarPath() {
        if (Boolean.getBoolean("fr.useinput.args.jarpath")) {
            String jar = getJarFromInputArgs();
            if (jar != null) {
                return jar;
            }
        }

        String name = Agent.class.getName().replace('.', '/');
        // The class resource URL of the form jar:file:/path/fusionreactor.jar!/com/... is cut
        // after ".jar" and after the last "jar:file:" prefix to leave the file path.
        String s = Agent.class.getResource("/" + name + ".class").toString();
        s = s.replace('/', File.separatorChar);
        s = s.substring(0, s.indexOf(".jar") + 4);
        s = s.substring(s.lastIndexOf("jar:file:") + 9);

        try {
            // The URL encodes characters such as spaces as %20; the fallback replaces only that
            // sequence.
            s = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            s = s.replace("%20", " ");
        }
        return s;
    }

    private static String getJarFromInputArgs() {
        String jar = null;

        try {

            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> inputArguments = runtimeMXBean.getInputArguments();
            for (String inputArg : inputArguments) {
                // Only the first -javaagent argument naming fusionreactor.jar is used; anything
                // after the jar name, such as "=address=8088", is cut off. With no match, null is
                // returned.
                if (inputArg.startsWith("-javaagent:") && inputArg.contains("fusionreactor.jar")) {
                    jar = inputArg.substring("-javaagent:".length(),
                        inputArg.indexOf("fusionreactor.jar") + "fusionreactor.jar".length());
                    jar = FileUtil.correctFileSeparators(jar);
                    break;
                }
            }

        } catch (Throwable t) {

            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log(Level.SEVERE, t);
            }
            return null;
        }
        return jar;
    }

    /**
     * Return the {@link AgentInstrumentation} instance
     *
     * @return the instrumentation instance
     */
    public static AgentInstrumentation getAgentInstrumentation() {
        return agentInstrumentation;
    }

    /**
     * This method will handle the starting up of the internals for FusionReactor and is called in a non blocking thread
     *
     * @param startupDelay the delay in ms to wait before starting
     */
    private static void startup(long startupDelay) {
        if (startupDelay > 0) {
            try {
                Thread.sleep(startupDelay);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The shutdown hook may already have run during the startup delay, and in that case the
        // framework is not started.
        if (!Agent.shutdown) {
            if (Boolean.getBoolean("fr.no.framework.start")) {
                return;
            }
            FrameworkHostManager.getInstance()
                .init(Agent.arguments, Agent.class.getClassLoader(), Agent.instrumentation, Agent.redirect);

            // The framework's hook is registered only after init, so shutdown is never called on a
            // framework that was not started.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    FrameworkHostManager.getInstance().shutdown();
                }
            });
        }
    }

    /**
     * Check if the current start is being run as a result of a coldfusion command
     *
     * @return {@code true} if the command is cf status or stop
     */
    private static boolean isCFStatusOrStop() {
        // Only the exact stop and status command strings match; other arguments or extra spacing
        // do not.
        String startCmd = System.getProperty("sun.java.command");
        if ("com.adobe.coldfusion.bootstrap.Bootstrap -stop".equals(startCmd) || "com.adobe.coldfusion.bootstrap.Bootstrap -status"
            .equals(startCmd)) {
            return true;
        }
        return false;
    }

    /**
     * Check for known commands for commandbox
     * <p>
     * {@code .CommandBox --background=true}
     *
     * @param startCommandProperty the java start command
     * @return {@code true} if the command is a commandbox background command
     */
    protected static boolean isCommandBoxStatusOrStop(String startCommandProperty) {
        String commandBox = ".CommandBox";
        String background = "--background=true";
        // Both the ".CommandBox" marker and the background flag must appear; a null command never
        // matches.
        if (startCommandProperty != null && startCommandProperty.contains(commandBox) && startCommandProperty.contains(
            background)) {
            return true;
        }

        return false;
    }

}
