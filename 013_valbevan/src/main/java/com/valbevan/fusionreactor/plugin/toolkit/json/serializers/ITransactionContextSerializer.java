package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Context;

import java.util.Map;

/**
 * Turns one context of a transaction into a map of plain values. Registered as an OSGi service
 * with the property "context_id" naming the id of the contexts it serializes; the
 * {@link ITransactionSerializerService} adds the serialized contexts of a transaction under
 * {@link DefaultTransactionSerializer#KEY_CONTEXTS}. Contexts with no serializer are left out.
 */
public interface ITransactionContextSerializer {

    /**
     * The name of the service property that names the context id.
     */
    public static final String CONTEXT_ID_PROPERTY = "context_id";

    public Map<String, Object> serialize(Context context, Map<String, String> options);
}
