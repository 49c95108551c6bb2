/*
 * Declares one lookup that turns a transaction into a map of named values.
 */
package com.valbevan.fusionreactor.capi.eventsnapshot;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public interface IEventSnapshotRetriever {

    public Map<String, Object> getEventSnapshotForTxn(BaseTransaction txn);

}
