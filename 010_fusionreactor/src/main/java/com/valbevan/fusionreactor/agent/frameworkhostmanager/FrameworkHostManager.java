/*
 * Starts and stops an OSGi framework host inside the agent, loaded through its own
 * JarPathClassLoader and driven wholly by reflection. init derives an instance directory from the
 * jarpath argument, makes sure conf/reactor.conf exists and gathers instance details. It then
 * points the static filter and servlet entry points at the agent loader, builds the host with a
 * registry of shared objects, and calls initialize and then startup. shutdown calls the host's
 * shutdown, getFrameworkObject reads from the static registry that each init replaces, and one
 * instance is shared through getInstance.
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

public class FrameworkHostManager
{
	private File instanceRoot;
	private Object fwh;
	private Class<?> clazz;
	private String config;
	private Map<String, String> arguments;
	private Map<String, Object> instanceInfo = new HashMap<String, Object>();
	/**
	 * Set at the very start of init, so it stays true even when init fails part way.
	 */
	private boolean initialized = false;

	private static Map<String, Object> frameworkObjectRegistry;
	private static FrameworkHostManager fwhm;


	public void init(final Map<String, String> args, ClassLoader cl, Instrumentation instrumentation, IStdRedirect stdRedirect)
	{
		try
		{
			this.initialized = true;
			// jarpath is required: a missing value throws and ends in the catch below. root keeps
			// everything up to and including its last separator, e.g. /opt/fr/inst/agent.jar gives
			// /opt/fr/inst/, and a path with no separator gives an empty root.
			this.arguments = args;
			// Argument parsing
			String root = arguments.get("jarpath").substring(0, arguments.get("jarpath").lastIndexOf(File.separatorChar) + 1);
			instanceRoot = FileUtil.createInstanceLocation(root);
			instanceInfo.put("instanceRoot", instanceRoot.getAbsolutePath());
			// Without a name argument the instance directory's own name is used.
			instanceInfo.put("instanceName", arguments.get("name") == null ? instanceRoot.getName() : arguments.get("name"));

			final String external = arguments.get("external");
			if (external != null)
			{
				instanceInfo.put("external", external);
			}

			final String fullAddress = arguments.get("address");
			if (fullAddress != null)
			{
				// Adds instance.address and instance.port entries only for the parts of the
				// address that match.
				instanceInfo.putAll(parseAddress("instance", fullAddress));
			}

			File conf = new File(instanceRoot, "conf");
			File reactorConf;

			// Creates conf and an empty reactor.conf when missing; an existing file is left as it
			// is.
			if (!conf.exists())
			{
				conf.mkdir();
				reactorConf = new File(conf, "reactor.conf");
				reactorConf.createNewFile();
			}
			else
			{
				reactorConf = new File(conf, "reactor.conf");
				if (!reactorConf.exists())
				{
					reactorConf.createNewFile();
				}
			}

			config = reactorConf.getAbsolutePath();

			// check for recovery mode.  if this file exists, we are in recovery mode.
			File runlock = new File(conf, "fr-run.lck");
			// Recovery mode is on when conf/fr-run.lck exists at this point; only its presence is
			// checked.
			instanceInfo.put("recovery", runlock.exists());

			debug("INFO FusionReactor Framework Host Manager - Initializing");
			// A second init on the same instance fails here, after instanceInfo has already been
			// updated; the exception is caught below and reported as a warning.
			if (fwh != null)
			{
				throw new RuntimeException("FusionReactor FrameworkHost is already initialized.");
			}

			frameworkObjectRegistry = new HashMap<String, Object>();

			// Loader for the OSGi core, compendium, Felix and host resources; the
			// frosgiclassloaderexclusions system property replaces its default exclusion list.
			final JarPathClassLoader loader = new JarPathClassLoader(new String[]{	"com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.core",
			                                                                        "com.valbevan.fusionreactor.resources/osgi/env/sys/org.osgi.compendium",
			                                                                        "com.valbevan.fusionreactor.resources/osgi/env/sys/org.apache.felix.main",
			                                                                        "com.valbevan.fusionreactor.resources/osgi/env/sys/fr-osgi-frameworkhost"},
			                                                                        cl, cl, System.getProperty("frosgiclassloaderexclusions", "org.apache.felix.*,javax.servlet.*,jakarta.servlet.*,org.eclipse.jetty.*"));

			TransformerUtils.excludeClassloader(loader);
			// Both static entry points get the agent loader here; before this they skip their
			// handlers.
			FusionReactorStaticFilter.init(cl);
			FusionReactorStaticServlet.init(cl);

			clazz = loader.loadClass("com.valbevan.fusionreactor.osgi.fwh.FrameworkHost");
			final Constructor<?> c = clazz.getConstructor(File.class, ClassLoader.class, Map.class);

			frameworkObjectRegistry.put("conf", new File(config).getAbsolutePath());
			frameworkObjectRegistry.put("instance_info", instanceInfo);
			frameworkObjectRegistry.put("jarpath", arguments.get("jarpath"));
			frameworkObjectRegistry.put("manifest", AgentManifestInfo.getManifestInfo());
			frameworkObjectRegistry.put("instrumentation", instrumentation);
			frameworkObjectRegistry.put("std_redirect", stdRedirect);

			// The host gets the instance root, the agent loader and the registry; initialize must
			// run before startup.
			fwh = c.newInstance(instanceRoot, cl, frameworkObjectRegistry);
			Method initialize = clazz.getMethod("initialize", (Class[]) null);
			initialize.invoke(fwh, (Object[]) null);
			Method startup = clazz.getMethod("startup", (Class[]) null);
			startup.invoke(fwh, (Object[]) null);

			debug("INFO FusionReactor Framework Host Manager - Initialized");

		}
		catch (Exception e)
		{
			// Any Exception is reported on both stderr and stdout and then swallowed, so the agent
			// keeps running without the framework.
			System.err.println("Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e.getMessage());
			System.out.println("Warning:  Could not initialize the framework - FusionReactor may be unavailable: " + e.getMessage());
			e.printStackTrace();
		}

	}

	private Map<String, String> parseAddress(String prefix, String fullAddress)
	{
		Map<String, String> address = new HashMap<String, String>();

		String[] split = fullAddress.trim().split(":");

		String ipPattern = "^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$";
		String portPattern = "^0*(?:6553[0-5]|655[0-2][0-9]|65[0-4][0-9]{2}|6[0-4][0-9]{3}|[1-5][0-9]{4}|[1-9][0-9]{1,3}|[0-9])$";

		for (String s : split)
		{
			if (s.trim().matches(ipPattern))
			{
				address.put(prefix + ".address", s.trim());
			}
			else if (s.trim().matches(portPattern))
			{
				address.put(prefix + ".port", s.trim());
			}
		}
		return address;
	}

	public void shutdown()
	{

		// Does nothing unless init got as far as loading the host class.
		if (clazz != null)
		{
			final long startNano = System.nanoTime();
			try
			{
				Method shutdown = clazz.getMethod("shutdown", (Class[]) null);
				shutdown.invoke(fwh, (Object[]) null);
				// Cleared only after a clean shutdown; on any caught error both references remain.
				fwh = null;
				clazz = null;

			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Snapshot builds print the elapsed time whether or not shutdown succeeded, e.g.
				// 2500000 ns shows as 2.5 ms.
				final boolean snapshot = AgentManifestInfo.isSnapshot();
				if (snapshot)
				{
					final long nanoSec = System.nanoTime() - startNano;
					System.out.println("FusionReactor Shutdown took: " + nanoSec + " ns; " + nanoSec / 1e6 + " ms");
				}
			}
		}
	}

	public Object getFrameworkObject(String object)
	{
		// Returns null before any init has built the registry, or for an unknown key.
		if (frameworkObjectRegistry != null)
		{
			return frameworkObjectRegistry.get(object);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the FrameworkHost manager
	 *
	 * @return FrameworkHostManager
	 */
	public static synchronized FrameworkHostManager getInstance()
	{
		// Created lazily on the first call; the method is synchronized so concurrent first calls
		// get the same instance.
		if (fwhm == null)
		{
			fwhm = new FrameworkHostManager();
		}
		return fwhm;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void debug(final String message)
	{
		if (FusionLoggerServiceHook.FR_DEBUG)
		{
			System.out.println(message);
		}
	}
}
