package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.ApplicationName.Source;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * The application naming of a {@link Transit}.
 *
 * <p>
 * A transaction starts with the default application name. A name from a source replaces the transaction's name only
 * when that source outranks the source of the current name (a lower {@link Source} ordinal, as in
 * {@link ApplicationName#setName}), so the first name set by a source sticks. With automatic naming off the default
 * name has the source CONFIG, which nothing outranks.
 * </p>
 */
public class ApplicationNamingService implements IApplicationNamingService {

    private final ITransit transit;

    /**
     * @param transit the transit whose active transactions the calls without a transaction name
     */
    public ApplicationNamingService(ITransit transit) {
        this.transit = transit;
    }

    /**
     * @return the configured default name; "MyApplication" here
     */
    protected String getDefaultName() {
        return new ApplicationName().getName();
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
    public ApplicationName getDefaultApplicationName() {
        return new ApplicationName(getDefaultName(), isAutoNamingEnabled() ? Source.DEFAULT : Source.CONFIG);
    }

    public void setApplicationName(BaseTransaction txn, ApplicationName newName) throws IllegalArgumentException {
        if (txn == null) {
            throw new IllegalArgumentException("The transaction must not be null.");
        }
        if (newName == null) {
            return;
        }
        ApplicationName current = txn.getApplicationName();
        if (current == null || newName.getSource().ordinal() < current.getSource().ordinal()) {
            txn.setApplicationName(newName);
        }
    }

    public void setApplicationName(BaseTransaction txn, String name, Source source) throws IllegalArgumentException {
        setApplicationName(txn, new ApplicationName(name, source));
    }

    public void setApplicationName(String name, Source source) throws IllegalStateException {
        setApplicationName(activeMaster(), name, source);
    }

    public void updateApplicationName(BaseTransaction txn, ApplicationName newName) throws IllegalArgumentException {
        setApplicationName(txn, newName);
    }

    public void updateApplicationName(BaseTransaction txn, String name, Source source) throws IllegalArgumentException {
        setApplicationName(txn, name, source);
    }

    public void updateApplicationName(String name, Source source) throws IllegalStateException {
        setApplicationName(activeMaster(), name, source);
    }

    private BaseTransaction activeMaster() throws IllegalStateException {
        BaseTransaction master = transit.getActiveMasterTransaction();
        if (master == null) {
            throw new IllegalStateException("There is no active transaction.");
        }
        return master;
    }
}
