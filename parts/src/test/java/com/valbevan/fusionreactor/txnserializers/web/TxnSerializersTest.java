package com.valbevan.fusionreactor.txnserializers.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.SerializerException;
import com.valbevan.fusionreactor.txnserializers.jdbc.JDBCTransactionSerializer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The transaction serializers of the transaction query: the common fields, and the flavor's
 * properties read by the OGNL expressions of its .props file in the serializer's bundle (the
 * ".secure" expressions when the query asks for obfuscated data).
 */
public class TxnSerializersTest {

    /** The context of the serializers' bundle, which holds the .props files. */
    private static BundleContext serializerBundle() {
        String dir = "059_txnserializers/src/main/resources";
        final File resources = new File(dir).isDirectory() ? new File(dir) : new File("../" + dir);
        assertTrue(resources.getAbsolutePath(), resources.isDirectory());
        final Bundle bundle = (Bundle) Proxy.newProxyInstance(TxnSerializersTest.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (proxy, method, args) -> method.getName().equals("getResource")
                        ? new File(resources, ((String) args[0]).substring(1)).toURI().toURL() : null);
        return (BundleContext) Proxy.newProxyInstance(TxnSerializersTest.class.getClassLoader(), new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
    }

    /** A web request whose query string has a masked form, as the agent's web transactions give. */
    public static class WebRequest extends BaseTransaction {
        public WebRequest() {
            super("WebRequest", true, true);
        }

        public String getSecureQueryString() {
            return "card=****";
        }
    }

    /** Stream data as the agent attaches it to a web request. */
    public static class StreamData {
        public Map<String, Object> toJsonMap() {
            return Collections.<String, Object>singletonMap("bytes", 512L);
        }
    }

    private static final Map<String, Object> PLAIN = new HashMap<String, Object>();
    private static final Map<String, Object> OBFUSCATED =
            Collections.<String, Object>singletonMap(ITransactionSerializerService.OPT_OBFUSCATE, Boolean.TRUE);

    @Test
    @SuppressWarnings("unchecked")
    public void webRequestIsSerializedWithItsProps() throws Exception {
        WebRequest txn = new WebRequest();
        txn.setApplicationName(new ApplicationName("shop"));
        txn.setDescription("/cart");
        txn.setPropertyUnsafe("UrlOrScriptName", "/cart");
        txn.setPropertyUnsafe("QueryString", "card=4111111111111111");
        txn.setPropertyUnsafe("StatusCode", 200);
        txn.setPropertyUnsafe("StreamData", new StreamData());
        txn.close();

        WebRequestTransactionSerializer serializer = new WebRequestTransactionSerializer();
        Map<String, Object> plain = serializer.serialize(txn, PLAIN, serializerBundle());
        assertEquals("WebRequest", plain.get("fl"));
        assertEquals("shop", plain.get("app"));
        assertEquals("/cart", plain.get("desc"));
        Map<String, Object> props = (Map<String, Object>) plain.get("props");
        assertEquals("/cart", props.get("url"));
        assertEquals("card=4111111111111111", props.get("qs"));
        assertEquals(200, props.get("sc"));
        assertEquals(512L, ((Map<String, Object>) props.get("strm")).get("bytes"));
        assertTrue("unset properties are left out", !props.containsKey("method") && !props.containsKey("ip"));

        Map<String, Object> secure = (Map<String, Object>) serializer.serialize(txn, OBFUSCATED, serializerBundle()).get("props");
        assertEquals("card=****", secure.get("qs"));
        assertEquals("/cart", secure.get("url"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jdbcRequestIsSerializedWithItsProps() throws Exception {
        JDBCMetricHolder txn = new JDBCMetricHolder("orders");
        txn.setStatement("select * from orders where id = 42");
        txn.setInternalProperty("__txn_dsn", "ordersDS");
        txn.close();

        JDBCTransactionSerializer serializer = new JDBCTransactionSerializer();
        Map<String, Object> props = (Map<String, Object>) serializer.serialize(txn, PLAIN, serializerBundle()).get("props");
        assertEquals("select * from orders where id = 42", props.get("sql"));
        assertEquals(Boolean.FALSE, props.get("ps"));
        assertEquals("ordersDS", props.get("src"));
        assertEquals(txn.getDuration(), props.get("total"));

        Map<String, Object> secure = (Map<String, Object>) serializer.serialize(txn, OBFUSCATED, serializerBundle()).get("props");
        // literals are masked character for character
        assertEquals("select * from orders where id = ??", secure.get("sql"));

        try {
            serializer.serialize(new WebRequest(), PLAIN, serializerBundle());
            fail("a JDBC serializer is given a web request");
        } catch (SerializerException expected) {
        }
    }
}
