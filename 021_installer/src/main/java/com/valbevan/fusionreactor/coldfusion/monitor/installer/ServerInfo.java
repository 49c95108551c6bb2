/*
 * Describes one application-server installation found at a home directory, and the instances found
 * under it. A constructor stores the home as a canonical path with forward slashes. It then calls
 * init, which dispatches on the id to one layout routine. That routine sets the name and
 * instanceHome and builds InstanceInfo entries, each with a web root, a default web descriptor,
 * shared and native library folders and, for some layouts and platforms, a service name or stop
 * command. Instances are found by testing directories for marker files. After the routine,
 * reviseCFServerType may re-label the four CFMX ids from a readme banner, and sortInstances orders
 * the array.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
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

/**
 * Ordered by name only through compareTo. Equality and hashing use id, name and home.
 */
public class ServerInfo implements Comparable {
    /**
     * Ids are passed to the constructors and switched on in init and getShortName. getShortName
     * has no case for ID_CFMX10, so that id maps to the empty string there.
     */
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
    public static final int ID_CFMX10 = 14;

    /**
     * These strings become the name field. initJRun4 tests name against NAME_JRUN4, so name must
     * be set before it runs.
     */
    public static final String NAME_CFMX7 = "Macromedia ColdFusion MX 7";
    public static final String NAME_CFMX8 = "Adobe ColdFusion 8";
    public static final String NAME_CFMX9 = "Adobe ColdFusion 9";
    public static final String NAME_CFMX10 = "Adobe ColdFusion 10";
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
     * Accepts a directory entry only when it is itself a directory containing
     * SERVER-INF/default-web.xml. The CFMX7 to CFMX9 routines, the JRun-family routine and
     * addCustomInstances all use this same test.
     */
    final class InstanceFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File instanceDir = new File(dir, name);
            if (instanceDir.isDirectory()) {
                File srvInf = new File(instanceDir, "SERVER-INF/default-web.xml");
                if (srvInf.exists()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same test as InstanceFilter, but the marker is runtime/conf/web.xml. initCFMX10 applies it
     * to the entries directly under home.
     */
    final class CF10InstanceFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File instanceDir = new File(dir, name);
            if (instanceDir.isDirectory()) {
                File srvInf = new File(instanceDir, "runtime/conf/web.xml");
                if (srvInf.exists()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Accepts a directory holding any one of six descriptor locations. initJBoss probes the same
     * six paths and falls back last to the sixth. So, for every accepted directory, the descriptor
     * it picks exists on disk.
     */
    final class JBossInstanceFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File instanceDir = new File(dir, name);
            if (instanceDir.isDirectory()) {
                File f1 = new File(instanceDir, "deploy/jbossweb-tomcat50.sar/web.xml");
                File f2 = new File(instanceDir, "deploy/jbossweb-tomcat50.sar/conf/web.xml");
                File f3 = new File(instanceDir, "deploy/jbossweb-tomcat55.sar/conf/web.xml");
                File f4 = new File(instanceDir, "deploy/jboss-web.deployer/conf/web.xml");
                File f5 = new File(instanceDir, "deployers/jbossweb.deployer/conf/web.xml");
                File f6 = new File(instanceDir, "deployers/jbossweb.deployer/web.xml");
                if (f1.exists() || f2.exists() || f3.exists() || f4.exists() || f5.exists() || f6.exists()) {
                    return true;
                }
            }
            return false;
        }
    }

    // --- static fields ---
    public static String[] SUPPORTED_SERVERS = {
        NAME_CFMX7,
        NAME_CFMX8,
        NAME_JRUN4,
        NAME_FDS2_JRUN,
        NAME_FLEXJRUN,
        NAME_TOMCAT,
        NAME_JBOSS,
        NAME_LCDS,
        NAME_JETTY,
        NAME_RAILO,
        NAME_SERVLETEXEC,
        NAME_OPENBD,
        NAME_CFMX9
    };
    /**
     * Holds the same thirteen names, in the same order, as SUPPORTED_SERVERS. The trailing comma
     * adds no element.
     */
    public static String[] SERVER_20_UPDATE = {
        NAME_CFMX7,
        NAME_CFMX8,
        NAME_JRUN4,
        NAME_FDS2_JRUN,
        NAME_FLEXJRUN,
        NAME_TOMCAT,
        NAME_JBOSS,
        NAME_LCDS,
        NAME_JETTY,
        NAME_RAILO,
        NAME_SERVLETEXEC,
        NAME_OPENBD,
        NAME_CFMX9,
    };
    /**
     * Evaluated once at class load from the lower-cased os.name prefix. These flags choose between
     * service names and stop commands, and they pick native library folders.
     */
    private static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");
    private static boolean isMacOS = System.getProperty("os.name").toLowerCase().startsWith("mac");
    // --- static fields ---

    // --- instance fields ---
    private String home;
    /**
     * Not fixed after construction: reviseCFServerType, initJRun4 and the single-instance routines
     * overwrite it.
     */
    private int id;
    /**
     * Either the parent folder of the instance folders or the home itself. initServletExec leaves
     * it at the path of the last matching instance directory.
     */
    private String instanceHome;
    /**
     * Stays null when no layout routine finds anything. Some routines leave a zero-length array
     * instead, so callers must handle both cases.
     */
    private InstanceInfo instances[] = null;
    private String name;
    /**
     * startCommand and stopCommand are set only through their setters. Those setters also push the
     * value into every current instance.
     */
    private String startCommand;

    private String stopCommand;
    // --- instance fields ---

    // --- constructors ---
    public ServerInfo() {
    }

    /**
     * getCanonicalPath resolves ".." and links, and normalize then turns backslashes into slashes.
     * If it throws, the trace is printed, home stays null and init still runs.
     */
    public ServerInfo(int id, File home) {
        this.id = id;

        try {
            this.home = normalize(home.getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        init();
    }

    /**
     * The argument is cast to String. A non-String throws ClassCastException and a null throws
     * NullPointerException from the File constructor. The catch-all absorbs both and leaves home
     * null before init runs.
     */
    public ServerInfo(int id, Object home) {
        this.id = id;

        try {
            this.home = normalize(new File((String) home).getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        init();
    }

    /**
     * Same steps as the other constructors. A null string makes the File constructor throw, which
     * is caught, leaving home null.
     */
    public ServerInfo(int id, String home) {
        this.id = id;

        try {
            this.home = normalize(new File(home).getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        init();
    }
    // --- constructors ---

    private void addCustomInstances() {
        // Merges extra instance folders from the directory named by this system property. Each
        // subdirectory passing InstanceFilter becomes an InstanceInfo. Its path uses
        // File.separator, while its descriptor and lib paths use '/'. Native libraries are
        // resolved against the server home, not against this extra directory.
        String moreServers = System.getProperty("fusionreactor.jrun.servers");

        // An unset property, or a path that is not a directory, leaves instances untouched.
        if (moreServers != null) {
            File srvRootDir = new File(moreServers);

            if (srvRootDir.isDirectory()) {
                Vector moreInstances = new Vector();
                String iName[] = srvRootDir.list(new InstanceFilter());
                if (iName != null && iName.length > 0) {
                    for (int n = 0; n < iName.length; n++) {
                        InstanceInfo instInfo = new InstanceInfo(iName[n], moreServers + File.separator + iName[n]);

                        instInfo.setDefaultWebDescriptor(moreServers + "/" + iName[n] + "/SERVER-INF/default-web.xml");
                        instInfo.setSharedLibFolder(moreServers + "/" + iName[n] + "/SERVER-INF/lib");
                        setNativeLibFolder(instInfo, home);
                        // Skips an entry equal, by InstanceInfo.equals, to one already collected
                        // in this loop.
                        if (!moreInstances.contains(instInfo)) {
                            moreInstances.add(instInfo);
                        }
                    }
                }

                // Existing instances go after the custom ones, without a duplicate check. The
                // final order is set later by sortInstances in init.
                if (instances != null) {
                    for (int i = 0; i < instances.length; i++) {
                        moreInstances.add(instances[i]);
                    }
                }

                // Replaces the array even when no custom folder matched, in which case it holds
                // just the old entries.
                instances = (InstanceInfo[]) moreInstances.toArray(new InstanceInfo[moreInstances.size()]);
            }
        }
    }

    // --- public methods ---
    public int compareTo(Object o) {
        // Compares names only, so two servers with the same name but different homes compare as 0.
        // A non-ServerInfo argument throws ClassCastException, and a null name throws
        // NullPointerException.
        ServerInfo that = (ServerInfo) o;
        return name.compareTo(that.getName());
    }

    public boolean equals(Object obj) {
        // Requires the exact same class, so a subclass instance is never equal. Home is compared
        // ignoring case, so "/Srv/App" equals "/srv/app". A null name or home throws
        // NullPointerException.
        if (this == obj) {
            return true;
        } else if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        // object must be ServerInfo at this point
        ServerInfo si = (ServerInfo) obj;
        return
            name.equals(si.getName()) && id == si.getId() &&
                home.toLowerCase().equals(si.getHome().toLowerCase());
    }

    public String getHome() {
        return home;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match. It returns null
     * when instances is null or nothing matches.
     */
    public InstanceInfo getInstance(String name) {
        if (instances != null) {
            for (int n = 0; n < instances.length; n++) {
                if (name.compareTo(instances[n].getName()) == 0) {
                    return instances[n];
                }
            }
        }

        return null;
    }

    public String getInstanceHome() {
        return instanceHome;
    }

    public InstanceInfo[] getInstances() {
        return instances;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a fixed lower-case key per id. ID_CFMX10 and any unknown id fall to the empty
     * string.
     */
    public String getShortName() {
        switch (id) {
            case ID_CFMX7:
                return "cfmx7";
            case ID_CFMX8:
                return "cfmx8";
            case ID_CFMX9:
                return "cfmx9";
            case ID_JRUN4:
                return "jrun4";
            case ID_FLEXJRUN:
                return "flex";
            case ID_FDS2_JRUN:
                return "fds2";
            case ID_LCDS:
                return "lcds";
            case ID_JBOSS:
                return "jboss";
            case ID_TOMCAT:
                return "tomcat";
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

    public String getStartCommand() {
        return startCommand;
    }

    public String getStopCommand() {
        return stopCommand;
    }

    /**
     * Joins name and home, e.g. name "X" and home "/srv/app" give "X [/srv/app]".
     */
    public String getUniqueName() {
        return name + " [" + home + "]";
    }

    /**
     * Parses the descriptor with DOM and returns the text of the first child of the first
     * display-name element. The entity resolver answers every external entity with an empty
     * stream, so referenced DTDs are not fetched. A parse error, a missing file, a missing element
     * or an empty element (item(0) yields null) is printed to stderr, and the method returns "".
     */
    private String getWebAppDisplayName(File desc) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });

            Document doc = builder.parse(desc);
            NodeList matchingNodes = doc.getElementsByTagName("display-name");
            Node node = matchingNodes.item(0).getChildNodes().item(0);

            return node.getNodeValue();
        } catch (Exception ex) {
            System.err.println("Could not read web application display name in descriptor " + desc + ": " + ex.getMessage());
        }

        return "";
    }

    public int getColdFusionVersion(File rootDir) {
        return -1;
    }

    /**
     * Standard 31-multiplier fold seeded with 7, with null fields counted as 0. For example, id 6
     * with null name and home gives 7*31+6 = 223, then 223*31 = 6913, then 6913*31 = 214303.
     */
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + id;
        hash = 31 * hash + (null == name ? 0 : name.hashCode());
        hash = 31 * hash + (null == home ? 0 : home.hashCode());

        return hash;
    }
    // --- public methods ---

    // --- instance methods ---
    private void init() {
        // Picks the layout routine for the id. An unknown id leaves name, instanceHome and
        // instances null. The banner check runs after the routine so it can override the name, and
        // sorting runs last so merged custom instances are sorted too.
        switch (id) {
            case ID_CFMX7:
                initCFMX7();
                break;
            case ID_CFMX8:
                initCFMX8();
                break;
            case ID_CFMX9:
                initCFMX9();
                break;
            case ID_CFMX10:
                initCFMX10();
                break;
            case ID_TOMCAT:
                initTomcat();
                break;
            case ID_JETTY:
                initJetty();
                break;
            // Name is set before initJRun4 because that routine compares name with NAME_JRUN4 to
            // decide on a stop command. It may also replace both id and name when it detects a
            // flex layout.
            case ID_JRUN4:
                name = NAME_JRUN4;
                initJRun4();
                break;
            case ID_FDS2_JRUN:
                name = NAME_FDS2_JRUN;
                initJRun4();
                break;
            case ID_FLEXJRUN:
                name = NAME_FLEXJRUN;
                initJRun4();
                break;
            case ID_LCDS:
                name = NAME_LCDS;
                initJRun4();
                break;
            case ID_JBOSS:
                initJBoss();
                break;
            case ID_RAILO:
                initRailo();
                break;
            case ID_SERVLETEXEC:
                initServletExec();
                break;
            case ID_OPENBD:
                initOpenBD();
                break;
            default:
                break;
        }

        reviseCFServerType();
        sortInstances();
    }

    /**
     * Applies only to the four CFMX ids. It scans at most the first ten lines of home/readme.html.
     * The first line containing one of the four banner phrases sets id and name, and scanning
     * stops. Instances built by the earlier routine are not rebuilt, so they keep the layout of
     * the original id. Any exception is swallowed.
     */
    private void reviseCFServerType() {
        try {
            if (id == ID_CFMX7 || id == ID_CFMX8 || id == ID_CFMX9 || id == ID_CFMX10) {
                File f = new File(home, "readme.html");

                if (f.canRead()) {
                    BufferedReader in = new BufferedReader(new FileReader(f));
                    for (int i = 0; i < 10; i++) {
                        String str = in.readLine();
                        if (str == null) {
                            break;
                        }
                        if (str.indexOf("Welcome to Macromedia ColdFusion MX 7") != -1) {
                            this.id = ID_CFMX7;
                            this.name = NAME_CFMX7;
                            break;
                        } else if (str.indexOf("Welcome to Adobe ColdFusion 8") != -1) {
                            this.id = ID_CFMX8;
                            this.name = NAME_CFMX8;
                            break;
                        } else if (str.indexOf("Welcome to Adobe ColdFusion 9") != -1) {
                            this.id = ID_CFMX9;
                            this.name = NAME_CFMX9;
                            break;
                        } else if (str.indexOf("Welcome to Adobe ColdFusion 10") != -1) {
                            this.id = ID_CFMX10;
                            this.name = NAME_CFMX10;
                            break;

                        }
                    }
                    in.close();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Lists instance folders under home/runtime/servers. All instances share home/wwwroot as web
     * root and home/lib for native libraries. On Windows each gets a fixed service name; elsewhere
     * each gets the stop script under home/bin. A missing folder leaves instances null, while an
     * empty one yields a zero-length array.
     */
    private void initCFMX7() {
        name = NAME_CFMX7;
        instanceHome = normalize(home + "/runtime/servers");


        String instanceName[] = new File(instanceHome).list(new InstanceFilter());
        if (instanceName != null) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
                instances[n].setDefaultWebDescriptor(instanceHome + "/" + instanceName[n] + "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome + "/" + instanceName[n] + "/SERVER-INF/lib");
                instances[n].setNativeLibFolder(home + "/lib");

                if (isWindows) {
                    instances[n].setServiceName("ColdFusion MX 7 Application Server");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(home + "/bin/coldfusion stop");
                }
            }
        }
    }

    /**
     * Same layout as initCFMX7, with a different service name. On macOS the native folder is then
     * replaced by home/runtime/bin, after the platform branch has run.
     */
    private void initCFMX8() {
        name = NAME_CFMX8;
        instanceHome = normalize(home + "/runtime/servers");
        String instanceName[] = new File(instanceHome).list(new InstanceFilter());

        if (instanceName != null) {

            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
                instances[n].setDefaultWebDescriptor(instanceHome + "/" + instanceName[n] + "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome + "/" + instanceName[n] + "/SERVER-INF/lib");
                instances[n].setNativeLibFolder(home + "/lib");

                if (isWindows) {
                    instances[n].setServiceName("ColdFusion 8 Application Server");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(home + "/bin/coldfusion stop");
                }

                if (isMacOS) {
                    instances[n].setNativeLibFolder(home + "/runtime/bin");
                }
            }
        }
    }

    /**
     * Same as initCFMX8, except that Windows also moves native libraries to home/runtime/bin. The
     * result is that only non-Windows, non-macOS hosts keep home/lib.
     */
    private void initCFMX9() {
        name = NAME_CFMX9;
        instanceHome = normalize(home + "/runtime/servers");
        String instanceName[] = new File(instanceHome).list(new InstanceFilter());

        if (instanceName != null) {

            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n], home + "/" + "wwwroot");
                instances[n].setDefaultWebDescriptor(instanceHome + "/" + instanceName[n] + "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome + "/" + instanceName[n] + "/SERVER-INF/lib");
                instances[n].setNativeLibFolder(home + "/lib");

                if (isWindows) {
                    instances[n].setServiceName("ColdFusion 9 Application Server");
                    instances[n].setNativeLibFolder(home + "/runtime/bin");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(home + "/bin/coldfusion stop");
                }
                if (isMacOS) {
                    instances[n].setNativeLibFolder(home + "/runtime/bin");
                }
            }
        }
    }

    /**
     * Instance folders sit directly under home and each has its own wwwroot. The shared and native
     * library folders are both runtime/lib. On Windows the folder "cfusion" gets a fixed service
     * name, and any other folder gets a prefix followed by a space and its own name. No stop
     * command is set.
     */
    private void initCFMX10() {
        name = NAME_CFMX10;
        instanceHome = normalize(home);

        ArrayList theInstances = new ArrayList();
        String instanceNames[] = new File(instanceHome).list(new CF10InstanceFilter());

        if (instanceNames != null) {
            theInstances = new ArrayList();
            for (int i = 0; i < instanceNames.length; i++) {
                InstanceInfo iInfo = new InstanceInfo(instanceNames[i], home + "/" + instanceNames[i] + "/wwwroot");

                iInfo.setDefaultWebDescriptor(instanceHome + "/" + instanceNames[i] + "/runtime/conf/web.xml");
                iInfo.setSharedLibFolder(instanceHome + "/" + instanceNames[i] + "/runtime/lib");
                iInfo.setNativeLibFolder(instanceHome + "/" + instanceNames[i] + "/runtime/lib");

                if (isWindows) {
                    iInfo.setServiceName((instanceNames[i].equals("cfusion") ? "ColdFusion 10 Application Server" : "Coldfusion 10 AS " + instanceNames[i]));
                } else {
                    iInfo.setStartCommand(null); // TODO: is this suppose to be null?
                }
                theInstances.add(iInfo);
            }

            // Copies the list into the array. When no entry passes the filter, this yields a
            // zero-length array rather than null.
            instances = new InstanceInfo[theInstances.size()];
            for (int i = 0; i < theInstances.size(); ++i) {
                instances[i] = (InstanceInfo) theInstances.get(i);
            }
        }
    }

    /**
     * Lists instance folders under home/server. The InstanceInfo gets the folder as a File rather
     * than a string. The descriptor is the first existing path among the six candidates, tried in
     * order. A leading '/' in the child path is still resolved under instanceDir by the
     * File(parent, child) constructor.
     */
    private void initJBoss() {
        name = NAME_JBOSS;
        instanceHome = normalize(home + "/server");

        String instanceName[] = new File(instanceHome).list(new JBossInstanceFilter());
        // A missing or empty server folder leaves instances null.
        if (instanceName != null && instanceName.length > 0) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                File instanceDir = new File(instanceHome, instanceName[n]);
                instances[n] = new InstanceInfo(instanceName[n], instanceDir);
                instances[n].setStartCommand(null); // TODO: is this suppose to be null?
                instances[n].setStopCommand(null); // TODO: is this suppose to be null?


                File webDescriptor = new File(instanceDir, "/deploy/jbossweb-tomcat50.sar/conf/web.xml");
                if (!webDescriptor.exists()) {
                    webDescriptor = new File(instanceDir, "/deploy/jbossweb-tomcat50.sar/web.xml");
                }
                if (!webDescriptor.exists()) {
                    webDescriptor = new File(instanceDir, "/deploy/jbossweb-tomcat55.sar/conf/web.xml");
                }
                if (!webDescriptor.exists()) {
                    webDescriptor = new File(instanceDir, "/deploy/jboss-web.deployer/conf/web.xml");
                }
                if (!webDescriptor.exists()) {
                    webDescriptor = new File(instanceDir, "deployers/jbossweb.deployer/conf/web.xml");
                }
                instances[n].setSharedLibFolder(instanceHome + "/" + instanceName[n] + "/lib");
                if (!webDescriptor.exists()) {
                    webDescriptor = new File(instanceDir, "deployers/jbossweb.deployer/web.xml");
                    instances[n].setSharedLibFolder(normalize(home + "/common/lib"));
                }
                instances[n].setDefaultWebDescriptor(webDescriptor.getAbsolutePath());
                instances[n].setNativeLibFolder(home + "/bin");
            }
        }
    }

    /**
     * Creates one "default" instance when etc/webdefault.xml is readable and no webroot_cfmlapps
     * directory exists. initOpenBD requires that directory, so for any one home at most one of the
     * two routines builds an instance. The shared folder prefers ext over lib/ext and stays unset
     * when neither exists.
     */
    private void initJetty() {
        id = ID_JETTY;
        name = NAME_JETTY;

        instanceHome = this.home;
        instanceHome = instanceHome.replace('\\', '/');
        if (new File(instanceHome, "etc/webdefault.xml").canRead()
            && !(new File(instanceHome, "webroot_cfmlapps").isDirectory())) {
            instances = new InstanceInfo[1];
            instances[0] = new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome + "/etc/webdefault.xml");
            instances[0].setNativeLibFolder(instanceHome);

            if (new File(instanceHome, "ext").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/ext");
            } else if (new File(instanceHome, "lib/ext").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/lib/ext");
            }

            if (isWindows) {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            } else {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            }
        }
    }

    /**
     * The instance folder is home/servers, or else home/jrun4/servers with a doubled segment
     * collapsed. For example, "/opt/jrun4/jrun4/servers" becomes "/opt/jrun4/servers".
     */
    private void initJRun4() {
        // servers folder
        instanceHome = normalize(home + "/servers");
        if (!new File(instanceHome).isDirectory()) {
            instanceHome = normalize(home + "/jrun4/servers");
            instanceHome = instanceHome.replaceAll("jrun4/jrun4/", "jrun4/");
        }

        // Re-labels the server when instanceHome/default/flex exists. The parent folder of home
        // named fds2 or flex decides the label first. Only then is the flex descriptor parsed, and
        // a display name matching the LCDS text gives ID_LCDS. A parent named fes2 returns early,
        // leaving instances null and skipping custom instances.
        File flexServerDir = new File(instanceHome, "default/flex");
        File homeParentDir = (new File(home)).getParentFile();
        if (flexServerDir != null && flexServerDir.isDirectory() && homeParentDir != null && homeParentDir.isDirectory()) {
            if (homeParentDir.getName().compareToIgnoreCase("fds2") == 0) {
                name = NAME_FDS2_JRUN;
                id = ID_FDS2_JRUN;
            } else if (homeParentDir.getName().compareToIgnoreCase("flex") == 0) {
                name = NAME_FLEXJRUN;
                id = ID_FLEXJRUN;
            } else if (getWebAppDisplayName(new File(flexServerDir, "WEB-INF/web.xml")).compareToIgnoreCase("LiveCycle Data Services") == 0) {
                name = NAME_LCDS;
                id = ID_LCDS;
            } else if (homeParentDir.getName().compareToIgnoreCase("fes2") == 0) {
                return;
            }
        }

        // servers
        String instanceName[] = new File(instanceHome).list(new InstanceFilter());

        // A missing or empty folder leaves instances null here, although addCustomInstances can
        // still fill it. Instance paths use File.separator while descriptor and lib paths use '/'.
        if (instanceName != null && instanceName.length > 0) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n], instanceHome + File.separator + instanceName[n]);

                instances[n].setDefaultWebDescriptor(instanceHome + "/" + instanceName[n] + "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome + "/" + instanceName[n] + "/SERVER-INF/lib");
                setNativeLibFolder(instances[n], home);

                // Only the plain ID_JRUN4 label gets a stop command. For an instance "default" it
                // is home + "/bin/jrun stop default". The flex-family labels get none.
                if (name.equals(NAME_JRUN4)) {
                    instances[n].setStartCommand(null); // TODO: is this suppose to be null?
                    instances[n].setStopCommand(home + "/bin/jrun stop " + instanceName[n]);
                } else {
                    instances[n].setStartCommand(null); // TODO: is this suppose to be null?
                    instances[n].setStopCommand(null); // TODO: is this suppose to be null?
                }
            }
        }

        // Runs for every label that did not return early, so custom folders are merged for the
        // flex variants as well.
        addCustomInstances();
    }

    /**
     * Creates one "default" instance when etc/webdefault.xml is readable and a webroot_cfmlapps
     * directory exists. The shared folder is set to lib/ext without checking that it exists.
     */
    private void initOpenBD() {
        id = ID_OPENBD;
        name = NAME_OPENBD;

        instanceHome = this.home;
        instanceHome = instanceHome.replace('\\', '/');
        if (new File(instanceHome, "etc/webdefault.xml").canRead()
            && new File(instanceHome, "webroot_cfmlapps").isDirectory()) {
            instances = new InstanceInfo[1];
            instances[0] = new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome + "/etc/webdefault.xml");
            instances[0].setSharedLibFolder(instanceHome + "/lib/ext");
            instances[0].setNativeLibFolder(instanceHome);
            instances[0].setStartCommand(null); // TODO: is this suppose to be null?
            instances[0].setStopCommand(null); // TODO: is this suppose to be null?
        }
    }

    /**
     * Tries three layouts in order, and the first one whose descriptor is writable wins.
     * extra/webdefault.xml uses webroot. conf/app-default.xml uses webapps, with win32 native
     * libraries on Windows and libexec elsewhere. etc/webdefault.xml uses webroot and gives
     * Windows a stop.bat stop command. When none is writable, instances stays null.
     */
    private void initRailo() {
        id = ID_RAILO;
        name = NAME_RAILO;

        instanceHome = this.home;
        instanceHome = instanceHome.replace('\\', '/');

        // canWrite rather than canRead, so a read-only install matches none of the three branches.
        if (new File(instanceHome, "extra/webdefault.xml").canWrite()) {
            instances = new InstanceInfo[1];
            instances[0] = new InstanceInfo("default", instanceHome + "/webroot");
            instances[0].setDefaultWebDescriptor(instanceHome + "/extra/webdefault.xml");
            instances[0].setNativeLibFolder(instanceHome);

            if (new File(instanceHome, "extra/lib").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/extra/lib");
            }

            if (isWindows) {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            } else {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            }
        } else if (new File(instanceHome, "conf/app-default.xml").canWrite()) {
            instances = new InstanceInfo[1];
            instances[0] = new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome + "/conf/app-default.xml");

            instances[0].setNativeLibFolder(instanceHome + "/win32");
            instances[0].setSharedLibFolder(instanceHome + "/lib");

            if (isWindows) {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            } else {
                instances[0].setNativeLibFolder(instanceHome + "/libexec");
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            }
        } else if (new File(instanceHome, "etc/webdefault.xml").canWrite()) {
            instances = new InstanceInfo[1];
            instances[0] = new InstanceInfo("default", instanceHome + "/webroot");
            instances[0].setDefaultWebDescriptor(instanceHome + "/etc/webdefault.xml");
            instances[0].setNativeLibFolder(instanceHome);
            instances[0].setSharedLibFolder(instanceHome + "/lib");

            if (isWindows) {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(new File(instanceHome, "stop.bat").getAbsolutePath());
            } else {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            }
        }
    }

