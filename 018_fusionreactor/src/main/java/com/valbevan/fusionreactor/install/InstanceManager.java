/*
 * Keeps the installer's registry of monitored server instances. A lazily created singleton holds a
 * list of FusionReactorInstance records, which load and save read and write as an XMLEncoder
 * document at etc/conf/instance/instances.xml under the install home, both under one class-level
 * lock. createInstance merges the caller's properties over the install's reactor.conf and checks
 * the name and port against the list. It then builds the instance directory and its config files,
 * edits the server's web descriptor, copies jars, the OSGi template and plugins, adds a remoting
 * entry and saves the list. updateInstance refreshes the same files for a stopped instance,
 * removeInstance drops the record and undoes that work, and startInstance and stopInstance drive
 * the server through a service name or a configured command.
 */
package com.valbevan.fusionreactor.install;

import com.valbevan.config.ConfigurationFactory;
import com.valbevan.config.IConfiguration;
import com.valbevan.fusionreactor.imi.ILogger;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * getManagerInstance is the only way to get an object, so every non-static field belongs to one
 * shared manager. load replaces frInstanceList with a freshly decoded list, so a List returned
 * earlier by getInstances does not see a later reload.
 */
public class InstanceManager {

	private NativeLibManager nativeLibMgr = new NativeLibManager();
	
	private final static String DEST_FUSIONREACTOR_JAR = "fusionreactor.jar";

	private final static String DEST_CORE_JAR = "fusionreactor-core.jar";

	private final static String DEST_JDBC_JAR = "fusionreactor-jdbc.jar";

	/**
	 * Relative to the install home. save() and reloadInstances resolve it against the parent of
	 * instanceFolder, and load walks four parents up from it to find the home: instances.xml, then
	 * instance, conf, etc, and finally the home.
	 */
	private final static String INSTANCE_MANAGER_XML = "etc/conf/instance" + "/instances.xml";

	private final static String SRC_FUSIONREACTOR_JAR = "etc/lib/" + DEST_FUSIONREACTOR_JAR;
	
	private final static String SRC_CORE_JAR = "etc/lib/" + DEST_CORE_JAR;
	
	private final static String SRC_JDBC_JAR = "etc/lib/" + DEST_JDBC_JAR;

	private final static String SRC_REACTOR_CONF = "etc/conf/reactor.conf";
	
	private final static String SRC_FUSIONREACTOR_DRIVER_JAR = "etc/lib/jdbc/" + "fusionreactor-driver.jar";
	
	private final static String DEST_FUSIONREACTOR_DRIVER_JAR = "fusionreactor-driver.jar";

	/**
	 * createFilterConfiguration and removeFilterConfiguration insert this line as the second line
	 * of a web descriptor when needsWebApp23Doctype found this DTD before the XSL edits.
	 */
	private final static String WEBAPP_23_DTD =
	    "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
	        + " \"http://java.sun.com/dtd/web-app_2_3.dtd\">";

	/**
	 * Raw list of FusionReactorInstance objects. load replaces it, createInstance appends to it,
	 * remove takes from it, and save serialises it whole.
	 */
	private List frInstanceList = new ArrayList();

	private File instanceFolder;
	
	/**
	 * When true, udpateName and updatePort skip their duplicate checks against the list, so an
	 * existing name or port can be reused.
	 */
	private boolean overwrite = false;

	/**
	 * Supplies the file names and header lines of the five log files that createInstanceDirectory
	 * writes.
	 */
	private ResourceBundle res = ResourceBundle.getBundle("com.valbevan.fusionreactor.install.InstanceManager");
	
	/**
	 * The shared manager, set once inside the synchronized getManagerInstance.
	 */
	private static InstanceManager instance;
	/**
	 * Static timestamp of the last instances.xml that reloadInstances loaded successfully. It
	 * starts at 0, and File.lastModified returns 0 for a missing file, so a missing file never
	 * triggers a load.
	 */
	private static long instancesLastModifed = 0L;

	private ILogger logger;
	
	/**
	 * The running instance's own settings. Code here reads name, webserver.port, install_location
	 * and fr.version from it.
	 */
	Properties currentInstanceProperties = null;
	
    /**
     * Filled by hasCorruptInstance and read by getCorruptInstances, so the second shows the result
     * of the most recent call to the first.
     */
    private ArrayList corruptInstances = null;

	/**
	 * Timestamp of the file that load last started parsing. The initial -1 forces the first parse,
	 * and afterwards an unchanged timestamp makes load return early.
	 */
	private long lastModified = -1L;

	/** Class used as the lock while loading and saving the instance list. */
	static Class cachedInstanceManagerClass;
	
	/**
	 * Private so that getManagerInstance is the only creator.
	 */
	private InstanceManager() {
	    
	}
	
	/**
	 * The arguments are used only on the first call, and later calls return the existing manager
	 * and ignore them. setInstanceFolder runs before the logger and properties are set, so the
	 * reload it triggers works without either.
	 */
	public synchronized static InstanceManager getManagerInstance(File instFolder, ILogger logger, Properties currentProperties) {
		if (instance == null) {
			instance = new InstanceManager();
			instance.setInstanceFolder(instFolder);
			instance.setLogger(logger);
			instance.setProperties(currentProperties);
		    instance.corruptInstances = new ArrayList();
		}
		return instance;
	}

	/**
	 * Matches by exact, case-sensitive name and port string. Precondition:
	 * currentInstanceProperties must hold both name and webserver.port, because equals is called
	 * on them.
	 */
	private boolean isCurrentInstance(FusionReactorInstance frInstance) {
		String thisName = currentInstanceProperties.getProperty("name");
		String thisPort = currentInstanceProperties.getProperty("webserver.port");
		
		String name = frInstance.getReactorInstanceName();
		String port = frInstance.getWebServerPort();
		
		return thisName.equals(name) && thisPort.equals(port);
	}
	
	public void createInstance(FusionReactorInstance frInstance)
	    throws InstanceManagerException, InstanceManagerPermissionsException {
		try {
			File frHome = frInstance.getFusionReactorHome();
			File instHome = new File(frHome, frInstance.getInstanceFolder());
			File instances = new File(frHome, INSTANCE_MANAGER_XML);
			// A missing or unreadable registry counts as having no earlier instances, and the list
			// keeps whatever it already held.
			try {
				load(new File(frHome, INSTANCE_MANAGER_XML));
			} catch (Exception ex) {
				logger.logDebug("No previous instances found; creating new configuration.");
			}
			File file = new File(frHome, SRC_REACTOR_CONF);

			Properties props = frInstance.getProperties();
			// The install's reactor.conf gives the defaults, and every key the caller set
			// overrides them with its value trimmed.
			props = init(props, file);

			frInstance.setProperties(props);

			updateProperties(frHome, instHome, props);
			// The port check, which includes trying to bind the port, is skipped for the running
			// instance itself, because that instance already holds its own port.
			if (!isCurrentInstance(frInstance)) {
				updatePort(props);
			}
			// Name rules and the duplicate-name check apply in every case, the running instance
			// included.
			udpateName(props);

			props.setProperty("instancemanager.instances", frInstance.getReactorInstanceName());
			// After this call props no longer contain webserver.active, port or address. Those
			// keys travel only in framProps and go to fram.conf rather than reactor.conf.
			Properties framProps = splitFramProperties(props);
			// For the running instance no directory, descriptor, library, OSGi or plugin work is
			// done; only its registry entry and config files are written.
			if (!isCurrentInstance(frInstance)) {
				createInstanceDirectory(props, framProps, instHome);
				try {
					createFilterConfiguration(frInstance);
					// Runs after the descriptor edit, so a permissions failure while copying jars
					// leaves the descriptor already changed.
					copyLibraries(frInstance);
				} catch (InstanceManagerPermissionsException ex) {
					throw ex;
				}
				copyOsgiTemplate(frInstance);
				// Plugins come from the running install's etc/plugins-deploy folder and go into
				// the new instance's plugins folder under the install home.
				File newPluginDir = new File(currentInstanceProperties.getProperty("install_location"), "etc/plugins-deploy");
				File pluginDir = new File(frInstance.getFusionReactorHome(), new StringBuffer().append("instance/").append(frInstance.getReactorInstanceName()).append("/plugins").toString());
				pluginsUpdate(frInstance, pluginDir, newPluginDir);
			}
			// Called after splitFramProperties, so it reads the port through getWebServerPort
			// rather than from props.
			addToEnterpriseDashboard(frInstance);
			frInstance.setProperties(props);
			// props is already split at this point, so the fram.conf written here receives an
			// empty set, and reactor.conf is written again from the same properties.
			storeProperties(frInstance);
			frInstance.updateConfiguration();
			frInstanceList.add(frInstance);
			// The registry is saved only after the instance was added to the list and all its
			// files were written.
			save(instances);
		} catch (InstanceManagerPermissionsException ex) {
			logger.logSevere(ex);
			throw ex;
		} catch (Exception ex) {
			logger.logSevere(ex);
			throw new InstanceManagerException(ex);
		}
	}

