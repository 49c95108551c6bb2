package com.valbevan.fusionreactor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.mixins.fusionreactor.api.jdbc.IFRPreparedStatement;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * JDBC tracking: a statement run through the agent's JDBC wrappers is measured as a JDBCRequest child of the
 * running transaction.
 *
 * <p>
 * The wrappers implement the mixin API (java.mixins.fusionreactor), which only the bootstrap loader may define; the
 * agent appends it to the boot class path with the management jar. So the tests in {@link Tracking} run in a child
 * JVM that gets those classes with -Xbootclasspath/a, the way the agent installs them.
 * </p>
 */
public class WrapperTest {

    @Test
    public void jdbcTrackingRunsWithTheMixinApiOnTheBootClassPath() throws Exception {
        URL api = ClassLoader.getSystemResource("java/mixins/fusionreactor/api/jdbc/IFRStatement.class");
        assertNotNull(api);
        assertEquals("the parts' classes are a folder", "file", api.getProtocol());
        Path classes = Paths.get(api.toURI()).getParent().getParent().getParent().getParent().getParent().getParent();
        Path work = Files.createTempDirectory("fr-boot");
        Path boot = work.resolve("classes");
        Path log = work.resolve("child.log");
        try {
            WovenLibrary.copyAgentApi(classes, boot);
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process child = new ProcessBuilder(java, "-Xbootclasspath/a:" + boot, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", Tracking.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile())
                .start();
            if (!child.waitFor(60, TimeUnit.SECONDS)) {
                child.destroyForcibly().waitFor();
                fail("the child JVM did not end");
            }
            assertEquals(new String(Files.readAllBytes(log), "UTF-8"), 0, child.exitValue());
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Tracking {

        private final List<String> executed = new ArrayList<String>();
        /** The reactor.conf settings the JDBC configuration reads (any other key gives its default). */
        private final Properties settings = new Properties();
        /** What the program wrote to its "jdbc" log through FRAPI. */
        private static final List<String> jdbcLog = new ArrayList<String>();
        private Driver driver;
        private BaseTransaction request;

        @Before
        public void openRequestAndRegisterDriver() throws Exception {
            AgentImplementationHook.setTransit(new Transit());
            ConfigurationHook.setConfiguration(new ConfigurationHook() {
                public boolean getBooleanValueOrDefault(String key, boolean def) {
                    return settings.containsKey(key) ? Boolean.parseBoolean(settings.getProperty(key)) : def;
                }

                public String getStringValueOrDefault(String key, String def) {
                    return settings.getProperty(key, def);
                }

                public int getIntValueOrDefault(String key, int def) {
                    return settings.containsKey(key) ? Integer.parseInt(settings.getProperty(key)) : def;
                }
            });
            driver = (Driver) proxy(Driver.class, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("acceptsURL")) {
                        return ((String) args[0]).startsWith("jdbc:mysql:");
                    }
                    if (method.getName().equals("connect")) {
                        return ((String) args[0]).startsWith("jdbc:mysql:") ? connection() : null;
                    }
                    return defaultValue(method.getReturnType());
                }
            });
            DriverManager.registerDriver(driver);
            request = new TrackedTransaction("WebRequest", true, true);
        }

        @After
        public void closeRequest() throws Exception {
            request.close();
            DriverManager.deregisterDriver(driver);
            ConfigurationHook.setConfiguration(null);
            FRAPI.setSharedMap(null);
            AgentImplementationHook.setTransit(null);
        }

        /**
         * A connection whose statements record the SQL they run; a query mentioning "missing_table" fails, one on
         * "big_table" returns 1000 rows, one on "slow_table" takes 150 ms, any other returns two rows.
         */
        private Connection connection() {
            final InvocationHandler statement = new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().startsWith("execute")) {
                        String sql = args != null && args.length > 0 ? (String) args[0] : "prepared";
                        executed.add(sql);
                        if (sql.contains("missing_table")) {
                            throw new SQLException("Table 'missing_table' doesn't exist", "42S02");
                        }
                        if (sql.contains("slow_table")) {
                            Thread.sleep(150);
                        }
                        if (method.getName().equals("executeQuery")) {
                            return resultSet(sql.contains("big_table") ? 1000 : 2);
                        }
                    }
                    return defaultValue(method.getReturnType());
                }
            };
            return (Connection) proxy(Connection.class, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("createStatement")) {
                        return proxy(Statement.class, statement);
                    }
                    if (method.getName().equals("prepareStatement")) {
                        return proxy(PreparedStatement.class, statement);
                    }
                    if (method.getName().equals("getAutoCommit")) {
                        return true;
                    }
                    return defaultValue(method.getReturnType());
                }
            });
        }

        private static ResultSet resultSet(final int rows) {
            return (ResultSet) proxy(ResultSet.class, new InvocationHandler() {
                int left = rows;

                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("next")) {
                        return left-- > 0;
                    }
                    return defaultValue(method.getReturnType());
                }
            });
        }

        private static Object proxy(Class<?> type, InvocationHandler handler) {
            return Proxy.newProxyInstance(Tracking.class.getClassLoader(), new Class<?>[] {type}, handler);
        }

        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class || type == long.class || type == short.class || type == byte.class) {
                return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : type == short.class
                    ? (Object) (short) 0 : (Object) (byte) 0;
            }
            return null;
        }

        private JDBCMetricHolder onlyJdbcChild() {
            List<BaseTransaction> children = request.getChildren("JDBCRequest");
            assertEquals(1, children.size());
            return (JDBCMetricHolder) children.get(0);
        }

        @Test
        public void queryThroughTheWrapperDriverIsAJdbcRequestOfTheRunningTransaction() throws Exception {
            Class.forName(Wrapper.class.getName());
            Properties info = new Properties();
            info.setProperty("user", "app");
            Connection connection = DriverManager.getConnection(
                "jdbc:fusionreactor:wrapper:{jdbc:mysql://dbhost:3307/shop};name=ShopDS", info);
            assertTrue(connection instanceof ConnectionSurrogate);

            Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("select * from orders where id = 7");
            int count = 0;
            while (rows.next()) {
                count++;
            }
            rows.close();
            statement.close();

            assertEquals(2, count);
            assertEquals(Collections.singletonList("select * from orders where id = 7"), executed);
            JDBCMetricHolder query = onlyJdbcChild();
            assertTrue(query.isFinished());
            assertSame(request, query.getParent());
            assertEquals("select", query.getSubFlavour());
            assertEquals("select * from orders where id = 7", query.getDescription());
            assertEquals("orders", query.getTableName());
            assertEquals("ShopDS", query.getName());
            assertEquals("dbhost:3307", query.getInternalProperty("__txn_host"));
            assertEquals("shop", query.getInternalProperty("__txn_db"));
            assertEquals("mysql", query.getInternalProperty("__txn_protocol"));
            assertEquals(2, query.getRowHighWatermark());
        }

        @Test
        public void failingStatementReachesTheCallerAndIsKeptOnItsJdbcRequest() throws Exception {
            Connection connection = new ConnectionSurrogate(new Wrapper("jdbc:fusionreactor:wrapper:{jdbc:mysql://dbhost/shop}", null));
            Statement statement = connection.createStatement();
            try {
                statement.executeUpdate("delete from missing_table");
                fail("the driver's exception must reach the caller");
            } catch (SQLException e) {
                assertEquals("42S02", e.getSQLState());
                JDBCMetricHolder update = onlyJdbcChild();
                assertSame(e, update.getTrappedThrowable());
                assertTrue(update.isFinished());
                assertEquals("delete", update.getSubFlavour());
            }
        }

        @Test
        public void preparedStatementOfAWovenDriverRecordsItsBoundValues() throws Exception {
            Connection connection = connection();
            IFRPreparedStatement tracked = new TransactionFactoryImpl()
                .createJdbcDriverProxy("jdbc:mysql://dbhost/shop", new Properties(), connection)
                .createJdbcPreparedStatement("update stock set qty = ? where sku = ?");
            tracked.setBindArgumentValue(1, (Object) Integer.valueOf(3));
            tracked.setBindArgumentValue(2, "AB-1");
            tracked.commonExecuteStart(null);
            tracked.commonExecuteEnd();
            tracked.close();

            JDBCMetricHolder update = onlyJdbcChild();
            assertTrue(update.isPreparedStatement());
            assertEquals("update stock set qty = ? where sku = ?", update.getUnboundStatement());
            assertEquals("update", update.getSubFlavour());
            assertEquals("stock", update.getTableName());
            assertTrue(update.isFinished());
        }

        @Test
        public void driverNamedInTheUrlIsLoadedFromItsCustomClasspath() throws Exception {
            assumeTrue("a Java compiler", ToolProvider.getSystemJavaCompiler() != null);
            Path work = Files.createTempDirectory("fr-cp");
            Path source = Files.createDirectories(work.resolve("isolated")).resolve("IsolatedDriver.java");
            Files.write(source, ("package isolated;\n"
                + "public class IsolatedDriver implements java.sql.Driver {\n"
                + "  static { try { java.sql.DriverManager.registerDriver(new IsolatedDriver()); } catch (Exception e) { throw new Error(e); } }\n"
                + "  public java.sql.Connection connect(String url, java.util.Properties info) { return null; }\n"
                + "  public boolean acceptsURL(String url) { return url.startsWith(\"jdbc:isolated:\"); }\n"
                + "  public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) { return null; }\n"
                + "  public int getMajorVersion() { return 42; }\n"
                + "  public int getMinorVersion() { return 0; }\n"
                + "  public boolean jdbcCompliant() { return false; }\n"
                + "  public java.util.logging.Logger getParentLogger() { return null; }\n"
                + "}\n").getBytes("UTF-8"));
            ByteArrayOutputStream compilerOutput = new ByteArrayOutputStream();
            assertEquals(compilerOutput.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, compilerOutput, compilerOutput,
                "-d", work.toString(), source.toString()));
            File jar = work.resolve("isolated.jar").toFile();
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
                out.putNextEntry(new JarEntry("isolated/IsolatedDriver.class"));
                out.write(Files.readAllBytes(work.resolve("isolated/IsolatedDriver.class")));
            }

            Wrapper wrapper = new Wrapper("jdbc:fusionreactor:wrapper:{jdbc:isolated:shop};driver=isolated.IsolatedDriver;cp=" + jar, null);
            assertEquals(42, wrapper.getMajorVersion());
        }

        private static int readAll(ResultSet rows) throws SQLException {
            int count = 0;
            while (rows.next()) {
                count++;
            }
            rows.close();
            return count;
        }

        /** FRAPI as the running program provides it, keeping what is logged. */
        public static class LoggingFrapiFactory {
            public FRAPI getFRAPIImpl() throws Exception {
                ProxyFactory factory = new ProxyFactory();
                factory.setSuperclass(FRAPI.class);
                return (FRAPI) factory.create(new Class<?>[0], new Object[0], new MethodHandler() {
                    public Object invoke(Object self, Method method, Method proceed, Object[] args) {
                        if (method.getName().equals("log") && args.length == 2) {
                            jdbcLog.add(args[0] + ": " + args[1]);
                        }
                        return defaultValue(method.getReturnType());
                    }
                });
            }
        }

        @Test
        public void preparedStatementIsShownWithItsBoundValuesWhenQueryLoggingIsOn() throws Exception {
            Class.forName(Wrapper.class.getName());
            Connection connection = DriverManager.getConnection("jdbc:fusionreactor:wrapper:{jdbc:mysql://dbhost/shop}", new Properties());
            String sql = "select * from orders where id = ? and note = '?' and owner = ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setInt(1, 7);
            statement.setString(2, "ann");
            readAll(statement.executeQuery());

            settings.setProperty("jdbc.logfile.query.active", "true");
            statement.setInt(1, 8);
            statement.setString(2, "bob");
            readAll(statement.executeQuery());
            statement.close();

            List<BaseTransaction> executions = request.getChildren("JDBCRequest");
            assertEquals(2, executions.size());
            assertEquals("off by default: the SQL as prepared", sql, ((JDBCMetricHolder) executions.get(0)).getDescription());
            JDBCMetricHolder bound = (JDBCMetricHolder) executions.get(1);
            assertEquals("select * from orders where id = 8 and note = '?' and owner = 'bob'", bound.getDescription());
            assertEquals(sql, bound.getUnboundStatement());
            assertEquals("orders", bound.getTableName());
        }

        @Test
        public void rowLimitOfTheDataSourceStopsALargeResult() throws Exception {
            Class.forName(Wrapper.class.getName());
            Connection wrapped = DriverManager.getConnection("jdbc:fusionreactor:wrapper:{jdbc:mysql://dbhost/shop};rowlimit=5", new Properties());
            assertEquals(5, readAll(wrapped.createStatement().executeQuery("select * from big_table")));

            Properties info = new Properties();
            info.setProperty("__fusionreactor_rowlimit", "3");
            Connection woven = StaticWrapper.getConnection("jdbc:mysql://dbhost/shop", info, connection());
            assertEquals("a connection of a woven driver takes the limit from its properties", 3,
                readAll(woven.createStatement().executeQuery("select * from big_table")));
            assertEquals("no limit, every row", 1000, readAll(StaticWrapper.getConnection("jdbc:mysql://dbhost/shop",
                new Properties(), connection()).createStatement().executeQuery("select * from big_table")));

            List<BaseTransaction> queries = request.getChildren("JDBCRequest");
            assertEquals(3, queries.size());
            assertTrue(((JDBCMetricHolder) queries.get(0)).isRowLimiterActivated());
            assertEquals(5, ((JDBCMetricHolder) queries.get(0)).getRowHighWatermark());
            assertTrue(((JDBCMetricHolder) queries.get(1)).isRowLimiterActivated());
            assertEquals(3, ((JDBCMetricHolder) queries.get(1)).getRowHighWatermark());
            assertFalse(((JDBCMetricHolder) queries.get(2)).isRowLimiterActivated());
        }

        @Test
        public void onlyQueriesSlowerThanTheLogLimitAreLoggedWithTheirStackTrace() throws Exception {
            Map<String, Object> shared = new HashMap<String, Object>();
            shared.put("FRAPIImplFactory", new LoggingFrapiFactory());
            FRAPI.setSharedMap(shared);
            jdbcLog.clear();
            settings.setProperty("jdbc.logfile.active", "true");
            settings.setProperty("jdbc.stack_recorder.active", "true");
            settings.setProperty("jdbc.runtime.limit.stack_recorder", "100");
            Connection connection = StaticWrapper.getConnection("jdbc:mysql://dbhost/shop", new Properties(), connection());

            settings.setProperty("jdbc.runtime.limit.log", "100");
            readAll(connection.createStatement().executeQuery("select * from slow_table where n = 1"));
            settings.setProperty("jdbc.runtime.limit.log", "600000");
            readAll(connection.createStatement().executeQuery("select * from slow_table where n = 2"));

            assertEquals(jdbcLog.toString(), 1, jdbcLog.size());
            String line = jdbcLog.get(0);
            assertTrue(line, line.startsWith("jdbc: "));
            assertTrue(line, line.contains(" METRIC "));
            assertTrue(line, line.contains("\"select * from slow_table where n = 1\" \""));
            assertFalse("the slow query's stack trace follows its SQL: " + line, line.contains("n = 1\" \"\""));
        }
    }
}
