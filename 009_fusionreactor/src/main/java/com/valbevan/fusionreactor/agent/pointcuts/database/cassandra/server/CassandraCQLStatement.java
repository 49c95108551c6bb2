/*
 * Instruments server-side CQL statement classes so that each execute or executeInternal call
 * becomes a tracked transaction. start derives a statement type from the target's class name, then
 * reads keyspace, column family, client address, user, role, consistency and bound-value size by
 * reflection from the statement and its two arguments. From these it builds a one-line
 * description. It also names the transaction after the statement class and, when a cluster name is
 * known, names the application after it. That name is found through JMX and cached in a field of
 * the pointcut once it has been found. finish records the returned message and appends its row
 * count.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.cassandra.server;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class CassandraCQLStatement extends AbstractPointCut {
    /**
     * Shared by every advice this pointcut creates. It stays null until a JMX lookup finds a
     * String value, so lookups repeat on later transactions until then.
     */
    private String clusterName;

    @Override public boolean classMatches(String fqClassName, ClassReader classReader, Class<?> clazz, ClassLoader classLoader) {
        // Only classes under the cql3 package are checked against the CQLStatement interface;
        // anything else is rejected without reading its hierarchy.
        if (fqClassName.startsWith("org/apache/cassandra/cql3")) {
            return PointCutUtil.implementsInterface(classReader, "org/apache/cassandra/cql3/CQLStatement", classLoader);
        } else {
            return false;
        }
    }

    @Override public boolean matches(final ClassLoader loader, final ClassReader classreader,
                                     final Class<?> classBeingRedefined, final String fqClassName, final int access,
                                     final String methodName, final String descriptor, final String signature,
                                     final String[] exceptions) {
        // Matches by name alone, so every overload of execute and executeInternal is advised.
        return methodName.equals("execute") || methodName.equals("executeInternal");
    }

    @Override public IAdvice getAdvice(final Object[] params) {
        // Anonymous advice that reports itself as always tracked and as not allowed to be a
        // recursive sub-transaction.
        return new TransactionAdvice(params) {

            @SuppressWarnings("DesignForExtension")
            @Override public void start(final Object[] params) {
                try {
                    super.start(params);
                    final BaseTransaction txn = getTransaction();
                    if (txn == null) return;
                    final StringBuilder queryBuilder = new StringBuilder();
                    final Object target = PointCutUtil.getTarget(params);
                    final Class<?> clazz = target.getClass();
                    final String className = clazz.getName();
                    // Keeps everything after the last dot, so a nested class keeps its outer part;
                    // for example, a.b.Outer$SelectStatement gives Outer$SelectStatement.
                    final String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
                    final String lowercaseType;
                    if (simpleClassName.endsWith("Statement")) {
                        // 9 is the length of "Statement", so SelectStatement gives Select; the
                        // case is kept despite the variable name.
                        final String name = simpleClassName.substring(0, simpleClassName.length() - 9); //strip off Statement
                        lowercaseType = name;
                    } else {
                        lowercaseType = "Other";
                    }
                    queryBuilder.append(lowercaseType).append(" ");
                    // Only the sub-flavour is lowercased, for example select or other; the
                    // description keeps Select or Other.
                    txn.setSubFlavour(lowercaseType.toLowerCase());
                    String keyspace = null;
                    String columnFamily = null;
                    // A Use statement is read for its keyspace field alone, with the literal
                    // Unknown as column family; other statements read both names from their cfm
                    // field.
                    if (lowercaseType.equals("Use")) {
                        keyspace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("keyspace", target);
                        columnFamily = "Unknown";
                    } else {
                        keyspace = (String) Reflection.castGetDeclaredFieldRecursiveByPath("cfm/ksName", target);
                        columnFamily = (String) Reflection.castGetDeclaredFieldRecursiveByPath("cfm/cfName", target);
                    }

                    // The description grows in this order: type, keyspace.columnFamily, client,
                    // user/role, consistency, then size. An example is "Select shop.orders From:
                    // host:port User: u1/r1 ONE Size: 16".
                    if (keyspace != null) {
                        txn.setProperty("keyspace", keyspace);
                        queryBuilder.append(keyspace);
                    }

                    if (columnFamily != null) {
                        txn.setProperty("cfName", columnFamily);
                        if (keyspace != null) queryBuilder.append(".");
                        queryBuilder.append(columnFamily);
                    }

                    final Object queryState = PointCutUtil.getMethodArgument(params, 0);
                    final Object remoteAddress = Reflection.castGetDeclaredFieldRecursiveByPath("clientState/remoteAddress", queryState);
                    final Object user = Reflection.castGetDeclaredFieldRecursiveByPath("clientState/user", queryState);
                    if (remoteAddress != null) {
                        txn.setProperty("remoteIP", remoteAddress.toString());
                        // substring(1) drops the first character of the address text, for example
                        // a leading '/'; the remoteIP property keeps the full string.
                        queryBuilder.append(" From: ").append(remoteAddress.toString().substring(1));
                    }
                    if (user != null) {
                        final String userName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("name", user);
                        final String role = (String) Reflection.castGetDeclaredFieldRecursiveByPath("role/name", user);
                        if (userName != null) {
                            queryBuilder.append(" User: ").append(userName);
                            txn.setProperty("userName", userName);
                        }

                        if (role != null) {
                            // The slash appears only when both name and role exist; a role alone
                            // follows the previous text directly, with no User: label.
                            if (userName != null) queryBuilder.append('/');

                            txn.setProperty("role", role);
                            queryBuilder.append(role);

                        }
                    }
                    // The second argument is unwrapped through its wrapped field before values and
                    // consistency are read from it.
                    final Object queryOptions = PointCutUtil.getMethodArgument(params, 1);
                    final Object options = Reflection.castGetDeclaredFieldRecursiveByPath("wrapped", queryOptions);
                    final List boundValues = (List) Reflection.castGetDeclaredFieldRecursiveByPath("values", options);
                    final Object consistency = Reflection.castGetDeclaredFieldRecursiveByPath("consistency", options);
                    if (consistency != null) {
                        txn.setProperty("consistency", consistency.toString());
                        queryBuilder.append(' ').append(consistency.toString());
                    }

                    // Sums the remaining bytes of ByteBuffer values only; for example, buffers of
                    // 4 and 12 bytes plus one non-buffer value give 16. remaining() does not move
                    // the buffers' positions.
                    if (boundValues != null) {
                        int size = 0;
                        for (final Object value : boundValues) {
                            if (value instanceof ByteBuffer) size += ((ByteBuffer) value).remaining();
                        }
                        txn.setProperty("size", size);
                        queryBuilder.append(" Size: ").append(size);
                    }

                    txn.setDescription(queryBuilder.toString());

                    // Naming happens only when the transit and each service are present; the
                    // transaction takes the full statement class name with FRAMEWORK source.
                    final ITransit transit = AgentImplementationHook.getTransit();
                    if (transit != null) {
                        final ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
                        if (transactionNamingService != null) {
                            transactionNamingService.setTransactionName(txn, className, TransactionName.Source.FRAMEWORK);
                        }
                        final IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
                        if (applicationNamingService != null) {
                            // Triggers the JMX lookup on the first transaction, and again on later
                            // ones while the name is still unknown.
                            final String name = CassandraCQLStatement.this.getClusterName();
                            if (name != null) {
                                applicationNamingService.setApplicationName(txn, name, ApplicationName.Source.APPLICATION);
                            }
                        }
                    }

                    // For Use statements the pivot is the literal Unknown.
                    txn.setInternalProperty("__txn_data_source", keyspace);
                    txn.setInternalProperty("__txn_pivot", columnFamily);
                } catch (Exception e) {
                    // Failures are logged at FINEST under pointcuts and swallowed, so start
                    // returns normally.
                    final IFusionLoggerService fusionLoggerService = FusionLoggerServiceHook.getLogger();
                    fusionLoggerService.log("pointcuts", Level.FINEST, "Error processing CQL statement.", e);
                }
            }

            @Override public String getFlavor(final Object[] params) {
                return "CassandraServer";
            }

            @Override public void finish(final Object[] params) {
                try {
                    final BaseTransaction txn = getTransaction();
                    if (txn == null) return;
                    final Object retval = PointCutUtil.getReturnedValue(params);
                    // A null return value leaves the description unchanged; finally still runs
                    // super.finish.
                    if (retval == null) return;
                    // The result field is stored by its toString. When it also holds a rows list,
                    // the size is stored as results and appended, for example ", Rows: 3".
                    final Object message = Reflection.castGetDeclaredFieldRecursiveByPath("result", retval);
                    if (message != null) {
                        final List rows = (List) Reflection.castGetDeclaredFieldRecursiveByPath("rows", message);
                        txn.setProperty("result", message.toString());
                        if (rows != null) {
                            txn.setProperty("results", rows.size());
                            txn.setDescription(txn.getDescription() + ", Rows: " + rows.size());
                        }
                    }

                } catch (Exception e) {
                    final IFusionLoggerService fusionLoggerService = FusionLoggerServiceHook.getLogger();
                    fusionLoggerService.log("pointcuts", Level.FINEST, "Error processing CQL statement.", e);
                } finally {
                    super.finish(params);
                }
            }

            @Override public boolean isTrackedTransaction(final Object[] params) {
                return true;
            }

            @Override public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }

    /**
     * Get the cluster name for the server
     *
     * @return The name of the cluster or null if no cluster has been found
     */
    private String getClusterName() {
        // Only a non-null cached name skips the JMX search.
        if (clusterName == null) findClusterName();
        return clusterName;
    }

    /**
     * Find the Cassandra cluster name.
     * <p>
     * This will get some clusterInfo from the current MBeanServer Ideally we are running on the servers MBeanServer
     */
    @SuppressWarnings("ConstantNamingConvention")
    private void findClusterName() {
        try {
            String attributeName = "ClusterName";
            final ObjectName oName = new ObjectName("org.apache.cassandra.db:type=StorageService");
            final Collection<MBeanServer> mBeanServers = getMBeanServers();
            // Every server whose StorageService MBean yields a String ClusterName overwrites the
            // field, so with several servers the last one iterated wins.
            for (MBeanServer mBeanServer : mBeanServers) {
                try {
                    Object value = mBeanServer.getAttribute(oName, attributeName);
                    if (value != null && (value instanceof String)) clusterName = (String) value;
                } catch (Exception e) {
                    // If the attribute doesnt exist on the MBean, an exception will throw will will cause
                    // this method to fail.  This catch it to ignore the failure and continue onto the next mBeanServer
                }
            }
        } catch (MalformedObjectNameException e) {
            // This will never happen as we hard code the name
        }
    }

    /**
     * Gets the list of mbean servers to search
     *
     * @return The list of mbean servers to search
     */
    private Collection<MBeanServer> getMBeanServers() {
        // findMBeanServer(null) lists all registered servers, which can include the platform
        // server again; the set keeps that instance once, and iteration order is unspecified.
        final Collection<MBeanServer> mBeanServers = new HashSet<MBeanServer>();
        mBeanServers.add(ManagementFactory.getPlatformMBeanServer());
        mBeanServers.addAll(MBeanServerFactory.findMBeanServer(null));
        return mBeanServers;
    }
}
