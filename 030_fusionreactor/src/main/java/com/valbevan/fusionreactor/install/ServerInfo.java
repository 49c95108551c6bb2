/*
 * Works out which kind of Java application server is installed in a home directory and gathers,
 * for each of its server instances, the default web descriptor, shared and native library folders,
 * Windows service name and start/stop commands. A constructor canonicalizes the home path and
 * calls init, which dispatches on the id to one per-product init method; that method sets name and
 * instanceHome and fills the instances array from files it finds on disk. Several of those methods
 * overwrite the id they were given: initJRun4 from the parent folder name or a web.xml display
 * name, and reviseCFServerType from the banner in readme.html. init then sorts the instances. The
 * public setters change fields afterwards without re-running any detection.
 */
package com.valbevan.fusionreactor.install;

import com.valbevan.fusionreactor.imi.ILogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerInfo
		implements Comparable
{
	/**
	 * Accepts a child entry only when it is a directory holding SERVER-INF/default-web.xml; the
	 * ColdFusion, JRun and custom-instance scans use it to tell server instance folders from other
	 * subdirectories.
	 */
	final class InstanceFilter
			implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			File instanceDir = new File(dir, name);

			if (instanceDir.isDirectory())
			{
				File srvInf = new File(instanceDir, "SERVER-INF/default-web.xml");

				if (srvInf.exists())
				{
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Accepts a child directory if any of seven known web.xml locations exists inside it;
	 * initJBoss later probes the same paths, in a different order, to choose the descriptor.
	 */
	final class JBossInstanceFilter
			implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			File instanceDir = new File(dir, name);

			if (instanceDir.isDirectory())
			{
				File f1 = new File(instanceDir, "deploy/jbossweb-tomcat50.sar/web.xml");
				File f2 = new File(instanceDir, "deploy/jbossweb-tomcat50.sar/conf/web.xml");
				File f3 = new File(instanceDir, "deploy/jbossweb-tomcat55.sar/conf/web.xml");
				File f4 = new File(instanceDir, "deploy/jboss-web.deployer/conf/web.xml");
				File f5 = new File(instanceDir, "deployers/jbossweb.deployer/conf/web.xml");
				File f6 = new File(instanceDir, "deployers/jbossweb.deployer/web.xml");
				File f7 = new File(instanceDir, "deploy/jbossweb.sar/web.xml");

				if (f1.exists() || f2.exists() || f3.exists() || f4.exists()
						|| f5.exists() || f6.exists() || f7.exists())
				{
					return true;
				}
			}

			return false;
		}
	}

	public static final int ID_CFMX6 = 0;

	public static final int ID_CFMX7 = 1;

	public static final int ID_CFMX8 = 2;

	public static final int ID_JRUN4 = 3;

	public static final int ID_FDS2_JRUN = 4;

	public static final int ID_FLEXJRUN = 5;

	public static final int ID_TOMCAT = 6;

	public static final int ID_JBOSS = 7;

	public static final int ID_LCDS = 8;

	public static final int ID_JETTY = 9;

	public static final int ID_RAILO = 10;

	public static final int ID_SERVLETEXEC = 11;

	public static final int ID_OPENBD = 12;

	public static final int ID_CFMX9 = 13;

	public static final String NAME_CFMX6 = "Macromedia ColdFusion MX 6";

	public static final String NAME_CFMX7 = "Macromedia ColdFusion MX 7";

	public static final String NAME_CFMX8 = "Adobe ColdFusion 8";

	public static final String NAME_CFMX9 = "Adobe ColdFusion 9";

	public static final String NAME_FDS2_JRUN = "Flex Data Services 2.0";

	public static final String NAME_FLEXJRUN = "Macromedia Integrated Flex 1.5 Server";

	public static final String NAME_GERONIMO = "Apache Geronimo";

	public static final String NAME_JBOSS = "JBoss";

	public static final String NAME_JETTY = "Jetty";

	public static final String NAME_JRUN4 = "Macromedia JRun 4";

	public static final String NAME_LCDS = "Adobe LiveCycle Data Services";

	public static final String NAME_RAILO = "Railo";

	public static final String NAME_SERVLETEXEC = "New Atlanta ServletExec";

	public static final String NAME_TOMCAT = "Apache Tomcat";

	public static final String NAME_OPENBD = "Open BlueDragon";

	/**
	 * The position of each name equals its ID constant, e.g. index 6 is NAME_TOMCAT and ID_TOMCAT
	 * is 6, so SUPPORTED_SERVERS[id] gives the display name.
	 */
	public static String[] SUPPORTED_SERVERS = { NAME_CFMX6, NAME_CFMX7,
			NAME_CFMX8, NAME_JRUN4, NAME_FDS2_JRUN, NAME_FLEXJRUN,
			NAME_TOMCAT, NAME_JBOSS, NAME_LCDS, NAME_JETTY, NAME_RAILO,
			NAME_SERVLETEXEC, NAME_OPENBD, NAME_CFMX9 };

	public static String[] SERVER_20_UPDATE = { NAME_CFMX6, NAME_CFMX7,
			NAME_CFMX8, NAME_JRUN4, NAME_FDS2_JRUN, NAME_FLEXJRUN,
			NAME_TOMCAT, NAME_JBOSS, NAME_LCDS, NAME_JETTY, NAME_RAILO,
			NAME_SERVLETEXEC, NAME_OPENBD, NAME_CFMX9 };

	/**
	 * Both OS flags are worked out once, when the class loads, from a lower-cased os.name prefix;
	 * every init method reads them to choose service names, native library folders and commands.
	 */
	private static boolean isWindows = System.getProperty("os.name")
			.toLowerCase().startsWith("win");

	private static boolean isMacOS = System.getProperty("os.name")
			.toLowerCase().startsWith("mac");

	private String home;

	private int id;

	private String instanceHome;

	/**
	 * Stays null until an init method finds at least one instance; getInstance, the setters,
	 * sortInstances and toString all check for null first.
	 */
	private InstanceInfo[] instances = null;

	private String name;

	private String startCommand;

	private String stopCommand;

	private ILogger logger;

	/**
	 * Leaves every field unset and runs no detection; the caller fills the object through the
	 * setters.
	 */
	public ServerInfo()
	{
	}

	/**
	 * If the canonical path cannot be resolved the error is logged and home stays unset, but init
	 * still runs. Detection must come after home is set, because every init method builds its
	 * paths from it.
	 */
	public ServerInfo(int id, File home, ILogger logger)
	{
		this.id = id;
		this.logger = logger;

		try
		{
			this.home = normalize(home.getCanonicalPath());
		}
		catch (Exception e)
		{
			logger.logSevere(e);
		}

		init();
	}

	public ServerInfo(int id, String home, ILogger logger)
	{
		this.id = id;
		this.logger = logger;

		try
		{
			this.home = normalize(new File(home).getCanonicalPath());
		}
		catch (Exception e)
		{
			logger.logSevere(e);
		}

		init();
	}

	/**
	 * Adds extra JRun-style instances from the directory named by the fusionreactor.jrun.servers
	 * system property. Only its subdirectories that pass InstanceFilter count. Each one's native
	 * library folder comes from the server home, not from the custom directory.
	 */
	private void addCustomInstances()
	{
		String moreServers = System.getProperty("fusionreactor.jrun.servers");

		if (moreServers != null)
		{
			File srvRootDir = new File(moreServers);

			if (srvRootDir.isDirectory())
			{
				Vector moreInstances = new Vector();
				String[] iName = srvRootDir.list(new InstanceFilter());

				if (iName != null && iName.length > 0)
				{
					for (int n = 0; n < iName.length; n++)
					{
						InstanceInfo instInfo = new InstanceInfo(iName[n],
								moreServers + File.separator + iName[n]);

						instInfo.setDefaultWebDescriptor(moreServers + "/"
								+ iName[n] + "/SERVER-INF/default-web.xml");
						instInfo.setSharedLibFolder(moreServers + "/"
								+ iName[n] + "/SERVER-INF/lib");

						setNativeLibFolder(instInfo, home);

						// Only the custom entries are checked against each other with contains;
						// the instances already found are appended below without that check.
						if (!moreInstances.contains(instInfo))
						{
							moreInstances.add(instInfo);
						}
					}
				}

				if (instances != null)
				{
					for (int i = 0; i < instances.length; i++)
					{
						moreInstances.add(instances[i]);
					}
				}

				// Custom instances come first in the new array, but init sorts the array
				// afterwards, so this order does not last.
				instances = (InstanceInfo[]) moreInstances
						.toArray(new InstanceInfo[moreInstances.size()]);
			}
		}
	}

	/**
	 * Orders by display name only, so two servers of the same product at different homes compare
	 * as equal here even though equals tells them apart.
	 */
	public int compareTo(Object o)
	{
		ServerInfo that = (ServerInfo) o;

		return name.compareTo(that.getName());
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null || obj.getClass() != this.getClass())
		{
			return false;
		}

		ServerInfo si = (ServerInfo) obj;

		// Home is compared case-insensitively, so "/Opt/CF" and "/opt/cf" match as long as id and
		// name are equal too.
		return name.equals(si.getName()) && id == si.getId()
				&& home.toLowerCase().equals(si.getHome().toLowerCase());
	}

	public String getHome()
	{
		return home;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Returns the first instance whose name matches exactly, case included, or null when nothing
	 * matches or no instances were found.
	 */
	public InstanceInfo getInstance(String name)
	{
		if (instances != null)
		{
			for (int n = 0; n < instances.length; n++)
			{
				if (name.compareTo(instances[n].getName()) == 0)
				{
					return instances[n];
				}
			}
		}

		return null;
	}

	public String getInstanceHome()
	{
		return instanceHome;
	}

	public InstanceInfo[] getInstances()
	{
		return instances;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Maps the id to a lower-case key, e.g. ID_TOMCAT (6) gives "tomcat"; any id outside the
	 * constants gives an empty string.
	 */
	public String getShortName()
	{
		switch (id)
		{
			case ID_CFMX6:

				return "cfmx";

			case ID_CFMX7:

				return "cfmx7";

			case ID_CFMX8:

				return "cfmx8";

			case ID_CFMX9:

				return "cfmx9";

			case ID_JRUN4:

				return "jrun4";

			case ID_FDS2_JRUN:

				return "fds2";

			case ID_FLEXJRUN:

				return "flex";

			case ID_TOMCAT:

				return "tomcat";

			case ID_JBOSS:

				return "jboss";

			case ID_LCDS:

				return "lcds";

			case ID_JETTY:

				return "jetty";

			case ID_RAILO:

				return "railo";

			case ID_SERVLETEXEC:

				return "servletexec";

			case ID_OPENBD:

				return "openbd";

			default:

				return "";
		}
	}

	public String getStartCommand()
	{
		return startCommand;
	}

	public String getStopCommand()
	{
		return stopCommand;
	}

	/**
	 * For example, name "Apache Tomcat" and home "/opt/tomcat" give "Apache Tomcat [/opt/tomcat]".
	 */
	public String getUniqueName()
	{
		return name + " [" + home + "]";
	}

	/**
	 * Returns the text of the first display-name element in a web.xml. On any failure, including a
	 * file with no such element, it prints a message to standard error and returns an empty
	 * string.
	 */
	private String getWebAppDisplayName(File desc)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();

			DocumentBuilder builder = factory.newDocumentBuilder();

			// Each external entity, such as a DTD, resolves to an empty stream, so parsing does
			// not try to load it from disk or the network.
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId,
						String systemId)
						throws SAXException, IOException
				{
					// Don't resolve this input source

					return new InputSource(new ByteArrayInputStream(new byte[0]));
				}
			});

			Document doc = builder.parse(desc);

			NodeList matchingNodes = doc.getElementsByTagName("display-name");

			// Takes the first child of the first display-name element, which holds the element's
			// text.
			Node node = matchingNodes.item(0).getChildNodes().item(0);

			return node.getNodeValue();
		}
		catch (Exception ex)
		{
			System.err.println("Could not read web application display name in descriptor " + desc +
					": " + ex.getMessage());
		}

		return "";
	}

	public int getColdFusionVersion(File rootDir)
	{
		return -1;
	}

	/**
	 * Uses the usual seed-7, multiplier-31 scheme over id, name and home, with a null name or home
	 * adding 0.
	 */
	public int hashCode()
	{
		int hash = 7;

		hash = 31 * hash + id;
		hash = 31 * hash + (null == name ? 0 : name.hashCode());
		hash = 31 * hash + (null == home ? 0 : home.hashCode());

		return hash;
	}

	/**
	 * The order matters: the per-product method must set home-derived fields and instances first,
	 * the ColdFusion banner check may then change id and name, and sorting comes last so any
	 * custom instances added during detection are sorted too. An id that matches no case leaves
	 * name, instanceHome and instances unset.
	 */
	private void init()
	{
		switch (id)
		{
			case ID_CFMX6:
			{
				initCFMX6();

				break;
			}
			case ID_CFMX7:
			{
				initCFMX7();

				break;
			}
			case ID_CFMX8:
			{
				initCFMX8();

				break;
			}
			case ID_JRUN4:
			{
				name = NAME_JRUN4;
				initJRun4();
				break;
			}
			case ID_FDS2_JRUN:
			{
				name = NAME_FDS2_JRUN;
				initJRun4();
				break;
			}
			case ID_FLEXJRUN:
			{
				name = NAME_FLEXJRUN;
				initJRun4();
				break;
			}
			case ID_TOMCAT:
			{
				initTomcat();
				break;
			}
			case ID_JBOSS:
			{
				initJBoss();
				break;
			}
			case ID_LCDS:
			{
				name = NAME_LCDS;
				initJRun4();
				break;
			}
			case ID_JETTY:
			{
				initJetty();
				break;
			}
			case ID_RAILO:
			{
				initRailo();
				break;
			}
			case ID_SERVLETEXEC:
			{
				initServletExec();
				break;
			}
			case ID_OPENBD:
			{
				initOpenBD();
				break;
			}
			case ID_CFMX9:
			{
				initCFMX9();
				break;
			}
		}

		reviseCFServerType();

		sortInstances();
	}

	/**
	 * Lets the readme banner decide between ColdFusion 7, 8 and 9, whichever of the three ids was
	 * passed in. For example, id ID_CFMX7 with a readme line containing "Welcome to Adobe
	 * ColdFusion 9" ends with id 13 and NAME_CFMX9. Instances already built keep the paths and
	 * service name from the first init method.
	 */
	private void reviseCFServerType()
	{
		try
		{
			if (id == ID_CFMX7 || id == ID_CFMX8 || id == ID_CFMX9)
			{
				File f = new File(home, "readme.html");

				if (f.canRead())
				{
					BufferedReader in = new BufferedReader(new FileReader(f));

					// Only the first ten lines are searched, and the first banner found wins; any
					// exception while reading is swallowed by the catch below, leaving id and name
					// as they were.
					for (int i = 0; i < 10; i++)
					{
						String str = in.readLine();

						if (str.indexOf("Welcome to Macromedia ColdFusion MX 7") != -1)
						{
							id = ID_CFMX7;
							name = NAME_CFMX7;

							break;
						}
						else if (str.indexOf("Welcome to Adobe ColdFusion 8") != -1)
						{
							id = ID_CFMX8;
							name = NAME_CFMX8;

							break;
						}
						else if (str.indexOf("Welcome to Adobe ColdFusion 9") != -1)
						{
							id = ID_CFMX9;
							name = NAME_CFMX9;

							break;
						}
					}

					in.close();
				}
			}
		}
		catch (Exception ex)
		{
		} // Just ignore
	}

	/**
	 * Instances are the InstanceFilter-approved folders under home/runtime/servers. A missing
	 * folder leaves instances null, while a folder with no matching entries gives an empty array.
	 */
	private void initCFMX6()
	{
		name = NAME_CFMX6;
		instanceHome = normalize(home + "/runtime/servers");

		String[] instanceName = new File(instanceHome).list(new InstanceFilter());

		if (instanceName != null)
		{
			instances = new InstanceInfo[instanceName.length];

			for (int n = 0; n < instanceName.length; n++)
			{
				// Every instance gets the same home/wwwroot folder, whatever its name.
				instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
				instances[n].setDefaultWebDescriptor(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/default-web.xml");

				instances[n].setSharedLibFolder(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/lib");

				instances[n].setNativeLibFolder(home + "/lib");

				// Windows installs are identified by a service name; other systems instead get the
				// shared stop script from the server's bin folder.
				if (isWindows)
				{
					instances[n].setServiceName("ColdFusion MX Application Server");
				}
				else
				{
					instances[n].setStartCommand(null);
					instances[n].setStopCommand(home + "/bin/coldfusion stop");
				}
			}
		}
	}

	/**
	 * Same layout as ColdFusion 6; only the name and the Windows service name differ.
	 */
	private void initCFMX7()
	{
		name = NAME_CFMX7;
		instanceHome = normalize(home + "/runtime/servers");

		String[] instanceName = new File(instanceHome).list(new InstanceFilter());

		if (instanceName != null)
		{
			instances = new InstanceInfo[instanceName.length];

			for (int n = 0; n < instanceName.length; n++)
			{
				instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
				instances[n].setDefaultWebDescriptor(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/default-web.xml");

				instances[n].setSharedLibFolder(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/lib");

				instances[n].setNativeLibFolder(home + "/lib");

				if (isWindows)
				{
					instances[n].setServiceName("ColdFusion MX 7 Application Server");
				}
				else
				{
					instances[n].setStartCommand(null);
					instances[n].setStopCommand(home + "/bin/coldfusion stop");
				}
			}
		}
	}

	private void initCFMX8()
	{
		name = NAME_CFMX8;
		instanceHome = normalize(home + "/runtime/servers");

		String[] instanceName = new File(instanceHome).list(new InstanceFilter());

		if (instanceName != null)
		{
			instances = new InstanceInfo[instanceName.length];

			for (int n = 0; n < instanceName.length; n++)
			{
				instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
				instances[n].setDefaultWebDescriptor(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/default-web.xml");

				instances[n].setSharedLibFolder(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/lib");

				instances[n].setNativeLibFolder(home + "/lib");

				if (isWindows)
				{
					instances[n].setServiceName("ColdFusion 8 Application Server");
				}
				else
				{
					instances[n].setStartCommand(null);
					instances[n].setStopCommand(home + "/bin/coldfusion stop");
				}

				// On macOS the native library folder set above is replaced with runtime/bin.
				if (isMacOS)
				{
					instances[n].setNativeLibFolder(home + "/runtime/bin");
				}
			}
		}
	}

	private void initCFMX9()
	{
		name = NAME_CFMX9;
		instanceHome = normalize(home + "/runtime/servers");

		String[] instanceName = new File(instanceHome).list(new InstanceFilter());

		if (instanceName != null)
		{
			instances = new InstanceInfo[instanceName.length];

			for (int n = 0; n < instanceName.length; n++)
			{
				instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
				instances[n].setDefaultWebDescriptor(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/default-web.xml");

				instances[n].setSharedLibFolder(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/lib");

				instances[n].setNativeLibFolder(home + "/lib");

				// On Windows and macOS the native library folder becomes runtime/bin; on other
				// systems it stays home/lib.
				if (isWindows)
				{
					instances[n].setServiceName("ColdFusion 9 Application Server");
					instances[n].setNativeLibFolder(home + "/runtime/bin");
				}
				else
				{
					instances[n].setStartCommand(null);
					instances[n].setStopCommand(home + "/bin/coldfusion stop");
				}

				if (isMacOS)
				{
					instances[n].setNativeLibFolder(home + "/runtime/bin");
				}
			}
		}
	}

	/**
	 * Each folder under home/server that passes JBossInstanceFilter becomes an instance rooted at
	 * that folder. Unlike the ColdFusion scans, an empty listing leaves instances null.
	 */
	private void initJBoss()
	{
		name = NAME_JBOSS;
		instanceHome = normalize(home + "/server");

		String[] instanceName = new File(instanceHome).list(new JBossInstanceFilter());

		if (instanceName != null && instanceName.length > 0)
		{
			instances = new InstanceInfo[instanceName.length];

			for (int n = 0; n < instanceName.length; n++)
			{
				File instanceDir = new File(instanceHome, instanceName[n]);

				instances[n] = new InstanceInfo(instanceName[n], instanceDir);

				instances[n].setStartCommand(null);
				instances[n].setStopCommand(null);

				// Probes descriptor locations in a fixed order and keeps the first one that
				// exists.
				File wd = new File(instanceDir, "/deploy/jbossweb-tomcat50.sar/conf/web.xml");

				if (!wd.exists())
				{
					wd = new File(instanceDir, "/deploy/jbossweb-tomcat50.sar/web.xml");
				}

				if (!wd.exists())
				{
					wd = new File(instanceDir, "/deploy/jbossweb-tomcat55.sar/conf/web.xml");
				}

				if (!wd.exists())
				{
					wd = new File(instanceDir, "/deploy/jboss-web.deployer/conf/web.xml");
				}

				if (!wd.exists())
				{
					wd = new File(instanceDir, "deployers/jbossweb.deployer/conf/web.xml");
				}

				instances[n].setSharedLibFolder(instanceHome + "/" + instanceName[n] + "/lib");

				// When none of the first five locations exists, the two remaining layouts are
				// tried and the shared library folder switches to home/common/lib. For example, an
				// instance with only deploy/jbossweb.sar/web.xml ends with that descriptor and
				// home/common/lib.
				if (!wd.exists())
				{
					wd = new File(instanceDir, "deployers/jbossweb.deployer/web.xml");

					if (!wd.exists())
					{
						wd = new File(instanceDir, "deploy/jbossweb.sar/web.xml");
					}

					// These layouts use the shared library folder of the server home
					instances[n].setSharedLibFolder(normalize(home + "/common/lib"));
				}

				instances[n].setDefaultWebDescriptor(wd.getAbsolutePath());

				instances[n].setNativeLibFolder(home + "/bin");
			}
		}
	}

	/**
	 * Builds one "default" instance when etc/webdefault.xml is readable and there is no
	 * webroot_cfmlapps folder. initOpenBD requires that same folder, so these two checks cannot
	 * both pass for one home.
	 */
	private void initJetty()
	{
		id = ID_JETTY;
		name = NAME_JETTY;
		instanceHome = home;
		instanceHome = instanceHome.replace('\\', '/');

		if (new File(instanceHome, "etc/webdefault.xml").canRead())
		{
			if (!new File(instanceHome, "webroot_cfmlapps").isDirectory())
			{
				instances = new InstanceInfo[1];
				instances[0] = new InstanceInfo("default", instanceHome + "/webapps");

				instances[0].setDefaultWebDescriptor(instanceHome + "/etc/webdefault.xml");
				instances[0].setNativeLibFolder(instanceHome);

				// ext is preferred over lib/ext; if neither exists, no shared library folder is
				// set.
				if (new File(instanceHome, "ext").isDirectory())
				{
					instances[0].setSharedLibFolder(instanceHome + "/ext");
				}
				else if (new File(instanceHome, "lib/ext").isDirectory())
				{
					instances[0].setSharedLibFolder(instanceHome + "/lib/ext");
				}

				if (isWindows)
				{
					instances[0].setStartCommand(null);
					instances[0].setStopCommand(null);
				}
				else
				{
					instances[0].setStartCommand(null);
					instances[0].setStopCommand(null);
				}
			}
		}
	}

	/**
	 * Finds the servers folder: home/servers first, otherwise home/jrun4/servers, with a doubled
	 * "jrun4/jrun4/" segment collapsed to one.
	 */
	private void initJRun4()
	{
		instanceHome = normalize(home + "/servers");

		if (!new File(instanceHome).isDirectory())
		{
			instanceHome = normalize(home + "/jrun4/servers");
			instanceHome = instanceHome.replaceAll("jrun4/jrun4/", "jrun4/");
		}

		File d1 = new File(instanceHome, "default/flex");
		File d2 = new File(home).getParentFile();

		// A default/flex folder marks a Flex-based bundle. The parent folder name "fds2" or "flex"
		// picks that product; otherwise the display name in default/flex/WEB-INF/web.xml may mark
		// LiveCycle Data Services. The "fes2" name is only tested after that display-name check.
		if (d1 != null && d1.isDirectory()
				&& d2 != null && d2.isDirectory())
		{
			if (d2.getName().compareToIgnoreCase("fds2") == 0)
			{
				name = NAME_FDS2_JRUN;
				id = ID_FDS2_JRUN;
			}
			else if (d2.getName().compareToIgnoreCase("flex") == 0)
			{
				name = NAME_FLEXJRUN;
				id = ID_FLEXJRUN;
			}
			else if (getWebAppDisplayName(new File(d1, "WEB-INF/web.xml"))
					.compareToIgnoreCase("LiveCycle Data Services") == 0)
			{
				name = NAME_LCDS;
				id = ID_LCDS;
			}
			else if (d2.getName().compareToIgnoreCase("fes2") == 0)
			{
				// No instance details are returned for an FES2 installation

				return;
			}
		}

		// Instance folders are joined with File.separator and are not normalized, so on Windows
		// they contain a backslash while the descriptor and library paths below use forward
		// slashes.
		String[] instanceName = new File(instanceHome).list(new InstanceFilter());

		if (instanceName != null && instanceName.length > 0)
		{
			instances = new InstanceInfo[instanceName.length];

			for (int n = 0; n < instanceName.length; n++)
			{
				instances[n] = new InstanceInfo(instanceName[n],
						instanceHome + File.separator + instanceName[n]);

				instances[n].setDefaultWebDescriptor(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/default-web.xml");

				instances[n].setSharedLibFolder(instanceHome + "/" +
						instanceName[n] + "/SERVER-INF/lib");

				setNativeLibFolder(instances[n], home);

				// Only a plain JRun 4 server gets a per-instance stop command, e.g. instance
				// "default" gives home + "/bin/jrun stop default"; the Flex, FDS2 and LCDS
				// variants get none.
				if (name.equals(NAME_JRUN4))
				{
					instances[n].setStartCommand(null);
					instances[n].setStopCommand(home + "/bin/jrun stop " + instanceName[n]);
				}
				else
				{
					instances[n].setStartCommand(null);
					instances[n].setStopCommand(null);
				}
			}
		}

		// Runs after the built-in scan so that custom instances can be merged with it; an FES2
		// install returns early and skips this step.
		addCustomInstances();
	}

	/**
	 * Builds one "default" instance only when etc/webdefault.xml is readable and the
	 * webroot_cfmlapps folder exists; otherwise instances stays null.
	 */
	private void initOpenBD()
	{
		id = ID_OPENBD;
		name = NAME_OPENBD;

		instanceHome = home;
		instanceHome = instanceHome.replace('\\', '/');

		if (new File(instanceHome, "etc/webdefault.xml").canRead())
		{
			if (new File(instanceHome, "webroot_cfmlapps").isDirectory())
			{
				instances = new InstanceInfo[1];
				instances[0] = new InstanceInfo("default", instanceHome + "/webapps");

				instances[0].setDefaultWebDescriptor(instanceHome + "/etc/webdefault.xml");
				instances[0].setSharedLibFolder(instanceHome + "/lib/ext");

				instances[0].setNativeLibFolder(instanceHome);
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
		}
	}

	/**
	 * Tries three layouts in order and uses the first whose descriptor is writable, not just
	 * readable: extra/webdefault.xml, then conf/app-default.xml, then etc/webdefault.xml. Each
	 * layout builds one "default" instance.
	 */
	private void initRailo()
	{
		id = ID_RAILO;
		name = NAME_RAILO;

		instanceHome = home;
		instanceHome = instanceHome.replace('\\', '/');

		if (new File(instanceHome, "extra/webdefault.xml").canWrite())
		{
			instances = new InstanceInfo[1];
			instances[0] = new InstanceInfo("default", instanceHome + "/webroot");

			instances[0].setDefaultWebDescriptor(instanceHome + "/extra/webdefault.xml");

			instances[0].setNativeLibFolder(instanceHome);

			if (new File(instanceHome, "extra/lib").isDirectory())
			{
				instances[0].setSharedLibFolder(instanceHome + "/extra/lib");
			}

			if (isWindows)
			{
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
			else
			{
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
		}
		else if (new File(instanceHome, "conf/app-default.xml").canWrite())
		{
			instances = new InstanceInfo[1];
			instances[0] = new InstanceInfo("default", instanceHome + "/webapps");

			instances[0].setDefaultWebDescriptor(instanceHome + "/conf/app-default.xml");
			// win32 is the default native library folder; the non-Windows branch below replaces it
			// with libexec.
			instances[0].setNativeLibFolder(instanceHome + "/win32");
			instances[0].setSharedLibFolder(instanceHome + "/lib");

			if (isWindows)
			{
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
			else
			{
				instances[0].setNativeLibFolder(instanceHome + "/libexec");
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
		}
		else if (new File(instanceHome, "etc/webdefault.xml").canWrite())
		{
			instances = new InstanceInfo[1];
			instances[0] = new InstanceInfo("default", instanceHome + "/webroot");

			instances[0].setDefaultWebDescriptor(instanceHome + "/etc/webdefault.xml");

			instances[0].setNativeLibFolder(instanceHome);

			// Prefers lib/ext for shared libraries and falls back to lib when lib/ext does not
			// exist.
			String libFolder = new File(instanceHome, "/lib/ext").exists() ?
					instanceHome + "/lib/ext" : instanceHome + "/lib";

			instances[0].setSharedLibFolder(libFolder);

			if (isWindows)
			{
				instances[0].setStartCommand(null);
				// Only this layout on Windows gets a stop command: the absolute path of stop.bat
				// in the home folder.
				instances[0].setStopCommand(new File(instanceHome, "stop.bat").getAbsolutePath());
			}
			else
			{
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
		}
	}

	/**
	 * Each immediate subdirectory of home that holds webapps/default/servletexec/WEB-INF/web.xml
	 * becomes an instance named after that subdirectory. If home cannot be listed, the method
	 * returns with instances null.
	 */
	private void initServletExec()
	{
		id = ID_SERVLETEXEC;
		name = NAME_SERVLETEXEC;
		instanceHome = home;

		File[] dirs = new File(home).listFiles(new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.isDirectory();
			}
		});

		if (dirs == null)
		{
			return;
		}

		Vector instVec = new Vector();

		for (int n = 0; n < dirs.length; n++)
		{
			if (new File(dirs[n], "webapps/default/servletexec/WEB-INF/web.xml").exists())
			{
				String instName = dirs[n].getName();

				// instanceHome is overwritten at each match, so after the loop it holds the last
				// matching subdirectory, or home if none matched.
				instanceHome = dirs[n].getAbsolutePath();
				instanceHome = instanceHome.replace('\\', '/');

				InstanceInfo instInfo = new InstanceInfo(instName, instanceHome);

				instInfo.setDefaultWebDescriptor(instanceHome +
						"/webapps/default/servletexec/WEB-INF/web.xml");

				instInfo.setNativeLibFolder(home + "/bin");

				instInfo.setSharedLibFolder(instanceHome +
						"/webapps/default/servletexec/WEB-INF/lib");

				if (!instVec.contains(instInfo))
				{
					instVec.add(instInfo);
				}
			}
		}

		// Leaves instances null rather than empty when no subdirectory matched.
		if (instVec.size() > 0)
		{
			instances = (InstanceInfo[]) instVec.toArray(new InstanceInfo[instVec.size()]);
		}
	}

	private void initTomcat()
	{
		id = ID_TOMCAT;
		name = NAME_TOMCAT;
		instanceHome = home;
		instanceHome = instanceHome.replace('\\', '/');

		// A fads or fadc web app is the only thing that gives the Tomcat instance a Windows
		// service name.
		boolean fads = new File(instanceHome, "/webapps/fads").exists();
		boolean fadc = new File(instanceHome, "/webapps/fadc").exists();

		// A readable conf/web.xml and a bin folder are both required; otherwise no instance is
		// created.
		if (new File(instanceHome, "conf/web.xml").canRead() &&
				new File(instanceHome, "bin").isDirectory())
		{
			instances = new InstanceInfo[1];
			instances[0] = new InstanceInfo("default", instanceHome + "/webapps");

			instances[0].setDefaultWebDescriptor(instanceHome + "/conf/web.xml");

			instances[0].setNativeLibFolder(instanceHome + "/bin");

			if (isWindows)
			{
				if (fads || fadc)
				{
					instances[0].setServiceName("FusionAnalytics Server");
				}
			}

			// common/lib is preferred over lib; if neither folder exists, no shared library folder
			// is set.
			if (new File(instanceHome, "common/lib").isDirectory())
			{
				instances[0].setSharedLibFolder(instanceHome + "/common/lib");
			}
			else if (new File(instanceHome, "lib").isDirectory())
			{
				instances[0].setSharedLibFolder(instanceHome + "/lib");
			}

			if (isWindows)
			{
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(null);
			}
			else
			{
				instances[0].setStartCommand(null);
				instances[0].setStopCommand(home + "/bin/shutdown.sh");
			}
		}
	}

	/**
	 * Only swaps backslashes for forward slashes, e.g. "C:\CF\runtime" becomes "C:/CF/runtime";
	 * duplicate separators and relative segments are left as they are.
	 */
	private String normalize(String path)
	{
		return path.replace('\\', '/');
	}

	/**
	 * Casts to String; any other type throws, and the error is logged while home keeps its
	 * previous value. Neither setHome overload re-runs detection.
	 */
	public void setHome(Object home)
	{
		try
		{
			this.home = normalize(new File((String) home).getCanonicalPath());
		}
		catch (Exception e)
		{
			logger.logSevere(e);
		}
	}

	public void setHome(String home)
	{
		try
		{
			this.home = normalize(new File(home).getCanonicalPath());
		}
		catch (Exception e)
		{
			logger.logSevere(e);
		}
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setInstanceHome(String instanceHome)
	{
		this.instanceHome = instanceHome;
	}

	public void setInstances(InstanceInfo[] instances)
	{
		this.instances = instances;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * On Windows this always gives srvHome/bin. Elsewhere it uses the first folder that exists
	 * among runtime/jre/lib/i386 and jre/bin, falling back to bin.
	 */
	private void setNativeLibFolder(InstanceInfo iInfo, String srvHome)
	{
		if (isWindows)
		{
			iInfo.setNativeLibFolder(srvHome + "/bin");
		}
		else
		{
			File nlibDir = new File(srvHome + "/runtime/jre/lib/i386");

			if (nlibDir.exists())
			{
				iInfo.setNativeLibFolder(nlibDir.getAbsolutePath());
			}
			else
			{
				nlibDir = new File(srvHome + "/jre/bin");

				if (nlibDir.exists())
				{
					iInfo.setNativeLibFolder(nlibDir.getAbsolutePath());
				}
				else
				{
					iInfo.setNativeLibFolder(srvHome + "/bin");
				}
			}
		}
	}

	/**
	 * Pushes the same command onto every current instance, replacing the per-instance commands
	 * chosen during detection. Instances supplied later through setInstances do not receive it.
	 */
	public void setStartCommand(String startCommand)
	{
		this.startCommand = startCommand;

		if (instances != null)
		{
			for (int n = 0; n < instances.length; n++)
			{
				instances[n].setStartCommand(startCommand);
			}
		}
	}

	/**
	 * Works like setStartCommand: the value overwrites every current instance's stop command,
	 * including the per-instance JRun commands.
	 */
	public void setStopCommand(String stopCommand)
	{
		this.stopCommand = stopCommand;

		if (instances != null)
		{
			for (int n = 0; n < instances.length; n++)
			{
				instances[n].setStopCommand(stopCommand);
			}
		}
	}

	/**
	 * Does nothing outside Windows, and the name is stored only on the instances, not on this
	 * object.
	 */
	public void setWindowsServiceName(String windowsServiceName)
	{
		if (instances != null)
		{
			for (int n = 0; n < instances.length; n++)
			{
				if (isWindows)
				{
					instances[n].setServiceName(windowsServiceName);
				}
			}
		}
	}

	private void sortInstances()
	{
		if (instances != null)
		{
			// The list returned by Arrays.asList is backed by the array, so sorting it reorders
			// the array in InstanceInfo's natural order; toArray then copies the result into a new
			// array.
			List list = Arrays.asList(instances);

			Collections.sort(list);

			instances = (InstanceInfo[]) list.toArray(new InstanceInfo[list.size()]);
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("id=");
		buf.append(id);

		buf.append(", name=");
		buf.append(name);

		buf.append(", home=");
		buf.append(home);

		buf.append(", instanceHome=");
		buf.append(instanceHome);

		// Instances are listed only when at least one detection step has created the array.
		if (instances != null)
		{
			buf.append(", instances=");
			buf.append(Arrays.asList(instances));
		}

		return buf.toString();
	}
}
