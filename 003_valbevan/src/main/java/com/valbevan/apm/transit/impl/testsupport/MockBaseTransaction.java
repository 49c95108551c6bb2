/*
 * Concrete BaseTransaction for tests that adds nothing: its constructor only hands the ITransit to
 * BaseTransaction, and any GateException thrown there propagates to the caller.
 */
package com.valbevan.apm.transit.impl.testsupport;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;

@SuppressWarnings( "HardcodedFileSeparator" )
public class MockBaseTransaction extends BaseTransaction {

	@SuppressWarnings({"OverridableMethodCallInConstructor", "LeakingThisInConstructor"})
	public MockBaseTransaction( ITransit transit ) throws GateException {
		super( transit );
	}
}
