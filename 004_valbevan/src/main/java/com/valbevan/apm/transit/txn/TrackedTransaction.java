/*
 * Fixes a BaseTransaction to the TRACKED type, each constructor passing its arguments plus
 * ETxnType.TRACKED to the matching superclass constructor. It also stores a query-plan map as a
 * Context under a fixed key and reads that key back, so getExplanation returns null until
 * setExplanation has run.
 */
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;

import java.util.Map;

public class TrackedTransaction extends BaseTransaction {

    public TrackedTransaction() throws GateException {
        super(ETxnType.TRACKED);
    }

    public TrackedTransaction(ITransit aTransitImpl) throws GateException {
        super(aTransitImpl, ETxnType.TRACKED);
    }

    /**
     * Unlike the other constructors this one declares no GateException, matching the superclass
     * form it calls.
     */
    public TrackedTransaction(String sFlavour, boolean autostart, boolean dummy) {

        super(sFlavour, autostart, dummy, ETxnType.TRACKED);

    }

    public TrackedTransaction(String aFlavour, boolean autostart) throws GateException {

        super(aFlavour, autostart, ETxnType.TRACKED);
    }

    public TrackedTransaction(String aFlavour) throws GateException {

        super(aFlavour, ETxnType.TRACKED);
    }

    /**
     * Adds a new Context each time it is called; what happens to an earlier one under the same key
     * depends on addContext in BaseTransaction.
     */
    public void setExplanation(Map<Object, Object> explanation) {
        addContext(new Context("com.valbevan.fusionreactor.plugin.QueryPlanContext", "QueryPlan",
                        explanation));
    }

    /*
     * Get the recorded explanation for this transaction.
     */
    public Map<Object, Object> getExplanation() {
        // Must use the same key string as setExplanation, otherwise the lookup finds no context.
        Context context = getContext("com.valbevan.fusionreactor.plugin.QueryPlanContext");
        if (context != null) {
            return context.getPayload();
        }
        return null;
    }

}
