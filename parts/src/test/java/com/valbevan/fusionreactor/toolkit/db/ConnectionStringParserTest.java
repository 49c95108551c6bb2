package com.valbevan.fusionreactor.toolkit.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

/**
 * The JDBC URL parsing that names the database and hosts of every JDBC request: the parser is picked by the
 * subprotocol, one test per parser family.
 */
public class ConnectionStringParserTest {

    private static Set<Host> hosts(Host... hosts) {
        return new HashSet<Host>(Arrays.asList(hosts));
    }

    @Test
    public void mysqlFamilyReadsHostsDatabaseAndPropertiesWithTheVendorsDefaultPort() {
        ParseResult mysql = ConnectionStringParser.parseConnectionString("jdbc:mysql://db1:3307,db2/shop?useSSL=false&user=app");
        assertEquals("mysql", mysql.getSubprotocol());
        assertEquals("shop", mysql.getDatabaseName());
        assertEquals(hosts(new Host("db1", 3307), new Host("db2", 3306)), new HashSet<Host>(mysql.getHosts()));
        assertEquals("false", mysql.getPropertyIgnoreCase("usessl"));
        assertEquals("app", mysql.getProperties().get("user"));
        assertEquals(hosts(new Host("db1", 3307)), ConnectionStringParser.parseConnectionString("jdbc:mysql://db1:3307").getHosts());
        assertEquals(hosts(new Host("[::1]", 3306)), ConnectionStringParser.parseConnectionString("jdbc:mysql://[::1]/shop").getHosts());

        ParseResult postgres = ConnectionStringParser.parseConnectionString("jdbc:postgresql://pg.local/orders");
        assertEquals("orders", postgres.getDatabaseName());
        assertEquals(hosts(new Host("pg.local", 5432)), postgres.getHosts());

        ParseResult jtds = ConnectionStringParser.parseConnectionString("jdbc:jtds:sqlserver://mssql/inventory");
        assertEquals("jtds", jtds.getSubprotocol());
        assertEquals(new HashSet<String>(Arrays.asList("sqlserver")), jtds.getSubprotocols());
        assertEquals(hosts(new Host("mssql", 1433)), jtds.getHosts());

        ParseResult ipv6 = ConnectionStringParser.parseConnectionString("jdbc:mariadb://[::1]:3310/");
        assertEquals("an empty database name is the default one", "default", ipv6.getDatabaseName());
        assertEquals(hosts(new Host("[::1]", 3310)), ipv6.getHosts());

        ParseResult unknownVendor = ConnectionStringParser.parseConnectionString("jdbc:acme:ledger");
        assertEquals("ledger", unknownVendor.getDatabaseName());
        assertEquals("an unknown vendor's port is not guessed", hosts(new Host("localhost", -1)), unknownVendor.getHosts());
    }

    @Test
    public void oracleFamilyReadsThinUrlsAndTnsDescriptors() {
        ParseResult sid = ConnectionStringParser.parseConnectionString("jdbc:oracle:thin:@dbhost:1522:ORCL");
        assertEquals("oracle", sid.getSubprotocol());
        assertEquals("ORCL", sid.getDatabaseName());
        assertEquals(hosts(new Host("dbhost", 1522)), sid.getHosts());

        ParseResult service = ConnectionStringParser.parseConnectionString("jdbc:oracle:thin:@dbhost:1521/SALES");
        assertEquals("SALES", service.getDatabaseName());
        assertEquals(hosts(new Host("dbhost", 1521)), service.getHosts());

        ParseResult tns = ConnectionStringParser.parseConnectionString("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST="
            + "(ADDRESS=(PROTOCOL=TCP)(HOST=db1)(PORT=1521))(ADDRESS=(PROTOCOL=TCP)(HOST=db2)(PORT=1530)))"
            + "(CONNECT_DATA=(SERVICE_NAME=HR)))");
        assertEquals("HR", tns.getDatabaseName());
        assertEquals(hosts(new Host("db1", 1521), new Host("db2", 1530)), tns.getHosts());
        assertEquals("HR", tns.getPropertyIgnoreCase("service_name"));

        ParseResult dataDirect = ConnectionStringParser.parseConnectionString("jdbc:macromedia:oracle://orahost:1525;SID=ORCL2");
        assertEquals("macromedia", dataDirect.getSubprotocol());
        assertEquals("ORCL2", dataDirect.getDatabaseName());
        assertEquals(hosts(new Host("orahost", 1525)), dataDirect.getHosts());
    }

