/*
 * Acts as a JDBC driver that, for URLs naming the fusionreactor wrapper, opens the real connection
 * through another driver and hands back a monitored connection. A class-initialization block
 * registers a no-argument instance with DriverManager, and its connect builds a fresh Wrapper per
 * call. That constructor reads an optional cp and driver option, extracts the inner URL between
 * braces, finds or loads the real driver (possibly through an injecting class loader over the cp
 * files, cached per class name), connects, and records the result in an FRConnectionMetaData. Most
 * other methods delegate to that metadata, and the Driver methods forward to the real driver when
 * one was loaded.
 */
package com.valbevan.fusionreactor.jdbc;

import com.valbevan.fusionreactor.jdbc.mixin.FRConnectionMetaData;
import com.valbevan.fusionreactor.jdbc.mixin.FRDriver;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.io.File;
import java.lang.reflect.Method;
import java.mixins.fusionreactor.api.jdbc.JdbcConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * This class is used to wrap a Jdbc Driver. Each method and that of the classes it returns are wrapped to introspect them.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public class Wrapper implements Driver {

    /**
     * Starts as the full wrapper URL; loadDriver replaces it with the inner URL taken from the
     * braces, which is the URL the real driver is asked to connect to.
     */
    private String underlyingImplUrl;

    /**
     * The real driver; it stays null for the no-argument and three-argument constructors, which is
     * why the Driver methods below check for null.
     */
    private Driver underlyingImpl;

    private String underlyingImplClassname = null;

    /**
     * Set only by processUserClasspath, when the driver has to be loaded from the cp files.
     */
    private InjectingClassloader customClassloader = null;

    private final FRConnectionMetaData metaData;

    /**
     * Matches from the first opening brace to the last closing brace (greedy), with group 1 being
     * the inner URL; only group 1 is read here. For
     * jdbc:fusionreactor:wrapper:{jdbc:h2:mem:x};name=y, group 1 is jdbc:h2:mem:x.
     */
    private static Pattern pattern = Pattern.compile( "\\{(.*)\\};?(.*)?" );

    /**
     * Drivers loaded through a custom class loader, keyed by driver class name and guarded by
     * locking on the map itself, so later wrappers for the same class reuse the driver instead of
     * building another class loader.
     */
    private static final Map<String, Driver> DRIVER_CACHE = new HashMap<String, Driver>();

    static {

        // The instance DriverManager will call connect on; it is built with the no-argument
        // constructor, so it has no real driver of its own.
        Driver singleton = new Wrapper();
        try {
            DriverManager.registerDriver( singleton );
            System.out.println("FusionReactor JDBC: Driver loaded.");
        }
        catch( final SQLException sqle ) {
            System.err.println( Wrapper.class.getName() + ": SQL Exception trying to register with " + "JDBC DriverManager: " + sqle.getMessage() );
            // Registration failed, so the instance is removed again; a failure here is only
            // reported.
            try {
                DriverManager.deregisterDriver( singleton );
            }
            catch( final SQLException sqle2 ) {
                System.err.println( Wrapper.class.getName() + ": SQL Exception during SQL Exception " + "handler, while attempting to deregister damaaged driver from JDBC DriverManager: " + sqle2.getMessage() );
            }
        }
    }

    public Wrapper( final String url, Properties properties ) throws SQLException {
        underlyingImplUrl = url;

        // Read the optional custom classpath ("cp") and driver class ("driver") from the URL or properties.
        String customClassPath = StaticWrapper.getParameter( "cp", url, properties );
        // Null when no driver option is given, which makes loadDriver skip the class check and
        // rely on DriverManager alone.
        underlyingImplClassname = StaticWrapper.getParameter( "driver", url, properties );

        // Load the underlying JDBC driver, using the custom classpath if supplied.
        loadDriver( url, customClassPath );

        // Marks the properties passed on to the real driver; when the caller supplied a Properties
        // object, that same object is changed. Failures while setting the marker are ignored so
        // they do not stop the connection.
        try {
            if( properties == null ) {
                properties = new Properties();
            }
            properties.setProperty( "__fusionreactor_exclude", "true" );
        }
        catch( final Throwable t ) {
        }

        // Create a new underlying connection for introspection.
        final Connection connect = underlyingImpl.connect( underlyingImplUrl, properties );

        // Create a new meta data object to store connection information.
        metaData = new FRConnectionMetaData( url, properties, connect, true );
    }

    /**
     * Wraps an existing connection without loading a driver, so underlyingImpl stays null.
     */
    public Wrapper( final String url, final Properties properties, final Connection c ) throws SQLException {
        underlyingImplUrl = url;

        // Create a new meta data object to store connection information.
        metaData = new FRConnectionMetaData( url, properties, c );
    }

    // Do not remove this constructor.
    public Wrapper() {

        // Used by the registered singleton; it has no underlying driver, so version and property
        // methods on it return neutral defaults.
        metaData = new FRConnectionMetaData( "", null, null );
    }

    /**
     * Synchronized on this instance; since DriverManager calls the registered singleton,
     * connections opened through it are made one at a time. Each call builds a new Wrapper, so
     * driver lookup and the real connect happen once per connection.
     */
    @Override
    public synchronized Connection connect( final String url, final Properties info ) throws SQLException {

        if( url != null && url.startsWith( "jdbc:fusionreactor:wrapper" ) ) {

            final Wrapper wrapper = new Wrapper( url, info );
            ConnectionSurrogate connectionSurrogate = new ConnectionSurrogate( wrapper );
            Connection underlyingConnection = connectionSurrogate.getUnderlyingConnection();
            // Connections that implement the mixin interface get the metadata attached directly
            // and are returned unwrapped; any other connection is returned inside the surrogate.
            if(underlyingConnection instanceof JdbcConnection.IConnection) {
                ((JdbcConnection.IConnection) underlyingConnection).$fr$setMetaData(new FRDriver( url, info, underlyingConnection, wrapper.metaData ));
                return underlyingConnection;
            }

            return connectionSurrogate;
        }
        // Null tells DriverManager this driver does not handle the URL, so it moves on to other
        // drivers.
        return null;
    }

    Connection getConnection() {

        return metaData.getConnection();
    }

    /**
     * Loads the underlying JDBC driver. If a valid custom classpath is supplied, this classpath will be used instead of the default classpath.
     *
     * @param url The JDBC URL of the underlying driver to load.
     * @param userClasspath - A valid user defined classpath.
     * @throws SQLException if the class cannot be loaded.
     */
    private void loadDriver( final String url, String userClasspath ) throws SQLException {

        // underlyingImplClassname is set only when a "driver" option was given.
        if( this.underlyingImplClassname != null ) {
            // With no cp option, a missing class fails here with error code 6. With cp, the
            // ClassNotFoundException is swallowed because the class may only exist in the cp files
            // loaded further down.
            try {
                try {
                Class.forName( this.underlyingImplClassname );
                }
                catch (ClassNotFoundException cnfe) {
                    // if no user classpath is defined, rethrow exception.
                    if (userClasspath == null) {
                        throw cnfe;
                    }
                }
            }
            catch( final Exception e ) {
                final SQLException sqle = JDBCUtils.generateSQLException( 6, "Wrapper - Driver class " + this.underlyingImplClassname + " could not be found and loaded." );
                sqle.initCause( e );
                throw sqle;
            }
        }

        final Matcher m = pattern.matcher( url );

        // No braces in the URL means there is nothing to wrap, which is reported as error code 7.
        if( m.find() ) {
            // Split up the URL with the place where the Wrapper actual Database connection is.
            this.underlyingImplUrl = m.group( 1 );
            try {
                try {
                    // DriverManager is tried first; the custom path below is used only when it
                    // finds no driver for the inner URL.
                    this.underlyingImpl = DriverManager.getDriver( this.underlyingImplUrl );
                }
                catch( final Exception e ) {
                    synchronized( DRIVER_CACHE ) {
                        // Return the underlying driver if it's already been loaded to minimize memory consumption.
                        if( DRIVER_CACHE.containsKey( this.underlyingImplClassname ) ) {
                            this.underlyingImpl = DRIVER_CACHE.get( this.underlyingImplClassname );
                        }
                        else {
                            // Create the custom classloader and add the URLs.
                            processUserClasspath( userClasspath );

                            // Load and get the getDriver method. Use the custom classloader so that the drivers have access to the correct resources.
                            Class.forName( this.underlyingImplClassname, true, this.customClassloader );
                            // The driver class is first initialized through the custom loader. The
                            // imposter class supplied by that loader is then asked, through its
                            // static getDriver(String), for the driver matching the inner URL, so
                            // the lookup runs with access to the cp classes.
                            final Class imposter = this.customClassloader.getImposter();
                            Method method = imposter.getMethod( "getDriver", new Class[] { String.class } );
                            // Note: This requires static access which does not violate the JDBC contract.
                            this.underlyingImpl = (Driver) method.invoke( null, new Object[] { this.underlyingImplUrl } );

                            // A null driver is turned into an exception so it is not cached and
                            // the caller gets error code 9.
                            if( this.underlyingImpl != null ) {
                                DRIVER_CACHE.put( this.underlyingImplClassname, this.underlyingImpl );
                            }
                            else {
                                throw new Exception( "Could not load a driver from the custom classpath." );
                            }
                        }
                    }
                }
            }
            catch( final Exception e ) {
                // Every failure in the lookup, including those from reflection and from
                // processUserClasspath, is reported as error code 9 with the cause's message
                // appended.
                throw JDBCUtils.generateSQLException( 9, "No driver reported it was capable of handling the URL " + this.underlyingImplUrl + ".  " + e.getMessage() );
            }
        }
        else {
            throw JDBCUtils.generateSQLException( 7,
                    "Wrapper - Could not find a wrapped JDBC URL within the passed string. The wrapped URL must be within braces {}." );
        }
    }

    /**
     * Metrics for this connection are recorded in its metadata object; calls on the same wrapper
     * are serialized.
     */
    public synchronized void handle( final JDBCMetricHolder metric ) {

        this.metaData.handle( metric );
    }

    /**
     * Each comma-separated entry must be an existing, readable, regular file, or error code 8 is
     * thrown at once; for a.jar,b.jar both entries become file URLs in that order.
     */
    private void processUserClasspath( final String value ) throws SQLException {

        String[] splits = value.split( "," );
        List<URL> urls = new ArrayList<URL>();

        File file;
        for( String split : splits ) {
            file = new File( split );

            if( !file.exists() || !file.isFile() || !file.canRead() ) {
                throw JDBCUtils.generateSQLException( 8, "cp (Classpath) entry " + file.toString() + " does not exist, is not a plain file or cannot be read." );
            }
            else {

                try {
                    urls.add( file.toURI().toURL() );
                }
                catch( final MalformedURLException e ) {
                    // A path that cannot become a URL is printed and left out rather than failing
                    // the load.
                    e.printStackTrace();
                }
            }
        }

        final URL[] extraClasspathEntries = urls.toArray( new URL[urls.size()] );
        // The new loader's parent is this class's loader, and it is handed the bytes of
        // DriverHelper.class read from this class's resources.
        this.customClassloader = new InjectingClassloader( extraClasspathEntries, getClass().getClassLoader(),
                getClass().getResourceAsStream( "/com/valbevan/fusionreactor/jdbc/DriverHelper.class" ) );
    }

    public String getName() {

        return metaData.getName();
    }

    public long getNotifyAfter() {

        return metaData.getNotifyAfter();
    }

    public long getRemindAfter() {

        return metaData.getRemindAfter();
    }

    public long getRowlimit() {

        return metaData.getRowlimit();
    }

    public String getWrappedConnectionClassname() {

        return metaData.getUnderlyingConnectionClassName();
    }

    public ParseResult getParsedConnection() {

        return metaData.getResult();
    }

    public boolean isDerbyConnection() {

        return metaData.isDerbyConnection();
    }

    public String getJdbcSubprotocol() {

        return metaData.getSubProtocol();
    }

    protected String getDatabase() {

        return metaData.getDatabase();
    }

    protected String getHostName() {

        return metaData.getHostName();
    }

    public String getConnectionUrl() {

        return metaData.getConnectionUrl();
    }

    // Read Properties
    public boolean isCursorMode() {

        return metaData.isCursorMode();
    }

    public boolean isInhibitReformat() {

        return metaData.isInhibitReformat();
    }

    public boolean isInterpretObjectBindings() {

        return metaData.isInterpretObjectBindings();
    }

    public boolean isLogMetricToFusionReactor() {

        return metaData.isLogMetricToFusionReactor();
    }

    public boolean isAutoCommit() {

        return metaData.isAutoCommit();
    }

    public boolean isExplainEnabled() {

        return metaData.isExplainEnabled();
    }

    public String getExplainTemplate() {

        return metaData.getExplainTemplate();
    }

    public int getExplainThreshold() {

        return metaData.getExplainThreshold();
    }

    public boolean isExplainSavePoint() {

        return metaData.isExplainSavePoint();
    }

    public boolean getInterpretObjectBindings() {

        return metaData.isInterpretObjectBindings();
    }

    /**
     * Gives callers the same metadata object that the getters above read from.
     */
    public FRConnectionMetaData getMetaData() {

        return this.metaData;
    }

    public static String substringSafe( final String input, final int start, final int end ) {

        return StringUtils.substringSafe( input, start, end );
    }

    public static String substringSafe( final StringBuilder input, final int start, final int end ) {

        return StringUtils.substringSafe( input, start, end );
    }

    @Override
    public boolean acceptsURL( String url ) throws SQLException {

        // Lower-cases the URL before comparing, so the prefix check is case-insensitive here, and
        // it requires the colon after wrapper.
        return url.toLowerCase().startsWith( "jdbc:fusionreactor:wrapper:" );
    }

    @Override
    public int getMajorVersion() {

        // Zero is returned when no real driver is loaded, as for the registered singleton.
        if( underlyingImpl == null ) {
            return 0;
        }
        return underlyingImpl.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {

        if( underlyingImpl == null ) {
            return 0;
        }
        return underlyingImpl.getMinorVersion();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) throws SQLException {

        if( underlyingImpl == null ) {
            return new DriverPropertyInfo[0];
        }
        return underlyingImpl.getPropertyInfo( url, info );
    }

    @Override
    public boolean jdbcCompliant() {

        if( underlyingImpl == null ) {
            return false;
        }
        return underlyingImpl.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {

        // Without a real driver there is no logger to forward, so the JDBC unsupported-feature
        // exception is thrown.
        if( underlyingImpl == null ) {
            throw new SQLFeatureNotSupportedException();
        }
        return underlyingImpl.getParentLogger();
    }

    /**
     * Returns the real driver, or null when none was loaded.
     */
    public Driver unwrap() {

        return underlyingImpl;
    }

}