	/**
	 * Linear, case-insensitive search that returns the first match, or null when no name matches.
	 * It does not reload the registry first.
	 */
	public FusionReactorInstance getInstance(String name) {
		Iterator it = frInstanceList.iterator();

		while (it.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) it.next();
			String friName = fri.getReactorInstanceName();

			if (friName.compareToIgnoreCase(name) == 0) {
				return fri;
			}
		}

		return null;
	}

	/**
	 * Reloads only if instances.xml has changed, then returns the live list rather than a copy.
	 */
	public List getInstances() {
		reloadInstances(instanceFolder);
		return frInstanceList;
	}

	/**
	 * An unknown name is logged and otherwise ignored, so no exception tells the caller that
	 * nothing was removed.
	 */
	public void removeInstance(String name)
	    throws InstanceManagerException, InstanceManagerPermissionsException {
		FusionReactorInstance fri = getInstance(name);

		if (fri != null) {
			remove(fri);
		} else {
			logger.log("No such instance: " + name + ". Removal canceled.");
		}
	}

	private void setInstanceFolder(File instanceFolder) {
		
		// Only an existing, writable directory is accepted. Otherwise instanceFolder stays null
		// and no registry is loaded here.
		if (instanceFolder != null && instanceFolder.isDirectory() && instanceFolder.canWrite()) {
		    this.instanceFolder = instanceFolder;
			reloadInstances(instanceFolder);	
		}
	}

	private void setLogger(ILogger logger) {
		this.logger = logger;
	}
	
	private void setProperties(Properties currentProperties) {
		this.currentInstanceProperties = currentProperties;
	}
	
	private void reloadInstances(File instanceFolder) {
		try {
		    // Example: an instanceFolder of <home>/instance resolves to
		    // <home>/etc/conf/instance/instances.xml.
		    File instances = new File(instanceFolder.getParentFile(), INSTANCE_MANAGER_XML);
		    long instancesModified = instances.lastModified();
		    
		    // The static timestamp moves forward only after load returns without error, and any
		    // exception leaves the list as it was.
		    if (instancesModified > instancesLastModifed) {
		        load(instances);
		        instancesLastModifed = instancesModified;
		    }
		} catch (Exception ex) {
		}
	}
	
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
	private void addToEnterpriseDashboard(FusionReactorInstance frInstance) {
	    String ip = frInstance.getIpAddress();
	    Properties props = frInstance.getProperties();
	    String riName = frInstance.getReactorInstanceName();
	    
	    String s = props.getProperty("remoting.server.count", "0");
	    int serverCount = Integer.valueOf(s).intValue();
	    props.setProperty("remoting.server." + serverCount + ".id", s);
	    props.setProperty("remoting.server." + serverCount + ".name", riName);
	    props.setProperty("remoting.server." + serverCount + ".password", frInstance.getPassword("administrator"));
	    props.setProperty("remoting.server." + serverCount + ".online", "true");
	    
	    s = "http://" + ip + ":" + frInstance.getWebServerPort() + "/fusionreactor";
	    props.setProperty("remoting.server." + serverCount + ".url", s);
	    
	    s = String.valueOf(++serverCount);
	    props.setProperty("remoting.server.count", s);
	}
	/**
	 * Copies a file, or a directory tree through recursion. Target directories are created with
	 * mkdirs, and a target file that already exists is overwritten.
	 */
	private void copy(File src, File dest) throws IOException, InstanceManagerPermissionsException {
		
		if (src.isDirectory()) {
			File[] files = src.listFiles();
			
			dest.mkdirs();
			
			for (int i=0; i<files.length; i++)
				copy(files[i], new File(dest, files[i].getName()));
		}
		else {
			InputStream in = null;
			OutputStream out = null;
		
			try {
				// A source that does not exist is skipped without error, so optional template
				// parts can be absent.
				if (src != null && src.exists()) {
					int bytesWritten = 0;
					int offset = 0;
					int bytesRead = 0;
					byte[] buffer = new byte[4096];
					
					// Failing to open either stream is reported as
					// InstanceManagerPermissionsException, with the message from
					// generatePermissionsExceptionErrorString.
					try {
						in = new FileInputStream(src);
						out = new FileOutputStream(dest);
					} catch(SecurityException secExp) {
						String msg = generatePermissionsExceptionErrorString(src, dest, secExp);
						
						throw new InstanceManagerPermissionsException(msg, secExp);
					} catch (FileNotFoundException filExp) {
						String msg = generatePermissionsExceptionErrorString(src, dest, filExp);
						
						throw new InstanceManagerPermissionsException(msg, filExp);
					}
	
					// offset stays 0, so each read fills the 4096-byte buffer from the start and
					// writes back exactly the bytes read.
					while ((bytesRead = in.read(buffer, offset, buffer.length)) != -1) {
						out.write(buffer, offset, bytesRead);	
						bytesWritten += bytesRead;
					}
				} 				
			} catch (InstanceManagerPermissionsException ex) {
				throw ex;
			} catch (Exception ex) {
				String msg = "Could not copy " + src.getName() + " to " + dest.getAbsolutePath() + ": " + ex.getMessage();
				System.err.println(msg);
				throw new IOException(msg);
			} finally {
				// Both streams are closed on every path, and errors while closing are ignored.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Returns the string to use for notification of a SecurityException or
 * FileNotFoundException while copying instance resources.
 * 
 * @param src The source file
 * @param dest the destination file
 * @param exp The exception that occured. Must be a subclass of
 *        SecurityException or FileNotFoundException
 * 
 */
	private String generatePermissionsExceptionErrorString(File src, File dest, Exception exp) {
		String msg = "Could not copy " + src.getName() + " to ";
		// Falls back to the bare file name when resolving the absolute path is denied.
		try {
		    msg += dest.getAbsolutePath();
		} catch (SecurityException secExp) {
		    msg += dest.getName();
		}
		
		msg += " (Permission denied). ";
		
		return msg;
	}
	/**
	 * The plain copy used by createInstance, with no removal of split jars.
	 */
	private void copyLibraries(FusionReactorInstance frInstance) throws IOException, InstanceManagerPermissionsException {
	    
	    copyLibraries(frInstance, false);
	    
	}
	
	/**
	 * Target folders come from the InstanceInfo that the server reports for this instance. The
	 * shared lib folder is created if it is missing.
	 */
	private void copyLibraries(FusionReactorInstance frInstance, boolean split) throws IOException, InstanceManagerPermissionsException {
		String frHome = frInstance.getFusionReactorHome().getAbsolutePath();
		String srvInstance = frInstance.getInstanceName();
		ServerInfo srvInfo = frInstance.getServerInfo();
		InstanceInfo instInfo = srvInfo.getInstance(srvInstance);
		File sharedLibDir = new File(instInfo.getSharedLibFolder());
		if (!sharedLibDir.exists()) {
		    sharedLibDir.mkdirs();
		}
		try {
		    // In split mode the old core jar is removed before the main jar is copied. A failed
		    // delete is only logged and the copy still happens.
		    if (split) {
		        try {
		            File oldFusionReactorCoreFile = new File(sharedLibDir, DEST_CORE_JAR);
		            if (oldFusionReactorCoreFile.exists()) {
		                if (!oldFusionReactorCoreFile.delete()) {
		                    throw new FileNotFoundException("Unable to remove split core file : " + oldFusionReactorCoreFile.getAbsolutePath());
		                }
		            }
		        } catch (Exception e) {
		            logger.log("An error occurred copying libraries to the instance", e);  
		        }
		    }
		    copy(new File(frHome, SRC_FUSIONREACTOR_JAR), new File(sharedLibDir, DEST_FUSIONREACTOR_JAR));
		} catch (InstanceManagerPermissionsException ex) {
			throw ex;
		}
		// Searches the server home for the old jdbc jar, stops at the first match and deletes it.
		// A failed delete is only logged. The search is limited to ten seconds through
		// setSearchDuration.
		if (split) {

		    FileSearch fs = new FileSearch();
		    fs.setRoot(new File(srvInfo.getHome()));
		    fs.setMatchPattern(DEST_JDBC_JAR);
		    fs.setSearchDuration(10000L);
		    fs.setSearchDepth(0);
		    fs.addFileSearchEventListener(new FileSearchEventListener() {
		   
		        public void matchedFile(File file) {
		            fs.stopSearch();
		            try {
		                if (!file.delete()) {
		                    throw new FileNotFoundException("Unable to remove split jdbc file : " + file.getAbsolutePath());
		                }
		            } catch (Exception e) {
		                logger.log("An error occurred copying libraries to the instance", e);  
		            }
		        }

		        public void skippedFile(File file) {
		            // do nothing for the time being
		        }
		   
		    });
		    fs.startSearch();
		}
		// Only for an ID_CFMX10 server and an instance name that does not end in "-Solr". The
		// driver jar goes into a lib folder two levels above the shared lib folder; for example, a
		// shared lib folder of /a/b/c gives /a/lib.
		if (srvInfo.getId() == ServerInfo.ID_CFMX10 && !srvInstance.endsWith("-Solr")) {
		    File libDir = new File(sharedLibDir.getParentFile().getParentFile(), "lib");
		    copy(new File(frHome, SRC_FUSIONREACTOR_DRIVER_JAR), new File(libDir, DEST_FUSIONREACTOR_DRIVER_JAR));
		}
	}
	/**
	 * Precondition: instanceName must match a registered instance, because the result of
	 * getInstance is used without a null check.
	 */
	public void pluginUpdate(String instanceName) throws InstanceManagerPermissionsException {
		FusionReactorInstance frInstance = getInstance(instanceName);
		File newPluginDir = new File(currentInstanceProperties.getProperty("install_location"), "etc/plugins-deploy");
		File pluginDir = new File(frInstance.getFusionReactorHome(), new StringBuffer().append("instance/").append(frInstance.getReactorInstanceName()).append("/plugins").toString());
		pluginsUpdate(frInstance, pluginDir, newPluginDir);
	}
	/**
	 * Replaces plugins by symbolic name. For each .jar in the deploy folder, every existing plugin
	 * whose manifest has the same Bundle-SymbolicName is deleted, whatever its version, and then
	 * the new jar is copied in.
	 */
	private void pluginsUpdate(FusionReactorInstance frInstance, File originalBundleFolder, File newBundleFolder) throws InstanceManagerPermissionsException {
		
		// With no deploy folder there is nothing to do.
		if (!newBundleFolder.exists()) {
		    return;
		}
		InputStream originalStream = null;
		InputStream newStream = null;
		JarFile originalPlugin = null;
		JarFile newPlugin = null;
		JarEntry originalJarEntry;
		JarEntry newJarEntry;
		Properties originalProperties;
		Properties newProperties;
		String version = "";
		String symbolicName = "";
		String systemStatus = "";
		
		if (!originalBundleFolder.exists()) {
			originalBundleFolder.mkdir();
		}
		
		File[] oldJarFiles = originalBundleFolder.listFiles();
		// A null listing becomes an empty list, so every new jar is simply copied.
		ArrayList originalJarFiles = oldJarFiles != null ? new ArrayList(Arrays.asList(oldJarFiles)) : new ArrayList();
		File[] newJarFiles = newBundleFolder.listFiles();
		
		try {
			for(int newfileCounter = 0; newfileCounter < newJarFiles.length; newfileCounter++) {
				if(!(newJarFiles[newfileCounter] == null) && (newJarFiles[newfileCounter].getName()).endsWith(".jar")) {
					newPlugin = new JarFile(newJarFiles[newfileCounter]);
					newJarEntry = newPlugin.getJarEntry("META-INF/MANIFEST.MF");
					newStream = newPlugin.getInputStream(newJarEntry);
					newProperties = new Properties();
					// Properties.load accepts ':' as a separator, so single-line manifest
					// attributes such as "Bundle-SymbolicName: x" load as key and value.
					newProperties.load(newStream);
	
					symbolicName = newProperties.getProperty("Bundle-SymbolicName");
					version = newProperties.getProperty("Bundle-Version");
					systemStatus = newProperties.getProperty("FusionReactor-System");
					newStream.close();
					newPlugin.close();
					
					ArrayList filesToDelete = new ArrayList();
					for (int originalfileCounter = 0; originalfileCounter < originalJarFiles.size(); originalfileCounter++) {
						originalPlugin = new JarFile((File)originalJarFiles.get(originalfileCounter));
						originalJarEntry = originalPlugin.getJarEntry("META-INF/MANIFEST.MF");
						originalStream = originalPlugin.getInputStream(originalJarEntry);
						originalProperties = new Properties();
						originalProperties.load(originalStream);
						originalStream.close();
						originalPlugin.close();
						// Comparison is by symbolic name only, so an older jar from the deploy
						// folder still replaces a newer installed one.
						if(originalProperties.getProperty("Bundle-SymbolicName").equals(symbolicName)) {
							filesToDelete.add(originalJarFiles.get(originalfileCounter));
						}
					}
					
					for(int i = 0; i < filesToDelete.size(); i++) {
						((File)filesToDelete.get(i)).delete();
						// The deleted files are also taken out of the list, so later deploy jars
						// do not try to open them.
						originalJarFiles.remove((File)filesToDelete.get(i));
					}
					
					File f = new File(originalBundleFolder, newJarFiles[newfileCounter].getName());
					copy(newJarFiles[newfileCounter], f);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (originalStream != null) {try {originalStream.close();} catch (IOException e) {e.printStackTrace();}}
			if (originalPlugin != null) {try {originalPlugin.close();} catch (IOException e) {e.printStackTrace();}}
			if (newStream != null) {try {newStream.close();} catch (IOException e) {e.printStackTrace();}}
			if (newPlugin != null) {try {newPlugin.close();} catch (IOException e) {e.printStackTrace();}}
		}
	}
	/**
	 * Merges template bundles into the instance bundle folder. A bundle with an unknown symbolic
	 * name is copied in. A matching bundle is replaced only when the template version is newer,
	 * per isNewer. A template jar with no symbolic name or no version, or whose version isNewer
	 * cannot compare, is copied in as well.
	 */
	private void copyBundles(FusionReactorInstance frInstance, File originalBundleFolder, File newBundleFolder) throws IOException {
		// With no template folder there is nothing to merge.
		if (!newBundleFolder.exists()) {
		    return;
		}
		InputStream originalStream = null;
		InputStream newStream = null;
		JarFile originalPlugin = null;
		JarFile newPlugin = null;
		JarEntry originalJarEntry;
		JarEntry newJarEntry;
		Properties originalProperties;
		Properties newProperties;
		
		if (!originalBundleFolder.exists()) {
			originalBundleFolder.mkdir();
		}
		
		File[] originalJarFiles = originalBundleFolder.listFiles();
		File[] newJarFiles = newBundleFolder.listFiles();
		
		try {
			// Nothing is copied if either listing is null. An empty existing folder gives an empty
			// array, so the inner loop never runs and every template file is copied.
			if(!(originalJarFiles == null) && !(newJarFiles == null)) {
				for (int newFileCounter = 0; newFileCounter < newJarFiles.length; newFileCounter++) {
					boolean copyFile = false;
					// Each template jar is compared with every existing jar. copyFile records
					// whether some existing jar has the same symbolic name.
					for (int originalFileCounter = 0; originalFileCounter < originalJarFiles.length; originalFileCounter++) {
						if(!(originalJarFiles[originalFileCounter] == null) && !(newJarFiles[newFileCounter] == null)) {
							if((originalJarFiles[originalFileCounter].getName()).endsWith(".jar") && (newJarFiles[newFileCounter].getName()).endsWith(".jar")) {
								try {
									originalPlugin = new JarFile(originalJarFiles[originalFileCounter]);
									newPlugin = new JarFile(newJarFiles[newFileCounter]);
									
									originalJarEntry = originalPlugin.getJarEntry("META-INF/MANIFEST.MF");
									newJarEntry = newPlugin.getJarEntry("META-INF/MANIFEST.MF");
									
									originalStream = originalPlugin.getInputStream(originalJarEntry);
									newStream = newPlugin.getInputStream(newJarEntry);
	
									originalProperties = new Properties();
									newProperties = new Properties();
									originalProperties.load(originalStream);
									newProperties.load(newStream);
									
									// A template jar without a symbolic name or version leaves the
									// loop with copyFile false, so it is copied in after the loop.
									if(newProperties.getProperty("Bundle-SymbolicName") == null || newProperties.getProperty("Bundle-Version") == null) {
										copyFile = false;
										break;
									}
									
									// An existing jar without a symbolic name throws here. The
									// inner catch swallows that, and the comparison moves to the
									// next jar.
									if(originalProperties.getProperty("Bundle-SymbolicName").equals(newProperties.getProperty("Bundle-SymbolicName"))) {
										// Only a strictly newer template version replaces the
										// existing jar. Example: existing 1.2.0 and template 1.3.0
										// gives a replacement, while 1.3.0 against 1.3.0 keeps the
										// existing jar.
										if(isNewer(originalProperties.getProperty("Bundle-Version"), newProperties.getProperty("Bundle-Version"))) {
											
											File f = new File(originalBundleFolder, newJarFiles[newFileCounter].getName());
											// The handles are closed before the existing jar is
											// deleted, so the delete does not meet a file that is
											// still open. Clearing the array slot makes later
											// template jars skip it.
											originalStream.close();
											newStream.close();
											originalPlugin.close();
											newPlugin.close();
											File toDelete = new File(originalJarFiles[originalFileCounter].getAbsolutePath());
											toDelete.delete();
											originalJarFiles[originalFileCounter] = null;
											if (!f.exists())
												copy(newJarFiles[newFileCounter], f);
											
										}
										// Set for any name match, whether replaced or not, so an
										// equal or older template version is not copied over the
										// existing bundle.
										copyFile = true;
									}
								} catch(Exception e) {
									
								}
							}
							if (originalStream != null) originalStream.close();
							if (newStream != null) newStream.close();
							if (originalPlugin != null) originalPlugin.close();
							if (newPlugin != null) newPlugin.close();
						}
					}
					// Covers template jars that matched no existing bundle, template jars without
					// manifest identity, and template files that are not .jar files.
					if(!copyFile) {
						copy(newJarFiles[newFileCounter], new File(originalBundleFolder, newJarFiles[newFileCounter].getName()));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (originalStream != null) {originalStream.close();}
			if (originalPlugin != null) {originalPlugin.close();}
			if (newStream != null) {newStream.close();}
			if (newPlugin != null) {newPlugin.close();}
		}
	}
	public static boolean isNewer(String baseVersion, String newVersion) throws IllegalArgumentException
	{
		// Null arguments throw NullPointerException rather than the declared
		// IllegalArgumentException.
		if (baseVersion == null || newVersion == null) {
			throw new NullPointerException("Both arguments must be non-null");
		}
	
		// split takes a regex, so the dot is escaped. Each version must have three or four parts,
		// otherwise IllegalArgumentException is thrown.
		String[] baseComponents = baseVersion.split("\\.");
		String[] newComponents = newVersion.split("\\.");
	
		if ((baseComponents.length < 3) || (baseComponents.length > 4) || (newComponents.length < 3) || (newComponents.length > 4)) {
			throw new IllegalArgumentException("Both arguments must be of the form X.Y.Z.Q or X.Y.Z");
		}
	
		int baseVersionInt;
		int newVersionInt;
	
		try {
			baseVersionInt = Integer.parseInt(baseComponents[0]);
			newVersionInt = Integer.parseInt(newComponents[0]);
	
			if (newVersionInt > baseVersionInt)
				return true;
			else if (newVersionInt < baseVersionInt)
				return false;
	
			baseVersionInt = Integer.parseInt(baseComponents[1]);
			newVersionInt = Integer.parseInt(newComponents[1]);
	
			if (newVersionInt > baseVersionInt)
				return true;
			else if (newVersionInt < baseVersionInt)
				return false;
	
			baseVersionInt = Integer.parseInt(baseComponents[2]);
			newVersionInt = Integer.parseInt(newComponents[2]);
	
			if (newVersionInt > baseVersionInt)
				return true;
			else if (newVersionInt >= baseVersionInt) // the qualifier component is not compared
				return false;
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Couldn't parse arguments.", nfe);
		}
	
		// Reached when the new micro number is smaller than the base one.
		return false;
	}
	/**
	 * Precondition: instanceName must match a registered instance.
	 */
	public void copyOsgiTemplate(String instanceName) throws IOException, InstanceManagerPermissionsException {
		FusionReactorInstance frInstance = getInstance(instanceName);
		copyOsgiTemplate(frInstance);
	}
	private void copyOsgiTemplate(FusionReactorInstance frInstance) throws IOException, InstanceManagerPermissionsException {
		// The template comes from the running install's etc/osgi-template/osgi and goes into
		// <home>/instance/<name>/osgi. mkdir creates one level only, so instance/<name> must
		// already exist.
		File instanceDir = new File(frInstance.getFusionReactorHome(), new StringBuffer().append("instance/").append(frInstance.getReactorInstanceName()).append("/osgi/").toString());
		File templateDir = new File(currentInstanceProperties.getProperty("install_location"), new StringBuffer().append("etc/osgi-template").append("/osgi").toString());
		File osgiConf = new File(instanceDir, "fr-osgi.conf");
		File instanceEnvDir = new File(instanceDir, "env/");
		File instanceSysDir = new File(instanceEnvDir, "sys");
		
		if(!instanceDir.exists()) {
			instanceDir.mkdir();
		} else { 
			// fr-osgi.conf is deleted first so that a fresh copy is always taken from the
			// template.
			if(osgiConf.exists()) {
				osgiConf.delete();
			}
		}
		if(!instanceEnvDir.exists()) {
			instanceEnvDir.mkdir();
		} else {
			// env/sys is deleted and recopied whole, so files the template no longer has do not
			// stay. runtimefw is only copied over.
			delete(instanceSysDir);
		}
		
		try {
			copy(new File(templateDir, "env/runtimefw"), new File(instanceEnvDir, "runtimefw"));
			copy(new File(templateDir, "fr-osgi.conf"), osgiConf);			
			copy(new File(templateDir, "env/sys"), instanceSysDir);
			// Bundles are merged through copyBundles instead of copied, so an installed bundle at
			// the same or a newer version is kept.
			copyBundles(frInstance, new File(instanceEnvDir, "bundle"), new File(templateDir, "env/bundle"));
		} catch (InstanceManagerPermissionsException ex){
			throw ex;
		}
		
	}
	private String md5File(File file) throws IOException {
	    byte[] bytes = new byte[(int) file.length()];
	    new FileInputStream(file).read(bytes);
	    return md5(new String(bytes));
	}
	private String md5(String in) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
	        md5.update(in.getBytes());
	        return byteArrayToHexString(md5.digest());
		} catch (Exception e) {
			return null;
		}
	}
	private String byteArrayToHexString(byte[] in) {
        byte ch = 0x00;
        int i = 0;
        if (in == null || in.length <= 0) return null;
        String[] pseudo = { "0", "1", "2",
                "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E",
                "F" };
        StringBuffer out = new StringBuffer(in.length * 2);
        while (i < in.length) {
            ch = (byte) (in[i] & 0xF0); // Strip off high nibble
            ch = (byte) (ch >>> 4); // shift the bits down
            ch = (byte) (ch & 0x0F); // must do this is high order bit is on!
            out.append(pseudo[(int) ch]); // convert the nibble to a string
                                            // character
            ch = (byte) (in[i] & 0x0F); // Strip off low nibble
            out.append(pseudo[(int) ch]); // convert the nibble to a string
                                            // character
            i++;
        }
        return new String(out);
    }
	private void createFilterConfiguration(FusionReactorInstance frInstance)
	    throws InstanceManagerException, InstanceManagerPermissionsException {
		// Backslashes become '/' so the install path is written into the descriptor with forward
		// slashes on every platform.
		String frHome = frInstance.getFusionReactorHome().getAbsolutePath();
		frHome = frHome.replace('\\', '/');
		String frInstName = frInstance.getReactorInstanceName();
		String srvInstance = frInstance.getInstanceName();
		ServerInfo srvInfo = frInstance.getServerInfo();
		InstanceInfo instInfo = srvInfo.getInstance(srvInstance);
		String webDescriptor = instInfo.getDefaultWebDescriptor();
		// Checked before the XSL rewrite, because the DTD is looked for in the descriptor as it is
		// on disk now.
		boolean applyFix = needsWebApp23Doctype(srvInfo, webDescriptor);

		try {
			XMLFileEditor xfe = new XMLFileEditor();
			xfe.setFile(new File(webDescriptor));
			xfe.load();
			// The remove stylesheet is applied and saved before the add stylesheet runs, so
			// running this again does not add a second filter block.
			xfe.applyStylesheet("remove-fusionreactor.xsl");
			xfe.save();
			xfe.load();
			xfe.applyStylesheet("add-fusionreactor.xsl");

			Properties vars = new Properties();
			// Placeholders that the add stylesheet's output may contain, replaced with the current
			// time, the install path and the instance name.
			vars.setProperty("${date_time}", new Date() + "");
			vars.setProperty("${install_home}", frHome);
			vars.setProperty("${instance_name}", frInstName);
			xfe.setVariables(vars);

			xfe.save();
		} catch (Exception ex) {
			// Any failure while editing the XML is reported as a permissions problem.
			throw new InstanceManagerPermissionsException("Could not update web descriptor " + webDescriptor + ".", ex);
		}

		if (applyFix) {
			restoreWebApp23Doctype(webDescriptor);
		}

		// Text cleanup after the transform: it strips empty xmlns attributes from filter and
		// filter-mapping tags, in both quote styles, and removes the two spellings of the marker
		// comment.
		try {
			ASCIIFileEditor aed = new ASCIIFileEditor(webDescriptor);
			aed.load();
			aed.replaceAll("<filter\\s+xmlns=\"\"\\s*>", "<filter>");
			aed.replaceAll("<filter-mapping\\s+xmlns=\"\"\\s*>", "<filter-mapping>");
			aed.replaceAll("<filter\\s+xmlns=''\\s*>", "<filter>");
			aed.replaceAll("<filter-mapping\\s+xmlns=''\\s*>", "<filter-mapping>");
			aed.replaceAll("<!-- CF Monitoring Filter -->", "");
			aed.replaceAll("<!--CF Monitoring Filter-->", "");
			aed.setBackup(false);
			aed.save();
		} catch (FileEditorException fedEx) {
			throw new InstanceManagerException(fedEx);
		}

	}

	/**
	 * Puts the 2.3 DOCTYPE back as the second line, then moves the first description element to
	 * just after a bare <web-app> line. Errors are logged and the file is left as it was last
	 * saved.
	 */
	private void restoreWebApp23Doctype(String webDescriptor) {
		try {
			ASCIIFileEditor ed = new ASCIIFileEditor(webDescriptor);
			ed.load();
			ed.setBackup(false);
			ed.lines.add(1, WEBAPP_23_DTD + System.getProperty("line.separator"));

			Iterator it = ed.lines.iterator();
			int lineNum = 0;
			int lnSDisplay = -1;
			int lnEDisplay = -1;
			int lnSWebApp = -1;

			while (it.hasNext()) {
				lineNum++;

				// lineNum counts lines from 1 on trimmed, lower-cased text. A <web-app> tag with
				// attributes does not match.
				String line = ((String) it.next()).trim().toLowerCase();

				if (line.startsWith("<web-app>")) {
					lnSWebApp = lineNum;
				}

				if (line.startsWith("<description>")) {
					// As list indexes, lnSDisplay is the description start line, lnSWebApp is the
					// line after <web-app>, and lnEDisplay is one past the </description> line.
					lnSDisplay = lineNum - 1;
				}

				if (line.startsWith("</description>")) {
					lnEDisplay = lineNum;
					break;
				}
			}

			StringBuffer descriptionElem = new StringBuffer();

			// Example: index 2 holds <web-app> and indexes 4 to 6 hold the description, so
			// lnSWebApp is 3, lnSDisplay is 4 and lnEDisplay is 7. Three lines are joined, three
			// removals are made at index 4, and the block is inserted at index 3, straight after
			// <web-app>.
			for (int n = lnSDisplay; n < lnEDisplay; n++) {
				descriptionElem = descriptionElem.append(ed.lines.get(n));
			}

			for (int n = lnSDisplay; n < lnEDisplay; n++) {
				ed.lines.remove(lnSDisplay);
			}

			ed.lines.add(lnSWebApp, descriptionElem);
			ed.save();
		} catch (Exception ex) {
			System.err.println("An exception occured while trying to apply fix FR-897");
			logger.logSevere(ex);
		}
	}

	private boolean needsWebApp23Doctype(ServerInfo srvInfo, String webDescriptor) {
		// Only the ID_JETTY, ID_RAILO and ID_TOMCAT servers are checked. Every other server
		// returns false without reading the file.
		if (srvInfo.getId() == ServerInfo.ID_JETTY || srvInfo.getId() == ServerInfo.ID_RAILO
		    || srvInfo.getId() == ServerInfo.ID_TOMCAT) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(webDescriptor));
				String str;

				while ((str = in.readLine()) != null) {

					// A DOCTYPE must start its line. The 2.3 DTD address may be on that line or on
					// any following line up to the first one ending in '>'. A DOCTYPE without it
					// lets the scan go on through the rest of the file.
					if (str.startsWith("<!DOCTYPE")) {

						if (str.indexOf("http://java.sun.com/dtd/web-app_2_3.dtd") != -1) {
							in.close();
							return true;
						} else {
							String lookAhead = in.readLine();

							while (true) {

								if (lookAhead.indexOf("http://java.sun.com/dtd/web-app_2_3.dtd") != -1) {
									in.close();
									return true;
								}

								if (lookAhead.endsWith(">"))
									break;

								lookAhead = in.readLine();
							}
						}
					}
				}

				in.close();

				return false;
			} catch (Exception ex) {
				System.err.println("An exception occured (code FR-897).");
				return false;
			}
		} else {
			return false;
		}
	}

	private void createInstanceDirectory(Properties props, Properties framProps, File instHome)
	    throws InstanceManagerException {
		FileOutputStream fOut = null;

		try {
			// Builds <instHome>/<name> with license, serializer, log and conf subfolders. mkdirs
			// creates any missing parents for the top folder.
			File instDir = new File(instHome, props.getProperty("name"));
			instDir.mkdirs();
			new File(instDir, "license").mkdir();
			new File(instDir, "serializer").mkdir();
			File logDir = new File(instDir, "log");
			logDir.mkdir();

			// Each log file is created, or truncated, with only its header line from the resource
			// bundle.
			File header = new File(logDir, res.getString("requestlog.filename"));
			PrintWriter pw = new PrintWriter(new FileOutputStream(header));
			pw.println(res.getString("requestlog.headers"));
			pw.close();

			header = new File(logDir, res.getString("resourcelog.filename"));
			pw = new PrintWriter(new FileOutputStream(header));
			pw.println(res.getString("resourcelog.headers"));
			pw.close();

			header = new File(logDir, res.getString("jdbclog.filename"));
			pw = new PrintWriter(new FileOutputStream(header));
			pw.println(res.getString("jdbclog.headers"));
			pw.close();
			
			header = new File(logDir, res.getString("crashprotectionlog.filename"));
			pw = new PrintWriter(new FileOutputStream(header));
			pw.println(res.getString("crashprotectionlog.headers"));
			pw.close();
			
			header = new File(logDir, res.getString("notificationlog.filename"));
			pw = new PrintWriter(new FileOutputStream(header));
			pw.println(res.getString("notificationlog.headers"));
			pw.close();

			File confDir = new File(instDir, "conf");
			confDir.mkdir();
			// reactor.conf holds props without the webserver keys, which splitFramProperties
			// already moved to framProps.
			fOut = new FileOutputStream(new File(confDir, "reactor.conf"));
			props.store(fOut, null);
			
			File framFile = new File(confDir, "fram.conf");
			// fram.conf is written through ConfigurationFactory and gets only the keys that were
			// split off.
			IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, true);
			framConf.put(framProps);
		} catch (IOException ioEx) {
			throw new InstanceManagerException("Could not create instance directory!", ioEx);
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
		}
	}

	/** Deletes a file or directory tree, scheduling deletion on exit where it fails. */
	private void delete(File parent) {

		// Children are handled depth-first so that each directory is empty before its own delete.
		// Anything that cannot be deleted now is scheduled for deletion when the JVM exits.
		if (parent.isDirectory()) {
			File[] children = parent.listFiles();

			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory())
					delete(children[i]);
				if (!children[i].delete())
					children[i].deleteOnExit();
			}
		}

		if (!parent.delete())
			parent.deleteOnExit();
	}

	private void deleteFaConnectorQueue(FusionReactorInstance frInstance) {
		
		// Deletes only this queue file under instance/<name>/processor. A missing file is ignored.
		File faConnectorFile = new File(frInstance.getFusionReactorHome(), 
		        new StringBuffer().append("instance/").
		        append(frInstance.getReactorInstanceName()).
		        append("/processor/faconnect-queue.pq").toString());
		
		if (faConnectorFile.exists()) {
			faConnectorFile.delete();
		}
	}
	
	private String encrypt(String password) throws InstanceManagerException {

		try {
			MessageDigest md5;

			if (password == null) {
				password = "";
			}

			md5 = MessageDigest.getInstance("MD5");
			md5.update(password.getBytes());

			byte[] hash = md5.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < hash.length; i++) {

				if ((0xff & hash[i]) < 0x10) {
					hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
				} else {
					hexString.append(Integer.toHexString(0xFF & hash[i]));
				}
			}

			return hexString.toString().toUpperCase();
		} catch (Exception ex) {
			throw new InstanceManagerException(ex);
		}
	}

	private Properties init(Properties props, File file) throws IOException {
		// The install's reactor.conf is read as the base. Precondition: the file exists, because
		// its FileNotFoundException propagates to the caller.
		Properties newProps = new Properties();
		FileInputStream fis = new FileInputStream(file);

		try {
			newProps.load(fis);

			Enumeration e = props.propertyNames();
			
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = props.getProperty(key);

				if (value != null) {
					value = value.trim();
				}

				newProps.setProperty(key, value);
			}
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
            fis.close();
		}

        return newProps;
	}

	private boolean libraryExists(File dir, final String prefix) {

		File f[] = dir.listFiles(new FileFilter() {

			public boolean accept(File file) {
				return !file.isDirectory() && file.getName().endsWith(".jar");
			}
		});

		for (int n = 0; n < f.length; n++) {
			if (f[n].getName().startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Holds both this object's monitor and the class-level lock, which save also takes, so loading
	 * and saving never overlap.
	 */
	private synchronized void load(File file) throws IOException {
        // Resolves the InstanceManager class once and caches it, then locks on that Class object.
        synchronized(cachedInstanceManagerClass == null ? (cachedInstanceManagerClass = classForName("com.valbevan.fusionreactor.install.InstanceManager")) : cachedInstanceManagerClass) {
		    long fileModified = file.lastModified();

		    if (lastModified != -1L) {
		        if (lastModified == fileModified) {
		            return;
		        }
		    }
		    // The timestamp is recorded before parsing, so a file that fails to parse is not tried
		    // again until it changes.
		    lastModified = fileModified;


			ClassLoader cl = Thread.currentThread().getContextClassLoader();

			FileInputStream fis = null;
			XMLDecoder xmlIn = null;

			try {
				// XMLDecoder resolves class names through the thread context class loader. It is
				// switched to this class's loader so that FusionReactorInstance and related types
				// resolve, and it is restored in finally.
				Thread.currentThread().setContextClassLoader((cachedInstanceManagerClass == null ? (cachedInstanceManagerClass = classForName("com.valbevan.fusionreactor.install.InstanceManager")) : cachedInstanceManagerClass).getClassLoader());

				fis = new FileInputStream(file);

				xmlIn = new XMLDecoder(fis);

				frInstanceList = (List) xmlIn.readObject();
			} finally {
				if (xmlIn != null) {
					try {
						xmlIn.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Thread.currentThread().setContextClassLoader(cl);
			}

			// Example: <home>/etc/conf/instance/instances.xml goes up through instance, conf and
			// etc to <home>. Every decoded record is then given that home.
			File frHome = file.getParentFile().getParentFile().getParentFile().getParentFile();
			Iterator i = frInstanceList.iterator();

			while (i.hasNext()) {
				FusionReactorInstance fri = (FusionReactorInstance) i.next();

				fri.setFusionReactorHome(frHome);
			}

			// Server ids are remapped before each record refreshes its configuration.
			updateServerIds();
			updateConfiguration();
		}
	}

	private void remove(FusionReactorInstance fri)
	    throws InstanceManagerException, InstanceManagerPermissionsException {
		try {
			// The record is taken out and the registry saved before any cleanup, so a failure in
			// the later steps still leaves the instance unregistered.
			frInstanceList.remove(fri);
			save();
			removeFilterConfiguration(fri);
			removeNativeLibs(fri);
			removeLibraries(fri);
			// Deletes the instance's folder under instanceFolder, using the name as the folder
			// name.
			delete(new File(instanceFolder, fri.getReactorInstanceName()));
		} catch (InstanceManagerPermissionsException perEx) {
			throw perEx;
		} catch (Exception ex) {
			throw new InstanceManagerException(ex);
		}
	}

	private void removeFilterConfiguration(FusionReactorInstance frInstance)
	    throws InstanceManagerException, InstanceManagerPermissionsException {
		String srvInstance = frInstance.getInstanceName();
		ServerInfo srvInfo = frInstance.getServerInfo();
		InstanceInfo instInfo = srvInfo.getInstance(srvInstance);
		String webDescriptor = instInfo.getDefaultWebDescriptor();
		// Checked before the stylesheet removes the filter so that the doctype can be put back
		// afterwards.
		boolean applyFix = needsWebApp23Doctype(srvInfo, webDescriptor);

		try {
			XMLFileEditor xfe = new XMLFileEditor();
			xfe.setFile(new File(webDescriptor));
			xfe.load();
			xfe.applyStylesheet("remove-fusionreactor.xsl");
			xfe.save();
		} catch (Exception ex) {
			throw new InstanceManagerPermissionsException("Could not update web descriptor " + webDescriptor + ".", ex);
		}

		if (applyFix) {
			try {
				ASCIIFileEditor ed = new ASCIIFileEditor(webDescriptor);
				ed.load();
				ed.setBackup(false);
				// Only the doctype is restored here; the description element is not moved as it is
				// on the create path.
				ed.lines.add(1, WEBAPP_23_DTD + System.getProperty("line.separator"));
				ed.save();
			} catch (Exception ex) {
				System.err.println("An exception occured while trying to apply fix FR-897");
				logger.logSevere(ex);
			}
		}
	}

	private void removeLibraries(FusionReactorInstance frInstance) throws IOException {
		String srvInstance = frInstance.getInstanceName();
		ServerInfo srvInfo = frInstance.getServerInfo();
		InstanceInfo instInfo = srvInfo.getInstance(srvInstance);

		// Same folders as copyLibraries. File.delete returns false for missing files, so jars that
		// are absent are ignored.
		File sharedLibDir = new File(instInfo.getSharedLibFolder());
		new File(sharedLibDir, DEST_FUSIONREACTOR_JAR).delete();

		File libDir = new File(sharedLibDir.getParentFile().getParentFile(), "lib");
		new File(libDir, DEST_FUSIONREACTOR_DRIVER_JAR).delete();
	}

	private void removeNativeLibs(FusionReactorInstance frInstance) throws IOException {
	    NativeLibManager.removeNativeLibs(frInstance);
	}
	
	private synchronized void save(File file) throws Exception {
        synchronized(cachedInstanceManagerClass == null ? (cachedInstanceManagerClass = classForName("com.valbevan.fusionreactor.install.InstanceManager")) : cachedInstanceManagerClass) {

            // Creates the parent folders and an empty file for a first save.
            if ((file != null) && !file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                XMLEncoder xmlOut = null;
                FileOutputStream fos = null;

                try {
                    // Same class-loader swap as load, so the encoder names classes from this
                    // class's loader.
                    Thread.currentThread().setContextClassLoader((cachedInstanceManagerClass == null ? (cachedInstanceManagerClass = classForName("com.valbevan.fusionreactor.install.InstanceManager")) : cachedInstanceManagerClass).getClassLoader());
                    fos = new FileOutputStream(file);
                    xmlOut = new XMLEncoder(fos);

                    xmlOut.writeObject(frInstanceList);
                } finally {
                    // The encoder is closed before the stream so that its buffered XML is written
                    // out first.
                    if (xmlOut != null) {
                        try {
                            xmlOut.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Thread.currentThread().setContextClassLoader(cl);
                }
            } catch (Exception e) {
            	logger.log("InstanceManager: Failed to persist list of instances." + e.getMessage());
                throw e;
            }
        }
    }
	
	/**
	 * Precondition: instanceFolder is set, which setInstanceFolder does only for a writable
	 * directory.
	 */
	public synchronized void save() throws Exception {
		save(new File(instanceFolder.getParentFile(), INSTANCE_MANAGER_XML));
	}

	private void updateServerIds() {
		Iterator it = frInstanceList.iterator();

		while (it.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) it.next();
			ServerInfo si = fri.getServerInfo();

			// Gives a server the index n at which SERVER_20_UPDATE[n] equals its name. The loop
			// runs to SUPPORTED_SERVERS.length, so the two arrays must have the same order. A
			// server without a match keeps its id, and a later match wins over an earlier one.
			for (int n = 0; n < ServerInfo.SUPPORTED_SERVERS.length; n++) {
				if (ServerInfo.SERVER_20_UPDATE[n].equals(si.getName())) {
					si.setId(n);
				}
			}
		}
	}

	private void updateConfiguration() {
		Iterator it = frInstanceList.iterator();

		while (it.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) it.next();
			fri.updateConfiguration();
		}
	}

	private void udpateName(Properties props) throws InstanceManagerException {
		String name = props.getProperty("name");
		// These characters are rejected because the name becomes a directory name. A null name
		// throws NullPointerException, which createInstance wraps.
		char[] fc = { '\\', '/', ':', '*', '?', '"', '>', '<', '|' };

		for (int n = 0; n < fc.length; n++) {
			if (name.indexOf(fc[n]) != -1) {
				String errMsg = "The instance name must not contain one of the following characters: \\, /, :, *, ?, \", >, <, |";
				throw new InstanceManagerException(errMsg);
			}
		}

		if (!overwrite) {
			Iterator it = frInstanceList.iterator();

			while (it.hasNext()) {
				FusionReactorInstance fri = (FusionReactorInstance) it.next();
				String nameInUse = fri.getReactorInstanceName();

				// The duplicate check ignores case, so "Alpha" clashes with an existing "alpha".
				if (name.compareToIgnoreCase(nameInUse) == 0) {
					throw (new InstanceManagerException("Instance " + name + " already exists."));
				}
			}
		}

		props.setProperty("name", name);
	}

	private void updatePort(Properties props) throws InstanceManagerException {
		String port = props.getProperty("webserver.port");

		try {
			int p = Integer.parseInt(port);

			// Only 1 to 65535 is accepted.
			if (p < 1 || p > 65535) {
				throw new InstanceManagerException("The port number must be between 1 and 65536.");
			}

			if (!overwrite) {
				Iterator it = frInstanceList.iterator();
	
				while (it.hasNext()) {
					FusionReactorInstance fri = (FusionReactorInstance) it.next();
					String portInUse = fri.getWebServerPort();
	
					// Corrupt records are skipped. The comparison is on strings, so a stored
					// "8080" does not block "08080"; the requested value passes and is stored as
					// 8080 afterwards.
					if (!fri.isCorrupt() && (port.compareTo(portInUse) == 0)) {
						String name = fri.getReactorInstanceName();
						String msg = "The port " + port + " is already used by instance " + name + ".";
						throw (new InstanceManagerException(msg));
					}
				}
			}
			try {
				// Binding a ServerSocket on the port shows whether some other process already
				// holds it. The socket is closed at once.
				ServerSocket socket = new ServerSocket(p);
				socket.close();
			} catch (Exception e) {
				throw (new InstanceManagerException("The port " + port + " is already in use by another application."));
			}
			// Stores the parsed number, which normalises forms such as "08080" to "8080".
			props.setProperty("webserver.port", String.valueOf(p));
		} catch (NumberFormatException nfEx) {
		    throw new InstanceManagerException("The port number is not valid. Please enter a number between 1 and 65536.", nfEx);
		}
	}

	private void updateProperties(File frHome, File instHome, Properties props) throws IOException {
		// Every derived path is canonical and rooted at the install home or at <instHome>/<name>.
		props.setProperty("install_location", frHome.getCanonicalPath());

		File instDir = new File(instHome, props.getProperty("name"));
		DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Each creation gets its own log folder, named with a 14-digit yyyyMMddHHmmss stamp under
		// <instance>/log.
		File logFolder = new File(instDir, new StringBuffer().append("log/").append(sdf.format(new Date())).toString());
		props.setProperty("logpath", logFolder.getCanonicalPath());

		props.setProperty("crashprotection.logfile", "crashprotection.log");
		props.setProperty("logfile", "reactor.log");
		props.setProperty("request.logfile", "request.log");
		props.setProperty("resource.logfile", "resource.log");
		props.setProperty("jdbc.logfile", "jdbc.log");

		// The leading slash in the child name still resolves under the parent folder.
		File f = new File(instDir, "/serializer");
		props.setProperty("serializer.path", f.getCanonicalPath());
		f = new File(frHome, "/html");

		props.setProperty("html_path", f.getCanonicalPath());
	}

	/**
	 * Moves the three webserver keys out of props, which is changed in place, into a new
	 * Properties object. Keys that are absent are simply not copied.
	 */
	private Properties splitFramProperties(Properties props) {
	    Properties framProps = new Properties();
	    
	    if (props.containsKey("webserver.active")) {
	        framProps.put("webserver.active", props.get("webserver.active"));
	        props.remove("webserver.active");
	    }
	    if (props.containsKey("webserver.port")) {
            framProps.put("webserver.port", props.get("webserver.port"));
	        props.remove("webserver.port");
	    }
	    if (props.containsKey("webserver.address")) {
	        framProps.put("webserver.address", props.get("webserver.address"));
            props.remove("webserver.address");
	    }
	    return framProps;
	}
	
	public void updateInstance(FusionReactorInstance frInstance) throws InstanceManagerException, Exception {
		// Refuse to update a running instance
		if( isInstanceRunning(frInstance) == 1 ) {
		    throw new InstanceManagerException(frInstance.getReactorInstanceName() + " FusionReactor instance is running");
		}
		boolean split = false;
		// Split is true when the installed core jar, or the main jar if there is no core jar, has
		// no jdbc package entry. Any error reading the jars sets split to false.
		try {
		    File oldFusionReactorCore = new File(new StringBuffer().append(frInstance.getServerInfo().getInstance(frInstance.getInstanceName()).getSharedLibFolder()).append("/").append("fusionreactor-core.jar").toString());
		    if (oldFusionReactorCore.exists()) {
		        JarFile oldReactorJar = null;
                try {
                    oldReactorJar = new JarFile(oldFusionReactorCore);
                    split = (oldReactorJar.getJarEntry("com/valbevan/fusionreactor/jdbc") == null);
                } finally {
                    if (oldReactorJar != null) oldReactorJar.close(); 
                }
		    } else {
		        JarFile oldReactorJar = null;
		        try {
		            oldReactorJar = new JarFile(new StringBuffer().append(frInstance.getServerInfo().getInstance(frInstance.getInstanceName()).getSharedLibFolder()).append("/").append("fusionreactor.jar").toString());
		            split = (oldReactorJar.getJarEntry("com/valbevan/fusionreactor/jdbc") == null);
		        } finally {
		            if (oldReactorJar != null) oldReactorJar.close(); 
		        }
		    }
		} catch (Exception e) {
		    split = false;
		}
        
		// Native libraries are removed before the jars, OSGi template and plugins are copied.
		removeNativeLibs(frInstance);
		// Copy jar
		copyLibraries(frInstance, split);		
		// Copy the OSGi template
		copyOsgiTemplate(frInstance);

		// Remove the FACQ queue file.
		deleteFaConnectorQueue(frInstance);
		File newPluginDir = new File(currentInstanceProperties.getProperty("install_location"), "etc/plugins-deploy");
		File pluginDir = new File(frInstance.getFusionReactorHome(), new StringBuffer().append("instance/").append(frInstance.getReactorInstanceName()).append("/plugins").toString());
		pluginsUpdate(frInstance, pluginDir, newPluginDir);
		// Update reactor.conf with the current version and log file settings
        Properties friProps = new Properties();
        // reactor.conf is read from the instance's conf folder. A missing file throws out of
        // updateInstance, and a parse error is only printed.
        FileInputStream fis = new FileInputStream(new File(instanceFolder, new StringBuffer().append(frInstance.getReactorInstanceName()).append("/conf/reactor.conf").toString()));
        try {
            friProps.load(fis);
        } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
            fis.close();
		}
        // The instance's version is set to that of the running install, and the log file settings
        // are reset to bare names.
        friProps.setProperty("fr.version", currentInstanceProperties.getProperty("fr.version"));
        friProps.setProperty("request.logfile", "request.log");
        friProps.setProperty("resource.logfile", "resource.log");
        friProps.setProperty("jdbc.logfile", "jdbc.log");
        friProps.setProperty("crashprotection.logfile", "crashprotection.log");
        
        File oldFolder = null;
        
        // When logpath is missing, the folder of the existing logfile value becomes logpath before
        // logfile is reset. Example: logfile=/x/log/reactor.log gives logpath=/x/log.
        if (friProps.get("logpath") == null) {
            oldFolder = new File((String) friProps.get("logfile")).getParentFile();
        }
        
        if (oldFolder != null) {
            friProps.setProperty("logpath", oldFolder.getPath());
        }
        friProps.setProperty("logfile", "reactor.log");
		// The webserver keys leave reactor.conf and go to fram.conf, as on the create path.
		Properties framProperties = splitFramProperties(friProps);
        FileOutputStream fos = new FileOutputStream(new File(instanceFolder, new StringBuffer().append(frInstance.getReactorInstanceName()).append("/conf/reactor.conf").toString()));
        try {
            friProps.store(fos, "");
            frInstance.setProperties(friProps);
        } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
            fos.close();
        }
        
        File framFile = new File(frInstance.getFusionReactorHome(), new StringBuffer().append(frInstance.getInstanceFolder()).append("/").append(frInstance.getReactorInstanceName()).append("/conf/fram.conf").toString());
        IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, true);
        framConf.put(framProperties);
        // The registry is saved last, after both config files were written.
        save();
	}
    public void updateInstance(String frName) throws InstanceManagerException, Exception {
        // Precondition: frName must match a registered instance.
        updateInstance(getInstance(frName));
    }
    public void storeProperties(FusionReactorInstance frInstance) {
	    try {
	        // Changes the instance's own Properties, removing the webserver keys, before
	        // reactor.conf is written from them.
	        Properties framProps = splitFramProperties(frInstance.getProperties());	        
	        File framFile = new File(frInstance.getFusionReactorHome(), new StringBuffer().append(frInstance.getInstanceFolder()).append("/").append(frInstance.getReactorInstanceName()).append("/conf/fram.conf").toString());
	        // Every exception in this method is caught and discarded, so callers cannot tell
	        // whether either file was written.
	        IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, false);
	        framConf.put(framProps);
	        FileOutputStream fos = null;
	        try {
	            fos = new FileOutputStream(new File(instanceFolder, new StringBuffer().append(frInstance.getReactorInstanceName()).append("/conf/reactor.conf").toString()));
	            frInstance.getProperties().store(fos, "");
	        } finally {
	            if (fos != null) {
	                fos.close();
	            }
	        }
	    } catch (Exception e) {
	        
	    }
	}
	
	/** Returns 1 if the instance's web server accepts connections, 0 if not, 2 if no port is known. */
	 public int isInstanceRunning( FusionReactorInstance frInstance ) {
	        String sPort = frInstance.getWebServerPort();
	        
	        if( sPort == null ) return 2;
	        
	        // A port that is not a number throws NumberFormatException to the caller.
	        int port = Integer.parseInt(sPort);
	        String address = frInstance.getIpAddress();
	        
	        
	        // A TCP connect with a 5000 ms timeout. Any failure, including an unknown host, counts
	        // as not running.
	        try {
	            Socket s = new Socket();
	            s.connect(new InetSocketAddress(address, port), 5000);
	            s.close();
	            return 1;
	        } catch( Exception e ) { 
	            return 0;
	        }
	    }
	
	public boolean hasPre4Instance() {
		// getInstances reloads first. Null and corrupt records are skipped, and the major version
		// is the text before the first dot; for example "3.5.1" gives 3, which is below 4.
		Iterator i = getInstances().iterator();
		
		while (i.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) i.next();
			
			if (fri == null)
				continue;
			
			if (!fri.isCorrupt()) {			
			    
			    if ( Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) < 4) {
			        return true;
			    }
			}
		}

		return false;
	}
	
	public boolean hasCorruptInstance() {
	    // Rebuilt on every call, so getCorruptInstances lists only what this scan found.
	    corruptInstances = new ArrayList(frInstanceList.size());
		Iterator i = getInstances().iterator();
		
		while (i.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) i.next();
			
			if (fri == null)
				continue;
			
			if (fri.isCorrupt()) {			
			    corruptInstances.add(fri);
			}
		}

		return (corruptInstances.size() > 0);
	}
	
	public String getCorruptInstances() {
	    StringBuffer buf = new StringBuffer();
	    // Example: two corrupt records named a and b give "a, b". With none, or before any scan,
	    // the result is the empty string.
	    Iterator i = corruptInstances.iterator();
	    
	    while (i.hasNext()) {
	        FusionReactorInstance fri = (FusionReactorInstance) i.next();
			
	        buf.append(fri.getReactorInstanceName());
	        if (i.hasNext()) {
	            buf.append(", ");
	        }
	    }
	    return buf.toString();
	}
	public List getUpdatablePreFR4Instances() {
		List preFr4Instances = new ArrayList();
		// Uses the list as it is, without reloading, and does not skip null or corrupt records.
		Iterator i = frInstanceList.iterator();
		
		while (i.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) i.next();
			
			if ( Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) < 4) {
			    preFr4Instances.add(fri);
			}
		}
		
		return preFr4Instances;
	}
	
	public List getUpdatablePostFR4Instances(String currentVersion) {
	    List postFr4Instances = new ArrayList();
	    Iterator i = frInstanceList.iterator();
		
		while (i.hasNext()) {
			FusionReactorInstance fri = (FusionReactorInstance) i.next();
			
			// Keeps records whose version is older than currentVersion and whose major is at least
			// 4. Example: a record at 4.0.1 with current 4.0.2 is kept. A malformed version makes
			// isNewer throw, and that ends the call.
			if (isNewer(fri.getFusionReactorVersion(), currentVersion)) {
			    if ( Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) >= 4) {
			        postFr4Instances.add(fri);
			    }
			}
		}
		
		return postFr4Instances;
	}
	
	public boolean stopInstance(FusionReactorInstance frInstance) {
	    ExecuteBean executor = new ExecuteBean(logger);
	    
	    InstanceInfo instInfo = frInstance.getServerInfo().getInstance(frInstance.getInstanceName());
	    String serviceName = instInfo.getServiceName();
	    
	    // A service name leads to "net stop <service>". Otherwise the configured stop command is
	    // parsed into command, arguments and folder, and a null command returns false without
	    // running anything.
	    if (serviceName != null) {
	        executor.setWaitForCompletion(true);
	        executor.setCommand("net");
	        executor.setArguments( new String []{"stop", serviceName});
	    } else {
	        String cmd = instInfo.getStopCommand();
	        
	        if (cmd == null) {
	            return false;
	        }
	        
	        ExecArgs exArgs = new ExecArgs(cmd);
	        
	        executor.setWaitForCompletion(true);
	        executor.setCommand(exArgs.getCommand());
	        executor.setArguments(exArgs.getArguments());
	        executor.setCurrentDirectory(exArgs.getDirectory());
	    }
	    // The exit value is not checked. The result comes only from polling the web server port
	    // afterwards.
	    executor.execute();
	    
	    boolean connected = false;
		int connectionAttempts = 0;
			        
		// While the port keeps accepting, each pass sleeps 1 s and there are ten passes. A closed
		// port is checked again after 5 s and ends the loop if still closed. A "no port" result
		// (2) counts as still running.
		for( int i = 0; i < 10000; i += 1000 ) {
            connected = true;
            if( isInstanceRunning(frInstance) == 0 ) {
                connected = false;
            }
            
            try {
                if( !connected ) {
                    Thread.sleep(5000);
                } else {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException iex ){
                
            }
            
            if( !connected && isInstanceRunning(frInstance) == 0 ) {
                break;
            }
            
            if( !connected && connectionAttempts < 10 ) {
                connectionAttempts++;
                i -= 2000;
                continue;
            }
		}
	    
		// True only when the last check found the port closed.
		if (connected) {
		    return false;
		}
		
	    return true;
	}
	
	public boolean startInstance(FusionReactorInstance frInstance) {
	    ExecuteBean executor = new ExecuteBean(logger);
	    
	    InstanceInfo instInfo = frInstance.getServerInfo().getInstance(frInstance.getInstanceName());
	    String serviceName = instInfo.getServiceName();
		
		// The service or command is chosen as in stopInstance, but here an empty start command
		// also returns false.
		if (serviceName != null) {
	        executor.setWaitForCompletion(true);
	        executor.setCommand("net");
	        executor.setArguments( new String []{"start", serviceName});
	    } else {
	        String cmd = instInfo.getStartCommand();
	        
	        if (cmd == null || cmd.length() <= 0) {
	            return false;
	        }
	        
	        ExecArgs exArgs = new ExecArgs( instInfo.getStartCommand() );
	        
	        executor.setWaitForCompletion(true);
	        executor.setCommand(exArgs.getCommand());
	        executor.setArguments(exArgs.getArguments());
	        executor.setCurrentDirectory(exArgs.getDirectory());
	    }
	    
		// Success depends only on the executor returning 0. The port is not polled after a start.
		int returnVal = executor.execute();
	    
	    if( returnVal != 0 ) {
	        return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Turns ClassNotFoundException into a NoClassDefFoundError that carries it as its cause, and
	 * throws that through rthrow without declaring it.
	 */
	static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw rthrow(new NoClassDefFoundError().initCause(e));
        }
    }

    /**
     * Throws t as the inferred type T, and because the cast is not checked at runtime any
     * Throwable passes through unchanged. The caller's surrounding throw keeps the method's
     * required return path, but rthrow always throws first.
     */
    private static <T extends Throwable> T rthrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
