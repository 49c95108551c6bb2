package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.classloader.ByteCodeClassLoader;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A factory class to determine what type of Surrogate object to return
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public abstract class SurrogateFactory {

    /**
     * Cache of constructors for the ColdFusion ResultSet class. The key is the ClassLoader of the original class.
     */
    private static final Map<ClassLoader, Constructor<?>> constructors = new HashMap<ClassLoader, Constructor<?>>();
    /**
     * Read once at class load, so setting or clearing -Dfr.noCFQoQFixUp afterwards has no effect
     * on this JVM.
     */
    private static boolean FR_CF_FIX_UP = System.getProperty("fr.noCFQoQFixUp") == null;

    /**
     * Never returns a surrogate when the dynamic class cannot be loaded or built; callers then
     * receive the driver's own ResultSet unwrapped, so metrics for that result set are lost but
     * the query still works.
     */
    public static ResultSet getResultSetSurrogate( ResultSet underlyingImpl, Wrapper wrapper, JDBCMetricHolder metric, MeasurableStatement owner ) {
        // If we're dealing with a ColdFusion QoQ resultset, we need to use a dynamically
        // loaded version of the surrogate resultset class that is loaded with the same class-loader
        // as the original ColdFusion QoQ class file.

        // The fix-up can be turned off with -Dfr.noCFQoQFixUp.
        if( underlyingImpl != null && "coldfusion.sql.QueryTable".equals( underlyingImpl.getClass().getName() ) && FR_CF_FIX_UP ) {
            // The cache is keyed by the QueryTable's class loader, so each ColdFusion loader gets
            // its own injected surrogate class.
            final Constructor<?> cfQueryTableResultSetSurrogateConstructor = getCFQueryTableResultSetSurrogateConstructor( underlyingImpl.getClass().getClassLoader() );

            // Something went wrong loading the class, so we need to retain the original getResultSet() functionality.
            if( cfQueryTableResultSetSurrogateConstructor == null ) {
                return underlyingImpl;
            }

            try {
                // Throwable is caught because the injected class links against ColdFusion classes,
                // and linkage errors at construction must not break the caller's query.
                return (ResultSet) cfQueryTableResultSetSurrogateConstructor.newInstance( underlyingImpl, wrapper, metric, owner );
            }
            catch (final Throwable t) {
                return underlyingImpl;
            }
        }

        // On Java 8 and later the JDBC 4.2 surrogate is tried first; if it fails, the raw
        // ResultSet is returned rather than falling back to ResultSetSurrogate.
        if (isJava8()) {
            ResultSet resultSet = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.ResultSetSurrogate2",
                                            new Class[]{ResultSet.class, Wrapper.class, JDBCMetricHolder.class, MeasurableStatement.class},
                                            underlyingImpl, wrapper, metric, owner);
            if (resultSet == null) {
                return underlyingImpl;
            }
            return resultSet;
        }

        return new ResultSetSurrogate( underlyingImpl, wrapper, metric, owner );

    }

    /**
     * Retrieves the constructor for the ColdFusion surrogate ResultSet class. If the class (or any dependent class) cannot be loaded for any reason,
     * or if the constructor doesn't exist, null will be returned. This method safely catches all exceptions and errors.
     *
     * @param underlyingClassLoader - The class loader used to load the original ColdFusion ResultSet class.
     *
     * @return The ColdFusion surrogate ResultSet constructor or null if something went wrong when creating or loading the class.
     */
    private static Constructor<?> getCFQueryTableResultSetSurrogateConstructor( final ClassLoader underlyingClassLoader ) {

        // Unsynchronized first read on a plain HashMap; the second read inside the lock is what
        // guarantees a single constructor per loader.
        Constructor<?> constructor = constructors.get( underlyingClassLoader );

        if( constructor == null ) {
            synchronized( constructors ) {

                // Rechecked under the lock so two threads that both missed above do not each
                // define the class in a new ByteCodeClassLoader.
                constructor = constructors.get( underlyingClassLoader );

                if( constructor == null ) {

                    try {

                        // We load the ColdFusion query-of-query surrogate with a byte-code class-loader so that we can inject it into
                        // the same class loader as ColdFusion instead of loading it with the same loader being used by the DataSource proxy.
                        // This gives use access to all of the classes that ColdFusion has access to (regardless of whether or not the JAR
                        // files for those classes are present in the DataSource for the specific proxy instance.
                        final ByteCodeClassLoader bccl = new ByteCodeClassLoader( "com.valbevan.fusionreactor.jdbc.coldfusion.CFQueryTableResultSetSurrogate",
                                                                                  SurrogateFactory.class.getClassLoader().getResourceAsStream(
                                                                                          "com/valbevan/fusionreactor/jdbc/coldfusion/CFQueryTableResultSetSurrogate.class" ),
                                                                                  underlyingClassLoader );

                        // Now load the class and extract the constructor so that we can generate the query of query result set.
                        final Class<?> cfQueryTableResultSetSurrogateClass = bccl.loadClass( "com.valbevan.fusionreactor.jdbc.coldfusion.CFQueryTableResultSetSurrogate" );
                        // The parameter types must match the call in getResultSetSurrogate
                        // exactly: (ResultSet, Wrapper, JDBCMetricHolder, MeasurableStatement).
                        constructor = cfQueryTableResultSetSurrogateClass.getConstructor( new Class<?>[] { ResultSet.class,
                                Wrapper.class,
                                JDBCMetricHolder.class,
                                MeasurableStatement.class } );

                        if( constructor != null ) {
                            if( !constructor.isAccessible() ) {
                                constructor.setAccessible( true );
                            }
                            // Only add to the constructor cache if there was no problem.
                            constructors.put( underlyingClassLoader, constructor );
                        }
                    }
                    catch( final Throwable t ) {
                        // Return null to indicate we'll use the original query of query surrogate functionality.
                        return null;
                    }
                }
            }

        }

        // A failed load is not cached, so every later QueryTable from the same loader retries the
        // load.
        return constructor;
    }

    /**
     * <p>
     * Get a statement surrogate
     * </p>
     *
     * @param underlyingImpl
     * @param wrapper
     * @return a statement surrogate
     * @throws SQLException
     */
    public static Statement getStatementSurrogate( Statement underlyingImpl, Wrapper wrapper ) throws SQLException {

        // A null from createNew means the Java 8 class was missing or failed to construct; the
        // unwrapped statement is returned so the caller still works without monitoring.
        if (isJava8()) {
            Statement statement = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.StatementSurrogate2",
                                            new Class[]{Statement.class, Wrapper.class},
                                            underlyingImpl, wrapper);
            if (statement == null) {
                return underlyingImpl;
            }
            return statement;
        }

        return new StatementSurrogate( underlyingImpl, wrapper );
    }

    /**
     * @param underlyingImpl
     * @param sql
     * @param wrapper
     * @return a preparestatement surrogate
     * @throws SQLException
     */
    public static PreparedStatement getPreparedStatementSurrogate( PreparedStatement underlyingImpl, String sql, Wrapper wrapper ) throws SQLException {

        if (isJava8()) {
            PreparedStatement preparedStatement = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.PreparedStatementSurrogate2",
                                                            new Class[]{PreparedStatement.class, String.class, Wrapper.class},
                                                            underlyingImpl, sql, wrapper);
            if (preparedStatement == null) {
                return underlyingImpl;
            }
            return preparedStatement;
        }

        return new PreparedStatementSurrogate( underlyingImpl, sql, wrapper );
    }

    /**
     * <p>
     * Get a callable statement surrogate
     * </p>
     *
     * @param underlyingImpl
     * @param sql
     * @param wrapper
     * @return a callable statement surrogate
     * @throws SQLException
     */
    public static CallableStatement getCallableStatementSurrogate( CallableStatement underlyingImpl, String sql, Wrapper wrapper ) throws SQLException {

        if (isJava8()) {
            CallableStatement callableStatement = createNew("com.valbevan.fusionreactor.jdbc.jdbc42.CallableStatementSurrogate2",
                                                            new Class[]{CallableStatement.class, String.class, Wrapper.class},
                                                            underlyingImpl, sql, wrapper);
            if (callableStatement == null) {
                return underlyingImpl;
            }
            return callableStatement;
        }

        return new CallableStatementSurrogate( underlyingImpl, sql, wrapper );
    }

    /**
     * Class file major version 52 corresponds to Java 8; later versions count too.
     */
    private static boolean isJava8 () {
        return JavaUtils.isAtLeastJava8();
    }

    /**
     * Returns null on any reflective failure, including an exception thrown by the constructor;
     * the unchecked cast means a class of the wrong type would fail only at the caller's
     * assignment.
     */
    private static <T> T createNew (String className, Class<?>[] classArray, Object ... args) {
        try {
            Class<?> aClass = Class.forName(className);
            Constructor<?> constructor = aClass.getConstructor(classArray);
            Object o = constructor.newInstance(args);
            return (T) o;
        } catch (ClassNotFoundException Ignored) {
        } catch (NoSuchMethodException Ignored) {
        } catch (InvocationTargetException Ignored) {
        } catch (InstantiationException Ignored) {
        } catch (IllegalAccessException Ignored) {
        }
        return null;
    }

}
