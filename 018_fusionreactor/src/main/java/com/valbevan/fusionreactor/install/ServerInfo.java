/*
 * Detects which kind of Java application server is installed under a home folder and describes its
 * instances as InstanceInfo objects. Each instance records a web root, a default web descriptor,
 * shared and native library folders, and a Windows service name or stop command. Construction
 * stores the id and its display name, turns the home into a canonical path with forward slashes,
 * and calls init. init runs one per-kind method that probes the file system for marker files,
 * fills instances and may reassign id and name; reviseCFServerType and sortInstances then run in
 * that order. The static OS flags pick between service names and stop commands, and
 * setStartCommand/setStopCommand push a value to every instance already built.
 */
package com.valbevan.fusionreactor.install;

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
 * Servers sort by display name. Equality needs the same name, the same id and the same home
 * ignoring case, and hashCode mixes those same three fields.
 */
public class ServerInfo implements Comparable {
    /**
     * Numeric server kinds. init, getShortName and getLongName each switch on these values, so a
     * new kind needs a case in all three and an entry in both name arrays.
     */
    public final static int ID_CFMX6 = 0;
    public final static int ID_CFMX7 = 1;
    public final static int ID_CFMX8 = 2;
    public final static int ID_JRUN4 = 3;
    public final static int ID_FDS2_JRUN = 4;
    public final static int ID_FLEXJRUN = 5;
    public final static int ID_TOMCAT = 6;
    public final static int ID_JBOSS = 7;
    public final static int ID_LCDS = 8;
    public final static int ID_JETTY = 9;
    public final static int ID_RAILO = 10;
    public final static int ID_SERVLETEXEC = 11;
    public final static int ID_OPENBD = 12;
    public final static int ID_CFMX9 = 13;
    public final static int ID_CFMX10 = 14;

    /**
     * Display names that getLongName maps from the ids and the init methods assign to name;
     * compareTo orders on them, so editing one changes sort order and equality.
     */
    public final static String NAME_CFMX6 = "Macromedia ColdFusion MX 6";
    public final static String NAME_CFMX7 = "Macromedia ColdFusion MX 7";
    public final static String NAME_CFMX8 = "Adobe ColdFusion 8";
    public final static String NAME_CFMX9 = "Adobe ColdFusion 9";
    public final static String NAME_CFMX10 = "Adobe ColdFusion 10";
    public final static String NAME_FDS2_JRUN = "Flex Data Services 2.0";
    public final static String NAME_FLEXJRUN = "Macromedia Integrated Flex 1.5 Server";
    public final static String NAME_GERONIMO = "Apache Geronimo";
    public final static String NAME_JBOSS = "JBoss";
    public final static String NAME_JETTY = "Jetty";
    public final static String NAME_JRUN4 = "Macromedia JRun 4";
    public final static String NAME_LCDS = "Adobe LiveCycle Data Services";
    public final static String NAME_RAILO = "Railo";
    public final static String NAME_SERVLETEXEC = "New Atlanta ServletExec";
    public final static String NAME_TOMCAT = "Apache Tomcat";
    public final static String NAME_OPENBD = "Open BlueDragon";

    /**
     * Used by the CFMX6-9 scans, initJRun4 and addCustomInstances. It accepts a child entry only
     * when it is a directory holding SERVER-INF/default-web.xml, so plain folders without that
     * descriptor never become instances.
     */
    final class InstanceFilter
            implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File instanceDir = new File(dir, name);

