/*
 * Wraps driver result sets and statements in surrogate objects, choosing between the JDBC 4.2
 * surrogate classes, loaded reflectively by name when the runtime reports class file version 52 or
 * higher, and the directly constructed surrogates otherwise. When the reflective path yields no
 * instance, the caller gets the underlying driver object back unwrapped. ColdFusion
 * query-of-queries result sets get a dedicated surrogate whose class is defined through a
 * ByteCodeClassLoader for each result set class loader, with the resulting constructor cached per
 * loader.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.classloader.ByteCodeClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class SurrogateFactory {
    /**
     * Maps a ColdFusion result set's class loader to the surrogate constructor defined for it;
     * each loader gets its own entry because the surrogate class is defined separately for each
     * one.
     */
    private static Map<ClassLoader, Constructor<?>> constructors = new HashMap<ClassLoader, Constructor<?>>();

    /**
     * Stays null until checkJavaVersion first runs, then holds its cached answer for isJava8.
     */
    private static Boolean java8 = null;

    /**
     * The ColdFusion check runs first, so such result sets never reach the version-based choice
     * below; setting the fr.noCFQoQFixUp system property to any value sends them down the ordinary
     * path instead.
     */
    public static ResultSet getResultSetSurrogate(
            ResultSet underlyingImpl,
            Wrapper wrapper,
            JDBCMetricHolder metric) {
        // Special case for ColdFusion query-of-queries result sets.
        if (underlyingImpl != null && "coldfusion.sql.QueryTable".equals(underlyingImpl.getClass().getCanonicalName()) && System.getProperty("fr.noCFQoQFixUp") == null) {
            // This can be null when the surrogate class could not be defined; newInstance on null
            // then throws, and the catch below hands back the original result set.
            Constructor<?> cfQueryTableResultSetSurrogateConstructor = getCFQueryTableResultSetSurrogateConstructor(underlyingImpl.getClass().getClassLoader());
            try {
                return (ResultSet) cfQueryTableResultSetSurrogateConstructor.newInstance(new Object[]{underlyingImpl, wrapper, metric});
            } catch (Throwable t) {
                // In case of the error, return original result set
                return underlyingImpl;
            }
        }

        if (isJava8()) {
            // createNew yields null when the JDBC 4.2 class or its exact three-argument
            // constructor is not available, in which case the result set is returned unwrapped.
            ResultSet resultSet = (ResultSet) createNew("com.valbevan.fusionreactor.jdbc.jdbc42.ResultSetSurrogate2", new Class<?>[]{ResultSet.class, Wrapper.class, JDBCMetricHolder.class}, new Object[]{underlyingImpl, wrapper, metric});
            if (resultSet == null)
                return underlyingImpl;
            else
                return resultSet;
        } else {
            return new ResultSetSurrogate(underlyingImpl, wrapper, metric);
        }
    }

    /**
     * Resolves the class with Class.forName, finds the public constructor whose parameter types
     * match exactly, and invokes it; each of the caught reflective failures, including an
     * exception thrown by the constructor itself (InvocationTargetException), ends in a null
     * return.
     */
    @SuppressWarnings("unchecked")
    private static <T> T createNew(String className, Class<?>[] parameterTypes, Object[] parameterValues) {
        try {
            Class<?> aClass = Class.forName(className);
            Constructor<?> constructor = aClass.getConstructor(parameterTypes);
            Object o = constructor.newInstance(parameterValues);
            return (T) o;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    /**
     * Builds an array of the runtime classes of the arguments, in order; a null element throws
     * NullPointerException on getClass.
     */
    private static Class<?>[] toClassArray(Object[] args) {

        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        for (Object arg : args) {
            classes.add(arg.getClass());
        }
        return classes.toArray(new Class<?>[classes.size()]);
    }


    /**
     * Returns the cached constructor for this loader, or defines the surrogate class and caches
     * its constructor on first use; on any failure it returns null without caching, so the next
     * call tries again.
     */
    private static Constructor<?> getCFQueryTableResultSetSurrogateConstructor(ClassLoader underlyingClassLoader) {
        Constructor<?> constructor = constructors.get(underlyingClassLoader);
        if (constructor == null) {
            synchronized (constructors) {
                // Second lookup under the lock, so a thread that waited does not define the class
                // again for a loader another thread already filled.
                constructor = constructors.get(underlyingClassLoader);
                if (constructor == null) {
                    try {
                        // The class bytes come from this factory's own class loader, while the
                        // ColdFusion result set's loader is handed to the ByteCodeClassLoader
                        // alongside them.
                        ByteCodeClassLoader bccl = new ByteCodeClassLoader("com.valbevan.fusionreactor.jdbc.coldfusion.CFQueryTableResultSetSurrogate",
                                SurrogateFactory.class.getClassLoader().getResourceAsStream("com/valbevan/fusionreactor/jdbc/coldfusion/CFQueryTableResultSetSurrogate.class"),
                                underlyingClassLoader);
                        Class<?> cfQueryTableResultSetSurrogateClass = bccl.loadClass("com.valbevan.fusionreactor.jdbc.coldfusion.CFQueryTableResultSetSurrogate");
                        constructor = cfQueryTableResultSetSurrogateClass.getConstructor(ResultSet.class, Wrapper.class, JDBCMetricHolder.class);
                        if (constructor != null) {
                            // Makes the constructor callable by newInstance even where its access
                            // rules would otherwise refuse it.
                            if (!constructor.isAccessible()) {
                                constructor.setAccessible(true);
                            }
                            constructors.put(underlyingClassLoader, constructor);
                        }
                    } catch (Throwable t) {
                        // In case of the error, return null. In this case ColdFusion QoQ tracing will not be fixed
                        return null;
                    }
                }
                return constructor;
            }
        }
        return constructor;

    }

    /**
     * Same pattern as the result set case: JDBC 4.2 surrogate by reflection, falling back to the
     * raw statement if it cannot be built.
     */
    public static Statement getStatementSurrogate(Statement underlyingImpl,
                                                  Wrapper wrapper)
            throws SQLException {
        if (isJava8()) {
            Statement statement = (Statement) createNew("com.valbevan.fusionreactor.jdbc.jdbc42.StatementSurrogate2", new Class<?>[]{Statement.class, Wrapper.class}, new Object[]{underlyingImpl, wrapper});
            if (statement == null)
                return underlyingImpl;
            else
                return statement;
        } else {
            return new StatementSurrogate(underlyingImpl, wrapper);
        }
    }

    /**
     * The SQL text is passed through to the surrogate along with the statement and wrapper.
     */
    public static PreparedStatement getPreparedStatementSurrogate(PreparedStatement underlyingImpl,
                                                                  String sql,
                                                                  Wrapper wrapper)
            throws SQLException {
        if (isJava8()) {
            PreparedStatement preparedStatement = (PreparedStatement) createNew("com.valbevan.fusionreactor.jdbc.jdbc42.PreparedStatementSurrogate2", new Class<?>[]{PreparedStatement.class, String.class, Wrapper.class}, new Object[]{underlyingImpl, sql, wrapper});
            if (preparedStatement == null)
                return underlyingImpl;
            else
                return preparedStatement;
        } else {
            return new PreparedStatementSurrogate(underlyingImpl, sql, wrapper);
        }
    }

    /**
     * Mirrors the prepared statement case, using the callable statement surrogate classes.
     */
    public static CallableStatement getCallableStatementSurrogate(CallableStatement underlyingImpl,
                                                                  String sql,
                                                                  Wrapper wrapper)
            throws SQLException {
        if (isJava8()) {
            CallableStatement callableStatement = (CallableStatement) createNew("com.valbevan.fusionreactor.jdbc.jdbc42.CallableStatementSurrogate2", new Class<?>[]{CallableStatement.class, String.class, Wrapper.class}, new Object[]{underlyingImpl, sql, wrapper});
            if (callableStatement == null)
                return underlyingImpl;
            else
                return callableStatement;
        } else {
            return new CallableStatementSurrogate(underlyingImpl, sql, wrapper);
        }
    }

    /**
     * Threads calling this before the first result is stored may each run checkJavaVersion; all
     * reach the same value from the same system property.
     */
    private static boolean isJava8() {
        if (java8 != null)
            return java8;
        else
            return checkJavaVersion();
    }

    private static boolean checkJavaVersion() {
        // java.class.version is a string like "52.0"; truncating it gives 52. Any version from 52
        // counts, so later runtimes such as 55 also take the JDBC 4.2 surrogates.
        int classVersion = (int) Float.parseFloat(System.getProperty("java.class.version"));
        // 52 is the class file version of Java 8
        java8 = new Boolean(classVersion >= 52);
        // Storing the result in java8 lets later isJava8 calls skip parsing the property.
        return java8;
    }

}
