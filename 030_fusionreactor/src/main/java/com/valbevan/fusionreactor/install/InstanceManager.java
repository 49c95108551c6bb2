/*
 * Keeps the installer's register of monitoring instances and carries out the file work that each
 * instance needs on its target application server. One shared manager reads the instance list from
 * an XML file with java.beans XMLDecoder and writes it back with XMLEncoder. Creating an instance
 * merges a template reactor.conf with the caller's properties and checks the name and port. It
 * then builds the instance folder, edits the server's web descriptor through stylesheets and
 * copies native libraries, jars, the OSGi template and plugins into place. Update, removal, start,
 * stop and the version and corruption queries work on the same in-memory list. getManagerInstance
 * must run first, because it sets the folder, logger and installer properties that almost every
 * other method reads.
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
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.JarFile;

/**
 * Single shared manager: the constructor is private and getManagerInstance hands out one object.
 * Its list field mirrors instances.xml, and load and save synchronize on both the object and the
 * class lock so file reads and writes do not interleave.
 */
public class InstanceManager {

    private NativeLibManager nativeLibMgr = new NativeLibManager();
    private static final String DEST_ACTIVATION_JAR = "activation-1.1.jar";
    private static final String DEST_FUSIONREACTOR_JAR = "fusionreactor.jar";
    private static final String DEST_JDBC_JAR = "fusionreactor-jdbc.jar";
    private static final String DEST_MAIL_JAR = "mail-1.4.jar";
    /**
     * Path relative to a home folder. load walks four parents up from this file to find that home
     * again: home/etc/conf/instance/instances.xml leads back to home.
     */
    private static final String INSTANCE_MANAGER_XML = "etc/conf/instance/instances.xml";
    private static final String SRC_ACTIVATION_JAR = "etc/lib/activation-1.1.jar";
    private static final String SRC_FUSIONREACTOR_JAR = "etc/lib/fusionreactor.jar";
    /**
     * Copied instead of SRC_FUSIONREACTOR_JAR when the installation is split; in both modes the
     * destination name is DEST_FUSIONREACTOR_JAR.
     */
    private static final String SRC_CORE_JAR = "etc/lib/fusionreactor-core.jar";
    private static final String SRC_JDBC_JAR = "etc/lib/fusionreactor-jdbc.jar";
    private static final String SRC_MAIL_JAR = "etc/lib/mail-1.4.jar";
    private static final String SRC_REACTOR_CONF = "etc/conf/reactor.conf";
    /**
     * Raw list of instance objects. load replaces the whole list with a freshly decoded one, so a
     * reference handed out earlier by getInstances no longer tracks later reloads.
     */
    private List frInstanceList = new ArrayList();
    private File instanceFolder;
    /**
     * When true, udpateName and updatePort skip their checks against the names and ports of
     * registered instances.
     */
    private boolean overwrite = false;
    private ResourceBundle res = ResourceBundle.getBundle(InstanceManager.class.getName());
    /**
     * Created once by getManagerInstance. The arguments of any later call are ignored.
     */
    private static InstanceManager instance;
    /**
     * Static timestamp of the instances.xml last loaded through reloadInstances. A file whose
     * lastModified is not greater than this value is not read again.
     */
    private static long instancesLastModifed = 0L;
    private ILogger logger;
    /**
     * Properties of the installer's own instance. isCurrentInstance reads name and webserver.port
     * from it, the template and plugin sources are resolved from install_location, and
     * updateInstance copies fr.version from it.
     */
    Properties currentInstanceProperties = null;
    /**
     * Filled by hasCorruptInstance and read by getCorruptInstances, so the first must run before
     * the second to get a current answer.
     */
    private ArrayList corruptInstances = null;
    /**
     * Timestamp of the file most recently decoded by load; -1 means nothing has been loaded yet.
     */
    private long lastModified = -1L;
    // DTD declaration inserted into web descriptors that need the FR-897 fix
    private static final String WEBAPP_23_DTD = "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">";

    /**
     * Private so that getManagerInstance is the only way to obtain a manager.
     */
    private InstanceManager() {
    }

    /**
     * Lazily creates the manager on first call, under the class monitor. The folder is applied
     * before the logger and properties, and setInstanceFolder already triggers a reload at that
     * point.
     */
    public static synchronized InstanceManager getManagerInstance(File instFolder,
                                                                  ILogger logger,
                                                                  Properties currentProperties)  {

        if (instance == null) {

            instance = new InstanceManager();
            // The folder is kept only if it is an existing writable directory. Otherwise
            // instanceFolder stays null, getInstances then reloads nothing and save() cannot build
            // its path.
            instance.setInstanceFolder(instFolder);
            instance.setLogger(logger);
            instance.setProperties(currentProperties);
            instance.corruptInstances = new ArrayList();
        }

        return instance;
    }

    /**
     * Decides whether an instance is the installer's own by comparing its name and web server port
     * with the installer properties. The comparison is exact and case-sensitive, unlike
     * getInstance. It throws a NullPointerException when the installer properties lack either key.
     */
    private boolean isCurrentInstance(FusionReactorInstance frInstance) {

        String thisName = currentInstanceProperties.getProperty("name");
        String thisPort = currentInstanceProperties.getProperty("webserver.port");

        String name = frInstance.getReactorInstanceName();
        String port = frInstance.getWebServerPort();

        // Both values must match: an instance with the same name on port 8089 is not current if
        // the installer runs on 8088.
        return thisName.equals(name) && thisPort.equals(port);
    }

    /**
     * Creates, configures and registers a new FusionReactor instance.
     *
     * @param frInstance instance to create
     * @throws InstanceManagerException
     */
    public void createInstance(FusionReactorInstance frInstance) throws InstanceManagerException {

        // The order matters: properties are merged and validated before any folder or descriptor
        // is touched. The new entry joins the list and is saved only after every step has
        // succeeded. File changes made before a failure stay in place.
        try {
            File frHome = frInstance.getFusionReactorHome();
            File instHome = new File(frHome, frInstance.getInstanceFolder());
            File instances = new File(frHome, INSTANCE_MANAGER_XML);

            try {
                // A missing or unreadable instances.xml is not fatal. Whatever list is already in
                // memory is used for the duplicate checks.
                load(new File(frHome, INSTANCE_MANAGER_XML));
            } catch (Exception ex) {

                logger.logDebug("No previous instances found; creating new configuration.");
            }

            File file = new File(frHome, SRC_REACTOR_CONF);

            Properties props = frInstance.getProperties();
            // Template values come first and each caller value overrides them after trimming. A
            // template webserver.port of 8088 and a caller value of " 8089 " give 8089.
            props = init(props, file);
            frInstance.setProperties(props);

            // Adds install_location, logpath, serializer.path, html_path and the log file names.
            // It reads the name property before udpateName has validated it.
            updateProperties(frHome, instHome, props);

            // Range, duplicate and bind checks on the port run only for other instances. The
            // installer's own instance keeps its port unchecked.
            if (!isCurrentInstance(frInstance)) {
                updatePort(props);
            }

// update instance name
            udpateName(props);

//record the new FusionReactor name in the instance list property

            props.setProperty("instancemanager.instances", frInstance.getReactorInstanceName());

//split fram properties from the instance props
            Properties framProps = splitFramProperties(props);

            // Folder, descriptor, library, OSGi and plugin work happens only for a new instance.
            // Re-registering the installer's own instance only adds the dashboard entry and stores
            // properties.
            if (!isCurrentInstance(frInstance)) {
                // Receives props already stripped of the webserver.* keys, which are written to
                // fram.conf separately.
                createInstanceDirectory(props, framProps, instHome);

                // update the web descriptor; previous FusionReactor entries are
                // removed first to prevent duplicate instances of the filter
                createFilterConfiguration(frInstance);

                // copy libraries (.so, .dll, .jar, etc.)
                copyLibraries(frInstance);

                //copy the OSGI template dir into the newly created instance
                copyOsgiTemplate(frInstance);

                // Plugins come from the installer's install_location, while the destination is
                // under the new instance's home.
                File newPluginDir = new File(currentInstanceProperties.getProperty("install_location"), "etc/plugins-deploy");
                File pluginDir = new File(frInstance.getFusionReactorHome(), "instance/" + frInstance.getReactorInstanceName() + "/plugins");

                // Merges the plugins into the instance's plugins folder; see pluginsUpdate for the
                // replacement rules.
                pluginsUpdate(frInstance, pluginDir, newPluginDir);
            }
//update FusionReactor Enterprise Dashboard server list
            addToEnterpriseDashboard(frInstance);

            // Props now also carry the remoting.server.* entries added by addToEnterpriseDashboard
            // and must be on the instance before storeProperties reads them.
            frInstance.setProperties(props);
            // The webserver.* keys were already moved out, so this pass mainly rewrites
            // reactor.conf with the remoting entries. Any error inside it is swallowed.
            storeProperties(frInstance);
            frInstance.updateConfiguration();
            // Added only after the earlier steps succeed, so a failed creation leaves the
            // in-memory list unchanged.
            frInstanceList.add(frInstance);

            // Written to the instances file under the new instance's home, not to the path save()
            // derives from instanceFolder.
            save(instances);
        } catch (Exception ex) {
            logger.logSevere(ex);
            throw new InstanceManagerException(ex);
        }
    }