            if (instanceDir.isDirectory()) {
                //check for SERVER-INF/default-web.xml
                File f = new File(instanceDir, "SERVER-INF/default-web.xml");
                if (f.exists()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each child folder of an ID_CFMX10 home that holds runtime/conf/web.xml becomes one instance
     * in initCFMX10.
     */
    final class CF10InstanceFilter
            implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File instanceDir = new File(dir, name);

            if (instanceDir.isDirectory()) {
                //check for runtime/conf/web.xml
                File f = new File(instanceDir, "runtime/conf/web.xml");
                if (f.exists()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Scans the inside of one ID_CFMX10 instance folder for embedded search-server folders that
     * initCFMX10 adds as extra instances.
     */
    final class CF10SolarFilter
            implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File solr = new File(dir, name);

            // The per-letter character classes make the jetty match case-insensitive anywhere in
            // the name; for example "cfJetty" passes the name test, and then the folder must also
            // be a directory.
            if ((name.matches(".*[jJ][eE][tT][tT][yY].*") && solr.isDirectory())) {
                //check for etc/webdefault.xml and a lib folder
                File webxml = new File(solr, "/etc/webdefault.xml");
                File libdir = new File(solr, "lib");
                if (webxml.isFile() && libdir.isDirectory()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Accepts a server profile folder when any one of seven known web descriptor paths exists.
     * initJBoss later chooses among the same paths in its own order.
     */
    final class JBossInstanceFilter
            implements FilenameFilter {
        public boolean accept(File dir, String name) {
            File instanceDir = new File(dir, name);

            if (instanceDir.isDirectory()) {
                //check for one of the known default web descriptor locations
                File f1 = new File(instanceDir, "deploy/jbossweb-tomcat50.sar/web.xml");
                File f2 = new File(instanceDir, "deploy/jbossweb-tomcat50.sar/conf/web.xml");
                File f3 = new File(instanceDir, "deploy/jbossweb-tomcat55.sar/conf/web.xml");
                File f4 = new File(instanceDir, "deploy/jboss-web.deployer/conf/web.xml");
                File f5 = new File(instanceDir, "deployers/jbossweb.deployer/conf/web.xml");
                File f6 = new File(instanceDir, "deployers/jbossweb.deployer/web.xml");
                File f7 = new File(instanceDir, "deploy/jbossweb.sar/web.xml");
                if (f1.exists() || f2.exists() || f3.exists() || f4.exists() || f5.exists() || f6.exists() || f7.exists()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The index of each entry equals its ID_ value, e.g. entry 6 is NAME_TOMCAT and ID_TOMCAT is
     * 6. Callers can therefore index this array by id, and a reorder would break that pairing.
     */
    public static String[] SUPPORTED_SERVERS =
            new String[]{
                    NAME_CFMX6,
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
                    NAME_CFMX10};

    /**
     * Holds the same names in the same order as SUPPORTED_SERVERS.
     */
    public static String[] SERVER_20_UPDATE =
            new String[]{
                    NAME_CFMX6,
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
                    NAME_CFMX10};

    /**
     * True if running on Windows.
     */
    private static boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("win");
    /**
     * Both flags are read once at class load from os.name. On Windows the init methods set service
     * names and elsewhere they set stop commands. isMacOS is tested only in initCFMX8 and
     * initCFMX9, where it switches the native lib folder.
     */
    private static boolean isMacOS = System.getProperty("os.name").toLowerCase().startsWith("mac");


    /**
     * Home directory
     */
    private String home;
    /**
     * It should be one of the ID_xxx values.
     */
    private int id;
    /**
     * Home for webapp folder.
     */
    private String instanceHome;
    /**
     * An array of <code>InstanceInfo</code> objects.
     */
    private InstanceInfo[] instances = null;
    /**
     * Name of the server (such as Macromedia ColdFusion MX 7).
     */
    private String name;
    /**
     * Server start command.
     */
    private String startCommand;
    /**
     * Server stop command.
     */
    private String stopCommand;

    /**
     * Leaves every field null or zero until the setters fill it. compareTo and equals call methods
     * on name and home, so both must be set before this object is sorted or compared.
     */
    public ServerInfo() {
    }

    /**
     * If canonicalisation fails, home stays null, instances is null and init is skipped, which
     * leaves an object that has only id and name.
     */
    public ServerInfo(int id, File serverHome) {
        this.id = id;
        // The name comes from the id before detection runs, because several init methods overwrite
        // name and id once they have inspected the folder.
        this.name = getLongName();

        try {
            // The canonical path resolves relative segments, and normalize turns backslashes into
            // forward slashes, so the later string joins with "/" build consistent paths.
            home = normalize(serverHome.getCanonicalPath());
        } catch (IOException ioe) {
            instances = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            instances = null;
            return;
        }
        init();
    }

    /**
     * Same flow as the File constructor, but it starts from a path string; a relative string
     * resolves against the working directory.
     */
    public ServerInfo(int id, String serverHome) {
        this.id = id;
        this.name = getLongName();

        try {
            home = normalize(new File(serverHome).getCanonicalPath());
        } catch (IOException ioe) {
            instances = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            instances = null;
            return;
        }
        init();
    }

    /**
     * Casts without a check, so comparing with anything other than a ServerInfo throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        ServerInfo that = (ServerInfo) o;
        return this.name.compareTo(that.getName());
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a plain ServerInfo. The
     * home comparison ignores case, e.g. "C:/CF" and "c:/cf" match.
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && obj.getClass() == getClass()) {
            final ServerInfo si = (ServerInfo) obj;

            // Same name, id and (case-insensitive) server folder
            return name.equals(si.getName()) && id == si.getId() &&
                    home.toLowerCase().equals(si.getHome().toLowerCase());
        }
        return false;
    }

    public String getHome() {
        return home;
    }

    public int getId() {
        return id;
    }

    /**
     * A linear, case-sensitive search over the current instances. It returns the first exact name
     * match, or null when there is no match or detection left instances null.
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
     * Returns a lowercase key for the id. An id outside the listed constants yields an empty
     * string.
     */
    public String getShortName() {
        String sName;
        switch (id) {
            case ID_CFMX6:
                sName = "cfmx";
                break;
            case ID_CFMX7:
                sName = "cfmx7";
                break;
            case ID_CFMX8:
                sName = "cfmx8";
                break;
            case ID_CFMX9:
                sName = "cfmx9";
                break;
            case ID_CFMX10:
                sName = "cfmx10";
                break;
            case ID_JRUN4:
                sName = "jrun4";
                break;
            case ID_FDS2_JRUN:
                sName = "fds2";
                break;
            case ID_FLEXJRUN:
                sName = "flex";
                break;
            case ID_TOMCAT:
                sName = "tomcat";
                break;
            case ID_JBOSS:
                sName = "jboss";
                break;
            case ID_LCDS:
                sName = "lcds";
                break;
            case ID_JETTY:
                sName = "jetty";
                break;
            case ID_RAILO:
                sName = "railo";
                break;
            case ID_SERVLETEXEC:
                sName = "servletexec";
                break;
            case ID_OPENBD:
                sName = "openbd";
                break;
            default:
                sName = "";
        }
        return sName;
    }

    /**
     * Maps the id to its NAME_ constant. An unlisted id yields "Unknown", which the constructors
     * then store as name.
     */
    public String getLongName() {
        String name;
        switch (id) {
            case ID_CFMX6:
                name = NAME_CFMX6;
                break;
            case ID_CFMX7:
                name = NAME_CFMX7;
                break;
            case ID_CFMX8:
                name = NAME_CFMX8;
                break;
            case ID_CFMX9:
                name = NAME_CFMX9;
                break;
            case ID_CFMX10:
                name = NAME_CFMX10;
                break;
            case ID_JRUN4:
                name = NAME_JRUN4;
                break;
            case ID_FDS2_JRUN:
                name = NAME_FDS2_JRUN;
                break;
            case ID_FLEXJRUN:
                name = NAME_FLEXJRUN;
                break;
            case ID_TOMCAT:
                name = NAME_TOMCAT;
                break;
            case ID_JBOSS:
                name = NAME_JBOSS;
                break;
            case ID_LCDS:
                name = NAME_LCDS;
                break;
            case ID_JETTY:
                name = NAME_JETTY;
                break;
            case ID_RAILO:
                name = NAME_RAILO;
                break;
            case ID_SERVLETEXEC:
                name = NAME_SERVLETEXEC;
                break;
            case ID_OPENBD:
                name = NAME_OPENBD;
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public String getStopCommand() {
        return stopCommand;
    }

    /**
     * Joins the display name and the home in square brackets, e.g. name "X" and home "/opt/x" give
     * "X [/opt/x]", so two installs of one kind stay distinguishable.
     */
    public String getUniqueName() {
        return new StringBuffer().append(name).append(" [").append(home).append(
                "]").toString();
    }

    public int getColdFusionVersion(File rootDir) {
        return -1;
    }

    /**
     * The usual 31-multiplier combination over id, name and home, where a null name or home
     * contributes 0.
     */
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + id;
        hash = 31 * hash + (null == name ? 0 : name.hashCode());
        hash = 31 * hash + (null == home ? 0 : home.hashCode());
        return hash;
    }

    /**
     * Merges extra instances from the folder named by the fusionreactor.jrun.servers system
     * property. Each subfolder passing InstanceFilter becomes an instance whose web root is that
     * subfolder itself. Native libs still come from the server home, not the extra folder. Nothing
     * happens when the property is unset or does not name a directory.
     */
    private void addCustomInstances() {
        String moreServers = System.
                getProperty("fusionreactor.jrun.servers");
        if (moreServers != null) {
            // Have we got more instances?
            File srvRootDir = new File(moreServers);
            if (srvRootDir.isDirectory()) {
                // Yes - lets check them out
                Vector moreInstances = new Vector();
                // File.list returns null when the folder cannot be read, which the check below
                // treats the same as no matches.
                String[] iName = srvRootDir.list(new InstanceFilter());
                if ((iName != null) && (iName.length > 0)) {
                    for (int n = 0; n < iName.length; n++) {
                        InstanceInfo instInfo = new InstanceInfo(
                                iName[n],
                                moreServers + File.separator + iName[n]);
                        instInfo.setDefaultWebDescriptor(moreServers +
                                "/" +
                                iName[n] + "/SERVER-INF/default-web.xml");

                        instInfo.setSharedLibFolder(moreServers + "/" +
                                iName[n] + "/SERVER-INF/lib");

                        setNativeLibFolder(instInfo, home);

                        // Vector.contains relies on InstanceInfo.equals, so duplicates are dropped
                        // only among the custom entries. The original instances below are appended
                        // without this check.
                        if (!moreInstances.contains(instInfo)) {
                            moreInstances.add(instInfo);
                        }
                    }
                }

                // Add the original JRun instances too
                if (instances != null) {
                    // Custom instances come first in the merged list, but init sorts the whole
                    // array afterwards, so this order does not last.
                    for (int i = 0; i < instances.length; i++) {
                        moreInstances.add(instances[i]);
                    }
                }

                // Now update the instance array
                instances = (InstanceInfo[]) moreInstances.toArray(
                        new InstanceInfo[
                                moreInstances.size()]);
            }
        }
    }

    /**
     * Returns the text of the first display-name element in a web descriptor. If anything fails,
     * including a missing file, a descriptor without that element or an empty element, it prints a
     * message to stderr and returns an empty string. Callers can therefore compare the result
     * without a null check.
     */
    private String getWebAppDisplayName(File desc) {
        try {
            DocumentBuilderFactory factory =
                    DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Answers every external entity with an empty stream, so a DOCTYPE that points to a
            // DTD is parsed without loading it.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId,
                                                 String systemId) throws
                        SAXException,
                        IOException {
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
            Document doc = builder.parse(desc);

            NodeList matchingNodes = doc.getElementsByTagName("display-name");
            // When no display-name element exists, item(0) is null and the dereference throws into
            // the catch below, which gives the empty-string result.
            Node node = matchingNodes.item(0).getChildNodes().item(0);
            return node.getNodeValue();
        } catch (Exception ex) {
            System.err.println(
                    "Could not read web application display name in descriptor " +
                            desc +
                            ": " +
                            ex.getMessage());
            return "";
        }

    }

    /**
     * Dispatches on id to the matching detector. The JRun-family cases set name first because
     * initJRun4 uses name to decide on stop commands and may change both name and id. An id with
     * no case skips detection, but the revise and sort steps still run.
     */
    private void init() {
        switch (id) {
            case ID_CFMX6:
                initCFMX6();
                break;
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
            case ID_TOMCAT:
                initTomcat();
                break;
            case ID_JBOSS:
                initJBoss();
                break;
            case ID_LCDS:
                name = NAME_LCDS;
                initJRun4();
                break;
            case ID_JETTY:
                initJetty();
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
        }
        // Runs after detection so that it can relabel the kind. It does not rebuild instances, so
        // any instances keep the layout of the original init method.
        reviseCFServerType();
        // Order the instances
        sortInstances();
    }

    /**
     * For ids CFMX7, CFMX8 and CFMX9 only, scans readme.html in the home for a welcome line that
     * names a version and reassigns id and name to match. A match can move the server to
     * ID_CFMX10. Any exception, including an unreadable file, leaves id and name as they were.
     */
    private void reviseCFServerType() {
        try {
            if (id == ID_CFMX7 || id == ID_CFMX8 || id == ID_CFMX9) {
                File f = new File(this.home, "readme.html");
                if (f.canRead()) {
                    BufferedReader in = new BufferedReader(new FileReader(f));
                    // Only the first ten lines are inspected, so a marker on line eleven or later
                    // is not seen. The first matching line ends the scan.
                    for (int i = 0; i < 10; i++) {
                        String line = in.readLine();
                        if (line.indexOf("Welcome to Macromedia ColdFusion MX 7") !=
                                -1) {
                            this.id = ID_CFMX7;
                            this.name = NAME_CFMX7;
                            break;
                        } else if (line.indexOf("Welcome to Adobe ColdFusion 8") !=
                                -1) {
                            this.id = ID_CFMX8;
                            this.name = NAME_CFMX8;
                            break;
                        } else if (line.indexOf("Welcome to Adobe ColdFusion 9") !=
                                -1) {
                            this.id = ID_CFMX9;
                            this.name = NAME_CFMX9;
                            break;
                        } else if (line.indexOf("Welcome to Adobe ColdFusion 10") !=
                                -1) {
                            this.id = ID_CFMX10;
                            this.name = NAME_CFMX10;
                            break;
                        }
                    }
                    in.close();
                }
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Instances are the SERVER-INF folders under home/runtime/servers, and all of them share
     * home/wwwroot as web root. For example, home "/opt/cf" with instance "cfusion" gives the
     * descriptor "/opt/cf/runtime/servers/cfusion/SERVER-INF/default-web.xml".
     */
    private void initCFMX6() {
        name = NAME_CFMX6;
        instanceHome = normalize(home + "/runtime/servers");

        String[] instanceName = new File(instanceHome).list(new InstanceFilter());
        if (instanceName != null) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n],
                        home + "/" + "wwwroot");
                instances[n].setDefaultWebDescriptor(
                        instanceHome + "/" + instanceName[n] +
                                "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome +
                        "/" + instanceName[n] +
                        "/SERVER-INF/lib");
                instances[n].setNativeLibFolder(home + "/lib");
                // Windows gets a fixed service name; other platforms get a stop command under
                // home/bin and a null start command.
                if (isWindows) {
                    instances[n].setServiceName(
                            "ColdFusion MX Application Server");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(
                            home + "/bin/coldfusion stop");
                }
            }
        }
    }

    /**
     * Same layout as initCFMX6; only the Windows service name differs.
     */
    private void initCFMX7() {
        name = NAME_CFMX7;
        instanceHome = normalize(home + "/runtime/servers");
        String[] instanceName = new File(instanceHome).list(new InstanceFilter());
        if (instanceName != null) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n],
                        home + "/" + "wwwroot");

                instances[n].setDefaultWebDescriptor(
                        instanceHome + "/" + instanceName[n] +
                                "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome +
                        "/" + instanceName[n] +
                        "/SERVER-INF/lib");
                instances[n].setNativeLibFolder(home + "/lib");
                if (isWindows) {
                    instances[n].setServiceName(
                            "ColdFusion MX 7 Application Server");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(
                            home + "/bin/coldfusion stop");
                }
            }
        }
    }

    /**
     * Same layout as initCFMX7, plus a macOS override that runs after the default home/lib and
     * replaces it with home/runtime/bin.
     */
    private void initCFMX8() {
        name = NAME_CFMX8;

        instanceHome = normalize(home + "/runtime/servers");
        String[] instanceName = new File(instanceHome).list(new InstanceFilter());

        if (instanceName != null) {
            instances = new InstanceInfo[instanceName.length];

            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n],
                        home + "/" + "wwwroot");
                instances[n].setDefaultWebDescriptor(
                        instanceHome + "/" + instanceName[n] +
                                "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome +
                        "/" + instanceName[n] +
                        "/SERVER-INF/lib");

                instances[n].setNativeLibFolder(home + "/lib");

                if (isWindows) {
                    instances[n].setServiceName(
                            "ColdFusion 8 Application Server");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(
                            home + "/bin/coldfusion stop");
                }
                // This check runs after the platform branch, so on macOS it wins over the home/lib
                // value set above.
                if (isMacOS) {
                    instances[n].setNativeLibFolder(home + "/runtime/bin");
                }

            }
        }
    }

    /**
     * Same layout again, but both Windows and macOS switch the native lib folder to
     * home/runtime/bin, so only other platforms keep home/lib.
     */
    private void initCFMX9() {
        name = NAME_CFMX9;

        instanceHome = normalize(home + "/runtime/servers");
        String[] instanceName = new File(instanceHome).list(new InstanceFilter());

        if (instanceName != null) {
            instances = new InstanceInfo[instanceName.length];

            for (int n = 0; n < instanceName.length; n++) {
                instances[n] = new InstanceInfo(instanceName[n],
                        home + "/" + "wwwroot");
                instances[n].setDefaultWebDescriptor(
                        instanceHome + "/" + instanceName[n] +
                                "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome +
                        "/" + instanceName[n] +
                        "/SERVER-INF/lib");

                instances[n].setNativeLibFolder(home + "/lib");

                if (isWindows) {
                    instances[n].setServiceName(
                            "ColdFusion 9 Application Server");
                    instances[n].setNativeLibFolder(home + "/runtime/bin");
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(
                            home + "/bin/coldfusion stop");
                }
                if (isMacOS) {
                    instances[n].setNativeLibFolder(home + "/runtime/bin");
                }

            }
        }
    }

    /**
     * Here instanceHome is the home itself, and each child passing CF10InstanceFilter is an
     * instance with its own wwwroot, runtime/conf/web.xml and runtime/lib. Each instance can add
     * search-server entries named "<instance>-Solr". For example, /opt/cf10/cfusion containing a
     * jetty folder yields the instances "cfusion" and "cfusion-Solr".
     */
    private void initCFMX10() {
        name = NAME_CFMX10;

        instanceHome = normalize(home);

        ArrayList theInstances = new ArrayList();
        String[] instanceName = new File(instanceHome).list(
                new CF10InstanceFilter());
        String solarHome = null;

        if (instanceName != null) {
            theInstances = new ArrayList();

            for (int i = 0; i < instanceName.length; i++) {
                InstanceInfo iInfo = new InstanceInfo(instanceName[i], home + "/" + instanceName[i] + "/wwwroot");
                iInfo.setDefaultWebDescriptor(instanceHome + "/" + instanceName[i] + "/runtime/conf/web.xml");
                iInfo.setSharedLibFolder(instanceHome + "/" + instanceName[i] + "/runtime/lib");
                iInfo.setNativeLibFolder(instanceHome + "/" + instanceName[i] + "/runtime/lib");

                if (isWindows) {
                    // The instance named "cfusion" gets the bare service name, and any other
                    // instance gets its name appended. No stop command is set on other platforms.
                    iInfo.setServiceName((instanceName[i].equals("cfusion") ? "ColdFusion 10 Application Server" : "ColdFusion 10 Application Server " + instanceName[i]));
                } else {
                    iInfo.setStartCommand(null);
                }

                theInstances.add(iInfo);

                // Looks for jetty-named folders inside this instance folder; every match adds one
                // more instance.
                String[] solarInstanceNames = new File(instanceHome, instanceName[i]).list(new CF10SolarFilter());

                for (int x = 0; x < solarInstanceNames.length; x++) {
                    solarHome = instanceHome + "/" + instanceName[i] + "/" + solarInstanceNames[x];
                    iInfo = new InstanceInfo(instanceName[i] + "-Solr", solarHome);
                    iInfo.setDefaultWebDescriptor(solarHome + "/etc/webdefault.xml");
                    iInfo.setSharedLibFolder(solarHome + "/lib");
                    iInfo.setNativeLibFolder(solarHome);

                    if (isWindows) {
                        // Only the first search-server folder under each instance gets the Windows
                        // service name; later ones have none. Two such folders also give two
                        // instances with the same "-Solr" name.
                        if (x == 0) {
                            iInfo.setServiceName("ColdFusion10JettyService");
                        }
                    }

                    theInstances.add(iInfo);
                }
            }


            // Copies the collected list into the array. When the home cannot be listed, instances
            // stays as it was.
            instances = new InstanceInfo[theInstances.size()];
            for (int i = 0; i < theInstances.size(); i++) {
                instances[i] = (InstanceInfo) theInstances.get(i);

            }
        }
    }

    /**
     * Profiles are the folders under home/server that pass JBossInstanceFilter, and each profile
     * folder is its own web root. Start and stop commands are null, and the native libs come from
     * home/bin for every profile.
     */
    private void initJBoss() {
        name = NAME_JBOSS;
        instanceHome = normalize(home + "/server");
        String[] instanceName = new File(instanceHome).list(new JBossInstanceFilter());
        if ((instanceName != null) && (instanceName.length > 0)) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                File instanceDir = new File(instanceHome, instanceName[n]);
                instances[n] = new InstanceInfo(instanceName[n], instanceDir);
                instances[n].setStartCommand(null);
                instances[n].setStopCommand(null);

                // Try the known default web descriptor locations in turn
                File wd = new File(instanceDir,
                        "/deploy/jbossweb-tomcat50.sar/conf/web.xml");
                if (!wd.exists()) {
                    wd = new File(instanceDir,
                            "/deploy/jbossweb-tomcat50.sar/web.xml");
                }
                if (!wd.exists()) {
                    wd = new File(instanceDir,
                            "/deploy/jbossweb-tomcat55.sar/conf/web.xml");
                }
                if (!wd.exists()) {
                    wd = new File(instanceDir,
                            "/deploy/jboss-web.deployer/conf/web.xml");
                }
                if (!wd.exists()) {
                    wd = new File(instanceDir,
                            "deployers/jbossweb.deployer/conf/web.xml");
                }

                // The profile lib folder is the default; the branch below replaces it, so this
                // call must come first.
                instances[n]
                        .setSharedLibFolder(instanceHome + "/" + instanceName[n] +
                                "/lib");

                // Used only when none of the first five paths exist. It tries two more locations
                // and switches the shared libs to home/common/lib. For example, a profile with
                // only deploy/jbossweb.sar/web.xml gets that descriptor and home/common/lib.
                if (!wd.exists()) {
                    wd = new File(instanceDir,
                            "deployers/jbossweb.deployer/web.xml");
                    if (!wd.exists()) {
                        wd = new File(instanceDir, "deploy/jbossweb.sar/web.xml");
                    }
                    instances[n]
                            .setSharedLibFolder(normalize(home + "/common/lib"));
                }

                instances[n].setDefaultWebDescriptor(wd.getAbsolutePath());

                instances[n].setNativeLibFolder(home + "/bin");
            }
        }
    }

    /**
     * Builds a single "default" instance with webapps as web root and etc/webdefault.xml as
     * descriptor. Start and stop commands are null on every platform.
     */
    private void initJetty() {
        id = ID_JETTY;
        name = NAME_JETTY;
        instanceHome = home;
        instanceHome = instanceHome.replace('\\', '/');

        // Stops with no instances when the descriptor is unreadable, or when a webroot_cfmlapps
        // folder or contexts/railo.xml exists. webroot_cfmlapps is the marker that initOpenBD
        // requires.
        if (!(new File(instanceHome, "etc/webdefault.xml")).canRead() ||
                new File(instanceHome, "webroot_cfmlapps").isDirectory() || (new File(instanceHome, "contexts/railo.xml")).exists()) {
            // Not a plain Jetty (no webdefault.xml, or an Open BlueDragon / Railo build)
            return;
        }


        instances = new InstanceInfo[1];
        instances[0] =
                new InstanceInfo("default", instanceHome + "/webapps");
        instances[0].setDefaultWebDescriptor(instanceHome +
                "/etc/webdefault.xml");

        instances[0].setNativeLibFolder(instanceHome);

        // ext takes precedence over lib/ext; when neither directory exists, no shared lib folder
        // is set.
        if (new File(instanceHome, "ext").isDirectory()) {
            instances[0].setSharedLibFolder(instanceHome + "/ext");
        } else if (new File(instanceHome, "lib/ext").isDirectory()) {
            instances[0].setSharedLibFolder(instanceHome + "/lib/ext");
        }

        if (isWindows) {
            instances[0].setStartCommand(null);
            instances[0].setStopCommand(null);
        } else {
            instances[0].setStartCommand(null);
            instances[0].setStopCommand(null);
        }
    }

    /**
     * Finds the servers folder, works out which JRun-based product this is, and builds instances
     * from SERVER-INF folders before merging custom ones.
     */
    private void initJRun4() {
        instanceHome = normalize(home + "/servers");
        // Fall back to the jrun4/servers folder
        if (!(new File(instanceHome).isDirectory())) {
            // The fallback adds jrun4/servers, and the replaceAll collapses a doubled segment,
            // e.g. "/opt/jrun4/jrun4/servers" becomes "/opt/jrun4/servers".
            instanceHome = normalize(home + "/jrun4/servers");
            instanceHome = instanceHome.replaceAll("jrun4/jrun4/", "jrun4/");
        }
        File flexDir = new File(instanceHome, "default/flex");
        File homeParent = new File(home).getParentFile();
        // A default/flex folder triggers product detection based on the name of the home's parent
        // folder. For example, home /apps/fds2/jrun4 has the parent "fds2" and becomes
        // ID_FDS2_JRUN.
        if ((flexDir != null) && (flexDir.isDirectory()) && (homeParent != null) && (homeParent.isDirectory())) {
            if (homeParent.getName().compareToIgnoreCase("fds2") == 0) {
                // Flex Data Services....
                name = NAME_FDS2_JRUN;
                id = ID_FDS2_JRUN;
            } else if (homeParent.getName().compareToIgnoreCase("flex") == 0) {
                // JRun with Flex 1.5
                name = NAME_FLEXJRUN;
                id = ID_FLEXJRUN;
            } else if (getWebAppDisplayName(new File(flexDir, "WEB-INF/web.xml")).compareToIgnoreCase("LiveCycle Data Services") == 0) {
                name = NAME_LCDS;
                id = ID_LCDS;
            } else if (homeParent.getName().compareToIgnoreCase("fes2")
                    == 0) {
                // Not a standard JRun4
                return;
            }
        }

        String[] instanceName = new File(instanceHome).list(new InstanceFilter());
        if ((instanceName != null) && (instanceName.length > 0)) {
            instances = new InstanceInfo[instanceName.length];
            for (int n = 0; n < instanceName.length; n++) {
                // The web root is the instance folder, joined with File.separator, while the other
                // paths use "/".
                instances[n] = new InstanceInfo(instanceName[n],
                        instanceHome +
                                File.separator +
                                instanceName[n]);
                instances[n].setDefaultWebDescriptor(instanceHome +
                        "/" +
                        instanceName[n] + "/SERVER-INF/default-web.xml");
                instances[n].setSharedLibFolder(instanceHome +
                        "/" +
                        instanceName[n] + "/SERVER-INF/lib");
                setNativeLibFolder(instances[n], home);

                // name still equals NAME_JRUN4 only when detection kept the plain kind. Such
                // instances get a per-instance stop command, e.g. "/opt/jrun4/bin/jrun stop
                // default", and the Flex variants get none.
                if (this.name.equals(NAME_JRUN4)) {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(home + "/bin/jrun stop " + instanceName[n]);
                } else {
                    instances[n].setStartCommand(null);
                    instances[n].setStopCommand(null);
                }
            }
        }

        // Runs even when no standard instance was found, so the custom folder alone can supply
        // every instance.
        addCustomInstances();
    }

    /**
     * Requires both a readable etc/webdefault.xml and a webroot_cfmlapps folder. Without them,
     * instances stays null.
     */
    private void initOpenBD() {
        id = ID_OPENBD;
        name = NAME_OPENBD;
        instanceHome = home;
        instanceHome = instanceHome.replace('\\', '/');

        if ((new File(instanceHome, "etc/webdefault.xml")).canRead() && new File(instanceHome, "webroot_cfmlapps").isDirectory()) {
            instances = new InstanceInfo[1];
            instances[0] =
                    new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome +
                    "/etc/webdefault.xml");

            instances[0].setSharedLibFolder(instanceHome + "/lib/ext");
            instances[0].setNativeLibFolder(instanceHome);
            instances[0].setStartCommand(null);
            instances[0].setStopCommand(null);
        }
    }

