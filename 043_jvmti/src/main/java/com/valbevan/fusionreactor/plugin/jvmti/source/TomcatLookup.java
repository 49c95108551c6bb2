/*
 * Asks running Tomcat instances, through JMX, where their web applications live and what server
 * they are. Each public method scans the platform MBeanServer plus any others known to
 * MBeanServerFactory, querying Catalina MBeans by name; nothing is cached, so each call repeats
 * the queries. getSourceLocations gathers one directory path per deployed context, while
 * getCatalinaBase and getServerInfo return the first value found. Failures are printed to standard
 * error and yield a partial or empty list, or null, instead of an exception.
 */
package com.valbevan.fusionreactor.plugin.jvmti.source;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class TomcatLookup {
    private static Collection<MBeanServer> getMBeanServers() {
        // A set, so the platform server is not scanned twice when findMBeanServer(null) also
        // returns it.
        Collection<MBeanServer> servers = new HashSet<MBeanServer>();
        servers.add(ManagementFactory.getPlatformMBeanServer());
        servers.addAll(MBeanServerFactory.findMBeanServer(null));

        return servers;
    }

    public static Collection<String> getSourceLocations() {
        Collection<String> sourceLocations = new ArrayList<String>();

        try {
            Collection<MBeanServer> servers = getMBeanServers();

            for (MBeanServer server : servers) {
                // Matches every Host MBean in the Catalina domain; a server without Tomcat gives
                // an empty set.
                ObjectName oname = new ObjectName("Catalina:type=Host,*");
                Set<ObjectInstance> objectInstances = server.queryMBeans(oname, null);

                for (ObjectInstance objectInstance : objectInstances) {
                    String appBase = (String) server.getAttribute(objectInstance.getObjectName(), "appBase");
                    // The Host's child context MBeans; each one adds one location.
                    ObjectName[] children = (ObjectName[]) server.getAttribute(objectInstance.getObjectName(), "children");

                    for (ObjectName child : children) {
                        String docBase = (String) server.getAttribute(child, "docBase");

                        try {
                            // originalDocBase is preferred when present; if reading it throws, for
                            // instance because the attribute does not exist, the catch below falls
                            // back to docBase.
                            String originalDocBase = (String) server.getAttribute(child, "originalDocBase");
                            if (originalDocBase != null) {
                                File f = new File(originalDocBase);
                                if (f.isAbsolute()) {
                                    sourceLocations.add(f.getAbsolutePath());
                                } else {
                                    // Relative bases are joined to the host's appBase, e.g.
                                    // appBase "webapps" and docBase "ROOT" give "webapps/ROOT" on
                                    // Unix; appBase can itself be relative, so the result may
                                    // depend on the working directory.
                                    sourceLocations.add(appBase + File.separatorChar + originalDocBase);
                                }
                            } else {
                                File f = new File(docBase);
                                if (f.isAbsolute()) {
                                    sourceLocations.add(f.getAbsolutePath());
                                } else {
                                    sourceLocations.add(appBase + File.separatorChar + docBase);
                                }
                            }
                        } catch (Exception e) {
                            File f = new File(docBase);
                            if (f.isAbsolute()) {
                                sourceLocations.add(f.getAbsolutePath());
                            } else {
                                sourceLocations.add(appBase + File.separatorChar + docBase);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error outside the per-context try, such as a failed appBase read, stops the whole
            // scan; locations already gathered are still returned.
            e.printStackTrace();
        }

        return sourceLocations;
    }

    public static String getCatalinaBase() {
        try {
            Collection<MBeanServer> servers = getMBeanServers();

            for (MBeanServer server : servers) {
                ObjectName oname = new ObjectName("Catalina:type=Engine");

                try {
                    // The first server holding the Engine MBean answers; a missing MBean or
                    // attribute moves on to the next server, while any other exception ends the
                    // search with null.
                    Object catalinaBase = server.getAttribute(oname, "catalinaBase");
                    if (catalinaBase instanceof String) {
                        return (String) catalinaBase;
                    }

                    // Values that are not Strings are converted with String.valueOf.
                    return String.valueOf(catalinaBase);
                } catch (AttributeNotFoundException anfe) {
                    anfe.printStackTrace();
                } catch (InstanceNotFoundException infe) {
                    infe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getServerInfo() {
        try {
            Collection<MBeanServer> servers = getMBeanServers();

            for (MBeanServer server : servers) {
                ObjectName oname = new ObjectName("Catalina:type=Server");

                try {
                    // Same first-answer rule as getCatalinaBase, reading the Server MBean's
                    // serverInfo attribute instead.
                    Object serverInfo = server.getAttribute(oname, "serverInfo");
                    if (serverInfo instanceof String) {
                        return (String) serverInfo;
                    }

                    return String.valueOf(serverInfo);
                } catch (AttributeNotFoundException anfe) {
                    anfe.printStackTrace();
                } catch (InstanceNotFoundException infe) {
                    infe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
