/*
 * Builds a BaseTransaction for tests that stores a query-plan map as a Context under a fixed key
 * string and reads that same key back to return the map.
 */
package com.valbevan.apm.transit.impl.testsupport;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public class MockBaseTransaction extends BaseTransaction {
    public MockBaseTransaction(ITransit transit) throws GateException {
        super(transit);
    }

    public void setExplanation(Map<Object, Object> explanation) {
        // The key string here must match the one looked up in getExplanation, or the stored map
        // can no longer be found.
        addContext(new Context("com.valbevan.fusionreactor.plugin.QueryPlanContext", "QueryPlan",
        		explanation));
    }
    
    /*
     * Get the recorded explanation for this transaction.
     */
    public Map<Object, Object> getExplanation() {
        Context context = getContext("com.valbevan.fusionreactor.plugin.QueryPlanContext");
        // No context exists under the key until setExplanation has run, so the result is null in
        // that case.
        if (context != null) {
            return context.getPayload();
        }
        return null;
    }
}
