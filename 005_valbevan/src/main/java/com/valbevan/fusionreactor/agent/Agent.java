package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.agent.advice.factory.AdviceFactory;
import com.valbevan.fusionreactor.agent.frameworkhostmanager.FrameworkHostManager;
import com.valbevan.fusionreactor.agent.transformer.AgentTransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.agent.utils.HttpServer;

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
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * The main FusionReactor agent, that sets everything up
 */
public class Agent {
    private static AgentInstrumentation agentInstrumentation;
    private static ClassLoader classLoader = null;
    private static Map<String, String> arguments;
    private static boolean shutdown = false;
    private static PointCutTransformer pointCutClassTransformer = null;
    private static Instrumentation instrumentation = null;
    private static AgentLock lockFile;
    private static HttpServer errorMessageHttpServer;
    
    /**
     * The premain which is called first, this will setup our environment
     * @param args The arguments that were supplied with the javaagent line
     * @param inst the JVM instrumentation
     */
    @IgnoreJRERequirement
    public static void premain(String args, Instrumentation inst) {
        // store the instrumentation for later use
        instrumentation = inst;

        // apply some fixes for various problems
        if (System.getProperty("frnofixups") == null){
            // Builds and draws once from a SHA1PRNG generator early in premain; a missing
            // algorithm is silently ignored.
            fixUps();
        }

        // set up the pointcut transformers unless asked not to
        if (System.getProperty("frnopointcuts") == null) {
            // if not forced to use the management.jar and we are pre java 6, then use
            // the agent transformer. This is legacy
            if ((System.getProperty("frforcemanagementjar") == null)
                    && ((System.getProperty("frnomanagementjar") != null) || ClassUtil.isPreJava6())) {
                // Legacy path, used when frnomanagementjar is set or on a pre-Java-6 runtime,
                // unless frforcemanagementjar overrides both.
                inst.addTransformer(new AgentTransformer());
            } else {
                // we should have java 6 or higher.
                try {
                    // get the instance folder so we can place the management jar alongside the fusionreactor.jar
                    String root = getJarPath().substring(0, getJarPath().lastIndexOf(File.separatorChar) + 1);
                    File instanceRoot = FileUtil.createInstanceLocation(root);

                    // get the management jar stream from the zipped up path
                    InputStream managementJarStream = Agent.class.getClassLoader()
                            .getResourceAsStream(IAgentConstants.FUSIONREACTOR_AGENT_MANAGEMENT_JAR);

                    // write the management jar out to the instance folder
                    File managementJarFile = new File(instanceRoot, "fr-management.jar");
                    FileUtil.inputStreamToFile(managementJarStream, managementJarFile);

                    // optionally add the jar to the system class loader
                    if (System.getProperty("frmanagementjarinsystemclassloader") != null) {
                        // The same jar may be added to both the system and bootstrap search paths,
                        // depending on the two properties.
                        inst.appendToSystemClassLoaderSearch(new JarFile(managementJarFile));
                    }

                    // add to the bootstrap class loader unless asked not to
                    if (System.getProperty("frnomanagementjarinbootstrapclassloader") == null) {
                        inst.appendToBootstrapClassLoaderSearch(new JarFile(managementJarFile));
                    }

                    // check the java 6 agent bean class has loaded correctly or not
                    Class.forName("java.management.fusionreactor.Management");

                    // if the bean class loaded then that is great. We can go on to use the java 6 class.
                    ClassUtil.setFusionReactorAgentBeanClass("java.management.fusionreactor.Management");
                } catch (Throwable t) {
                    // For some reason we couldn't correctly setup the java 6 agent bean
                    // so fall back to the AgentTransformer method
                    System.err.println(
                            "FusionReactor failed to load the fr-management.jar, reverting to the AgentTransformer. Problem was : "
                                    + t);
                    System.out.println(
                            "FusionReactor failed to load the fr-management.jar, reverting to the AgentTransformer. Problem was : "
                                    + t);
                    inst.addTransformer(new AgentTransformer());
                }

            }

            // access the agent bean class via reflection, inject the agent advice factory
            try {
                // Uses whichever bean class ClassUtil holds, either the one set above or its
                // default when the jar path failed.
                Class<?> clazz = Class.forName(ClassUtil.getFusionReactorAgentBeanClass());

                Method method = clazz.getMethod("setFusionReactorAgent", new Class[] { InvocationHandler.class });
                AdviceFactory adviceFactory = new AdviceFactory(inst);

                // Static method, so the target is null; the advice factory is handed over as the
                // InvocationHandler.
                method.invoke(null, new Object[] { adviceFactory });
            } catch (Exception e) {
                // create the minimal resources we need so that we can show an error page if FR does not start
                arguments = parseArgs(args);

                String message = "FusionReactor was unable to prepare the JVM for monitoring due to the following problem :"
                        + e.toString() + "\n"
                        + "If other javaagents are in use it may help to make FusionReactor the first javaagent or use the -Dfragentbeanclass JVM option.";

                // start a http server to display the message, this will allow an alternate way to see what
                // happened
                try {
                    // The server reference is not kept, so shutdown cannot stop it, unlike
                    // errorMessageHttpServer.
                    new HttpServer(HttpServer.getServerPort(arguments.get("address")), message);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Returning skips the pointcut transformer and the whole startup, leaving only the
                // error page.
                return;
            }
            // setup the transformer
            pointCutClassTransformer = new PointCutTransformer(getAgentTransformerProperties());
            // add the transformer
            inst.addTransformer(pointCutClassTransformer);
        }

        // startup fusionreactor unless we are asked not to
        if (System.getProperty("frnoosgi") == null) {
            // parse the args
            arguments = parseArgs(args);
            // startup reads jarpath from this map to find the folder for the lock file.
            arguments.put("jarpath", getJarPath());

            // Sets the flag that a delayed startup checks, so a JVM exiting during the delay does
            // not start up.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    Agent.shutdown();
                }
            });

