/*
 * Runs as the JVM agent entry point. premain first makes startup checks: Java version and two
 * start-command matches, any of which ends it early. It then loads transformer properties and
 * unpacks a bundled management jar onto class loader search paths. It wires three factories into
 * that jar's bean class and registers class transformers. Unless disabled, it parses the agent
 * argument string, adds a shutdown hook and runs startup on a daemon thread. startup takes a lock
 * file beside the jar and then initialises the framework host manager. State is shared through
 * static fields: startup reads the arguments map that premain fills, and the shutdown flag set by
 * the hook makes a still-delayed startup give up.
 */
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
 * The Class Agent.
 *
 */
public class Agent {

    /**
     * Wraps the Instrumentation given to premain; it stays null if premain returns during its
     * startup checks.
     */
    public static AgentInstrumentation agentInstrumentation = null;

    /**
     * The class loader.
     *
     */
    private static ClassLoader classLoader = null;

    /**
     * The arguments.
     *
     */
    private static Map<String, String> arguments;

    /**
     * The shutdown.
     *
     */
    private static boolean shutdown = false;

    /**
     * The point cut class transformer.
     *
     */
    private static PointCutTransformer pointCutClassTransformer = null;

    /**
     * The instrumentation.
     *
     */
    private static Instrumentation instrumentation = null;

    /**
     * The lock file.
     *
     */
    private static AgentLock lockFile;

    /**
     * The error message http server.
     *
     */
    private static HttpServer errorMessageHttpServer;

    /**
     * The agent transformer properties.
     *
     */
    private static Properties agentTransformerProperties = null;

    /**
     * The transformers.
     *
     */
    private static Transformers transformers = null;

    /**
     * The redirect.
     *
     */
    private static AgentStdRedirectHandler redirect = null;

    /**
     * Toggle for std.out redirect
     *
     */
    private static final boolean FR_STD_REDIRECT = Boolean.parseBoolean(System.getProperty("fr.std.redirect", "true"));