    /**
     * Returns the first instance whose name matches case-insensitively, or null. It reads the
     * in-memory list without reloading, and a null name throws a NullPointerException.
     */
    public FusionReactorInstance getInstance(String name) {

        Iterator it = frInstanceList.iterator();
        while (it.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) it.next();
            String friName = fri.getReactorInstanceName();
            // "Web1" matches a stored "web1".
            if (friName.compareToIgnoreCase(name) == 0) {
                return fri;
            }
        }

        return null;
    }

    /**
     * Reloads from disk only if instances.xml changed since the last load, then returns the live
     * internal list rather than a copy.
     */
    public List getInstances() {

        reloadInstances(instanceFolder);
        return frInstanceList;
    }

    /**
     * An unknown name is only logged, with no exception, so callers cannot tell from the return
     * that nothing was removed.
     */
    public void removeInstance(String name) throws InstanceManagerException {

        FusionReactorInstance fri = getInstance(name);
        if (fri != null) {
            remove(fri);
        } else {
            logger.log("No such instance: " + name + ". Removal canceled.");
        }
    }

    /**
     * The folder is accepted only if it exists, is a directory and is writable, and acceptance
     * triggers an immediate reload.
     */
    private void setInstanceFolder(File instanceFolder) {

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

    /**
     * Reloads the list when instances.xml is newer than the static timestamp. Every exception,
     * including a null folder, is dropped and the current list is kept.
     */
    private void reloadInstances(File instanceFolder) {

        try {
            // The file is resolved next to the instance folder: for /opt/x/instance it is
            // /opt/x/etc/conf/instance/instances.xml.
            File instances = new File(instanceFolder.getParentFile(), INSTANCE_MANAGER_XML);
            // File.lastModified returns 0 for a missing file, and 0 is never greater than the
            // initial timestamp of 0, so a missing file is never read.
            long its = instances.lastModified();

            // The timestamp is advanced only after load returns normally, so a failing load is
            // attempted again on the next call.
            if (its > instancesLastModifed) {
                load(instances);
                instancesLastModifed = its;
            }
        } catch (Exception ex) {

            // dirty exception handling
        }
    }

    public void setOverwrite(boolean overwrite) {

        this.overwrite = overwrite;
    }

    /**
     * Appends one remote-server entry for the instance to its own properties, using the current
     * count as the new index.
     */
    private void addToEnterpriseDashboard(FusionReactorInstance frInstance) {

        String ip = frInstance.getIpAddress();
        Properties props = frInstance.getProperties();
        String riName = frInstance.getReactorInstanceName();

        // With no count set, "0" is used: the entry goes under remoting.server.0.* and the count
        // becomes "1". A count of "2" gives index 2 and a new count of "3".
        String s = props.getProperty("remoting.server.count", "0");

        int rsc = Integer.valueOf(s).intValue();

        // The id stored is the index itself, as a string.
        props.setProperty("remoting.server." + rsc + ".id", s);
        props.setProperty("remoting.server." + rsc + ".name", riName);
        props.setProperty("remoting.server." + rsc + ".password", frInstance.getPassword("administrator"));
        props.setProperty("remoting.server." + rsc + ".online", "true");
        s = "http://" + ip + ":" + frInstance.getWebServerPort() + "/fusionreactor";
        props.setProperty("remoting.server." + rsc + ".url", s);
        s = String.valueOf(rsc + 1);
        props.setProperty("remoting.server.count", s);
    }

    /**
     * Copies a file or a whole tree. Directories are recreated with mkdirs and their children
     * copied recursively. A file source that does not exist is skipped silently without creating
     * the destination. An existing destination file is truncated and overwritten.
     */
    private void copy(File src, File dest) throws IOException {

        // Directories are handled before the file branch, so a directory source never reaches the
        // stream copy.
        if (src.isDirectory()) {

            File[] files = src.listFiles();

            dest.mkdirs();
            for (int i = 0; i < files.length; i++) {
                copy(files[i], new File(dest, files[i].getName()));
            }
        } else {
            try {
                if (src != null) {

                    if (src.exists()) {
                        int bytesWritten = 0;
                        int offset = 0;
                        int bytesRead = 0;
                        byte[] buffer = new byte[4096];
                        InputStream in = new FileInputStream(src);
                        OutputStream out = new FileOutputStream(dest);
                        // Reads up to 4096 bytes per pass and writes exactly the count read,
                        // stopping when read returns -1.
                        while ((bytesRead = in.read(buffer, offset, buffer.length)) != -1) {

                            out.write(buffer, offset, bytesRead);
                            bytesWritten += bytesRead;
                        }

                        in.close();
                        out.close();
                    }
                }
            }

            catch (Exception ex) {
                // Any failure is reported on stderr and rethrown as an IOException naming the
                // source file and the destination path.
                String msg = "Could not copy " + src.getName() + " to " + dest.getAbsolutePath() + ": "
                        + ex.getMessage();

                System.err.println(msg);
                throw new IOException(msg);
            }
        }
    }

    /**
     * Combined installation: copies the full jar and no separate JDBC jar.
     */
    private void copyLibraries(FusionReactorInstance frInstance) throws IOException {
        copyLibraries(frInstance, false);
    }

    /**
     * Copy files into corresponding library directories.
     *
     * @param frInstance FR instance
     * @param split whether the core and jdbc libraries are installed separately
     * @throws IOException
     */
    private void copyLibraries(FusionReactorInstance frInstance, boolean split) throws IOException {

        // Target folders come from the server instance the monitoring instance is attached to, and
        // each is created if absent.
        String frHome = frInstance.getFusionReactorHome().getAbsolutePath();
        String srvInstance = frInstance.getInstanceName();
        ServerInfo srvInfo = frInstance.getServerInfo();
        InstanceInfo instInfo = srvInfo.getInstance(srvInstance);

        File nativeLibDir = new File(instInfo.getNativeLibFolder());

        if (!nativeLibDir.exists()) {
            nativeLibDir.mkdirs();
        }

        File sharedLibDir = new File(instInfo.getSharedLibFolder());

        if (!sharedLibDir.exists()) {
            sharedLibDir.mkdirs();
        }


        // copy native libraries
        String[] nativeLibName = NativeLibManager.getNativeLibraryNames();

        // A native library is copied only when the destination is missing or its MD5 differs from
        // the installer's copy, so identical files are not rewritten.
        for (int n = 0; n < nativeLibName.length; n++) {

            File dest = new File(nativeLibDir, nativeLibName[n]);
            File src = new File(frHome, "etc/lib/" + nativeLibName[n]);

            //compare the md5 of the libraries to see if the destination file needs to be copied
            if (!dest.exists() || !md5File(dest).equals(md5File(src))) {
                copy(src, dest);
            }
        }


        // Always overwritten, without a checksum test. In split mode the core jar is written under
        // the combined jar's file name.
        copy(new File(frHome, split? SRC_CORE_JAR : SRC_FUSIONREACTOR_JAR), new File(sharedLibDir, DEST_FUSIONREACTOR_JAR));

        if (split) {

            // Searches the server home for a file named like the JDBC jar, using the duration and
            // depth values set here.
            FileSearch fs = new FileSearch();

            fs.setRoot(new File(srvInfo.getHome()));
            fs.setMatchPattern(DEST_JDBC_JAR);
            fs.setSearchDuration(10000);
            fs.setSearchDepth(0);

            // overwrite the first jdbc library found in the server with the installer's copy
            fs.addFileSearchEventListener(new FileSearchEventListener() {

                @Override
                public void matchedFile(File file) {

                    // The search is stopped at the first match, so only one JDBC jar is replaced.
                    // A copy failure in this listener is ignored.
                    fs.stopSearch();

                    try {

                        // The match is overwritten in place with the installer's JDBC jar.
                        copy(new File(frHome, SRC_JDBC_JAR), file);

                    } catch (IOException e) {
                    }
                }

                public void skippedFile(File file) {
                }
            });

            fs.startSearch();
        }


        int id = srvInfo.getId();

        // Servers with id 6 additionally need the activation and mail jars in the shared folder.
        if (id == 6) {

            // Any jar whose name starts with the prefix counts as present, so mail-1.4.1.jar
            // blocks the copy of mail-1.4.jar.
            if (!libraryExists(sharedLibDir, "activation")) {

                copy(new File(frHome, SRC_ACTIVATION_JAR), new File(sharedLibDir, DEST_ACTIVATION_JAR));
            }

            if (!libraryExists(sharedLibDir, "mail")) {

                copy(new File(frHome, SRC_MAIL_JAR), new File(sharedLibDir, DEST_MAIL_JAR));
            }
        }
    }

    /**
     * Installs plugin jars from newBundleFolder into originalBundleFolder. Manifest headers are
     * read through java.util.Properties, which accepts "Key: Value" lines. Jars whose manifest
     * sets FusionReactor-System to true overwrite a file of the same name. Any other jar first
     * deletes every installed jar with the same Bundle-SymbolicName. The first IOException stops
     * the remaining plugins and is logged.
     */
    private void pluginsUpdate(FusionReactorInstance frInstance, File originalBundleFolder, File newBundleFolder) {

        // Nothing is done when no plugin source folder exists.
        if (!newBundleFolder.exists()) {
            return;
        }
        InputStream originalStream = null;
        InputStream newStream = null;
        JarFile originalPlugin = null;
        JarFile newPlugin = null;
        String version = "";
        String symbolicName = "";
        String systemStatus = "";
        File[] originalJarFiles;
        File[] newJarFiles;

        // mkdir creates only the last level, so the instance folder must already exist.
        if (!originalBundleFolder.exists()) {
            originalBundleFolder.mkdir();
        }

        // The installed list is taken once, before any copy, and is reused for every new plugin.
        originalJarFiles = originalBundleFolder.listFiles();
        newJarFiles = newBundleFolder.listFiles();

        try {
            for (int newFileCounter = 0; newFileCounter < newJarFiles.length; newFileCounter++) {
                // Non-jar entries in the source folder are ignored.
                if (newJarFiles[newFileCounter] != null && newJarFiles[newFileCounter].getName().endsWith(".jar")) {
                    newPlugin = new JarFile(newJarFiles[newFileCounter]);
                    // Each new jar is opened only long enough to read its manifest, and then
                    // closed.
                    newStream = newPlugin.getInputStream(newPlugin.getJarEntry("META-INF/MANIFEST.MF"));
                    Properties newProperties = new Properties();
                    newProperties.load(newStream);
                    symbolicName = newProperties.getProperty("Bundle-SymbolicName");
                    version = newProperties.getProperty("Bundle-Version");
                    systemStatus = newProperties.getProperty("FusionReactor-System");
                    newStream.close();
                    newPlugin.close();

                    // parseBoolean is false for null or any text other than "true" in any case, so
                    // a missing header means a normal plugin.
                    if (Boolean.parseBoolean(systemStatus)) {
                        //System plugins are copied over the existing file of the same name.
                        //Other plugins replace any installed plugin with the same symbolic name.

                        File f = new File(originalBundleFolder, newJarFiles[newFileCounter].getName());
                        copy(newJarFiles[newFileCounter], f);
                    } else {
                        ArrayList filesToDelete = new ArrayList();
                        // Every jar still present in the installed folder is opened, and the list is
                        // captured before any copies. Files added by earlier iterations are
                        // therefore not rechecked.
                        for (int originalFileCounter = 0; originalFileCounter < originalJarFiles.length; originalFileCounter++) {
                            // The exists test skips jars deleted while handling an earlier new
                            // plugin.
                            if (!originalJarFiles[originalFileCounter].exists() || !originalJarFiles[originalFileCounter].getName().endsWith(".jar")) {
                                continue;
                            }
                            originalPlugin = new JarFile(originalJarFiles[originalFileCounter]);
                            originalStream = originalPlugin.getInputStream(originalPlugin.getJarEntry("META-INF/MANIFEST.MF"));
                            Properties originalProperties = new Properties();
                            originalProperties.load(originalStream);
                            originalStream.close();
                            originalPlugin.close();
                            // Symbolic names are compared exactly. A match is collected and
                            // deleted only after the scan, so the handles are closed first.
                            if (originalProperties.getProperty("Bundle-SymbolicName").equals(symbolicName)) {
                                filesToDelete.add(originalJarFiles[originalFileCounter]);
                            }
                        }
                        //Delete the installed plugins that have the same symbolic name
                        Iterator i = filesToDelete.iterator();
                        while (i.hasNext()) {
                            ((File)i.next()).delete();
                        }


                        // The new jar keeps its own file name, which may differ from the deleted
                        // one, for example a-1.0.jar replaced by a-1.1.jar.
                        File f = new File(originalBundleFolder, newJarFiles[newFileCounter].getName());
                        copy(newJarFiles[newFileCounter], f);

                    }
                }
            }
        } catch (IOException e) {
            // Logged, not rethrown, so createInstance and updateInstance continue after a plugin
            // failure.
            logger.logSevere(e);
        } finally {
            // Closes whatever handles were open when an exception left the loop midway.
            if (originalStream != null) {
                try {
                    originalStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (originalPlugin != null) {
                try {
                    originalPlugin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (newStream != null) {
                try {
                    newStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (newPlugin != null) {
                try {
                    newPlugin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Installs OSGi bundles from the template folder into the instance's bundle folder, keeping
     * versions in mind. Each new jar is compared with every installed jar. On a symbolic-name
     * match, the installed one is replaced only if isNewer says the new version is higher.
     * Installed a 1.0.0 with new a 1.1.0 gives a delete and copy. New a 1.0.0 against installed a
     * 1.0.0 is counted and not copied.
     */
    private void copyBundles(FusionReactorInstance frInstance, File originalBundleFolder, File newBundleFolder) throws IOException {

        if (!newBundleFolder.exists()) {
            return;
        }

        InputStream originalStream = null;
        InputStream newStream = null;
        JarFile originalPlugin = null;
        JarFile newPlugin = null;
        File[] originalJarFiles;
        File[] newJarFiles;

        if (!originalBundleFolder.exists()) {
            originalBundleFolder.mkdir();
        }

        // Both lists are taken before any change. Slots of replaced installed jars are nulled
        // below so later new jars skip them.
        originalJarFiles = originalBundleFolder.listFiles();
        newJarFiles = newBundleFolder.listFiles();
        try {
            // listFiles returns null for a folder that cannot be listed, and then nothing is
            // copied.
            if (originalJarFiles != null && newJarFiles != null) {
                for (int newFileCounter = 0; newFileCounter < newJarFiles.length; newFileCounter++) {
                    // copyFile counts installed bundles with the same symbolic name whose version
                    // could be compared. If it stays 0, the new bundle is copied as a new file.
                    int copyFile = 0;
                    for (int originalFileCounter = 0; originalFileCounter < originalJarFiles.length; originalFileCounter++) {
                        if (originalJarFiles[originalFileCounter] != null && newJarFiles[newFileCounter] != null) {
                            if (!originalJarFiles[originalFileCounter].getName().endsWith(".jar") || !newJarFiles[newFileCounter].getName().endsWith(".jar")) {
                                if (originalStream != null) { originalStream.close(); }
                                if (newStream != null) { newStream.close(); }
                                if (originalPlugin != null) { originalPlugin.close(); }
                                if (newPlugin != null) { newPlugin.close(); }
                                continue;
                            }
                            try {
                                // Both jars are reopened for every pair, and each pair is closed
                                // again before the next.
                                originalPlugin = new JarFile(originalJarFiles[originalFileCounter]);
                                newPlugin = new JarFile(newJarFiles[newFileCounter]);
                                originalStream = originalPlugin.getInputStream(originalPlugin.getJarEntry("META-INF/MANIFEST.MF"));
                                newStream = newPlugin.getInputStream(newPlugin.getJarEntry("META-INF/MANIFEST.MF"));
                                Properties originalProperties = new Properties();
                                Properties newProperties = new Properties();
                                originalProperties.load(originalStream);
                                newProperties.load(newStream);
                                // A new manifest without a symbolic name or version stops the
                                // inner scan with the counter at 0, so the jar is copied as a new
                                // file.
                                if (newProperties.getProperty("Bundle-SymbolicName") == null || newProperties.getProperty("Bundle-Version") == null) {
                                    copyFile = 0;
                                    break;
                                }

                                // A NullPointerException from an installed jar without a symbolic
                                // name, or an IllegalArgumentException from isNewer, is swallowed
                                // for that pair and leaves the counter unchanged.
                                if (originalProperties.getProperty("Bundle-SymbolicName").equals(newProperties.getProperty("Bundle-SymbolicName"))) {

                                    // Only a strictly higher major, minor or service number wins.
                                    // Equal or lower versions keep the installed jar.
                                    if (isNewer(originalProperties.getProperty("Bundle-Version"), newProperties.getProperty("Bundle-Version"))) {
                                        File f = new File(originalBundleFolder, newJarFiles[newFileCounter].getName());

                                        originalStream.close();
                                        newStream.close();
                                        originalPlugin.close();
                                        newPlugin.close();
                                        // The handles are closed before the delete so the file is
                                        // not held open.
                                        File toDelete = new File(originalJarFiles[originalFileCounter].getAbsolutePath());
                                        toDelete.delete();
                                        // When the old and new jars share a file name, the delete
                                        // just above makes f absent and the copy still happens.
                                        if (!f.exists()) {
                                            copy(newJarFiles[newFileCounter], f);
                                        }
                                        // Nulled so the null check skips this installed jar for
                                        // every later new bundle.
                                        originalJarFiles[originalFileCounter] = null;

                                    }
                                    // Counted for every symbolic-name match, whether or not the
                                    // new version replaced the installed one.
                                    copyFile++;
                                }
                            } catch (Exception e) {
                            }

                            if (originalStream != null) { originalStream.close(); }
                            if (newStream != null) { newStream.close(); }
                            if (originalPlugin != null) { originalPlugin.close(); }
                            if (newPlugin != null) { newPlugin.close(); }
                        }
                    }


                    // Copied when no installed bundle shares the symbolic name with a comparable
                    // version, or when the new bundle's manifest lacked the required headers.
                    if (copyFile == 0) {

                        // The copy goes to the new jar's own file name inside the bundle folder.
                        copy(newJarFiles[newFileCounter],new File(originalBundleFolder, newJarFiles[newFileCounter].getName()));

                    }
                }

            }
        } catch (Exception e) {
            // Errors are printed and not rethrown. Only the closes in finally can still throw
            // IOException.
            e.printStackTrace();
        } finally {
            if (originalStream != null) {
                originalStream.close();
            }

            if (originalPlugin != null) {
                originalPlugin.close();
            }

            if (newStream != null) {
                newStream.close();
            }

            if (newPlugin != null) {
                newPlugin.close();
            }
        }
    }

    /**
     * test if the second string is later than the first or not. Strings must be in the "major.minor.service" numerical format
     *
     * @param baseVersion The version to compare to
     * @param newVersion The version that should be newer
     * @return Whether newVersion is strictly newer than baseVersion
     * @throws NullPointerException if either argument is null
     * @throws IllegalArgumentException if either argument is not of the form x.y.z.q or x.y.z
     */
    public static boolean isNewer(String baseVersion, String newVersion) throws IllegalArgumentException {

        // Compares the first three dot-separated numbers in order, and a fourth component is
        // accepted but never parsed. isNewer("4.0.2", "4.1.0") has equal majors and 1 > 0 minors,
        // so it returns true.
        if (baseVersion == null || newVersion == null) {
            throw new NullPointerException("Both arguments must be non-null");
        }

        // The argument is a regex, so each literal dot is a separator: "1.2.3.beta" gives four
        // parts and "1.2" only two.
        String[] baseComponents = baseVersion.split("\\.");
        String[] newComponents = newVersion.split("\\.");

        // Two parts, or five or more, are rejected before any parsing.
        if (baseComponents.length < 3 || baseComponents.length > 4 || newComponents.length < 3 || newComponents.length > 4) {
            throw new IllegalArgumentException("Both arguments must be of the form X.Y.Z.Q or X.Y.Z");
        }

        try {
            // A non-numeric part such as "1.x.0" raises NumberFormatException, which is rethrown
            // as IllegalArgumentException.
            int baseVersionInt = Integer.parseInt(baseComponents[0]);
            int newVersionInt = Integer.parseInt(newComponents[0]);
            if (newVersionInt > baseVersionInt) {
                return true;
            }
            if (newVersionInt < baseVersionInt) {
                return false;
            }

            baseVersionInt = Integer.parseInt(baseComponents[1]);
            newVersionInt = Integer.parseInt(newComponents[1]);
            if (newVersionInt > baseVersionInt) {
                return true;
            }
            if (newVersionInt < baseVersionInt) {
                return false;
            }

            baseVersionInt = Integer.parseInt(baseComponents[2]);
            newVersionInt = Integer.parseInt(newComponents[2]);
            if (newVersionInt > baseVersionInt) {
                return true;
            }
            if (newVersionInt < baseVersionInt) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Couldn't parse arguments.", nfe);
        }

        //At this point we know that the version numbers don't differ
        return false;

    }

// creates the OSGI directory in the new FR instance
    private void copyOsgiTemplate(FusionReactorInstance frInstance)  throws IOException {

        // Builds the instance's OSGi area under home/instance/<name>/osgi from the installer's
        // template. fr-osgi.conf and env/sys are replaced outright. Bundles are merged through
        // copyBundles, which keeps installed bundles that are equal or newer.
        File instanceDir = new File(frInstance.getFusionReactorHome(), "instance/" + frInstance.getReactorInstanceName() + "/osgi/");
        // The template comes from the installer's own install_location, not from the instance's
        // home.
        File templateDir = new File(currentInstanceProperties.getProperty("install_location"), "etc/osgi-template/osgi");
        File osgiConf = new File(instanceDir, "fr-osgi.conf");
        File instanceEnvDir = new File(instanceDir, "env/");
        File instanceSysDir = new File(instanceEnvDir, "sys");

        // mkdir creates one level, so home/instance/<name> must already exist.
        if (!instanceDir.exists()) {
            instanceDir.mkdir();
        } else {

            /* delete the old fr-osgi.conf */
            if (osgiConf.exists()) {
                osgiConf.delete();
            }
        }

        // env/sys is removed entirely before the copy below, so files dropped from the template do
        // not survive.
        if (!instanceEnvDir.exists()) {
            instanceEnvDir.mkdir();
        } else {

            //delete the old OSGI environment -> later we will deploty the new one
            delete(instanceSysDir);
        }

        // runtimefw is not deleted first. Files with the same name are overwritten and any extra
        // files remain.
        copy(new File(templateDir, "env/runtimefw"), new File(instanceEnvDir, "runtimefw"));
        copy(new File(templateDir, "fr-osgi.conf"), osgiConf);
        // A fresh sys tree replaces the one deleted above.
        copy(new File(templateDir, "env/sys"), instanceSysDir);
//copy installed bundles from the installer OSGI template into the bundle dir of the new instance

//creates the new bundle folder (if it is necessary)
        copyBundles(frInstance, new File(instanceEnvDir, "bundle"), new File(templateDir, "env/bundle"));
    }

    /**
     * Hashes a whole file for copyLibraries' comparison. The array size is the file length cast to
     * int, and the bytes become a String before md5 encodes them again. Source and destination go
     * through the same conversion, which is what the comparison relies on.
     */
    private String md5File(File file) throws IOException {

        // One array holds the whole file, so memory use equals the file size.
        byte[] bytes = new byte[(int) file.length()];

        new FileInputStream(file).read(bytes);
        return md5(new String(bytes));
    }

    /**
     * md5 function.
     */
    private String md5(String in) {

        // Hashes the string's default-charset bytes with MD5 and returns upper-case hex. It
        // returns null if the digest cannot be made.
        try {
            MessageDigest md5 =
                    MessageDigest.getInstance("MD5");
            md5.update(in.getBytes());
            return byteArrayToHexString(md5.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This function converts a byte array into a human readable string
     */
    private String byteArrayToHexString(byte[] in) {

        // Turns each byte into two upper-case hex digits from the table below, high nibble first.
        // It returns null for a null or empty array.
        byte ch = 0x00;
        int i = 0;

        // A null or empty input gives null, not an empty string.
        if (in == null || in.length <= 0) {
            return null;
        }

        String[] pseudo = {"0", "1", "2",
                "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E",
                "F"};

        StringBuffer out = new StringBuffer(in.length * 2);

        while (i < in.length) {
            // First char
            ch = (byte) (in[i] & 0xF0); // Strip off high nibble
            // Byte 0xA5 is -91. Masking gives 0xA0, which as a byte is -96. Promoted to int and
            // shifted it becomes 0x0FFFFFFA, cast back to -6. The mask below then gives 10, which
            // is "A".
            ch = (byte) (ch >>> 4);
            // shift the bits down
            ch = (byte) (ch & 0x0F);
            // must do this is high order bit is on!
            out.append(pseudo[ (int) ch]); // convert the nibble to a String
            // Character

            ch = (byte) (in[i] & 0x0F); // Strip off low nibble

            // The low nibble of 0xA5 is 5, so the byte appears as "A5".
            out.append(pseudo[ (int) ch]); // convert the nibble to a String
            // Character

            i++;
        }

        String rslt = new String(out);

        return rslt;
    }

    /**
     * Rewrites the server's default web descriptor to register the filter. First it checks whether
     * the DOCTYPE repair will be needed. Then one stylesheet pass removes old entries and is
     * saved, and a second pass adds new ones with substituted variables. If the repair is flagged
     * it runs next. Last, empty xmlns attributes left on filter and filter-mapping elements are
     * stripped.
     */
    private void createFilterConfiguration(FusionReactorInstance frInstance)  throws InstanceManagerException {

        String frHome = frInstance.getFusionReactorHome().getAbsolutePath();
        // Backslashes become forward slashes, so C:\fr is passed to the stylesheet as C:/fr.
        frHome = frHome.replace('\\', '/');
        String frInstName = frInstance.getReactorInstanceName();
        String srvInstance = frInstance.getInstanceName();
        ServerInfo srvInfo = frInstance.getServerInfo();
        InstanceInfo instInfo = srvInfo.getInstance(srvInstance);
        String webDescriptor = instInfo.getDefaultWebDescriptor();
        // Evaluated on the untouched descriptor, before the stylesheet passes rewrite the file.
        boolean applyFix = isFR897(srvInfo, webDescriptor);

        try {
            // remove any previous additions to the WDEF first to prevent
            // duplicate instances of the filter
            XMLFileEditor xfe = new XMLFileEditor();

            // The remove pass is saved on its own, so the add pass below starts from a descriptor
            // without earlier entries.
            xfe.setFile(new File(webDescriptor));
            xfe.load();
            xfe.applyStylesheet("remove-fusionreactor.xsl");
            xfe.save();

            // add the <filter> element to the WDEF
            xfe.load();
            // The descriptor is reloaded just before this pass so the add stylesheet works on the
            // saved result of the remove pass.
            xfe.applyStylesheet("add-fusionreactor.xsl");
            // pass the actual parameters to the stylesheet
            Properties vars = new Properties();

            // Keys include the ${} markers, matching placeholders in the stylesheet. The date uses
            // Date.toString.
            vars.setProperty("${date_time}", new Date() + "");
            vars.setProperty("${install_home}", frHome);
            vars.setProperty("${instance_name}", frInstName);
            xfe.setVariables(vars);
            xfe.save();

        } catch (Exception ex) {
            throw new InstanceManagerException("Could not update web descriptor " + webDescriptor + ".", ex);
        }

        // Re-inserts the web-app 2.3 DOCTYPE and moves the description element.
        if (applyFix) {
            //modify the web.xml descriptor in order to reorder the DTD reference with the namespace declaration
            applyFR897(webDescriptor);
        }

        // remove the xmlns="" attribute value

        try {

            // Works on raw text, because the pattern is an attribute form that the XML editor does
            // not remove.
            ASCIIFileEditor aed = new ASCIIFileEditor(webDescriptor);
            aed.load();
            // Handles any whitespace around the attribute and both quote styles: <filter  xmlns=""
            // > becomes <filter>.
            aed.replaceAll("<filter\\s+xmlns=\"\"\\s*>", "<filter>");
            aed.replaceAll("<filter-mapping\\s+xmlns=\"\"\\s*>", "<filter-mapping>");
            aed.replaceAll("<filter\\s+xmlns=''\\s*>", "<filter>");
            aed.replaceAll("<filter-mapping\\s+xmlns=''\\s*>", "<filter-mapping>");
            // No backup copy is written for this last edit.
            aed.setBackup(false);
            aed.save();
        } catch (FileEditorException fedEx) {
            throw new InstanceManagerException(fedEx);
        }
    }

    /*
    *  apply FR-897 fix
    */
    private void applyFR897(String webDescriptor) {

        // Inserts the web-app 2.3 DOCTYPE as the second line. It then moves the lines from
        // <description> through </description> to just after the <web-app> line. Any failure is
        // logged and leaves the file as the earlier steps wrote it, because save is never reached.
        try {

            ASCIIFileEditor ed = new ASCIIFileEditor(webDescriptor);
            ed.load();
            ed.setBackup(false);

            // Inserted before the scan below, so the inserted line counts in lineNum.
            ed.lines.add(1, WEBAPP_23_DTD + System.getProperty("line.separator"));

            Iterator it = ed.lines.iterator();

            int lineNum = 0;
            int lnSDisplay = -1;
            int lnEDisplay = -1;
            int lnSWebApp = -1;

            // lineNum is 1-based. For the start of the description it is turned into a 0-based
            // index by subtracting one.
            while (it.hasNext()) {
                lineNum++;
                // Lines are trimmed and lower-cased, so leading spaces and tag case do not matter.
                // Only a bare <web-app> with no attributes is matched.
                String line = ((String) it.next()).trim().toLowerCase();
                // Storing the 1-based number of this line makes it the 0-based index just after
                // it, which is where the description is inserted.
                if (line.startsWith("<web-app>")) {
                    lnSWebApp = lineNum;
                }
                if (line.startsWith("<description>")) {
                    lnSDisplay = lineNum - 1;
                }

                // Scanning stops at the first closing tag, so <web-app> must appear before it to
                // be found.
                if (line.startsWith("</description>")) {
                    lnEDisplay = lineNum;
                    break;
                }
            }

            StringBuffer descriptionElem = new StringBuffer();

            // With <description> at index 10 and </description> at index 12, lnSDisplay is 10 and
            // lnEDisplay is 13, so indices 10, 11 and 12 are collected.
            for (int n = lnSDisplay; n < lnEDisplay; n++) {
                descriptionElem = descriptionElem.append(ed.lines.get(n));
            }

            //delele the description element from its orginal position
            for (int n = lnSDisplay; n < lnEDisplay; n++) {
                // Always removes at the same index, because each removal shifts the following
                // lines up.
                ed.lines.remove(lnSDisplay);
            }

            // move the description elemnt to the top of the file under the namespace section
            ed.lines.add(lnSWebApp, descriptionElem);
            // Reached only if both the <web-app> line and the description were found. Otherwise
            // adding at index -1 throws and the catch logs it.
            ed.save();
        } catch (Exception ex) {

            System.err.println("An exception occured while trying to apply fix FR-897");
            logger.logSevere(ex);
        }
    }

    /**
     * Detect FR-897 problem.
     */
    private boolean isFR897(ServerInfo srvInfo, String webDescriptor) {

        // Only servers with id 9, 10 or 6 are checked. Every other server gets false without the
        // file being read.
        if (srvInfo.getId() == 9 ||
                srvInfo.getId() == 10 ||
                srvInfo.getId() == 6) {

            try {

                // Finds the first line starting with <!DOCTYPE and reports whether it refers to
                // the web-app 2.3 DTD.
                BufferedReader in = new BufferedReader(new FileReader(webDescriptor));
                String str;

                /* Look for a DOCTYPE declaration that references the web-app 2.3 DTD,
                 * possibly spread over several lines.
                 */

                scan:
                while ((str = in.readLine()) != null) {

                    // The declaration must begin at column 0, since startsWith does not skip
                    // leading spaces.
                    if (str.startsWith("<!DOCTYPE")) {

                        // A one-line DOCTYPE that names the DTD is enough for true.
                        if (str.indexOf("http://java.sun.com/dtd/web-app_2_3.dtd") != -1) {
                            in.close();
                            return true;
                        } else {

                            // A DOCTYPE split over several lines is followed line by line until
                            // one names the DTD (true) or one ends with '>' (the declaration
                            // closed, so the outer scan resumes).
                            String lookAhead = in.readLine();

                            // The do-while tests the '>' ending of each line before reading the
                            // next, and the loop condition tests the line just read for the DTD.
                            do {

                                // continue scan goes back to the outer loop, which reads the next
                                // line after this one.
                                if (lookAhead.endsWith(">")) {
                                    continue scan;
                                }

                                lookAhead = in.readLine();

                            } while (lookAhead.indexOf("http://java.sun.com/dtd/web-app_2_3.dtd") == -1);


                            // Three lines such as <!DOCTYPE web-app PUBLIC, then "-//…//EN", then
                            // the DTD address, return true here.
                            in.close();
                            return true;
                        }
                    }
                }

                in.close();

            } catch (Exception ex) {

                // Any failure, including end of file inside an unclosed DOCTYPE, counts as no need
                // for the repair.
                System.err.println("An exception occured (code FR-897).");
                return false;
            }
        }

        return false;
    }

    /**
     * Create directory structure in ../instance/ for the new FusionReactor
     * instance.
     *
     * @param props
     * @param framProps
     * @param instHome
     * @throws InstanceManagerException
     */
    private void createInstanceDirectory(Properties props, Properties framProps, File instHome)
            throws InstanceManagerException {

        // Builds instHome/<name> with license, serializer, log and conf subfolders. It writes
        // header-only log files, reactor.conf from props and fram.conf from framProps. An
        // IOException is wrapped, and a missing resource key propagates unwrapped.
        FileOutputStream fOut = null;

        try {

            // The folder name is the validated name property, not the name from the instance
            // object.
            File instDir = new File(instHome, (String) props.getProperty("name"));

            // mkdirs also creates instHome itself if it is missing.
            instDir.mkdirs();
            new File(instDir, "license").mkdir();
            new File(instDir, "serializer").mkdir();

            File logDir = new File(instDir, "log");

            logDir.mkdir();

            // log files are created with a header row only
            File header = new File(logDir, res.getString("requestlog.filename"));
            // Each log file is created or truncated and holds one header line taken from the
            // resource bundle. The same pattern repeats for the five logs.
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
            // Written from props after the webserver.* keys were split out, so those keys appear
            // only in fram.conf.
            fOut = new FileOutputStream(new File(confDir, "reactor.conf"));
            props.store(fOut, null);

            File framFile = new File(confDir, "fram.conf");
            // The true flag is passed to the configuration factory here, whereas storeProperties
            // passes false.
            IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, true);

            framConf.put(framProps);

        } catch (IOException ioEx) {

            // Only IOException is wrapped with this message. Other exceptions reach
            // createInstance's handler directly.
            throw new InstanceManagerException("Could not create instance directory!", ioEx);
        } finally {
            if (fOut != null) {

                try {

                    fOut.close();
                } catch (IOException erEx) {

                    erEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Recursively delete a file or directory. Anything that cannot be deleted
     * now is marked for deletion on exit.
     *
     * @param parent directory
     */
    private void delete(File parent) {

        // A plain file skips the loop and is deleted directly below.
        if (parent.isDirectory()) {
            File[] child = parent.listFiles();

            // listFiles is read once, so entries created during the walk are not deleted.
            for (int i = 0; i < child.length; i++) {

                // Child folders are emptied first so their own delete can succeed.
                if (child[i].isDirectory()) {
                    delete(child[i]);
                }

                // A child that cannot be deleted now is scheduled for removal at JVM exit, and the
                // walk continues.
                if (!child[i].delete()) {
                    child[i].deleteOnExit();
                }
            }
        }

        // The parent is handled the same way: deleted now, or when the JVM exits.
        if (!parent.delete()) {
            parent.deleteOnExit();
        }

    }

    /**
     * Deletes processor/faconnect-queue.pq under the instance folder if present, so an updated
     * instance starts without the old queue.
     */
    private void deleteFaConnectorQueue(FusionReactorInstance frInstance) {

        File faConnectorFile = new File(frInstance.getFusionReactorHome(), "instance/" +
                frInstance.getReactorInstanceName() + "/processor/faconnect-queue.pq");

        // A missing file is ignored, and a failed delete is not reported.
        if (faConnectorFile.exists()) {
            faConnectorFile.delete();
        }
    }

    /**
     * Gives the upper-case hex MD5 of a password, with a null password treated as empty text.
     */
    private String encrypt(String password) throws InstanceManagerException {

        try {

            // Null becomes "" so that getBytes cannot fail.
            if (password == null) {
                password = "";
            }

            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // Uses the platform default charset, so non-ASCII passwords hash differently across
            // platforms.
            md5.update(password.getBytes());

            byte[] hash = md5.digest();
            StringBuffer hexString = new StringBuffer();

            // Each byte is masked to 0–255 so negative bytes do not print as sign-extended hex.
            for (int i = 0; i < hash.length; i++) {
                // Values under 16 get a leading zero: 0x0A becomes "0a", keeping 32 hex characters
                // for the 16 bytes.
                if ((0xff & hash[i]) < 0x10) {
                    hexString.append("0" + Integer.toHexString((0xFF & hash[i])));
                } else {
                    hexString.append(Integer.toHexString(0xFF & hash[i]));
                }
            }

            // Upper-cased at the end, so "0a" ends up as "0A".
            return hexString.toString().toUpperCase();
        } catch (Exception ex) {

            throw new InstanceManagerException(ex);
        }
    }

    /**
     * Builds a fresh Properties object from the template file and lays the caller's values over it
     * with surrounding whitespace trimmed.
     */
    private Properties init(Properties props, File file) throws IOException {

        Properties newProps = new Properties();
        // Opened outside the try, so a missing template file throws FileNotFoundException to the
        // caller.
        FileInputStream fis = new FileInputStream(file);

        try {

            // A load error is printed, and the caller's values are still merged onto whatever was
            // read.
            newProps.load(fis);

            // replace properties with previous values
            Enumeration e = props.propertyNames();

            // propertyNames also covers the caller's defaults, if any.
            while (e.hasMoreElements()) {

                String key = (String) e.nextElement();

                String value = props.getProperty(key);

                if (value != null) {

                    value = value.trim();
                }

                // A caller key absent from the template is added. One present in both takes the
                // caller's trimmed value.
                newProps.setProperty(key, value);
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            fis.close();
        }

        return newProps;
    }

    /**
     * Checks whether the folder holds a jar whose file name starts with the given prefix. The
     * prefix test is case-sensitive and ignores subfolders.
     */
    private boolean libraryExists(File dir, String prefix) {

        File[] f = dir.listFiles(new FileFilter() {

            public boolean accept(File file) {

                // Only regular files ending in .jar are considered.
                return !file.isDirectory() && file.getName().endsWith(".jar");
            }
        });

        // listFiles returns null for a missing folder. copyLibraries creates the shared folder
        // before calling this.
        for (int n = 0; n < f.length; n++) {
            if (f[n].getName().startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Class object used as a second lock by load and save. It is resolved on first use inside the
     * synchronized expression itself.
     */
    static Class instanceClass;

    /**
     * Replaces the instance list by decoding the XML file. It derives each instance's home from
     * the file location, refreshes server ids, then lets each instance re-read its configuration.
     * A missing or malformed file throws to the caller.
     */
    private synchronized void load(File file) throws IOException {

        // Assigns the field on first use and then locks on it. classForName returns this class's
        // own Class object.
        synchronized (instanceClass == null ? instanceClass = classForName("com.valbevan.fusionreactor.install.InstanceManager") : instanceClass) {

            long lmd = file.lastModified();

            // An unchanged timestamp means the list already reflects this file.
            if (lastModified != -1L && lastModified == lmd) {
                return;
            }

            // Recorded before decoding, so a file that fails to decode is skipped by later calls
            // until it changes.
            lastModified = lmd;

            // XMLDecoder rebuilds the list exactly as XMLEncoder wrote it in save.
            XMLDecoder xmlIn = new XMLDecoder(new FileInputStream(file));

            frInstanceList = (List) xmlIn.readObject();
            xmlIn.close();

            // Four parents up from etc/conf/instance/instances.xml: for
            // /opt/x/etc/conf/instance/instances.xml the home is /opt/x.
            File frHome = file.getParentFile().getParentFile().getParentFile().getParentFile();
            Iterator i = frInstanceList.iterator();

            while (i.hasNext()) {

                FusionReactorInstance fri = (FusionReactorInstance) i.next();

                // Each decoded instance is given the home derived from where the file was read.
                fri.setFusionReactorHome(frHome);
            }

            // Ids are refreshed before updateConfiguration so that each instance configures itself
            // with its current server id.
            updateServerIds();

            // read/update configuration
            updateConfiguration();
        }
    }

    /**
     * Drops the instance from the list and saves first, then clears the descriptor, libraries and
     * instance folder. A failure after the save leaves the entry gone from instances.xml while
     * files remain.
     */
    private void remove(FusionReactorInstance fri) throws InstanceManagerException {

        try {

            // Relies on equals of the instance object, which here is the same object getInstance
            // returned.
            frInstanceList.remove(fri);
            save();

            // Removes the filter entries from the web descriptor before the libraries they load
            // are deleted.
            removeFilterConfiguration(fri);
            removeLibraries(fri);
            // The instance folder is resolved under instanceFolder by the instance's name.
            delete(new File(instanceFolder, fri.getReactorInstanceName()));
        } catch (Exception ex) {

            throw new InstanceManagerException(ex);
        }
    }

    /**
     * Delete filter and filter-mapping elements from target web descriptor.
     */
    private void removeFilterConfiguration(FusionReactorInstance frInstance) throws InstanceManagerException {

        // Removes the entries the add stylesheet created. When the DOCTYPE check was positive
        // beforehand, it re-inserts the web-app 2.3 DOCTYPE as the second line.
        String srvInstance = frInstance.getInstanceName();
        ServerInfo srvInfo = frInstance.getServerInfo();
        InstanceInfo instInfo = srvInfo.getInstance(srvInstance);
        String webDescriptor = instInfo.getDefaultWebDescriptor();

        // Evaluated before the stylesheet rewrites the file, as in createFilterConfiguration.
        boolean applyFix = isFR897(srvInfo, webDescriptor);

        try {

            // remove references to FusionReactor from the WDEF
            XMLFileEditor xfe = new XMLFileEditor();

            xfe.setFile(new File(webDescriptor));
            xfe.load();
            // Same removal pass that createFilterConfiguration runs before adding entries.
            xfe.applyStylesheet("remove-fusionreactor.xsl");
            xfe.save();

        } catch (Exception ex) {

            throw new InstanceManagerException("Could not update web descriptor " + webDescriptor + ".", ex);
        }

        // Unlike the creation path, only the DOCTYPE line is restored here; no description element
        // is moved.
        if (applyFix) {
            //re-insert the WEBAPP 23 DTD
            try {

                //apply fix FR-897
                ASCIIFileEditor ed = new ASCIIFileEditor(webDescriptor);
                ed.load();
                ed.setBackup(false);

                // Index 1 places the declaration as the second line. A failure here is logged and
                // not thrown.
                ed.lines.add(1, WEBAPP_23_DTD + System.getProperty("line.separator"));
                ed.save();
            } catch (Exception ex) {
                System.err.println("An exception occured while trying to apply fix FR-897");
                logger.logSevere(ex);
            }
        }
    }

    /**
     * Remove library files from instance server.
     *
     * @param frInstance FR instance.
     * @throws IOException
     */
    private void removeLibraries(FusionReactorInstance frInstance) throws IOException {

        // Undoes copyLibraries: deletes the native libraries, the main shared jar and, for server
        // id 6, the activation and mail jars.
        String srvInstance = frInstance.getInstanceName();
        ServerInfo srvInfo = frInstance.getServerInfo();
        InstanceInfo instInfo = srvInfo.getInstance(srvInstance);

        File nativeLibDir = new File(instInfo.getNativeLibFolder());
        File sharedLibDir = new File(instInfo.getSharedLibFolder());

        // delete native libraries
        String[] nativeLibName = NativeLibManager.getNativeLibraryNames();

        // Every name returned by getNativeLibraryNames is tried, whether or not the file exists.
        for (int n = 0; n < nativeLibName.length; n++) {

            File dest = new File(nativeLibDir, nativeLibName[n]);

            // deleteOnExit after delete covers files that could not be removed now.
            dest.delete();
            dest.deleteOnExit();
        }

        // The JDBC jar replaced by a split install is not touched.
        new File(sharedLibDir, DEST_FUSIONREACTOR_JAR).delete();

        int id = srvInfo.getId();

        // Same server id test as in copyLibraries.
        if (id == 6) {


            new File(sharedLibDir, DEST_ACTIVATION_JAR).delete();

            new File(sharedLibDir, DEST_MAIL_JAR).delete();
        }
    }

    /**
     * Writes the whole in-memory list to file with XMLEncoder under both locks. It creates missing
     * parent folders and an empty file first.
     */
    private synchronized void save(File file) throws IOException {

        synchronized (instanceClass == null ? instanceClass = classForName("com.valbevan.fusionreactor.install.InstanceManager") : instanceClass) {

            // The parents are created so that FileOutputStream can open a path on a first install.
            if (file != null && !file.exists()) {

                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            try {

                // Each call rewrites the file from scratch with the current list.
                XMLEncoder xmlOut = new XMLEncoder(new FileOutputStream(file));

                xmlOut.writeObject(frInstanceList);
                xmlOut.close();
            } catch (Exception e) {

                // Encoding errors are only logged, while an IOException from creating the file
                // still propagates.
                logger.log("InstanceManager: Failed to persist list of instances." + e.getMessage());
            }
        }
    }

    /**
     * Saves to the default location derived from instanceFolder.
     */
    public synchronized void save() throws IOException {

        // For instanceFolder /opt/x/instance the target is /opt/x/etc/conf/instance/instances.xml.
        // A null instanceFolder throws a NullPointerException here.
        save(new File(instanceFolder.getParentFile(), INSTANCE_MANAGER_XML));
    }

    /**
     * Update the server IDs in case new servers are supported.
     */
    private void updateServerIds() {

        // Re-maps each stored server id from the server name, so ids follow the current order of
        // ServerInfo's tables.
        Iterator it = frInstanceList.iterator();

        while (it.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) it.next();
            ServerInfo si = fri.getServerInfo();

            // Bounded by SUPPORTED_SERVERS but indexing SERVER_20_UPDATE, so the second table must
            // be at least as long as the first.
            for (int n = 0; n < ServerInfo.SUPPORTED_SERVERS.length; n++) {
                // The last matching index wins, and a name with no match keeps its old id.
                if (ServerInfo.SERVER_20_UPDATE[n].equals(si.getName())) {
                    si.setId(n);
                }
            }
        }
    }

    /**
     * Configure FusionReactor instances.
     */
    private void updateConfiguration() {

        // Each instance re-reads its configuration. Used after every decode in load.
        Iterator it = frInstanceList.iterator();

        while (it.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) it.next();

            // Called for each entry in list order, including corrupt ones.
            fri.updateConfiguration();
        }

    }

    /**
     * Rejects names containing characters not allowed in Windows file names, because the name
     * becomes a folder name. Unless overwrite is set, it also rejects a name already registered,
     * ignoring case.
     */
    private void udpateName(Properties props) throws InstanceManagerException {

        String name = (String) props.getProperty("name");

        // Checks backslash, slash, colon, asterisk, question mark, double quote, greater-than,
        // less-than and pipe.
        char[] fc = {'\\', '/', ':', '*', '?', '\"', '>', '<', '|'};

        for (int n = 0; n < fc.length; n++) {

            if (name.indexOf(fc[n]) != -1) {

                String errMsg = "The instance name must not contain one of the following characters: \\, /, :, *, ?, \", >, <, |";

                throw new InstanceManagerException(errMsg);
            }
        }

        // With overwrite set, a duplicate name is accepted and a second entry with that name is
        // later added to the list.
        if (!overwrite) {

            Iterator it = frInstanceList.iterator();

            while (it.hasNext()) {

                FusionReactorInstance fri = (FusionReactorInstance) it.next();

                String nameInUse = fri.getReactorInstanceName();

                // "Web1" is rejected when "web1" exists.
                if (name.compareToIgnoreCase(nameInUse) == 0) {
                    String msg = "Instance " + name + " already exists.";

                    throw new InstanceManagerException(msg);
                }
            }
        }

        // Writes back the unchanged name that was just checked.
        props.setProperty("name", name);
    }

    private void updatePort(Properties props)
            throws InstanceManagerException {

        // Requires a number from 1 to 32767 that no registered, non-corrupt instance uses and that
        // a ServerSocket can bind. It stores the parsed value back, so "08088" is saved as "8088".
        String port = (String) props.getProperty("webserver.port");

        try {

            // A null or non-numeric value raises NumberFormatException, which is turned into the
            // message in the last catch.
            int p = Integer.parseInt(port);

            // 0 and 40000 are both rejected here.
            if (p < 1 || p > 32767) {

                throw new InstanceManagerException("The port number must be between 1 and 65536.");
            }

            // check if the port is already used by other instances
            if (!overwrite) {
                // Skipped entirely when overwrite is set.
                Iterator it = frInstanceList.iterator();

                while (it.hasNext()) {

                    FusionReactorInstance fri = (FusionReactorInstance) it.next();

                    String portInUse = fri.getWebServerPort();

                    // Corrupt instances do not reserve their port.
                    if (fri.isCorrupt()) {
                        continue;
                    }

                    // Compared as text against the raw input, so "8088" matches a stored "8088".
                    if (port.compareTo(portInUse) == 0) {

                        String name = fri.getReactorInstanceName();
                        String msg = "The port " + port + " is already used by instance " + name + ".";

                        throw new InstanceManagerException(msg);
                    }
                }
            }

            try {

                // Binding on all interfaces and closing right away tests that nothing else listens
                // on the port now. It does not reserve the port.
                ServerSocket socket = new ServerSocket(p);

                socket.close();
            } catch (Exception e) {

                throw new InstanceManagerException("The port " + port + " is already in use by another application.");
            }

            // Stores the parsed number.
            props.setProperty("webserver.port", String.valueOf(p));
        } catch (NumberFormatException nfEx) {
            // Only parse failures reach this handler. Range and duplicate errors propagate from
            // inside the try.
            throw new InstanceManagerException("The port number is not valid. Please enter a number between 1 and 65536.", nfEx);
        }
    }

    private void updateProperties(File frHome, File instHome, Properties props)
            throws IOException {

        // update properties with default paths
        props.setProperty("install_location", frHome.getCanonicalPath());

        // Gives the default paths for one instance under instHome/<name>: install home, a
        // timestamped log folder, log file names, serializer and html folders.
        File instDir = new File(instHome, (String) props.getProperty("name"));

        // Pattern yields a 14-digit folder name, year through second, so each creation gets its
        // own log folder.
        DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // Only the path is stored; this method creates no folder.
        File logFolder = new File(instDir, "log/" + sdf.format(new Date()));

        props.setProperty("logpath", logFolder.getCanonicalPath());
        props.setProperty("crashprotection.logfile", "crashprotection.log");
        props.setProperty("logfile", "reactor.log");
        props.setProperty("request.logfile", "request.log");
        props.setProperty("resource.logfile", "resource.log");
        props.setProperty("jdbc.logfile", "jdbc.log");

        // File(dir, "/serializer") resolves under dir, not from the filesystem root.
        File f = new File(instDir, "/serializer");

        props.setProperty("serializer.path", f.getCanonicalPath());

        // html_path is under the install home, not the instance folder.
        f = new File(frHome, "/html");
        props.setProperty("html_path", f.getCanonicalPath());

    }

    /**
     * Splits FusionReactor.conf properties from all others (FRAM.conf).
     *
     * @param props FusionReactor instance configuration properties.
     */
    private Properties splitFramProperties(Properties props) {

        // Moves webserver.active, webserver.port and webserver.address out of props into a new
        // object. The passed object is changed, and absent keys are skipped.
        Properties framProps = new Properties();

        // Each key is copied and then removed, so one call leaves props without any of the three.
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

        // Empty when none of the three keys was present, as on a second call with the same props.
        return framProps;

    }

    /**
     * Update FusionReactor server library and instance configuration file.
     *
     * @param frInstance FR instance to be updated
     * @throws InstanceManagerException
     * @throws Exception
     */
    public void updateInstance(FusionReactorInstance frInstance) throws InstanceManagerException, Exception {

        // Refused only when a TCP connect to its port succeeds (code 1). An instance with no port
        // (code 2) is updated.
        if (isInstanceRunning(frInstance) == 1) {
            throw new InstanceManagerException(frInstance.getReactorInstanceName() + " FusionReactor instance is running");
        } else {

            // detect split or combined library installation
            boolean split = false;
            // The shared jar's path decides the mode: a jar lacking the jdbc entry checked here
            // means the JDBC classes are installed separately.
            String lib = frInstance.getServerInfo().getInstance(frInstance.getInstanceName()).getSharedLibFolder();

            lib += "/" + DEST_FUSIONREACTOR_JAR;
            // A missing shared jar throws an IOException from the JarFile constructor, ending the
            // update.
            if (new JarFile(lib).getJarEntry("com/valbevan/fusionreactor/jdbc") == null) {
                split = true;
            }

            // Split mode writes the core jar and replaces the server's JDBC jar. Combined mode
            // writes the full jar.
            copyLibraries(frInstance, split);

            // Replaces fr-osgi.conf and env/sys and merges newer bundles.
            copyOsgiTemplate(frInstance);

            //delete fa-connect queue for the current instance
            deleteFaConnectorQueue(frInstance);

            // As in createInstance, plugins come from the installer's install_location.
            File newPluginDir = new File(currentInstanceProperties.getProperty("install_location"), "etc/plugins-deploy");
            File pluginDir = new File(frInstance.getFusionReactorHome(), "instance/" + frInstance.getReactorInstanceName() + "/plugins");

            // Plugins in the instance folder are updated before its configuration is rewritten.
            pluginsUpdate(frInstance, pluginDir, newPluginDir);

            Properties friProps = new Properties();
            // reactor.conf is read from instanceFolder/<name>/conf. A missing file throws before
            // any property is changed.
            FileInputStream fis = new FileInputStream(new File(instanceFolder, frInstance.getReactorInstanceName() + "/conf/reactor.conf"));

            try {
                friProps.load(fis);
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                fis.close();
            }

            // The instance takes the installer's version number.
            friProps.setProperty("fr.version", currentInstanceProperties.getProperty("fr.version"));
            friProps.setProperty("request.logfile", "request.log");
            friProps.setProperty("resource.logfile", "resource.log");
            friProps.setProperty("jdbc.logfile", "jdbc.log");
            friProps.setProperty("crashprotection.logfile", "crashprotection.log");


            File oldFolder = null;
            // Configs without logpath had a full log file path. Its parent becomes logpath:
            // logfile /opt/x/log/reactor.log gives logpath /opt/x/log.
            if (friProps.get("logpath") == null) {

                // A config with neither logpath nor logfile passes null to File and throws a
                // NullPointerException.
                oldFolder = new File((String) friProps.get("logfile")).getParentFile();

            }

            if (oldFolder != null) {

                // getPath keeps the folder as written, without canonicalizing it.
                friProps.setProperty("logpath", oldFolder.getPath());
            }
            // The file name is set only after the old path was read from it above.
            friProps.setProperty("logfile", "reactor.log");

            // Run before storing so that reactor.conf no longer holds the webserver.* keys.
            Properties framProperties = splitFramProperties(friProps);

            // Overwrites the same reactor.conf read above.
            FileOutputStream fos = new FileOutputStream(new File(instanceFolder, frInstance.getReactorInstanceName() + "/conf/reactor.conf"));

            try {
                friProps.store(fos, "");
                // The instance gets the stored properties only if the store succeeded.
                frInstance.setProperties(friProps);
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                fos.close();
            }

            //Storing splited properties
            File framFile = new File(frInstance.getFusionReactorHome(), frInstance.getInstanceFolder() + "/" + frInstance.getReactorInstanceName() + "/conf/fram.conf");
            // The true flag matches createInstanceDirectory, unlike storeProperties.
            IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, true);
            framConf.put(framProperties);

            // Saving instance configuration.

            save();
        }
    }

    /**
     * Update the FusionReactor instance with the given name.
     *
     * @param frName FR instance name.
     * @throws InstanceManagerException
     * @throws Exception
     */
    public void updateInstance(String frName) throws InstanceManagerException, Exception {
        // An unknown name gives null from getInstance, which fails on first use inside the update.
        updateInstance(getInstance(frName));
    }

    /**
     * Writes the instance's current properties to disk: webserver.* keys go to fram.conf and the
     * rest to reactor.conf under instanceFolder. Every error is swallowed, so callers get no sign
     * of a failed write.
     */
    public void storeProperties(FusionReactorInstance frInstance) {
        try {

            // Removes the three keys from the instance's own properties object, not from a copy.
            Properties framProps = splitFramProperties(frInstance.getProperties());

            File framFile = new File(frInstance.getFusionReactorHome(), frInstance.getInstanceFolder() + "/" + frInstance.getReactorInstanceName() + "/conf/fram.conf");
            // false is passed to the configuration factory here, unlike the creation and update
            // paths.
            IConfiguration framConf = ConfigurationFactory.instance().getConfiguration(framFile, false);

            framConf.put(framProps);

            FileOutputStream fos = null;

            //storing FusetionReactor instance properties in the reactor.conf file
            try {
                // The instance's conf folder must exist, or opening the stream fails and the
                // swallowing catch hides it.
                fos = new FileOutputStream(new File(instanceFolder, frInstance.getReactorInstanceName() + "/conf/reactor.conf"));
                frInstance.getProperties().store(fos, "");
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }

        } catch (Exception e) {
            // errors while storing are ignored
        }
    }

    /**
     * Detect if application server instance is running.
     *
     * @param frInstance FusionReactor instance
     * @return running code: 0 if not running, 1 if running, 2 if the
     *         communication port is not set
     */
    public int isInstanceRunning(FusionReactorInstance frInstance) {

        // Tries a TCP connection to the instance's IP address and web server port.
        String sPort = frInstance.getWebServerPort();

        // A missing port is reported as 2 without any network attempt.
        if (sPort == null) {

            return 2;
        }

        // Parsed outside the try, so a non-numeric port throws NumberFormatException to the
        // caller.
        int port = Integer.parseInt(sPort);
        String address = frInstance.getIpAddress();

        try {
            Socket s = new Socket();
            // Waits at most 5000 ms. Any accepted connection means running.
            s.connect(new InetSocketAddress(address, port), 5000);
            s.close();

            return 1;
        } catch (Exception e) {

            // Refusal, timeout or an unresolvable address all count as not running.
            return 0;
        }

    }

    /**
     * Reloads if needed, then reports whether any non-null, non-corrupt instance has a major
     * version below 4.
     */
    public boolean hasPre4Instance() {

        Iterator i = getInstances().iterator();

        while (i.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) i.next();

            if (fri != null && !fri.isCorrupt()) {
                // The major version is the text before the first dot: "3.5.1" gives 3 and true.
                if (Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) < 4) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasCorruptInstance() {

        // Rebuilt on each call, sized from the list before getInstances reloads it.
        corruptInstances = new ArrayList(frInstanceList.size());

        // getInstances may reload the list first, so corruption is judged on the current file.
        Iterator i = getInstances().iterator();

        while (i.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) i.next();

            if (fri != null && fri.isCorrupt()) {

                corruptInstances.add(fri);
            }
        }

        return corruptInstances.size() > 0;
    }

    /**
     * Joins the names gathered by the last hasCorruptInstance call, for example "a, b". It gives
     * an empty string when none were found.
     */
    public String getCorruptInstances() {

        StringBuffer buf = new StringBuffer();
        Iterator i = corruptInstances.iterator();

        while (i.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) i.next();

            buf.append(fri.getReactorInstanceName());

            // A separator is added only between names, never after the last one.
            if (i.hasNext()) {
                buf.append(", ");
            }
        }


        return buf.toString();
    }

    /**
     * Lists instances with a major version below 4 from the in-memory list. Unlike
     * hasPre4Instance, it does not reload and does not skip corrupt or null entries.
     */
    public List getUpdatablePreFR4Instances() {

        List preFr4Instances = new ArrayList();

        Iterator i = frInstanceList.iterator();

        while (i.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) i.next();

            // A non-numeric major version throws NumberFormatException to the caller.
            if (Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) < 4) {

                preFr4Instances.add(fri);
            }
        }

        return preFr4Instances;
    }

    /**
     * Lists instances at major version 4 or above whose version is strictly lower than
     * currentVersion. Installed 4.0.1 with current 4.0.2 is included, and 3.9.0 is not.
     */
    public List getUpdatablePostFR4Instances(String currentVersion) {

        List postFr4Instances = new ArrayList();

        Iterator i = frInstanceList.iterator();

        while (i.hasNext()) {

            FusionReactorInstance fri = (FusionReactorInstance) i.next();

            // isNewer runs first and throws IllegalArgumentException for a version it cannot
            // parse, aborting the whole list.
            if (isNewer(fri.getFusionReactorVersion(), currentVersion) &&
                    Integer.parseInt(fri.getFusionReactorVersion().split("\\.")[0]) >= 4) {

                postFr4Instances.add(fri);
            }
        }

        return postFr4Instances;
    }

    /**
     * Stops the server by its service name through the platform's net command, or else by its
     * configured stop command. It then polls the port until it stays closed. It returns true only
     * if the port was found closed twice in a row.
     */
    public boolean stopInstance(FusionReactorInstance frInstance) {

        ExecuteBean executor = new ExecuteBean(logger);
        InstanceInfo instInfo = frInstance.getServerInfo().getInstance(frInstance.getInstanceName());
        String serviceName = instInfo.getServiceName();

        // A service name takes precedence, and the stop command is then not used.
        if (serviceName != null) {

            executor.setWaitForCompletion(true);
            executor.setCommand("net");
            executor.setArguments(new String[]{"stop", serviceName});
        } else {

            String cmd = instInfo.getStopCommand();

            // Without a service or stop command nothing is run and false is returned.
            if (cmd == null) {

                return false;
            } else {

                ExecArgs exArgs = new ExecArgs(cmd);

                executor.setWaitForCompletion(true);
                executor.setCommand(exArgs.getCommand());
                executor.setArguments(exArgs.getArguments());
                executor.setCurrentDirectory(exArgs.getDirectory());
            }
        }

        // Runs the command and waits for it to finish before polling starts.
        executor.execute();

        boolean connected = false;
        int connectionAttempts = 0;

        // Each pass adds 1000 to i, giving about 10 passes while the port answers, with a 1 s
        // sleep plus connect time each.
        for (int i = 0; i < 10000; i += 1000) {

            // Code 2 (no port) counts as still connected, so such an instance always yields false.
            connected = true;

            // Only 0 (nothing listening) counts as stopped.
            if (isInstanceRunning(frInstance) == 0) {
                connected = false;
            }

            try {

                // After a closed port the wait is 5 s before checking again, to confirm the port
                // stays closed.
                if (!connected) {

                    Thread.sleep(5000);
                } else {

                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
            }

            // try to connect one more time to ensure connection is not valid
            if (!connected && isInstanceRunning(frInstance) == 0) {
                // Closed on both checks: the server is taken as stopped.
                break;
            } else if (!connected && connectionAttempts < 10) {
                connectionAttempts++;
                // Together with the loop's += 1000 this moves i back by 1000, so a pass where the
                // port reopened gives an extra pass, at most 10 times.
                i -= 2000;
            }
        }

        // Still reachable when polling ended, so the stop is reported as failed.
        if (connected) {
            return false;
        }

        return true;
    }

    /**
     * Starts the server by its service name through the platform's net command, or else by its
     * configured start command. It returns true when execute returns 0.
     */
    public boolean startInstance(FusionReactorInstance frInstance) {

        ExecuteBean executor = new ExecuteBean(logger);
        InstanceInfo instInfo = frInstance.getServerInfo().getInstance(frInstance.getInstanceName());
        String serviceName = instInfo.getServiceName();

        // A service name takes precedence over a start command.
        if (serviceName != null) {

            executor.setWaitForCompletion(true);
            executor.setCommand("net");
            executor.setArguments(new String[]{"start", serviceName});
        } else {

            // A null or empty start command means nothing can be run, so false is returned.
            if (instInfo.getStartCommand() != null && instInfo.getStartCommand().length() > 0) {

                ExecArgs exArgs = new ExecArgs(instInfo.getStartCommand());

                executor.setWaitForCompletion(true);
                executor.setCommand(exArgs.getCommand());
                executor.setArguments(exArgs.getArguments());
                executor.setCurrentDirectory(exArgs.getDirectory());
            } else {

                return false;
            }
        }

        // Waits for the command to finish, and the return value from execute decides the result.
        int returnVal = executor.execute();

        return returnVal == 0;
    }

    /**
     * Resolves a class by name. A ClassNotFoundException becomes a NoClassDefFoundError carrying
     * the original as its cause, so the lock expressions in load and save need no
     * checked-exception handling.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