            if (System.getProperty("frstartupinline") == null) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Default delay is 1000 ms; a non-numeric frstartupdelay throws
                        // NumberFormatException in this thread, before startup runs.
                        startup(Long.valueOf(System.getProperty("frstartupdelay", "1000")));
                    }
                });
                // Daemon, so the pending startup never keeps the JVM alive.
                t.setDaemon(true);
                t.start();
            } else {
                // Inline startup runs on the premain thread with no delay, before the
                // application's main.
                startup(0);
            }
        }
    }

    /**
     * Shutdown FusionReactor
     */
    private static void shutdown() {
        if (errorMessageHttpServer != null) {
            errorMessageHttpServer.stop();
        }
        if (lockFile != null) {
            lockFile.close();
        }
        // Set last; startup tests it only once after its sleep.
        shutdown = true;
    }

    /**
     * Initialise the SHA1PRNG secure random generator early
     */
    private static void fixUps() {
        try {
            SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
            prng.nextLong();
        } catch (NoSuchAlgorithmException e1) {
        }
    }

    /**
     * Get the properties file for the transformer
     * @return the properties for the transformer
     */
    private static Properties getAgentTransformerProperties() {
        Properties prop = new Properties();
        InputStream properties = null;
        try {
            // Reads fusionreactoragent.properties beside the agent jar; a missing file is quiet
            // and gives empty properties.
            properties = new FileInputStream(new File(new File(getJarPath()).getParentFile().getAbsolutePath()
                    + File.separator + "fusionreactoragent.properties"));
            if (properties != null) {
                prop.load(properties);
            }
        } catch (FileNotFoundException fne) {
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
     * Parse the argument that was supplied to the java agent
     * @param args The argument string
     * @return a map of key pairs of the arguments
     */
    private static Map<String, String> parseArgs(String args) {
        HashMap<String, String> arguments = new HashMap<String, String>();
        // Null args give an empty map, so later get calls return null instead of throwing.
        if (args == null)
            return arguments;
        String[] fullSets = args.split(",");
        for (String set : fullSets) {
            String[] split = set.split("=");
            // Pairs without exactly one '=' are dropped, e.g. "a=b,c,d=e=f" keeps only a=b.
            if (split.length == 2) {
                arguments.put(split[0], split[1]);
            }
        }
        return arguments;
    }

    /**
     * Get the path to the jar file used to run the agent
     * @return the path to the agent jar
     */
    private static String getJarPath() {
        String name = Agent.class.getName().replace('.', '/');
        // Resource URL of this class, e.g.
        // jar:file:/opt/fr/fusionreactor.jar!/com/.../Agent.class.
        String s = Agent.class.getResource("/" + name + ".class").toString();
        s = s.replace('/', File.separatorChar);
        // Cuts after the first ".jar", then drops up to "jar:file:", leaving
        // /opt/fr/fusionreactor.jar.
        s = s.substring(0, s.indexOf(".jar") + 4);
        s = s.substring(s.lastIndexOf("jar:file:") + 9);
        try {
            s = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Only reached if UTF-8 is unsupported; then only %20 is decoded.
            s = s.replace("%20", " ");
        }
        return s;
    }

    /**
     * Find the fusionreactor.jar path from the -javaagent JVM input arguments
     * @return the jar path, or null if not found
     */
    private static String getJarFromInputArgs() {
        String jar = null;
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> inputArguments = runtimeMXBean.getInputArguments();
            for (String inputArg : inputArguments) {
                // First -javaagent argument naming fusionreactor.jar wins; the path is cut after
                // that name.
                if (inputArg.startsWith("-javaagent:") && inputArg.contains("fusionreactor.jar")) {
                    return FileUtil.correctFileSeparators(inputArg.substring("-javaagent:".length(), inputArg
                            .indexOf("fusionreactor.jar") + "fusionreactor.jar".length()));
                }
            }
        } catch (Throwable t) {
            // ignored, no jar path is returned
        }
        // Null when no argument matched or the MXBean lookup failed.
        return jar;
    }

    /**
     * Get the agent instance
     * @return the agent instance
     */
    public static AgentInstrumentation getInstance() {
        // Lazy with no synchronisation; concurrent first calls may each build an instance.
        if (agentInstrumentation == null) {
            agentInstrumentation = new AgentInstrumentation();
        }
        return agentInstrumentation;
    }

    /**
     * Start FusionReactor
     * @param startupDelay A delay for when we should start
     */
    private static void startup(long startupDelay) {
        if (startupDelay > 0) {
            try {
                // Sleep is cut short on interrupt, and startup goes on.
                Thread.sleep(startupDelay);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!shutdown) {
            if (System.getProperty("frnostartupchecks") == null) {
                File jarPath = new File(arguments.get("jarpath"));
                File instanceDirectory = jarPath.getParentFile();
                File fusionReactorLockFile = new File(instanceDirectory, "fusionreactor.lock");
                lockFile = new AgentLock(fusionReactorLockFile);
                // Fails when another process holds the lock or the folder is not writable within
                // the wait time.
                if (!lockFile.lock()) {
                    String message;
                    // An existing lock file in a writable folder points to another running
                    // instance, not a permission problem.
                    if (fusionReactorLockFile.exists() && instanceDirectory.canWrite()) {
                        message = "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n"
                                + "Please make sure that another instance is not already running in the same folder ("
                                + instanceDirectory.getAbsolutePath() + ")\n"
                                + "If you believe this to be an error, please delete the fusionreactor.lock in this directory.";
                    } else {
                        message = "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n"
                                + "Please make sure that the user/process has permission to read and write in the '"
                                + instanceDirectory.getAbsolutePath() + "' directory";
                    }
                    System.err.println("ERROR " + message);
                    try {
                        // Kept so the shutdown hook can stop this error page server.
                        errorMessageHttpServer = new HttpServer(HttpServer.getServerPort(arguments.get("address")),
                                message);
                    } catch (Exception e) {

                    }
                    // Returning leaves FrameworkHostManager uninitialised, so the agent stays
                    // inert.
                    return;
                }
            }
            // Runs only after the lock is held, or checks are turned off by frnostartupchecks.
            FrameworkHostManager.getInstance().init(arguments, Agent.class.getClassLoader(), pointCutClassTransformer,
                    instrumentation);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    FrameworkHostManager.getInstance().shutdown();
                }
            });
        }
    }
}
