package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.txnserializers.jdbc.JDBCTransactionSerializer;
import com.valbevan.fusionreactor.txnserializers.testsupport.TestTransactionSerializer;
import com.valbevan.fusionreactor.txnserializers.web.WebRequestTransactionSerializer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Transactions serialized with the serializers of the txnserializers bundle, picked by flavor: a tree with its
 * children, a child whose serializer fails, and the limit that culls transactions.
 */
public class TransactionSerializerServiceTest {

    private final TransactionSerializerService service = new TransactionSerializerService();
    private BaseTransaction request;

    @Before
    public void bindSerializersAndRunARequest() {
        service.bindSerializer(new WebRequestTransactionSerializer(), flavor("WebRequest"));
        service.bindSerializer(new JDBCTransactionSerializer(), flavor("JDBCRequest"));
        service.bindSerializer(new TestTransactionSerializer(), flavor(TestTransactionSerializer.TEST_FLAVOR));

        request = new BaseTransaction("WebRequest", true, true);
        request.setDescription("GET /shop?q=\"x\"");
        child(TestTransactionSerializer.TEST_FLAVOR);
        child("JDBCRequest"); // not a JDBC transaction: its serializer refuses it
        child("Spring"); // no serializer of its own
        request.close();
    }

    private void child(String flavor) {
        BaseTransaction child = new BaseTransaction(flavor, true, true);
        child._setParentTransaction(request);
        child._setMasterTransaction(request);
        request._addChildTransaction(child);
        child.close();
    }

    private static Map<String, Object> flavor(String flavor) {
        return Collections.<String, Object>singletonMap(ITransactionSerializer.FLAVOR_PROPERTY, flavor);
    }

    @Test
    public void serializesATransactionTreeByFlavor() {
        Map<String, Object> map = service.serialize(request, true, -1, null);
        assertEquals("WebRequest", map.get(DefaultTransactionSerializer.KEY_FLAVOR));
        assertEquals("GET /shop?q=\"x\"", map.get(DefaultTransactionSerializer.KEY_DESCRIPTION));
        assertEquals(Boolean.TRUE, map.get(DefaultTransactionSerializer.KEY_MASTER));
        assertEquals("Finished", map.get(DefaultTransactionSerializer.KEY_STATUS));
        assertTrue("the WebRequest serializer adds the request properties", map.containsKey("props"));

        List children = (List) map.get(DefaultTransactionSerializer.KEY_CHILDREN);
        assertEquals(2, children.size());
        assertEquals(TestTransactionSerializer.class.getName(), ((Map) children.get(0)).get("test_txn_serializer"));
        Map spring = (Map) children.get(1);
        assertEquals("Spring", spring.get(DefaultTransactionSerializer.KEY_FLAVOR));
        assertEquals(Boolean.FALSE, spring.get(DefaultTransactionSerializer.KEY_MASTER));
        assertFalse(spring.containsKey("props"));
        assertFalse(map.containsKey(DefaultTransactionSerializer.KEY_CULLED_CHILDREN));

        assertNull("flat", service.serialize(request, false, -1, null).get(DefaultTransactionSerializer.KEY_CHILDREN));
    }

    @Test
    public void theLimitCullsTransactionsAndCountsThem() {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put(ITransactionSerializerService.OPT_OUTPUT_ADVISE_CULL_COUNT, null);
        Map<String, Object> map = service.serialize(request, true, 2, options);
        assertEquals(1, ((List) map.get(DefaultTransactionSerializer.KEY_CHILDREN)).size());
        assertEquals(2, map.get(DefaultTransactionSerializer.KEY_CULLED_CHILDREN));
        assertEquals(2, options.get(ITransactionSerializerService.OPT_OUTPUT_CULL_COUNT));
        assertEquals(2, request.getInternalProperty(ITransactionSerializerService.CULLED_COUNT_MARKER));

        BaseTransaction other = new BaseTransaction("Spring", true, true);
        assertEquals(1, service.serialize(Arrays.asList(request, other), false, 1, options).size());
        assertEquals(1, options.get(ITransactionSerializerService.OPT_OUTPUT_CULL_COUNT));

        request.setInternalProperty(ITransactionSerializerService.CULLED_MARKER, Boolean.TRUE);
        options.put(ITransactionSerializerService.OPT_CULL_MASTERS, null);
        assertNull(service.serialize(request, true, -1, options));
        assertEquals(Collections.singletonList("Spring"), flavors(service.serialize(Arrays.asList(request, other), true, -1,
                options)));
    }

    private static List<Object> flavors(List<Map<String, Object>> maps) {
        Object[] flavors = new Object[maps.size()];
        for (int i = 0; i < flavors.length; i++) {
            flavors[i] = maps.get(i).get(DefaultTransactionSerializer.KEY_FLAVOR);
        }
        return Arrays.asList(flavors);
    }
}
