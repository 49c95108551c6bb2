/*
 * Declares one operation that starts a span for a transaction, with an untyped parent and result.
 */
package com.valbevan.fusionreactor.plugin.observability.api.trace;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionTracer {
    Object startSpan(BaseTransaction transaction, Object parent, boolean trackOnParent, String url);
}
