package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;

/**
 * This class indicates that this transaction should be tracked using one of the tracker mechanisms.
 */
public class TrackedTransaction extends BaseTransaction {

    /**
     * constructor
     * 
     * @throws GateException If the gates restrict this transaction
     */
    public TrackedTransaction() throws GateException {
        // Each constructor passes ETxnType.TRACKED, so every instance of this class is marked as
        // tracked whichever overload is used.
        super(ETxnType.TRACKED);
    }

    /**
     * constructor
     * 
     * @param transit the Transit to be referenced
     * 
     * @throws GateException If the gates restrict this transaction
     */
    public TrackedTransaction(ITransit transit) throws GateException {
        super(transit, ETxnType.TRACKED);
    }

    /**
     * constructor
     * 
     * @param flavor the flavor of the transaction
     * @param autostart if we should start the transaction on construction
     * @param dummy a dummy parameter
     */
    public TrackedTransaction(String flavor, boolean autostart, boolean dummy) {
        // This is the only overload that declares no GateException; dummy exists just to give it a
        // signature distinct from (flavor, autostart).
        super(flavor, autostart, dummy, ETxnType.TRACKED);
    }

    /**
     * constructor
     * 
     * @param flavor the flavor of the transaction
     * @param autostart if we should start the transaction on construction
     * @throws GateException If the gates restrict this transaction
     */
    public TrackedTransaction(String flavor, boolean autostart) throws GateException {
        // Passes the flavor and autostart flag through to the base class; any GateException from
        // the gates reaches the caller.
        super(flavor, autostart, ETxnType.TRACKED);
    }

    /**
     * constructor
     * 
     * @param flavor the flavor of the transaction
     * @throws GateException If the gates restrict this transaction
     */
    public TrackedTransaction(String flavor) throws GateException {
        // Flavor-only form; any autostart behaviour is decided by the base class.
        super(flavor, ETxnType.TRACKED);
    }
}