    @Test
    public void sqlServerFamilyReadsHostPortAndTheDatabaseProperty() {
        ParseResult withPort = ConnectionStringParser.parseConnectionString("jdbc:sqlserver://sqlhost:1444;databaseName=sales;encrypt=true");
        assertEquals("sqlserver", withPort.getSubprotocol());
        assertEquals("sales", withPort.getDatabaseName());
        assertEquals(hosts(new Host("sqlhost", 1444)), withPort.getHosts());
        assertEquals("true", withPort.getPropertyIgnoreCase("ENCRYPT"));

        ParseResult serverName = ConnectionStringParser.parseConnectionString("jdbc:sqlserver://;serverName=sqlbox;DATABASENAME=crm");
        assertEquals("crm", serverName.getDatabaseName());
        assertEquals(hosts(new Host("sqlbox", 1433)), serverName.getHosts());

        ParseResult bare = ConnectionStringParser.parseConnectionString("jdbc:sqlserver://sqlhost");
        assertEquals("default", bare.getDatabaseName());
        assertEquals(hosts(new Host("sqlhost", 1433)), bare.getHosts());
    }

    @Test
    public void firebirdNativeUrlWithoutPortReadsHostAndDatabasePath() {
        ParseResult noPort = ConnectionStringParser.parseConnectionString("jdbc:firebirdsql:native:fbhost:/var/db/employee.fdb");
        assertEquals("/var/db/employee.fdb", noPort.getDatabaseName());
        assertEquals(hosts(new Host("fbhost", 3050)), noPort.getHosts());

        ParseResult withPort = ConnectionStringParser.parseConnectionString("jdbc:firebirdsql:native:fbhost/3051:/var/db/employee.fdb");
        assertEquals("/var/db/employee.fdb", withPort.getDatabaseName());
        assertEquals(hosts(new Host("fbhost", 3051)), withPort.getHosts());
    }

    @Test
    public void wrapperUrlReportsTheWrappedDatabaseAndOnlyJdbcUrlsAreParsed() {
        Properties known = new Properties();
        known.setProperty("name", "FromDriver");
        known.put("__fusionreactor_rowlimit", Integer.valueOf(50));

        ParseResult wrapped = ConnectionStringParser.parseConnectionString(
            "jdbc:fusionreactor:wrapper:{jdbc:mysql://db1/shop?ssl=true};name=ShopDS", null);
        assertEquals("mysql", wrapped.getSubprotocol());
        assertEquals("shop", wrapped.getDatabaseName());
        assertEquals(hosts(new Host("db1", 3306)), wrapped.getHosts());
        assertEquals(new HashSet<String>(Arrays.asList("fusionreactor", "wrapper")), wrapped.getSubprotocols());
        assertEquals("ShopDS", wrapped.getPropertyIgnoreCase("name"));
        assertEquals("true", wrapped.getPropertyIgnoreCase("ssl"));

        ParseResult withKnown = ConnectionStringParser.parseConnectionString(
            "JDBC:fusionreactor:wrapper:{jdbc:mysql://db1/shop};name=ShopDS", known);
        assertEquals("the driver's properties win over the URL's", "FromDriver", withKnown.getPropertyIgnoreCase("name"));
        assertEquals("50", withKnown.getPropertyIgnoreCase("__fusionreactor_rowlimit"));

        assertNull(ConnectionStringParser.parseConnectionString("mysql://db1/shop"));
        assertNull(ConnectionStringParser.parseConnectionString(null));
    }

    @Test
    public void wrapperUrlWithoutBracesGivesNoResultAndASingleSubprotocolIsKept() {
        assertNull(ConnectionStringParser.parseConnectionString("jdbc:fusionreactor:wrapper:jdbc:mysql://db1/shop"));
        assertEquals(Arrays.asList("mysql"), Arrays.asList(ConnectionStringParser.parseSubs("mysql")));
    }
}