    /**
     * Each immediate subdirectory of home holding the marker descriptor becomes an instance named
     * after that directory. instanceHome is overwritten on every match, so it ends at the last
     * match in listFiles order, or stays at home when nothing matches.
     */
    private void initServletExec() {
        id = ID_SERVLETEXEC;
        name = NAME_SERVLETEXEC;

        instanceHome = this.home;
        File dirs[] = (new File(home)).listFiles(
            new FileFilter() {
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            }
        );

        // listFiles returns null when home is not a directory or cannot be read. In that case
        // instances stays null.
        if (dirs == null) {
            return;
        }

        Vector instVec = new Vector();
        for (int n = 0; n < dirs.length; n++) {
            if ((new File(dirs[n], "webapps/default/servletexec/WEB-INF/web.xml")).exists()) {
                String instName = dirs[n].getName();
                instanceHome = dirs[n].getAbsolutePath();
                instanceHome = instanceHome.replace('\\', '/');
                InstanceInfo instInfo = new InstanceInfo(instName, instanceHome);
                instInfo.setDefaultWebDescriptor(instanceHome + "/webapps/default/servletexec/WEB-INF/web.xml");
                instInfo.setNativeLibFolder(home + "/bin");
                instInfo.setSharedLibFolder(instanceHome + "/webapps/default/servletexec/WEB-INF/lib");

                if (!instVec.contains(instInfo)) {
                    instVec.add(instInfo);
                }
            }
        }
        // No match leaves instances null rather than an empty array.
        if (instVec.size() > 0) {
            instances = (InstanceInfo[]) instVec.toArray(new InstanceInfo[instVec.size()]);
        }
    }

