/*
 * Registers a transaction serializer for the "test_flavor" flavor. Its output ignores the
 * transaction, options and bundle context: it is a single entry, test_txn_serializer, mapped to
 * this class's name, showing which serializer a flavor lookup reached.
 */
package com.valbevan.fusionreactor.txnserializers.testsupport;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializer;

import java.util.Collections;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.osgi.framework.BundleContext;

@Component
@Property(name = "flavor", value = TestTransactionSerializer.TEST_FLAVOR)
public class TestTransactionSerializer implements ITransactionSerializer {

  public static final String TEST_FLAVOR = "test_flavor";

  public Map<String, Object> serialize(BaseTransaction txn, Map<String, Object> options, BundleContext context) {
    return Collections.singletonMap("test_txn_serializer", this.getClass().getName());
  }
}
