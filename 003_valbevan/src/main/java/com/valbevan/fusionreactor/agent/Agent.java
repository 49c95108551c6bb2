/*
 * Java agent entry point that prepares the JVM for monitoring and then starts the framework hosts.
 * premain runs early-exit checks, records the Instrumentation and loads optional transformer
 * properties. It then installs the extracted management jar, hands it an AdviceFactory by
 * reflection and registers the class transformers. Framework startup follows on a daemon thread.
 * Static fields carry state between premain, startup and the shutdown hooks: the parsed arguments,
 * the lock file, the error-message server and the shutdown flag.
 */
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.agent.advice.factory.AdviceFactory;
import com.valbevan.fusionreactor.agent.frameworkhostmanager.FrameworkHostManager;
import com.valbevan.fusionreactor.agent.transformer.MixinTransformer;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.Transformers;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.agent.utils.FileUtil;
import com.valbevan.fusionreactor.agent.utils.HttpServer;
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
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

public class Agent {

	private static AgentInstrumentation agentInstrumentation;

	private static ClassLoader classLoader = null;
	/**
	 * Options parsed from the premain argument string. startup reads the jarpath and address
	 * entries, so this map must be filled before startup runs.
	 */
	private static Map<String, String> arguments;

	/**
	 * Set by the shutdown hook, so that a startup still waiting out its delay returns without
	 * locking or starting anything.
	 */
	private static boolean shutdown = false;
	private static PointCutTransformer pointCutClassTransformer = null;

	private static Instrumentation instrumentation = null;

	private static AgentLock lockFile;

	private static HttpServer errorMessageHttpServer;

	private static Properties agentTransformerProperties = null;
	private static Transformers transformers = null;

