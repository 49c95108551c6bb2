package com.valbevan.fusionreactor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;

import java.io.File;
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
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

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
            for (String tree : new String[] {"java/mixins", "java/management"}) {
                try (Stream<Path> files = Files.walk(classes.resolve(tree))) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path target = boot.resolve(classes.relativize(file).toString());
                        if (Files.isDirectory(file)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(file, target);
                        }
                    }
                }
            }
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
        private Driver driver;
        private BaseTransaction request;

        @Before
        public void openRequestAndRegisterDriver() throws Exception {
            AgentImplementationHook.setTransit(new Transit());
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
            AgentImplementationHook.setTransit(null);
        }

        /**
         * A connection whose statements record the SQL they run; a query mentioning "missing_table" fails, any other
         * returns two rows.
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
                        if (method.getName().equals("executeQuery")) {
                            return resultSet(2);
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
    }
}
