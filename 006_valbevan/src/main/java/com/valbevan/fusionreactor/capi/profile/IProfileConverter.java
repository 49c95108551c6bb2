/*
 * Declares one conversion from a transaction to a list of string-keyed maps.
 */
package com.valbevan.fusionreactor.capi.profile;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

public interface IProfileConverter {

	public List<Map<String, Object>> getProfilesForTxnAsJson(BaseTransaction txn);

}