	/**
	 * Runs before the application's main method and receives the raw agent option string. Each
	 * early return leaves the transformers unregistered and skips framework startup.
	 */
	@IgnoreJRERequirement
	public static void premain(String args, Instrumentation inst) {
		// this is where we exit early if there is a start command check (usually for the CFML products)
		if(ClassUtil.isPreJava6() && System.getProperty( "frnostartupchecks" ) == null){
			System.out.println( "This version of FusionReactor is requires Java version 1.6 or higher" );
			System.err.println( "This version of FusionReactor is requires Java version 1.6 or higher" );
			System.out.flush();
			System.err.flush();
			return;
		}
		if(System.getProperty( "fr.no.cf.startup.checks" ) == null) {
			// skip startup when the JVM only runs a ColdFusion stop or status command
			if (isCFStatusOrStop()) {
				return;
			}
		}
		String startCommandProperty = System.getProperty("sun.java.command");
		// Returns before touching the Instrumentation when isCommandBoxStatusOrStop matches,
		// unless frnostartupchecks is set.
		if(System.getProperty("frnostartupchecks") == null && isCommandBoxStatusOrStop(startCommandProperty)){
			return;
		}
		instrumentation = inst;
		agentInstrumentation = new AgentInstrumentation(inst);
		agentTransformerProperties = getAgentTransformerProperties();

		transformers = new Transformers(inst, agentTransformerProperties);

		if (System.getProperty("jboss.modules.system.pkgs") != null) {
			String pkgs = System.getProperty("jboss.modules.system.pkgs");
			// Appends the agent's package prefixes to the existing comma-separated list. The
			// property is only changed when the JVM already defines it.
			System.setProperty("jboss.modules.system.pkgs", pkgs + ",com.valbevan.fusionreactor,com.valbevan.apm");
		}

		if (System.getProperty("frnofixups") == null) {
			fixUps();
		}

		if (System.getProperty("frnopointcuts") == null) {
			try {
				// Directory part of the jar path, kept with its trailing separator:
				// /opt/fr/fusionreactor.jar gives /opt/fr/.
				String replace = getJarPath().substring(0, getJarPath().lastIndexOf(File.separatorChar) + 1);
				File instanceRoot = FileUtil.createInstanceLocation(replace);
				InputStream managementJarStream = Agent.class.getClassLoader().getResourceAsStream(
						"com.valbevan.fusionreactor.resources/management/fr-management.jar");
				File managementJarFile = new File(instanceRoot, "fr-management.jar");
				FileUtil.inputStreamToFile(managementJarStream, managementJarFile);
				// The copied jar goes on the system class loader search only on request, and on
				// the bootstrap search unless opted out, so it may end up on both or on neither.
				if (System.getProperty("frmanagementjarinsystemclassloader") != null)
					inst.appendToSystemClassLoaderSearch(new JarFile(managementJarFile));
				if (System.getProperty("frnomanagementjarinbootstrapclassloader") == null)
					inst.appendToBootstrapClassLoaderSearch(new JarFile(managementJarFile));

				// Throws if the Management class is not reachable. The outer catch then prints the
				// problem and premain returns.
				Class.forName("java.management.fusionreactor.Management");
				try {
					// Calls the static setFusionReactorAgent(InvocationHandler) on the class named
					// by ClassUtil, passing an AdviceFactory built on the same Instrumentation.
					Class<?> clazz = Class.forName(ClassUtil.getFusionReactorAgentBeanClass());
	
					Method method = clazz.getMethod("setFusionReactorAgent", new Class[] { InvocationHandler.class });
	
					AdviceFactory adviceFactory = new AdviceFactory(inst);
	
	
					method.invoke(null, new Object[] { adviceFactory });
				}catch (Exception e){
					// On any failure, the arguments are parsed only to find the address option. An
					// HttpServer on that port shows the message, and premain returns before any
					// transformer is added.
					arguments = parseArgs(args);
					final String message = "FusionReactor was unable to prepare the JVM for monitoring due to the following problem :" + e.toString() + "\n" +
									 "If other javaagents are in use it may help to make FusionReactor the first javaagent " +
									 "or use the -Dfragentbeanclass JVM option.";
					try {
						new HttpServer(HttpServer.getServerPort(arguments.get("address")), message);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return;
				}
				transformers.addActive(new MixinTransformer());
				pointCutClassTransformer = new PointCutTransformer(agentTransformerProperties);
				transformers.addActive(pointCutClassTransformer);
			} catch (Throwable t) {
				System.err.println("FusionReactor failed to load the fr-management.jar. Problem was : " + t);
				System.out.println("FusionReactor failed to load the fr-management.jar. Problem was : " + t);
				return;
			}
		}

		if (System.getProperty("frnoosgi") == null) {
			arguments = parseArgs(args);
			// startup builds the lock file path from this entry, so it is put in the map before
			// the startup thread is created.
			arguments.put("jarpath", getJarPath());
			Runtime.getRuntime().addShutdownHook(new Thread() {

				@Override
				public void run() {
					shutdown();
				}
			});

			// By default startup runs on a daemon thread after frstartupdelay milliseconds, or
			// 1000 if unset, and premain returns at once.
			if (System.getProperty("frstartupinline") == null) {
				Thread t = new FusionReactorThread(new Runnable() {

					@Override
					public void run() {
						startup(Long.valueOf(System.getProperty("frstartupdelay", "1000")));
					}
				});
				t.setDaemon(true);
				t.start();
			} else {
				// With frstartupinline set, startup runs with no delay and premain blocks on join
				// until it finishes. An interrupt is printed and premain then returns.
				Thread t = new FusionReactorThread(new Runnable() {

					@Override
					public void run() {
						startup(0);
					}
				});
				t.setDaemon(true);
				t.start();
				try {
					t.join();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private static void shutdown() {
		if (errorMessageHttpServer != null){
			errorMessageHttpServer.stop();
		}
		if (lockFile != null){
			lockFile.close();
		}
		shutdown = true;
	}

	/**
	 * Obtains a SHA1PRNG instance and draws one value during premain. If the algorithm is missing,
	 * that is ignored.
	 */
	private static void fixUps() {
		try {
			SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
			prng.nextLong();
		} catch (NoSuchAlgorithmException e1) {
			// ignore
		}
	}

	/**
	 * Reads the file named by fr.agent.props, or else fusionreactoragent.properties beside the
	 * jar. A missing file yields empty Properties, other read errors are printed, and the stream
	 * is closed in the finally block.
	 */
	private static Properties getAgentTransformerProperties() {

		Properties prop = new Properties();
		String property = System.getProperty("fr.agent.props");
		File agentPropLocation;
		if (property == null) {
			File jarFile = new File(getJarPath());
			agentPropLocation = new File(jarFile.getParentFile().getAbsolutePath() + File.separator
					+ "fusionreactoragent.properties");
		} else {
			agentPropLocation = new File(property);
		}
		InputStream properties = null;
		try {
			properties = new FileInputStream(agentPropLocation);
			prop.load(properties);
		} catch (FileNotFoundException fne) {
			// the properties file is optional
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
	 * Splits on commas, then on '='. Only pieces with exactly one '=' are kept, so
	 * "address=8088,debug,a=b=c" gives {address=8088}. A null string gives an empty map, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> parseArgs(String args) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		if (args == null)
			return arguments;
		String[] fullSets = args.split(",");
		for (String set : fullSets) {
			String[] split = set.split("=");
			if (split.length == 2)
				arguments.put(split[0], split[1]);
		}
		return arguments;
	}

	/**
	 * Uses the -javaagent argument when fr.useinput.args.jarpath is true and a match is found.
	 * Otherwise the path is derived from the URL of this class's own resource.
	 */
	private static String getJarPath() {
		if (Boolean.getBoolean("fr.useinput.args.jarpath")) {
			String jar = getJarFromInputArgs();
			if (jar != null)
				return jar;
		}
		String name = Agent.class.getName();
		name = name.replace('.', '/');

		String s = Agent.class.getResource("/" + name + ".class").toString();
		s = s.replace('/', File.separatorChar);
		// For jar:file:/opt/fr/fusionreactor.jar!/com/... this keeps everything through ".jar".
		// The next line then strips the jar:file: prefix, leaving /opt/fr/fusionreactor.jar.
		s = s.substring(0, s.indexOf(".jar") + 4); // remove everything after ".jar"

		s = s.substring(s.lastIndexOf("jar:file:") + 9); // remove everything up to and including "jar:file:"
		try {
			// Plus signs are escaped first so that URLDecoder keeps them as plus signs rather than
			// turning them into spaces. If UTF-8 is unsupported, only %20 is decoded.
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
				// Takes the first matching argument and cuts it right after fusionreactor.jar, so
				// -javaagent:/opt/fr/fusionreactor.jar=address=8088 yields
				// /opt/fr/fusionreactor.jar. No match, or any Throwable, gives null.
				if (inputArg.startsWith("-javaagent:") && inputArg.contains("fusionreactor.jar")) {
					// parse
					return FileUtil.correctFileSeparators(
							inputArg.substring("-javaagent:".length(),
									inputArg.indexOf("fusionreactor.jar") + ("fusionreactor.jar").length()));
				}
			}

		} catch (Throwable t) {
			return null;
		}

		return jar;
	}

	/**
	 * @return the AgentInstrumentation
	 */
	public static AgentInstrumentation getAgentInstrumentation() {
		return agentInstrumentation;
	}

	/**
	 * Waits out the delay and then, unless frnostartupchecks is set, takes fusionreactor.lock
	 * beside the jar. Only after that, and unless fr.no.framework.start is set, does it initialise
	 * FrameworkHostManager and register a hook that shuts it down.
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
		if (shutdown) // don't do anything if we have been shutdown
			return;
		if (System.getProperty("frnostartupchecks") == null) {
			File jarPath = new File(arguments.get("jarpath"));
			File instanceDirectory = jarPath.getParentFile();
			File fusionReactorLockFile = new File(instanceDirectory, "fusionreactor.lock");
			lockFile = new AgentLock(fusionReactorLockFile);
			if (!lockFile.lock()) {
				String message;
				// An existing lock file in a writable directory points to another instance.
				// Otherwise the message points to directory permissions. The message is printed
				// and served by an HttpServer, which shutdown later stops.
				if(fusionReactorLockFile.exists() && instanceDirectory.canWrite()){
					message = "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n"
							+ "Please make sure that another instance is not already running in the same folder (" + instanceDirectory.getAbsolutePath() + ")\n"
							+ "If you believe this to be an error, please delete the fusionreactor.lock in this directory.";
				} else {
					message = "FusionReactor was unable to lock the fusionreactor.lock file in this instance's folder.\n"
							+ "Please make sure that the user/process has permission to read and write in the '" + instanceDirectory.getAbsolutePath() + "' directory";
				}
				System.err.println("ERROR " + message);
				try {
					errorMessageHttpServer = new HttpServer(HttpServer.getServerPort(arguments.get("address")), message);
				} catch (Exception e) {
					// startup is being abandoned, so the error can be ignored
				}
				return;
			}
		}
		
		if (Boolean.getBoolean("fr.no.framework.start")) {
			// skip starting the framework hosts when requested
			return;
		}
		
		FrameworkHostManager.getInstance().init(arguments, Agent.class.getClassLoader(),
				pointCutClassTransformer, instrumentation);
		
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				FrameworkHostManager.getInstance().shutdown();
			}
		});

	}
	
	/**
	 * Checks whether the JVM was started to run a ColdFusion stop or status command.
	 * 
	 * @return true if start command is a stop or status check 
	 */
	private static boolean isCFStatusOrStop() {
		String startCmd = System.getProperty("sun.java.command");
		
		// Compares the whole command string exactly, so any extra argument after -stop or -status
		// does not match.
		if ("com.adobe.coldfusion.bootstrap.Bootstrap -stop".equals(startCmd) ||
				"com.adobe.coldfusion.bootstrap.Bootstrap -status".equals(startCmd)) {
			return true;
		} 
		
		return false;
	}
	
	protected static boolean isCommandBoxStatusOrStop(String startCommandProperty){
		String commandBox = ".CommandBox";
		String background = "--background=true";
		if(startCommandProperty != null && startCommandProperty.contains(commandBox) && startCommandProperty.contains(background)){
			return true;
		}
		return false;
	}

}
