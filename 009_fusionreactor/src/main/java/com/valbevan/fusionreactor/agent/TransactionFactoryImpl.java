/*
 * Builds ITransaction handles over the agent's BaseTransaction objects, taking the transit
 * instance from AgentImplementationHook on each call. When no transit is present, the create
 * methods return a MockTransaction whose setters do nothing, while currentTransaction returns null
 * instead. WrappedTransaction forwards nearly every call to the wrapped BaseTransaction and
 * reaches the transit again for id lookups and the naming services. Synthetic transactions have
 * their timing set at creation, and the wrapper made here keeps the end time so close can apply it
 * again. Each wrap makes a new wrapper, so several wrappers may share one BaseTransaction.
 */
package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.jdbc.mixin.FRDriver;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.mixins.fusionreactor.api.jdbc.IFRDriver;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;

/**
 * This is the implementation for building transactions.
 */
public class TransactionFactoryImpl implements ITransactionFactory {

    /**
     * Timing is set before wrapping; endTime is also kept on the wrapper because close sets the
     * timing again for synthetic transactions.
     */
    public ITransaction createSyntheticTransaction(final String flavour, final String subFlavour, final long beginTime, final long endTime) {
        final ITransit transit = AgentImplementationHook.getTransit();
        // Callers always get a non-null handle; the mock ignores every setter and reports id 0.
        if (transit == null) return new MockTransaction();
        final BaseTransaction transaction = transit.buildTransaction(flavour, subFlavour, false);
        transaction.setSynthetic(true);
        // Example: beginTime 1000 and endTime 2500 give a transaction timed 1000 to 2500 now and
        // again at close; endTime 0 leaves the end to be filled in with the current time at close.
        transaction._setTiming(beginTime, endTime);
        final WrappedTransaction wrapped = new WrappedTransaction(transaction);
        wrapped.syntheticEndTime = endTime;
        return wrapped;
    }

    /**
     * {@inheritDoc}
     */
    public ITransaction createTransaction(String flavour, boolean tracked) {
        // Same as the three-argument form with no sub-flavour, so the transaction keeps whatever
        // sub-flavour its constructor gives it.
        return createTransaction(flavour, null, tracked);
    }

    /**
     * {@inheritDoc}
     */
    public ITransaction createTransaction(String flavour, String sub_flavour, boolean tracked) {
        final ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) return new MockTransaction();

