package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.apm.transit.txn.TransactionName.Source;

/**
 * The transaction naming of a {@link Transit}.
 *
 * <p>
 * A transaction starts with the default transaction name. A name from a source replaces the transaction's name only
 * when that source outranks the source of the current name (a lower {@link Source} ordinal, as in
 * {@link TransactionName#setName}), so the first name set by a source sticks. With automatic naming off the default
 * name has the source CONFIG, which nothing outranks.
 * </p>
 */
public class TransactionNamingService implements ITransactionNamingService {

    private final ITransit transit;

    /**
     * @param transit the transit whose active transactions the calls without a transaction name
     */
    public TransactionNamingService(ITransit transit) {
        this.transit = transit;
    }

    /**
     * @return the configured default name; "Ungrouped" here
     */
    protected String getDefaultName() {
        return new TransactionName().getName();
    }

    /**
     * @return whether the names found in requests and frameworks are applied; true here
     */
    public boolean isAutoNamingEnabled() {
        return true;
    }

    /**
     * A new name for each call, as a transaction may change its name.
     */
    public TransactionName getDefaultTransactionName(BaseTransaction txn) {
        return new TransactionName(getDefaultName(), isAutoNamingEnabled() ? Source.DEFAULT : Source.CONFIG);
    }

    public void setTransactionName(BaseTransaction txn, TransactionName name) throws IllegalArgumentException {
        if (name != null && outranks(txn, name.getSource())) {
            txn.setTransactionName(name);
        }
    }

    /**
     * The name is made only when it applies, as every name made is recorded ({@link TransactionName#getTracked()}).
     */
    public void setTransactionName(BaseTransaction txn, String mask, Source source) throws IllegalArgumentException {
        if (source != null && outranks(txn, source)) {
            txn.setTransactionName(new TransactionName(mask, source));
        }
    }

    private static boolean outranks(BaseTransaction txn, Source source) throws IllegalArgumentException {
        if (txn == null) {
            throw new IllegalArgumentException("The transaction must not be null.");
        }
        TransactionName current = txn.getTransactionName();
        return current == null || source.ordinal() < current.getSource().ordinal();
    }

    public void setTransactionName(String mask, Source source) throws IllegalStateException {
        BaseTransaction master = transit.getActiveMasterTransaction();
        if (master == null) {
            throw new IllegalStateException("There is no active transaction.");
        }
        setTransactionName(master, mask, source);
    }
}