    /**
     * Premain.
     *
     * @param args the args
     * @param inst the inst
     */
    @IgnoreJRERequirement //Makes animal-sniffer skip this method
    public static void premain(String args, Instrumentation inst) {
        // A pre-1.6 JVM stops the agent here unless frnostartupchecks is set to any value.
        if (ClassUtil.isPreJava6() && (System.getProperty("frnostartupchecks") == null)) {
            String message = "This version of FusionReactor is requires Java version 1.6 or higher";
            System.out.println(message);
            System.err.println(message);
            System.out.flush();
            System.err.flush();
            return;
        }

        // Skipped when fr.no.cf.startup.checks is set. Returns early only when the start command
        // exactly equals one of two stop or status commands.
        if (System.getProperty("fr.no.cf.startup.checks") == null) {
            if (isCFStatusOrStop()) {
                return;
            }
        }

        String startCommandProperty = System.getProperty("sun.java.command");
        // The same frnostartupchecks switch that skips the Java version check also skips this one.
        if (System.getProperty("frnostartupchecks") == null) {
            if (isCommandBoxStatusOrStop(startCommandProperty)) {
                return;
            }
        }

        // Both fields are assigned only after every early return above.
        instrumentation = inst;
        agentInstrumentation = new AgentInstrumentation(inst);

        // Loaded before the Transformers constructor, which takes them; the same object later goes
        // to the point-cut transformer.
        agentTransformerProperties = Agent.getAgentTransformerProperties();

        transformers = new Transformers(inst, agentTransformerProperties);
        // Appends the agent's package prefixes to an existing comma-separated list, so "a,b"
        // becomes "a,b,com.valbevan.fusionreactor,…". It is left untouched when the property is
        // unset.
        if (System.getProperty("jboss.modules.system.pkgs") != null) {
            String pkgs = System.getProperty("jboss.modules.system.pkgs");
            System.setProperty("jboss.modules.system.pkgs", pkgs + ",com.valbevan.fusionreactor,com.valbevan.apm,java.management.fusionreactor,java.mixins.fusionreactor");
        }
        if (System.getProperty("frnofixups") == null) {
            fixUps();
        }

        if (System.getProperty("frnopointcuts") == null) {
            try {
                // Keeps the jar's directory with its trailing separator; for example,
                // /opt/fr/fusionreactor.jar gives /opt/fr/.
                String root = Agent.getJarPath().substring(0, Agent.getJarPath().lastIndexOf(File.separatorChar) + 1);
                File instanceRoot = FileUtil.createInstanceLocation(root);
                
            	// The bundled jar is copied out to a real file because JarFile, and so the class
            	// loader search methods, need a file on disk.
            	InputStream managementJarStream = Agent.class.getClassLoader().getResourceAsStream("com.valbevan.fusionreactor.resources/management/fr-management.jar");
                File managementJarFile = new File(instanceRoot,"fr-management.jar");

                FileUtil.inputStreamToFile(managementJarStream, managementJarFile);

                // Adding the jar to the system class loader is opt-in (property set), while adding
                // it to the bootstrap loader is opt-out (property unset). By default only the
                // bootstrap search path gets the jar.
                if (System.getProperty("frmanagementjarinsystemclassloader") != null) {
                    inst.appendToSystemClassLoaderSearch(new JarFile(managementJarFile));
                }

                if (System.getProperty("frnomanagementjarinbootstrapclassloader") == null) {
                    inst.appendToBootstrapClassLoaderSearch(new JarFile(managementJarFile));
                }

                // A class that cannot be loaded here throws into the outer Throwable catch, which
                // prints the problem and returns from premain.
                Class<?> frManagementClass = Class.forName(ClassUtil.getFusionReactorAgentBeanClass());
                Class<?> iTransactionFactory = Class.forName("java.management.fusionreactor.ITransactionFactory");
                    try {
                        final AdviceFactory adviceFactory = new AdviceFactory(inst);
                        final TransactionFactoryImpl transactionFactory =
                                new TransactionFactoryImpl();
                        final SystemUtilsImpl systemUtils = new SystemUtilsImpl();
                        // For the default bean class, the static setters are called directly.
                        // Otherwise the same three setters are found by name and invoked
                        // statically (null receiver) on whichever class was configured.
                        if (ClassUtil.getFusionReactorAgentBeanClass().equals("java.management.fusionreactor.Management")) {
                            Management.setFusionReactorAgent(adviceFactory);

                            Management.setTransactionFactory(transactionFactory);

                            Management.setSystemUtils(systemUtils);
                        } else {
                            // getMethod needs the exact declared parameter type; a class without
                            // it throws NoSuchMethodException into the catch below.
                            Method setFusionReactorAgent = frManagementClass.getMethod("setFusionReactorAgent", InvocationHandler.class);

                            setFusionReactorAgent.invoke(null, adviceFactory);


                            // The setters take Object, as Management declares them.
                            Method setTransactionFactory = frManagementClass.getMethod("setTransactionFactory", Object.class);

                            setTransactionFactory.invoke(null, transactionFactory);

                            Method setSystemUtils = frManagementClass.getMethod("setSystemUtils", Object.class);

                            setSystemUtils.invoke(null, systemUtils);
                        }

                    } catch (Exception e) {
                        // Arguments are parsed here only to get the address for the error page
                        // port; the normal path parses them again later.
                        arguments = parseArgs(args);

                        String message = "FusionReactor was unable to prepare the JVM for monitoring due to the following problem :" + e.toString() + "\n" +
                                "If other javaagents are in use it may help to make FusionReactor the first javaagent or use the -Dfragentbeanclass JVM option.";

                        try {
                            // Serves the failure message over HTTP, then premain returns with no
                            // transformers registered and no startup thread.
                            new HttpServer(HttpServer.getServerPort(arguments.get("address")), message);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        return;

                    }

                // Transformers are registered only after all three setters succeed. The point-cut
                // one is also kept in pointCutClassTransformer.
                transformers.addActive(new MixinTransformer());
                transformers.addActive(new MixinTransformer2());
                transformers.addActive(new WebLogicFixupTransformer());
                pointCutClassTransformer = new PointCutTransformer(agentTransformerProperties);
                transformers.addActive(pointCutClassTransformer);
            } catch (Throwable e) {
                System.err.println("FusionReactor failed to load the fr-management.jar. Problem was : " + e);
                e.printStackTrace(System.err);
                System.out.println("FusionReactor failed to load the fr-management.jar. Problem was : " + e);
                e.printStackTrace(System.out);
                return;
            }
        }

        // Redirect is on unless fr.std.redirect is set to something other than "true", compared
        // without regard to case.
        if (FR_STD_REDIRECT) {
            try {
                // A FileNotFoundException here leaves redirect null, and that null is what later
                // reaches the framework host manager.
                redirect = new AgentStdRedirectHandler(System.out, System.err);
                redirect.setEnabled(true);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        // Setting frnoosgi ends the agent after transformers are registered: no argument map, no
        // shutdown hook and no startup thread, and any redirect is switched off again.
        if (System.getProperty("frnoosgi") == null) {

            arguments = parseArgs(args);

            // startup reads jarpath from this map to place the lock file, so the map is filled
            // before either startup thread starts.
            arguments.put("jarpath", Agent.getJarPath());


            // This hook stops the error server, releases the lock and sets the shutdown flag. A
            // startup still sleeping then returns without starting the framework.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    Agent.shutdown();
                }
            });

            // By default startup waits frstartupdelay milliseconds (1000 if unset) on a daemon
            // thread, so premain returns at once. The value is parsed inside that thread, so a
            // non-numeric value fails there, not in premain.
            if (System.getProperty("frstartupinline") == null) {
                Thread t = new FusionReactorThread(new Runnable() {
                    public void run() {
                        Agent.startup(Long.valueOf(System.getProperty("frstartupdelay", "1000")));
                    }
                });
                t.setDaemon(true);
                t.start();
            } else {
                // Inline mode still uses a thread but joins it, so premain blocks until startup
                // finishes, with no delay.
                Thread t = new FusionReactorThread(new Runnable() {
                    public void run() {
                        Agent.startup(0);
                    }
                });
                t.setDaemon(true);
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }else{
            // disable Std.out redirect
            if(redirect != null){
                redirect.setEnabled(false);
            }
        }


    }

    /**
     * Shutdown.
     *
     */
    private static void shutdown() {
        // Called only from the shutdown hook. It stops the error page server and releases the lock
        // if either was created, then sets the flag that startup checks after its delay.
        if (errorMessageHttpServer != null) {
            errorMessageHttpServer.stop();
        }
        if (lockFile != null) {
            lockFile.close();
        }
        shutdown = true;
    }

    /**
     * Fix ups.
     *
     */
    private static void fixUps() {
        try {
            // Draws one value from a SHA1PRNG generator at agent start so it is seeded early; an
            // unavailable algorithm is ignored.
            SecureRandom.getInstance("SHA1PRNG").nextLong();
        } catch (NoSuchAlgorithmException e1) {
        }
    }

    /**
     * Gets the agent transformer properties.
     *
     * @return the agent transformer properties
     */
    private static Properties getAgentTransformerProperties() {
        Properties prop = new Properties();
        InputStream properties = null;

        // fr.agent.props replaces the default location with any file path.
        String property = System.getProperty("fr.agent.props");


        File agentPropLocation;
        // Defaults to fusionreactoragent.properties beside the agent jar; a missing file, or no
        // jar path, yields empty properties without an error.
        if (property == null) {
            String jarPath = Agent.getJarPath();
            if (jarPath == null) {
                return prop;
            }
            // For example, a jar at /opt/fr/fusionreactor.jar gives
            // /opt/fr/fusionreactoragent.properties.
            agentPropLocation = new File(new File(jarPath).getParentFile().getAbsolutePath() + File.separator + "fusionreactoragent.properties");
        } else {
            agentPropLocation = new File(property);
        }
        try {
            properties = new FileInputStream(agentPropLocation);
            prop.load(properties);
        } catch (FileNotFoundException fne) {
        } catch (Exception e) {
            // Other read errors are printed, and the properties object is still returned, possibly
            // partly filled.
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
     * Parses the args.
     *
     * @param args the args
     * @return the map
     */
    private static Map<String, String> parseArgs(String args) {
        HashMap<String, String> arguments = new HashMap<String, String>();

        // Null args give an empty map, so every later arguments.get returns null.
        if (args == null) {
            return arguments;
        }

        // Only text before the first space is used, then split on commas into key=value pairs. For
        // example, "address=8088,x=1 more" gives {address=8088, x=1}. A pair with no "=", an empty
        // value or a second "=" is dropped, and a repeated key keeps its last value.
        args = args.split(" ")[0];

        String[] fullSets = args.split(",");

        for (String set : fullSets) {
            String[] split = set.split("=");
            if (split.length == 2) {
                arguments.put(split[0], split[1]);
            }
        }

        return arguments;
    }

    /**
     * Gets the jar path.
     *
     * @return the jar path
     */
    public static String getJarPath() {
        // fr.useinput.args.jarpath switches to reading the path from the JVM's -javaagent
        // arguments.
        if (Boolean.getBoolean("fr.useinput.args.jarpath")) {
            return getJarFromInputArgs();
        }

        final String name = Agent.class.getName().replace('.', '/');
        // Derives the jar from this class file's URL. For example,
        // jar:file:/opt/fr/fusionreactor.jar!/com/… is cut just after ".jar", then after the last
        // "jar:file:", giving /opt/fr/fusionreactor.jar.
        String s = Agent.class.getResource("/" + name + ".class").toString();
        s = s.replace('/', File.separatorChar);

        s = s.substring(0, s.indexOf(".jar") + 4);

        s = s.substring(s.lastIndexOf("jar:file:") + 9);

        try {
            // "+" is escaped first so URLDecoder keeps it literal instead of turning it into a
            // space; %20 and other escapes are decoded. Without UTF-8 support, only %20 is
            // replaced.
            s = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = s.replace("%20", " ");
        }

        return s;
    }

    private static String getJarFromInputArgs() {
        String jar = null;

        try {
            final RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            final List<String> inputArguments = runtimeMXBean.getInputArguments();
            for (String inputArg : inputArguments) {
                // Takes the first -javaagent argument naming fusionreactor.jar and keeps text up
                // to the end of that name, dropping any options. For example,
                // -javaagent:/opt/fr/fusionreactor.jar=address=8088 gives
                // /opt/fr/fusionreactor.jar. The result is null when nothing matches or the lookup
                // throws.
                if (inputArg.startsWith("-javaagent:") && inputArg.contains("fusionreactor.jar")) {
                    final String s = "-javaagent:";
                    String value = inputArg.substring(s.length(), inputArg.indexOf("fusionreactor.jar") + "fusionreactor.jar".length());
                    return FileUtil.correctFileSeparators(value);
                }
            }
        } catch (Throwable t) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log(Level.SEVERE, t);
            }
        }

        return jar;
    }


    /**
     * Gets the agent instrumentation.
     *
     * @return the agent instrumentation
     */
    public static AgentInstrumentation getAgentInstrumentation() {
        return agentInstrumentation;
    }

    /**
     * Startup.
     *
     * @param startupDelay the startup delay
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

        // Set by the shutdown hook, so a JVM that began exiting during the delay never starts the
        // framework.
        if (shutdown) {
            return;
        }

	    // The lock file goes in the jar's directory, allowing one running instance per folder. On
	    // failure, the message depends on whether the file exists and the folder is writable. That
	    // message is printed and served over HTTP, and startup stops.
	    if (System.getProperty("frnostartupchecks") == null) {
            File jarPath = new File(arguments.get("jarpath"));
            File instanceDirectory = jarPath.getParentFile();
            File fusionReactorLockFile = new File(instanceDirectory, "fusionreactor.lock");
            lockFile = new AgentLock(fusionReactorLockFile);
            if (!lockFile.lock()) {
                String message;
                if (fusionReactorLockFile.exists() && instanceDirectory.canWrite()) {
                    message = "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n" +
                            "Please make sure that another instance is not already running in the same folder (" + instanceDirectory.getAbsolutePath() + ")\n" +
                            "If you believe this to be an error, please delete the fusionreactor.lock in this directory.";
                } else {
                    message = "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n" +
                            "Please make sure that the user/process has permission to read and write in the '" + instanceDirectory.getAbsolutePath() + "' directory";
                }
                System.err.println("ERROR " + message);
                try {
                    // Kept in a field so shutdown can stop it; a failure to create it is ignored.
                    errorMessageHttpServer = new HttpServer(HttpServer.getServerPort(arguments.get("address")), message);
                } catch (Exception e) {
                }
                return;
            }
        }

        // With fr.no.framework.start set, the lock is still held but the framework is never
        // started.
        if (Boolean.getBoolean("fr.no.framework.start")) {
            return;
        }

        // Hands over the parsed arguments, this class's loader, the raw Instrumentation and the
        // redirect handler, which may be null.
        FrameworkHostManager.getInstance().init(arguments, Agent.class.getClassLoader(), instrumentation, redirect);

        // A second shutdown hook, registered only once the framework is initialised. The JVM runs
        // shutdown hooks in no set order relative to the one from premain.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                FrameworkHostManager.getInstance().shutdown();
            }
        });
    }

    /**
     * ColdFusion status or stop check.
     */
    private static boolean isCFStatusOrStop() {
        String startCmd = System.getProperty("sun.java.command");
        // Exact string match, so extra arguments or a different class name do not count.
        if ("com.adobe.coldfusion.bootstrap.Bootstrap -stop".equals(startCmd) || "com.adobe.coldfusion.bootstrap.Bootstrap -status".equals(startCmd)) {
            return true;
        }
        return false;
    }

    /**
     * Detects CommandBox running as a background process by a plain string match on the start command.
     *
     * @param startCommandProperty the JVM start command
     * @return true if the start command names CommandBox and has the background flag set
     */
    protected static boolean isCommandBoxStatusOrStop(String startCommandProperty) {
        String commandBox = ".CommandBox";
        String background = "--background=true";
        // A null command returns false. Both markers may appear anywhere in the command, in either
        // order.
        if (startCommandProperty != null && startCommandProperty.contains(commandBox) && startCommandProperty.contains(background)) {
            return true;
        }
        return false;
    }
}
