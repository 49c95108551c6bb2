/*
 * Instruments Cassandra driver sessions so that each execute or executeAsync call on the matched
 * session classes is recorded as a tracked transaction. classMatches selects the classes, matches
 * selects the methods, and getAdvice returns advice whose start and finish run around each call.
 * start reads the query text and keyspace from the first argument or from the session. It then
 * parses the command and table with SQLParser and sets the description, sub-flavour and
 * data-source properties. finish adds queried hosts, warnings and row counts from the returned
 * result.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.cassandra.client;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParseResult;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParser;

import java.mixins.fusionreactor.api.cassandra.client.BoundStatement;
import java.mixins.fusionreactor.api.cassandra.client.DefaultPreparedStatement;
import java.mixins.fusionreactor.api.cassandra.client.ResultSet;
import java.mixins.fusionreactor.api.cassandra.client.SessionManager;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class Cassandra extends AbstractPointCut {
    @Override public boolean classMatches(String fqClassName, ClassReader classReader, Class<?> clazz, ClassLoader loader) {
        // The package prefix test short-circuits the two exact name comparisons; a name that
        // passes is then checked for the Session interface through its class hierarchy.
        boolean classNameMatch = fqClassName.startsWith("com/datastax") &&
                ("com/datastax/driver/core/AbstractSession".equals(fqClassName)
                || "com/datastax/driver/core/SessionManager".equals(fqClassName));
        return classNameMatch && PointCutUtil.implementsInterface(classReader, "com/datastax/driver/core/Session", loader);
    }

    @Override public boolean matches(final ClassLoader loader, final ClassReader classreader, final Class<?> classBeingRedefined,
                                     final String fqClassName, final int access, final String methodName, final String descriptor,
                                     final String signature, final String[] exceptions) {
        // Only the method name is compared, so every overload of execute and executeAsync on a
        // matched class gets the advice.
        return "execute".equals(methodName) || "executeAsync".equals(methodName);
    }

    @Override public IAdvice getAdvice(final Object[] params) {
        // Anonymous advice that reports itself as always tracked and as not allowed to be a
        // recursive sub-transaction.
        return new TransactionAdvice(params) {

            @Override public void start(final Object[] params) {
                try {
                    // getTransaction is read only after super.start has run; a null transaction
                    // ends start with nothing recorded.
                    super.start(params);
                    final BaseTransaction txn = getTransaction();
                    if (txn == null) return;
                    if (MongoDBConfig.isStackTraceActive()) {
                        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                        // Drops the first 9 frames of the current stack; for example, 30 frames
                        // leave 21, starting at the tenth.
                        txn.setStackTrace(removeFirst(9, stack));
                    }
                    final Object target = PointCutUtil.getTarget(params);

                    String clusterName;
                    // Sessions that implement the mixin interface expose the cluster name
                    // directly; otherwise it is read reflectively along cluster, manager and
                    // metadata to clusterName.
                    if (target instanceof SessionManager.ISessionManager) {
                        clusterName = ((SessionManager.ISessionManager) target).$fr$getClusterName();
                    } else {
                        clusterName = (String) Reflection.castGetDeclaredFieldRecursiveByPath("cluster/manager/metadata/clusterName", target);
                    }

                    String query;
                    String ks;
                    final Object arg = PointCutUtil.getMethodArgument(params, (0));

                    // Branch order matters: plain string, prepared statement, mixin bound
                    // statement, class-name suffix ending in BoundStatement, then toString for
                    // anything else. Only the prepared statement supplies its own keyspace; every
                    // other branch takes the keyspace the session is logged into.
                    if (arg instanceof String){
                        query = (String) arg;
                        ks = getFromTarget(target);
                    } else if (arg instanceof DefaultPreparedStatement) {
                        query = ((DefaultPreparedStatement) arg).$fr$getQueryString();
                        ks = ((DefaultPreparedStatement) arg).$fr$getQueryKeyspace();
                    } else if (arg instanceof BoundStatement.IBoundStatement) {
                        query = ((BoundStatement.IBoundStatement) arg).$fr$getQueryString();
                        ks = getFromTarget(target);
                    } else if (arg.getClass().getName().endsWith("BoundStatement")) {
                        query = (String) Reflection.castGetDeclaredFieldRecursiveByPath("statement/query", arg);
                        ks = getFromTarget(target);
                    } else {
                        query = arg.toString();
                        ks = getFromTarget(target);
                    }

                    SQLParseResult sqlPartsNoUnion = SQLParser.parseSql(query, null);

                    String table_name = sqlPartsNoUnion.getTableName();

                    txn.setDescription(query);
                    // The parsed command is lowercased for the sub-flavour, so SELECT is stored as
                    // select.
                    final String subflavor = sqlPartsNoUnion.getCommand().toLowerCase();
                    txn.setSubFlavour(subflavor);

                    if (subflavor.equalsIgnoreCase("use")) {
                        txn.setInternalProperty("__txn_data_source", clusterName + "://" + table_name);
                        txn.setInternalProperty("__txn_pivot", "keyspace");
                    } else {
                        txn.setInternalProperty("__txn_data_source", clusterName + "://" + ks);
                        txn.setInternalProperty("__txn_pivot", table_name);
                    }
                    txn.setInternalProperty("__txn_ds_type", "database");
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            @Override public String getFlavor(final Object[] params) {
                return "Cassandra";
            }

            @Override public void finish(final Object[] params) {
                try {
                    final BaseTransaction txn = getTransaction();
                    if (txn == null) return;
                    final Object retVal = PointCutUtil.getReturnedValue(params);

                    // A Future result is left unread; the early return still passes through
                    // finally, so super.finish runs.
                    if (retVal instanceof Future) {
                        return;
                    } else if (retVal instanceof ResultSet.IResultSet) {
                        // Each queried-host entry becomes its own transaction property, keyed
                        // exactly as the mixin returns it.
                        Map<String, String> queriedHosts = ((ResultSet.IResultSet) retVal).$fr$getQueriedHost();
                        for (Map.Entry<String, String> entry : queriedHosts.entrySet()) {
                            txn.setProperty(entry.getKey(), entry.getValue());
                        }

                        List<String> warnings = ((ResultSet.IResultSet) retVal).$fr$getWarnings();
                        txn.setProperty("warnings", listToString(warnings));

                    } else {
                        // Fallback for results without the mixin: rows and info are read
                        // reflectively, then warnings and triedHosts inside info. A null rows
                        // value only skips the row count.
                        final Object rows = Reflection.castGetDeclaredFieldRecursiveByPath("rows", retVal);
                        final Object execInfo = Reflection.castGetDeclaredFieldRecursiveByPath("info", retVal);
                        final Collection warnings = ((Collection) Reflection.castGetDeclaredFieldRecursive("warnings", execInfo));
                        final Collection hosts = ((Collection) Reflection.castGetDeclaredFieldRecursive("triedHosts", execInfo));

                        if (rows != null) txn.setProperty("rows", ((Collection) rows).size());
                        txn.setProperty("warnings", listToString(warnings));
                        txn.setProperty("hosts", listToString(hosts));
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including the Future return and caught exceptions.
                    super.finish(params);
                }
            }


            @Override public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override public boolean isTrackedTransaction(final Object[] params) {
                return true;
            }
        };
    }

    /**
     * Returns the keyspace the session is logged into, through the mixin when available, otherwise
     * reflectively from poolsState/keyspace.
     */
    private String getFromTarget(final Object target){
        if (target instanceof SessionManager.ISessionManager) {
            return ((SessionManager.ISessionManager) target).$fr$getLoggedKeyspace();
        } else {
            return (String) Reflection.castGetDeclaredFieldRecursiveByPath("poolsState/keyspace", target);
        }
    }

    /**
     * Formats any collection with String.valueOf per element. Null or empty gives "[]", and
     * elements w1 and w2 give "[w1, w2]"; it is also used for the hosts collection.
     */
    private String listToString(Collection warnings) {
        StringBuilder result = new StringBuilder("[");
        if (warnings == null || warnings.isEmpty()) {
            result.append("]");
            return result.toString();
        }
        int i = 0;
        for (Object warning : warnings) {
            if (i > 0) result.append(", ");
            result.append(String.valueOf(warning));
            i++;
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Returns a new array holding stack from index count onward; for example, length 12 with count
     * 9 gives the last 3 frames.
     */
    private StackTraceElement[] removeFirst(int count, StackTraceElement[] stack) {
        StackTraceElement[] copy = new StackTraceElement[stack.length - count];
        System.arraycopy(stack, count, copy, 0, copy.length);
        return copy;
    }

}