        BaseTransaction transaction;
        // The flag only picks the class; both constructors get the same arguments.
        if (tracked) {
            transaction = new TrackedTransaction(flavour, true, true);
        } else {
            transaction = new BaseTransaction(flavour, true, true);
        }
        // A null sub-flavour skips the setter rather than passing null through.
        if (sub_flavour != null) transaction.setSubFlavour(sub_flavour);
        return new WrappedTransaction(transaction);
    }

    /**
     * {@inheritDoc}
     */
    public IFRDriver createJdbcDriverProxy(String url, Properties properties, Object connection) {
        // A connection that is not a java.sql.Connection fails the cast with a ClassCastException,
        // which is caught below like any constructor failure.
        try {
            return new FRDriver(url, properties, (Connection) connection);
        } catch (Exception any) {
            // Failures are logged only at FINEST and the method returns null, so callers must
            // handle a missing proxy.
            FusionLoggerServiceHook.getLogger().log(Level.FINEST, "Could not build FRDriver.", any);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public ITransaction currentTransaction() {
        final ITransit transit = AgentImplementationHook.getTransit();
        // Unlike the create methods, no mock is returned here: callers get null both when there is
        // no transit and when no transaction is active on the thread.
        if (transit == null) return null;
        final BaseTransaction activeTransaction = transit.getActiveTransaction();
        if (activeTransaction == null) return null;
        return new WrappedTransaction(activeTransaction);
    }

    /**
     * {@inheritDoc}
     */
    public ITransaction wrapTransaction(Object transaction) {
        // Null and any object that is not a BaseTransaction give null rather than an exception.
        if(!(transaction instanceof BaseTransaction))
            return null;
        BaseTransaction t = (BaseTransaction) transaction;
        return new WrappedTransaction(t);
    }


    /**
     * Adapter from the public ITransaction interface to BaseTransaction; methods that need the
     * transit do nothing when it is absent.
     */
    private class WrappedTransaction implements ITransaction {
        
        private final BaseTransaction transaction;
        /**
         * Non-zero only on wrappers built by createSyntheticTransaction; a synthetic transaction
         * wrapped again through currentTransaction or wrapTransaction ends at the current time
         * when closed through that wrapper.
         */
        private long syntheticEndTime = 0;

        WrappedTransaction(final BaseTransaction transaction) {
            this.transaction = transaction;
        }

        public void addChild(long child) {
            final ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) return;
            // The child is looked up by id in the transit, so the id must belong to a transaction
            // the transit knows.
            final BaseTransaction txn = transit.getTransaction(child);
            transaction._addChildTransaction(txn);
        }

        /**
         * Goes through the id, so a MockTransaction child passes id 0.
         */
        public void addChild(ITransaction child) {
            addChild(child.getTransactionId());
        }

        /**
         * {@inheritDoc}
         */
        public String getDescription() {
            return transaction.getDescription();
        }

        /**
         * {@inheritDoc}
         */
        public void setTrappedThrowable(Throwable throwable) {
            transaction.setTrappedThrowable(throwable);
        }

        /**
         * {@inheritDoc}
         */
        public long getTransactionId() {
            return transaction.getTransactionId();
        }

        /**
         * {@inheritDoc}
         */
        public void link(long transactionId) {
            transaction._addLink(transactionId);
        }

        /**
         * {@inheritDoc}
         */
        public void link(ITransaction txn) {
            // Only another WrappedTransaction is linked, by its underlying transaction; any other
            // ITransaction, such as the mock, is silently ignored.
            if(txn instanceof WrappedTransaction)
                transaction._addLink(((WrappedTransaction)txn).transaction);
        }

        /**
         * {@inheritDoc}
         */
        public void setSubFlavour(String subFlavour) {
            transaction.setSubFlavour(subFlavour);
        }

        /**
         * {@inheritDoc}
         */
        public void setDescription(String description) {
            transaction.setDescription(description);
        }

        /**
         * {@inheritDoc}
         */
        public void setProperty(String key, Object value) {
            transaction.setPropertyUnsafe(key, value);
        }

        /**
         * {@inheritDoc}
         */
        public void setInternalProperty(String key, Object value) {
            transaction.setInternalProperty(key, value);
        }

        /**
         * {@inheritDoc}
         */
        public <T> T getInternalProperty(String key) {
            Object internalProperty = transaction.getInternalProperty(key);
            if (internalProperty == null) return null;
            // Unchecked cast: because of erasure, a wrong T fails with ClassCastException where
            // the caller uses the value, not here.
            return (T) internalProperty;
        }

        /**
         * {@inheritDoc}
         */
        public <T> T getConfiguration(String key, T defaultValue) {
            // The key is ignored; the default is always returned.
            return defaultValue;
        }

        /**
         * {@inheritDoc}
         */
        public Throwable getTrappedThrowable() {
            return transaction.getTrappedThrowable();
        }

        /**
         * {@inheritDoc}
         */
        public void removeInternalProperty(String key) {
            transaction.removeInternalProperty(key);
        }

        /**
         * {@inheritDoc}
         */
        public void close() {
            // A synthetic transaction keeps the end time given at creation; when that was 0 (not
            // known yet), it is given the current time as its end before closing.
            if (transaction.isSynthetic()) {
                transaction._setTiming(transaction.getStartTime(), syntheticEndTime > 0 ? syntheticEndTime : System.currentTimeMillis());
            }

            transaction.close();

        }

        /**
         * {@inheritDoc}
         */
        public String getFlavour() {
            return transaction.getFlavor();
        }

        /**
         * {@inheritDoc}
         */
        public String getSubFlavour() {
            return transaction.getSubFlavour();
        }

        /**
         * {@inheritDoc}
         */
        public String getApplicationName() {
            // Returns the name of the transaction's ApplicationName object.
            return transaction.getApplicationName().getName();
        }

        /**
         * {@inheritDoc}
         */
        public void setApplicationName(final String name, final String source) {
            final ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) return;
            final IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
            if (applicationNamingService == null) return;
            try {
                // valueOf needs the exact enum constant name; an unknown or null source throws,
                // and the catch below leaves the name unchanged and logs only when FR_DEBUG is
                // set.
                final ApplicationName.Source realSource = ApplicationName.Source.valueOf(source);
                applicationNamingService.setApplicationName(transaction, name, realSource);
            } catch (Exception ignored) {
                if (FusionLoggerServiceHook.FR_DEBUG) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Could not set application name", ignored);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void setTransactionName(final String name, final String source) {
            final ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) return;
            final ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
            if (transactionNamingService == null) return;

            try {
                // Same rule as for application names: the source must match a
                // TransactionName.Source constant exactly, or the call is skipped and logged only
                // in debug mode.
                final TransactionName.Source realSource = TransactionName.Source.valueOf(source);
                transactionNamingService.setTransactionName(transaction, name, realSource);
            } catch (Exception ignored) {
                if (FusionLoggerServiceHook.FR_DEBUG) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Could not set transaction name", ignored);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void setFlat(boolean flat) {
            this.transaction.setFlat(flat);
        }

        /**
         * {@inheritDoc}
         */
        public ITransaction getDeepestActiveChild() {
            // Always makes a new wrapper around whatever the transaction returns.
            return new WrappedTransaction(transaction.getDeepestActiveChild());
        }
    }


    private static class MockTransaction implements ITransaction {
        public Throwable getTrappedThrowable() {
            return null;
        }

        public void removeInternalProperty(String key) {
            // no-op not implemented by mock
        }

        public String getDescription() {
            return null;
        }

        public <T> T getConfiguration(String key, T defaultValue) {
            // Returns the caller's default, as the real wrapper does.
            return defaultValue;
        }

        public void setTrappedThrowable(Throwable throwable) {
            // no-op not implemented by mock
        }

        public <T> T getInternalProperty(String key) {
            return null;
        }

        public long getTransactionId() {
            return 0;
        }

        public void setSubFlavour(String subFlavour) {
            // no-op not implemented by mock
        }

        public void link(long transactionId) {
            // no-op not implemented by mock
        }

        public void link(ITransaction txn) {
            // no-op not implemented by mock
        }

        public String getFlavour() {
            return null;
        }

        public String getSubFlavour() {
            return null;
        }

        public String getApplicationName() {
            return null;
        }

        public void setApplicationName(String name, String source) {
            // no-op not implemented by mock
        }

        public void setTransactionName(String name, String source) {
            // no-op not implemented by mock
        }

        public void addChild(long child) {
            // no-op not implemented by mock
        }

        public void addChild(ITransaction child) {
            // no-op not implemented by mock
        }

        public void setFlat(boolean flat) {
            // no-op not implemented by mock
        }

        public void setDescription(String description) {
            // no-op not implemented by mock
        }

        public void setProperty(String key, Object value) {
            // no-op not implemented by mock
        }

        public void setInternalProperty(String key, Object value) {
            // no-op not implemented by mock
        }

        public void close() {
            // no-op not implemented by mock
        }

        public ITransaction getDeepestActiveChild() {
            // Returns itself, so walking down to the deepest child ends on the mock.
            return this;
        }
    }
}
