package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Turns a transaction into a map of plain values (strings, numbers, booleans, lists and maps),
 * ready for JSON output. Registered as an OSGi service with the property "flavor" naming the
 * transaction flavor(s) it serializes; the {@link ITransactionSerializerService} picks the
 * serializer by the flavor of each transaction and uses {@link DefaultTransactionSerializer} for
 * flavors without one.
 */
public interface ITransactionSerializer {

    /**
     * The name of the service property that lists the flavors a serializer is for.
     */
    public static final String FLAVOR_PROPERTY = "flavor";

    /**
     * @param txn           the transaction
     * @param options       the serializer options (see {@link ITransactionSerializerService});
     *                      only the keys matter
     * @param bundleContext the context of the serializer service
     * @return the serialized transaction
     */
    public Map<String, Object> serialize(BaseTransaction txn, Map<String, Object> options, BundleContext bundleContext)
            throws SerializerException;

    /**
     * Implemented by serializers that name the flavor they serialize, for tests.
     */
    public interface ITestSupport {

        /**
         * @return the flavor the serializer is registered for
         */
        public String getFlavor();
    }
}
