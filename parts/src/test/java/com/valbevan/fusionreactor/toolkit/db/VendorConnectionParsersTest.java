package com.valbevan.fusionreactor.toolkit.db;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.toolkit.db.ParseResult.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The connection-string parsers that {@link ConnectionStringParserTest} does not reach: embedded and file databases,
 * the other server vendors, and the less common Oracle and SQL Server forms.
 */
public class VendorConnectionParsersTest {

    private static ParseResult parse(String url) {
        return ConnectionStringParser.parseConnectionString(url);
    }

    private static Set<Host> hosts(Host... hosts) {
        return new HashSet<Host>(Arrays.asList(hosts));
    }

    private static Map<String, String> props(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void embeddedDatabasesReportTheirStoreOnAnEmbeddedHostAndNetworkFormsTheVendorsPort() {
        ParseResult memory = parse("jdbc:derby:memory:shopdb;create=true");
        assertEquals("derby", memory.getSubprotocol());
        assertEquals("memory:shopdb", memory.getDatabaseName());
        assertEquals(hosts(new Host("embedded", -1)), memory.getHosts());
        assertEquals(Collections.singleton("memory"), memory.getSubprotocols());
        assertEquals(props("create", "true"), memory.getProperties());

        ParseResult file = parse("jdbc:derby:/var/db/shop;user=app");
        assertEquals("a store without a storage type is a file", "file:/var/db/shop", file.getDatabaseName());
        assertEquals(props("user", "app"), file.getProperties());

        ParseResult firebird = parse("jdbc:firebirdsql:local:/data/emp.fdb");
        assertEquals("file:/data/emp.fdb", firebird.getDatabaseName());
        assertEquals(hosts(new Host("embedded", -1)), firebird.getHosts());

        ParseResult jstels = parse("jdbc:jstels:xml:/data/feeds?charset=utf8");
        assertEquals("file:/data/feeds", jstels.getDatabaseName());
        assertEquals(hosts(new Host("embedded", -1)), jstels.getHosts());
        assertEquals(props("charset", "utf8"), jstels.getProperties());

        assertEquals(hosts(new Host("dbhost", 1527)), parse("jdbc:derby://dbhost/shop;create=true").getHosts());
        assertEquals("shop", parse("jdbc:derby://dbhost/shop;create=true").getDatabaseName());
        assertEquals(hosts(new Host("fbhost", 3050)), parse("jdbc:firebirdsql://fbhost/emp").getHosts());
    }

    @Test
    public void otherServerVendorsReadHostPortDatabaseAndProperties() {
        ParseResult firebird = parse("jdbc:firebirdsql:native:fbhost/3051:/data/emp.fdb?encoding=UTF8");
        assertEquals("/data/emp.fdb", firebird.getDatabaseName());
        assertEquals(hosts(new Host("fbhost", 3051)), firebird.getHosts());
        assertEquals(props("encoding", "UTF8"), firebird.getProperties());

        ParseResult informix = parse("jdbc:informix-sqli://ifxhost:9090/stores:INFORMIXSERVER=ol_srv;user=app");
        assertEquals("informix-sqli", informix.getSubprotocol());
        assertEquals("stores", informix.getDatabaseName());
        assertEquals(hosts(new Host("ifxhost", 9090)), informix.getHosts());
        assertEquals(props("INFORMIXSERVER", "ol_srv", "user", "app"), informix.getProperties());
        assertEquals(hosts(new Host("ifxhost", 9088)), parse("jdbc:informix-sqli://ifxhost/stores").getHosts());

        ParseResult sybase = parse("jdbc:sybase:Tds:sybhost:5000/sales");
        assertEquals("sales", sybase.getDatabaseName());
        assertEquals(hosts(new Host("sybhost", 5000)), sybase.getHosts());
        assertEquals("the host is no protocol", Collections.singleton("Tds"), sybase.getSubprotocols());
        ParseResult sybaseService = parse("jdbc:sybase:Tds:sybhost:5000/sales?ServiceName=crm");
        assertEquals("the ServiceName property names the database", "crm", sybaseService.getDatabaseName());
        assertEquals(hosts(new Host("sybhost", 5000)), sybaseService.getHosts());
        assertEquals("default", parse("jdbc:sybase:Tds:sybhost:5000?charset=utf8").getDatabaseName());
        assertEquals(hosts(new Host("sybhost", 2638)), parse("jdbc:sybase://sybhost/sales").getHosts());
        assertEquals("no port gives the default", hosts(new Host("sybhost", 2638)), parse("jdbc:sybase:Tds:sybhost/sales").getHosts());

        ParseResult mysqlAddresses = parse(
            "jdbc:mysql://address=(protocol=tcp)(host=db1)(port=3307),address=(protocol=pipe)(path=mysql.sock)/shop?flag&a=b=c&x=1");
        assertEquals("shop", mysqlAddresses.getDatabaseName());
        assertEquals(hosts(new Host("db1", 3307), new Host("pipe:mysql.sock", -1)), mysqlAddresses.getHosts());
        assertEquals("a key alone is empty, a pair with two '=' is dropped", props("flag", "", "x", "1"),
            mysqlAddresses.getProperties());

        assertEquals("an unknown DataDirect driver's port is not guessed", hosts(new Host("ahost", -1)),
            parse("jdbc:macromedia:acmedb://ahost/x").getHosts());
        assertEquals(hosts(new Host("ahost", 3306)), parse("jdbc:macromedia://ahost/x").getHosts());
    }

    @Test
    public void lessCommonOracleAndSqlServerForms() {
        ParseResult thin = parse("jdbc:oracle:thin:@dbhost/ORCL");
        assertEquals("ORCL", thin.getDatabaseName());
        assertEquals(hosts(new Host("dbhost", 1521)), thin.getHosts());
        assertEquals(hosts(new Host("localhost", 1521)), parse("jdbc:oracle:thin:@").getHosts());
        assertEquals("ORCL", parse("jdbc:oracle:thin:@dbhost:1522:ORCL;;").getDatabaseName());

        ParseResult list = parse("jdbc:oracle:thin:@(DESCRIPTION_LIST=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=a)(PORT=1)))"
            + "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=b))(CONNECT_DATA=(SID=S2))))");
        assertEquals("S2", list.getDatabaseName());
        assertEquals(hosts(new Host("a", 1), new Host("b", 1521)), list.getHosts());
        ParseResult noAddress = parse("jdbc:oracle:thin:@(DESCRIPTION=(CONNECT_DATA=(INSTANCE_NAME=I1)))");
        assertEquals("I1", noAddress.getDatabaseName());
        assertEquals(hosts(new Host("localhost", 1521)), noAddress.getHosts());

        ParseResult webMethods = parse("jdbc:wm:oracle://orahost:1530;serviceName=SVC");
        assertEquals("SVC", webMethods.getDatabaseName());
        assertEquals(hosts(new Host("orahost", 1530)), webMethods.getHosts());

        ParseResult tns = parse("jdbc:sqlserver:TNSServerName=prod");
        assertEquals("prod", tns.getDatabaseName());
        assertEquals(hosts(new Host("localhost", -1)), tns.getHosts());
        ParseResult unreadable = parse("jdbc:sqlserver:weird");
        assertEquals("unknown", unreadable.getDatabaseName());
        assertEquals(hosts(new Host("unknown", -1)), unreadable.getHosts());
    }
}