    /**
     * Creates one "default" instance when conf/web.xml is readable and bin is a directory. The
     * shared folder prefers common/lib over lib and stays unset when neither exists. Off Windows
     * the stop command is home/bin/shutdown.sh.
     */
    private void initTomcat() {
        id = ID_TOMCAT;
        name = NAME_TOMCAT;

        instanceHome = this.home;
        instanceHome = instanceHome.replace('\\', '/');
        if (new File(instanceHome, "conf/web.xml").canRead()
            && new File(instanceHome, "bin").isDirectory()) {
            instances = new InstanceInfo[1];
            instances[0] = new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome + "/conf/web.xml");
            instances[0].setNativeLibFolder(instanceHome + "/bin");

            if (new File(instanceHome, "common/lib").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/common/lib");
            } else if (new File(instanceHome, "lib").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/lib");
            }

            if (isWindows) {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(null); // TODO: is this suppose to be null?
            } else {
                instances[0].setStartCommand(null); // TODO: is this suppose to be null?
                instances[0].setStopCommand(home + "/bin/shutdown.sh");
            }
        }
    }

    /**
     * Only swaps backslashes for slashes; doubled slashes and trailing slashes are kept. A null
     * path throws NullPointerException.
     */
    private String normalize(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Same canonicalizing as the constructors, but init is not re-run. instanceHome and instances
     * still reflect the earlier home.
     */
    public void setHome(Object home) {
        try {
            this.home = normalize(new File((String) home).getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHome(String home) {
        try {
            this.home = normalize(new File(home).getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not re-run init. getShortName follows the new id at once, while name keeps its old
     * value.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setInstanceHome(String instanceHome) {
        this.instanceHome = instanceHome;
    }

    /**
     * Stores the given array without sorting it. Later calls to setStartCommand, setStopCommand
     * and setWindowsServiceName change its elements.
     */
    public void setInstances(InstanceInfo[] instances) {
        this.instances = instances;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * On Windows this is srvHome/bin. Elsewhere it is the first existing folder of
     * runtime/jre/lib/i386 and jre/bin, as an absolute path. If neither exists it falls back to
     * srvHome/bin without checking that it exists.
     */
    private void setNativeLibFolder(InstanceInfo iInfo, String srvHome) {
        if (isWindows) {
            iInfo.setNativeLibFolder(srvHome + "/bin");
        } else {
            File nlibDir = new File(srvHome + "/runtime/jre/lib/i386");
            if (nlibDir.exists()) {
                iInfo.setNativeLibFolder(nlibDir.getAbsolutePath());
            } else {
                nlibDir = new File(srvHome + "/jre/bin");
                if (nlibDir.exists()) {
                    iInfo.setNativeLibFolder(nlibDir.getAbsolutePath());
                } else {
                    iInfo.setNativeLibFolder(srvHome + "/bin");
                }
            }
        }
    }

    /**
     * Overwrites the start command of every current instance, including any value set during init.
     * Instances added after this call do not get the value. With null instances, only the server
     * field changes.
     */
    public void setStartCommand(String startCommand) {
        this.startCommand = startCommand;
        if (instances != null) {
            for (int n = 0; n < instances.length; n++) {
                instances[n].setStartCommand(startCommand);
            }
        }
    }

    /**
     * Overwrites every per-instance stop command, for example the per-instance jrun commands built
     * by initJRun4, with one shared value.
     */
    public void setStopCommand(String stopCommand) {
        this.stopCommand = stopCommand;
        if (instances != null) {
            for (int n = 0; n < instances.length; n++) {
                instances[n].setStopCommand(stopCommand);
            }
        }
    }

    /**
     * Has effect only on Windows and keeps no server-level copy. Every instance gets the same
     * name, replacing per-instance names such as those built by initCFMX10.
     */
    public void setWindowsServiceName(String windowsServiceName) {
        if (instances != null) {
            for (int n = 0; n < instances.length; n++) {
                if (isWindows) {
                    instances[n].setServiceName(windowsServiceName);
                }
            }
        }
    }

    /**
     * Arrays.asList is a view backed by the array, so Collections.sort reorders the array in
     * place. The copy made by toArray then replaces it. The order is the natural ordering of
     * InstanceInfo.
     */
    private void sortInstances() {
        if (instances != null) {
            List list = Arrays.asList(instances);
            Collections.sort(list);
            instances = (InstanceInfo[]) list.toArray(new InstanceInfo[list.size()]);
        }
    }

    /**
     * Produces, for example, "id=6, name=X, home=/srv/app, instanceHome=/srv/app". The instance
     * list is appended only when instances is non-null, with each element printed through its own
     * toString.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("id=");
        buf.append(id);
        buf.append(", name=");
        buf.append(name);
        buf.append(", home=");
        buf.append(home);
        buf.append(", instanceHome=");
        buf.append(instanceHome);

        if (instances != null) {
            buf.append(", instances=");
            buf.append(Arrays.asList(instances));
        }

        return buf.toString();
    }
    // --- instance methods ---
}