    /**
     * Tries four folder layouts in turn, and the first that matches builds the single "default"
     * instance. The first three layouts are tested with canWrite, so a read-only descriptor falls
     * through to the next layout. When none matches, instances stays null.
     */
    private void initRailo() {
        id = ID_RAILO;
        name = NAME_RAILO;
        instanceHome = home;
        instanceHome = instanceHome.replace('\\', '/');

        if (new File(instanceHome, "extra/webdefault.xml").canWrite()) {
            instances = new InstanceInfo[1];
            instances[0] =
                    new InstanceInfo("default",
                            instanceHome +
                                    "/webroot");
            instances[0].setDefaultWebDescriptor(instanceHome +
                    "/extra/webdefault.xml");

            instances[0].setNativeLibFolder(instanceHome);

            if (new File(instanceHome, "extra/lib").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/extra/lib");
            }

            if (isWindows) {

                instances[0].setStartCommand(null);
                instances[0].setStopCommand(null);
            } else {
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(null);
            }
        } else if (new File(instanceHome, "conf/app-default.xml").canWrite()) {
            instances = new InstanceInfo[1];
            instances[0] =
                    new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome +
                    "/conf/app-default.xml");
            instances[0].setNativeLibFolder(instanceHome + "/win32");
            instances[0].setSharedLibFolder(instanceHome + "/lib");
            if (isWindows) {
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(null);
            } else {
                instances[0].setNativeLibFolder(instanceHome + "/libexec");
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(null);
            }
        } else if (new File(instanceHome, "etc/webdefault.xml").canWrite()) {
            instances = new InstanceInfo[1];
            instances[0] =
                    new InstanceInfo("default",
                            instanceHome +
                                    "/webroot");
            instances[0].setDefaultWebDescriptor(instanceHome +
                    "/etc/webdefault.xml");

            instances[0].setNativeLibFolder(instanceHome);
            String libFolder = new File(instanceHome, "/lib/ext").
                    exists() ? instanceHome + "/lib/ext" : instanceHome + "/lib";
            instances[0].setSharedLibFolder(libFolder);

            if (isWindows) {

                instances[0].setStartCommand(null);
                instances[0].setStopCommand(new File(instanceHome, "stop.bat").
                        getAbsolutePath());
            } else {
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(null);
            }
        } else if (new File(instanceHome, "lib/railo-server").isDirectory()) {
            instances = new InstanceInfo[1];
            instances[0] =
                    new InstanceInfo("default",
                            instanceHome +
                                    "/tomcat/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome +
                    "/tomcat/conf/web.xml");

            instances[0].setNativeLibFolder(instanceHome + "/tomcat/bin");
            instances[0].setSharedLibFolder(instanceHome + "/lib");
            if (isWindows) {
                instances[0].setServiceName("Railo");
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(new File(instanceHome,
                        "/tomcat/bin/shutdown.bat").getAbsolutePath());

            } else {
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(new File(instanceHome,
                        "/tomcat/bin/shutdown.sh").getAbsolutePath());
            }
        }

    }

    /**
     * Treats every immediate subfolder of home that holds
     * webapps/default/servletexec/WEB-INF/web.xml as an instance named after that folder. All
     * instances share home/bin for native libs. If the home cannot be listed, nothing is set.
     */
    private void initServletExec() {
        id = ID_SERVLETEXEC;
        name = NAME_SERVLETEXEC;
        instanceHome = home;
        File[] dirs = new File(home).listFiles(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
        });
        if (dirs == null) {
            return;
        }
        Vector instVec = new Vector();
        for (int n = 0; n < dirs.length; n++) {
            File f = new File(dirs[n], "webapps/default/servletexec/WEB-INF/web.xml");
            if (f.exists()) {
                String instName = dirs[n].getName();
                // instanceHome is overwritten for each match. It ends up as the last matching
                // folder in listFiles order, which the platform does not guarantee, or stays as
                // home when nothing matches.
                instanceHome = dirs[n].getAbsolutePath();
                instanceHome = instanceHome.replace('\\', '/');

                InstanceInfo instInfo = new InstanceInfo(instName, instanceHome);
                instInfo.setDefaultWebDescriptor(instanceHome + "/webapps/default/servletexec/WEB-INF/web.xml");
                instInfo.setNativeLibFolder(home + "/bin");
                instInfo.setSharedLibFolder(instanceHome + "/webapps/default/servletexec/WEB-INF/lib");

                // Vector.contains relies on InstanceInfo.equals to drop repeats. With no matches,
                // instances is left untouched.
                if (false == instVec.contains(instInfo)) {
                    instVec.add(instInfo);
                }

            }
        }

        if (instVec.size() > 0) {
            instances = (InstanceInfo[]) instVec.toArray(new InstanceInfo[
                    instVec.size()]);
        }
    }

    /**
     * Needs a readable conf/web.xml and a bin folder to build the single "default" instance.
     * Shared libs prefer common/lib over lib. Only non-Windows platforms get the shutdown.sh stop
     * command.
     */
    private void initTomcat() {
        id = ID_TOMCAT;
        name = NAME_TOMCAT;
        instanceHome = home;
        instanceHome = instanceHome.replace('\\', '/');
        // An fads or fadc folder under webapps marks a particular web application, which picks a
        // different Windows service name below.
        boolean fads = new File(instanceHome, "/webapps/fads").exists();
        boolean fadc = new File(instanceHome, "/webapps/fadc").exists();

        if ((new File(instanceHome, "conf/web.xml")).canRead() &&
                new File(instanceHome, "bin").isDirectory()) {
            instances = new InstanceInfo[1];
            instances[0] =
                    new InstanceInfo("default", instanceHome + "/webapps");
            instances[0].setDefaultWebDescriptor(instanceHome +
                    "/conf/web.xml");
            instances[0].setNativeLibFolder(instanceHome + "/bin");
            if (isWindows) {
                if (fads || fadc) {
                    instances[0].setServiceName("FusionAnalytics Server");
                } else {
                    // Without those folders, the service executable found in bin decides the
                    // service name; with neither executable present, no service name is set.
                    if (new File(instanceHome, "bin/Tomcat6.exe").exists()) {
                        instances[0].setServiceName("Tomcat6");
                    } else if (new File(instanceHome, "bin/Tomcat7.exe").
                            exists()) {
                        instances[0].setServiceName("Tomcat7");
                    }
                }
            }
            if (new File(instanceHome, "common/lib").isDirectory()) {
                instances[0] .setSharedLibFolder(instanceHome + "/common/lib");
            } else if (new File(instanceHome, "lib").isDirectory()) {
                instances[0].setSharedLibFolder(instanceHome + "/lib");
            }

            if (isWindows) {
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(null);
            } else {
                instances[0].setStartCommand(null);
                instances[0].setStopCommand(home + "/bin/shutdown.sh");
            }
        }
    }

    /**
     * Only swaps backslashes for forward slashes, e.g. C:\cf\runtime becomes C:/cf/runtime. It
     * does not resolve or trim the path, and a null path throws.
     */
    private String normalize(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Casts to String, so any other type throws. That exception, like a canonicalisation failure,
     * is only printed and leaves home unchanged. Unlike the constructors, it does not rerun
     * detection.
     */
    public void setHome(Object home) {
        try {
            this.home = normalize(new File((String) home).getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonicalises and normalises like the constructors, but it keeps the old home on failure and
     * does not rebuild instances.
     */
    public void setHome(String home) {
        try {
            this.home = normalize(new File(home).getCanonicalPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the id. name and instances keep the values from the earlier detection.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setInstanceHome(String instanceHome) {
        this.instanceHome = instanceHome;
    }

    public void setInstances(InstanceInfo[] instances) {
        this.instances = instances;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * On Windows it uses srvHome/bin. Elsewhere it picks the first existing folder among
     * runtime/jre/lib/i386 and jre/bin, storing it as an absolute path, and falls back to the bin
     * path string unchecked.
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
     * Stores the command and copies it into every instance that already exists, replacing the
     * value the detector set. Instances added afterwards do not receive it, so call it after
     * construction.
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
     * Stores the command and overwrites every current instance's stop command, including
     * per-instance ones such as the JRun stop lines.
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
     * Arrays.asList is a view of the array, so sorting reorders it through InstanceInfo's natural
     * ordering, and toArray then copies the sorted order out.
     */
    private void sortInstances() {
        if (instances != null) {
            List list = Arrays.asList(instances);
            Collections.sort(list);
            instances = (InstanceInfo[]) list.toArray(new InstanceInfo[
                    list.size()]);
        }
    }

    /**
     * Prints id, name, home and instanceHome; the instances list is added only when it is not
     * null.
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

}
