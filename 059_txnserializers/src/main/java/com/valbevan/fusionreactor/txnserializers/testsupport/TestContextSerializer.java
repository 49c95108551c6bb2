/*
 * Registers a context serializer under the fixed context id "/test/id". It ignores its context and
 * options and returns a one-entry map naming its own class, so the output shows which serializer
 * handled the call.
 */
package com.valbevan.fusionreactor.txnserializers.testsupport;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionContextSerializer;

import java.util.Collections;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;

@Component
@Property(name = "context_id", value = TestContextSerializer.TEST_ID)
public class TestContextSerializer implements ITransactionContextSerializer {

  public static final String TEST_ID = "/test/id";

  public Map<String, Object> serialize(Context context, Map<String, String> options) {
    return Collections.singletonMap("test_ctx_serializer", this.getClass().getName());
  }
}
