/*
 * Sets up and controls the agent's framework host. init works out an instance directory from the
 * jar path, makes sure conf/reactor.conf exists and records details about the instance. It then
 * loads a FrameworkHost class through a JarPathClassLoader over four bundled resource paths and
 * constructs, initializes and starts it by reflection. The static frameworkObjectRegistry gives
 * the host shared objects such as the config path, instance info, manifest and Instrumentation,
 * and getFrameworkObject reads them back. getInstance returns the single process-wide manager, and
 * shutdown calls the host's shutdown and clears the references. Any failure inside init is printed
 * to both output streams rather than thrown.
 */
package com.valbevan.fusionreactor.agent.frameworkhostmanager;

import com.valbevan.fusionreactor.agent.classloader.JarPathClassLoader;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticFilter;
import com.valbevan.fusionreactor.agent.filter.FusionReactorStaticServlet;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.utils.AgentManifestInfo;
import com.valbevan.fusionreactor.agent.utils.FileUtil;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FrameworkHostManager {
	
	/**
	 * Returned by FileUtil.createInstanceLocation for the jar's directory; conf is created beneath
	 * it.
	 */
	private File instanceRoot;
	/**
	 * The host instance. It is non-null once init has constructed one, and shutdown clears it on
	 * success.
	 */
	private Object fwh;
	/**
	 * FrameworkHost class from the dedicated loader. shutdown uses it to look up the shutdown
	 * method and does nothing while it is null.
	 */
	private Class<?> clazz;
	/**
	 * Absolute path of conf/reactor.conf.
	 */
	private String config;
	private Map<String, String> arguments;
	/**
	 * Handed to the host by reference under instance_info. It holds the root, the name, the
	 * recovery flag and any external or address entries.
	 */
	private Map<String, Object> instanceInfo = new HashMap<String, Object>();
	/**
	 * Set first in init, before anything can fail, so it reads true even when initialization
	 * threw.
	 */
	private boolean initialized = false;
	/**
	 * Static, so it is shared by every manager; each init replaces it.
	 */
	private static Map<String, Object> frameworkObjectRegistry;
	private static FrameworkHostManager fwhm;
	
	/**
	 * Expects args to contain jarpath; without it, a NullPointerException is thrown and then
	 * reported by the catch below. pointCutTransformer may be null.
	 */
	public void init(Map<String, String> args, ClassLoader cl, PointCutTransformer pointCutTransformer, Instrumentation instrumentation) {
		try {
			initialized = true;
			this.arguments = args;
			File conf;
			File reactorConf;
			
			// Keeps everything up to and including the last separator. On a system using '/',
			// /opt/agent/lib/agent.jar gives /opt/agent/lib/.
			String root = this.arguments.get("jarpath").substring(0, this.arguments.get("jarpath").lastIndexOf(File.separatorChar) + 1);
			this.instanceRoot = FileUtil.createInstanceLocation(root);
			this.instanceInfo.put("instanceRoot", this.instanceRoot.getAbsolutePath());
			// Uses the name argument when given, otherwise the instance directory's own name.
			this.instanceInfo.put("instanceName", this.arguments.get("name") == null ? this.instanceRoot.getName() : this.arguments.get("name"));

			String external = this.arguments.get("external");
			if (external != null) {
				this.instanceInfo.put("external", external);
			}

			String fullAddress = this.arguments.get("address");
			if (fullAddress != null) {
				this.instanceInfo.putAll(parseAddress("instance", fullAddress));
			}

			conf = new File(this.instanceRoot, "conf");

			// Both branches end with reactor.conf in place, creating the conf directory and an
			// empty file as needed.
			if(!conf.exists()){
				conf.mkdir();
				reactorConf = new File(conf, "reactor.conf");
				reactorConf.createNewFile();
			}
			else{					
				reactorConf = new File(conf, "reactor.conf");
				if(! reactorConf.exists())
					reactorConf.createNewFile();
			}

			this.config = reactorConf.getAbsolutePath();
			
			// A fr-run.lck file already present in conf is reported to the host as recovery=true.
			File runlock = new File(conf, "fr-run.lck");
			this.instanceInfo.put("recovery",runlock.exists());
			 
			debug("INFO FusionReactor Framework Host Manager - Initializing");

			// This check comes after the instance setup above, so a second init still overwrites
			// arguments and instanceInfo before throwing here.
			if(fwh != null){
				throw new RuntimeException("FusionReactor FrameworkHost is already initialized.");
			}

			frameworkObjectRegistry = new HashMap<String, Object>();
			JarPathClassLoader loader;
			Method initialize;
			Method startup;
			Constructor<?> c;
			// The last argument is a list of package patterns, which the
			// frosgiclassloaderexclusions system property can override. Its default covers the
			// Felix, servlet and Jetty packages.
			loader = new JarPathClassLoader(new String[]{
							"com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.core",
							"com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.compendium",
							"com.valbevan.fusionreactor.resources/osgi/env/sys/org.apache.felix.main",
							"com.valbevan.fusionreactor.resources/osgi/env/sys/fr-osgi-frameworkhost"}, cl, cl, System.getProperty("frosgiclassloaderexclusions", "org.apache.felix.*,javax.servlet.*,org.eclipse.jetty.*"));
			// Registers the host's loader with the transformer's excluded loaders; skipped when no
			// transformer is given.
			if(pointCutTransformer != null){	
				pointCutTransformer.addExcludedClassLoader(loader);
			}
			// The static filter and servlet receive cl as their agent loader here, during host
			// setup.
			FusionReactorStaticFilter.init(cl);
			FusionReactorStaticServlet.init(cl);

			this.clazz = loader.loadClass("com.valbevan.fusionreactor.osgi.fwh.FrameworkHost");
			// The host must provide a public constructor taking the instance root, the agent
			// loader and the registry map.
			c = this.clazz.getConstructor(File.class, ClassLoader.class, Map.class);
			
			frameworkObjectRegistry.put("conf", new File(this.config).getAbsolutePath());
			frameworkObjectRegistry.put("instance_info", this.instanceInfo);
			frameworkObjectRegistry.put("jarpath", this.arguments.get("jarpath"));
			frameworkObjectRegistry.put("manifest",AgentManifestInfo.getManifestInfo());
			frameworkObjectRegistry.put("instrumentation", instrumentation);
			
			
			// Every registry entry is already in place when the constructor runs.
			this.fwh = c.newInstance(this.instanceRoot, cl, frameworkObjectRegistry);

			// initialize runs before startup. If either throws, fwh stays set, so any later init
			// call fails with the already-initialized error.
			initialize = this.clazz.getMethod("initialize");
			initialize.invoke(this.fwh);

			startup = this.clazz.getMethod("startup");
			startup.invoke(this.fwh);
			debug("INFO FusionReactor Framework Host Manager - Initialized");
		}
		
		catch(Exception e){
			// The warning goes to both error and standard output. The exception is not rethrown,
			// so the agent keeps running without a host.
			System.err.println("Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e.getMessage());
			System.out.println("Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private Map<String,String> parseAddress(String prefix, String fullAddress) {
		Map<String, String> address = new HashMap<String, String>();
		String[] split = fullAddress.trim().split(":");
		String ipPattern = "^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$";
		String portPattern = "^0*(?:6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[0-9])$";

		for (String s : split) {
			if (s.trim().matches(ipPattern)) {
				address.put(prefix + ".address", s.trim());
			} else if(s.trim().matches(portPattern)) {
				address.put(prefix + ".port", s.trim());
			}
		}

		return address;
	}


	/**
	 * Does nothing until init has loaded the host class. On success it clears fwh and clazz, so
	 * init can run again. If an exception is printed, both stay set.
	 */
	public void shutdown(){
		Method shutdown;
		if(this.clazz != null){
			try {
				shutdown = this.clazz.getMethod("shutdown");
				shutdown.invoke(this.fwh);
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
	 * Returns null before any init has created the registry, and for unknown keys.
	 */
	public Object getFrameworkObject(String object){
		if(frameworkObjectRegistry != null){
			return frameworkObjectRegistry.get(object);
		}

		return null;
	}	
	

	/**
	 * Lazy singleton whose creation is synchronized; init itself is not synchronized.
	 */
	public static synchronized FrameworkHostManager getInstance(){
		if(fwhm == null){
			fwhm = new FrameworkHostManager();
		}
		return fwhm;
	}

	/**
	 * True once init has been entered, whether or not the host actually started.
	 */
	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Writes to standard output only when the _FR_DEBUG system property is set.
	 */
	public void debug(String message) {
		if (System.getProperty("_FR_DEBUG") != null) {
			System.out.println(message);
		}
	}
}
