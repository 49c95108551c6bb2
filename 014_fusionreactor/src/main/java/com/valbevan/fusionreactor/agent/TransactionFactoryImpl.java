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
 * Adapts the agent's transit transactions to the ITransaction API; while no transit is installed,
 * create calls return a do-nothing MockTransaction and currentTransaction returns null.
 */
public class TransactionFactoryImpl implements ITransactionFactory {

    public TransactionFactoryImpl() {
        super();
    }

    @Override
    public ITransaction createSyntheticTransaction(String flavour, String subFlavour, long start, long end) {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            // Callers always get a usable object, so code running before the agent starts never
            // has to check for null.
            return new MockTransaction();
        }
        // The false flag differs from createTransaction, which passes true to the constructors;
        // what it means is decided by buildTransaction.
        BaseTransaction transaction = transit.buildTransaction(flavour, subFlavour, false);
        transaction.setSynthetic(true);
        // Timing is set before naming so the naming service sees a transaction whose start and end
        // are already fixed.
        transaction._setTiming(start, end);
        com.valbevan.apm.transit.txn.ApplicationName appName = transit.getApplicationNamingService()
                .getDefaultApplicationName();
        transaction.setApplicationName(appName);
        // The default name is derived from the transaction itself, so flavour, synthetic flag,
        // timing and application name must all be set first.
        TransactionName transactionName = transit.getTransactionNamingService().getDefaultTransactionName(transaction);
        transaction.setTransactionName(transactionName);
        // Only synthetic transactions fire the opened event here; createTransaction builds its
        // transaction directly and fires nothing.
        transit.fireTransactionOpenedEvent(transaction);
        WrappedTransaction wrapped = new WrappedTransaction(transaction);
        wrapped.syntheticEndTime = end;
        return wrapped;
    }

    /**
     * Create a new transaction for the given flavour
     *
     * @param flavour the flavour to set
     */
    public ITransaction createTransaction(String flavour, boolean tracked) {
        // A null subflavour leaves the transaction's subflavour untouched.
        return createTransaction(flavour, null, tracked);
    }

    /**
     * Create a new transaction for the given flavour
     *
     * @param flavour    the flavour to set
     * @param subFlavour the subflavour to set to the transaction
     * @param tracked    whether to create a tracked transaction
     *
     * @return the new transaction to use
     */
    public ITransaction createTransaction(String flavour, String subFlavour, boolean tracked) {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            return new MockTransaction();
        }
        BaseTransaction transaction;
        if (tracked) {
            // A tracked transaction is the TrackedTransaction subtype; both branches pass the same
            // two true flags to the constructor.
            transaction = new TrackedTransaction(flavour, true, true);
        } else {
            transaction = new BaseTransaction(flavour, true, true);
        }
        if (subFlavour != null) {
            transaction.setSubFlavour(subFlavour);
        }
        return new WrappedTransaction(transaction);
    }

    /**
     * Create a JDBC driver proxy for the given connection.
     *
     * @param url        the JDBC url
     * @param properties the driver properties
     * @param connection the connection instance
     *
     * @return the driver proxy, or null if it could not be built
     */
    public IFRDriver createJdbcDriverProxy(String url, Properties properties, Object connection) {
        try {
            // The cast is inside the try, so a non-Connection argument is logged and turned into
            // null rather than thrown.
            return new FRDriver(url, properties, (Connection) connection);
        } catch (Exception e) {
            // Logged at FINEST only, so a failed proxy is normally silent and callers must handle
            // the null.
            FusionLoggerServiceHook.getLogger().log(Level.FINEST, "Could not build FRDriver.", e);
            return null;
        }
    }

    /**
     * Get the current transaction. Return null if no transaction defined.
     *
     * @return the current transaction
     */
    @Override
    public ITransaction currentTransaction() {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null) {
            return null;
        }
        BaseTransaction activeTransaction = transit.getActiveTransaction();
        if (activeTransaction == null) {
            return null;
        }
        // A new wrapper is made on each call, so two results for the same transaction are
        // different objects.
        return new WrappedTransaction(activeTransaction);
    }

    /**
     * Wrap a transaction to be used if needed.
     *
     * @param transaction the transaction to wrap
     *
     * @return the wrapped transaction, or null if the object is not a transaction
     */
    @Override
    public ITransaction wrapTransaction(Object transaction) {
        // Also returns null for a null argument, since instanceof is false for null.
        if (!(transaction instanceof BaseTransaction)) {
            return null;
        }
        return new WrappedTransaction((BaseTransaction) transaction);
    }

    /**
     * Inner (non-static) class so each wrapper keeps a reference to its factory; all calls go
     * through to the wrapped BaseTransaction.
     */
    private class WrappedTransaction implements ITransaction {
        private final BaseTransaction transaction;
        private long syntheticEndTime = 0;

        WrappedTransaction(BaseTransaction transaction) {
            this.transaction = transaction;
        }

        /**
         * Add the child to this transaction.
         *
         * @param id the id of the transaction to add
         */
        public void addChild(long id) {
            ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) {
                return;
            }
            // The looked-up child is passed on as is, even when no transaction has that id.
            BaseTransaction txn = transit.getTransaction(id);
            transaction._addChildTransaction(txn);
        }

        /**
         * Add the child to this transaction.
         *
         * @param txn the transaction to add
         */
        public void addChild(ITransaction txn) {
            // Any ITransaction works here, as only its id is used; a MockTransaction gives id 0.
            addChild(txn.getTransactionId());
        }

        /**
         * @return the description for this transaction
         */
        @Override
        public String getDescription() {
            return transaction.getDescription();
        }

        /**
         * Store the throwable on the transaction
         *
         * @param throwable the throwable to store
         */
        @Override
        public void setTrappedThrowable(Throwable throwable) {
            transaction.setTrappedThrowable(throwable);
        }

        /**
         * Gets the id of the transaction
         *
         * @return the id of this transaction
         */
        @Override
        public long getTransactionId() {
            return transaction.getTransactionId();
        }

        /**
         * Add a link to the transaction that will connect it to another transaction
         *
         * @param id The ID of the transaction to link to
         */
        @Override
        public void link(long id) {
            transaction._addLink(id);
        }

        /**
         * Add a link to the transaction that will connect it to another transaction. Only wrapped transactions are
         * linked.
         *
         * @param txn The transaction to link to
         */
        @Override
        public void link(ITransaction txn) {
            // Any other ITransaction, a MockTransaction included, is silently ignored.
            if (txn instanceof WrappedTransaction) {
                transaction._addLink(((WrappedTransaction) txn).transaction);
            }
        }

        /**
         * Sets the subflavor of a transaction.
         *
         * @param subFlavour the subflavor to set to the transaction
         */
        public void setSubFlavour(String subFlavour) {
            transaction.setSubFlavour(subFlavour);
        }

        /**
         * Set the description for the transaction
         *
         * @param value the description to set
         */
        @Override
        public void setDescription(String value) {
            transaction.setDescription(value);
        }

        /**
         * Sets a property in the transaction
         *
         * @param key   the key for this property
         * @param value the object value for this property
         */
        public void setProperty(String key, Object value) {
            // Goes to the unsafe property setter, so no checks on key or value are made here.
            transaction.setPropertyUnsafe(key, value);
        }

        /**
         * Returns the property value.
         *
         * @param key the key of the property we want
         *
         * @return the value or null
         */
        public Object getProperty(String key) {
            return transaction.getPropertyUnsafe(key);
        }

        /**
         * Set whether the transaction is flagged as an error
         *
         * @param flaggedAsError the error flag to set
         */
        public void setFlaggedAsError(boolean flaggedAsError) {
            transaction.setFlaggedAsError(flaggedAsError);
        }

        /**
         * Gets the start time of this transaction
         *
         * @return the start time of this transaction
         */
        public long getStartTime() {
            return transaction.getStartTime();
        }

        /**
         * This sets a value in the internal store of the transaction.
         *
         * @param key   the key to set
         * @param value the value to set
         */
        @Override
        public void setInternalProperty(String key, Object value) {
            transaction.setInternalProperty(key, value);
        }

        /**
         * Gets a value from the internal store
         *
         * @param key the key to get
         *
         * @return the value stored in the property.
         */
        public <T> T getInternalProperty(String key) {
            Object internalProperty = transaction.getInternalProperty(key);
            if (internalProperty == null) {
                return null;
            }
            // Unchecked cast; a wrong T shows up as ClassCastException at the caller's assignment,
            // not here.
            return (T) internalProperty;
        }

        /**
         * Get a config value of the transaction; always returns the default
         *
         * @param key The config key to get
         * @param def the default value
         *
         * @return the default value
         */
        public <T> T getConfiguration(String key, T def) {
            // The key is never looked up; the caller's default is always returned.
            return def;
        }

        /**
         * Returns the throwable that was trapped against this transaction
         *
         * @return the {@code Throwable}
         */
        public Throwable getTrappedThrowable() {
            return transaction.getTrappedThrowable();
        }

        /**
         * Removes a value from the internal store
         *
         * @param key the key to remove
         */
        public void removeInternalProperty(String key) {
            transaction.removeInternalProperty(key);
        }

        /**
         * Closes this transaction
         */
        @Override
        public void close() {
            // Synthetic transactions keep the end time given at creation; when that was 0 (not
            // known yet), closing sets it to the close time and keeps the start.
            if (transaction.isSynthetic()) {
                transaction._setTiming(transaction.getStartTime(), syntheticEndTime > 0 ? syntheticEndTime : System.currentTimeMillis());
            }
            transaction.close();
        }

        /**
         * Get the flavour for this transaction.
         *
         * @return the transaction flavour
         */
        public String getFlavour() {
            return transaction.getFlavor();
        }

        /**
         * Get the subflavour for this transaction.
         *
         * @return the transaction subflavour
         */
        public String getSubFlavour() {
            return transaction.getSubFlavour();
        }

        /**
         * @return the applicationName
         */
        public String getApplicationName() {
            // Fails with NullPointerException if the transaction has no application name.
            return transaction.getApplicationName().getName();
        }

        /**
         * @param applicationName the applicationName to set
         */
        public void setApplicationName(String applicationName, String source) {
            ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) {
                return;
            }
            IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
            if (applicationNamingService == null) {
                return;
            }
            try {
                // The source string must exactly match an ApplicationName.Source constant name;
                // otherwise valueOf throws and the name is left unchanged.
                com.valbevan.apm.transit.txn.ApplicationName.Source realSource = com.valbevan.apm.transit.txn.ApplicationName.Source
                        .valueOf(source);
                applicationNamingService.setApplicationName(transaction, applicationName, realSource);
            } catch (Exception ignored) {
                // Failures are only logged in debug mode; otherwise they are silent.
                if (FusionLoggerServiceHook.FR_DEBUG) {
                    FusionLoggerServiceHook.getLogger()
                            .log("pointcuts", Level.INFO, "Could not set application name", ignored);
                }
            }
        }

        /**
         * @param transactionName the name of the transaction to set
         */
        public void setTransactionName(String transactionName, String source) {
            ITransit transit = AgentImplementationHook.getTransit();
            if (transit == null) {
                return;
            }
            ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
            if (transactionNamingService == null) {
                return;
            }
            try {
                // Same rule as for application names: an unknown or null source string leaves the
                // name unchanged.
                com.valbevan.apm.transit.txn.TransactionName.Source realSource = com.valbevan.apm.transit.txn.TransactionName.Source
                        .valueOf(source);
                transactionNamingService.setTransactionName(transaction, transactionName, realSource);
            } catch (Exception ignored) {
                if (FusionLoggerServiceHook.FR_DEBUG) {
                    FusionLoggerServiceHook.getLogger()
                            .log("pointcuts", Level.INFO, "Could not set transaction name", ignored);
                }
            }
        }

        /**
         * Sets whether the transaction is flat
         */
        public void setFlat(boolean flat) {
            transaction.setFlat(flat);
        }

        /**
         * Get the deepest active child for this transaction.
         *
         * @return the wrapped deepest active child of the transaction
         */
        @Override
        public ITransaction getDeepestActiveChild() {
            // A null deepest child is still wrapped, so later calls on the result can fail.
            return new WrappedTransaction(transaction.getDeepestActiveChild());
        }

        @Override
        public Object unwrap() {
            return transaction;
        }
    }

    private static class MockTransaction implements ITransaction {

        @Override
        public void setInternalProperty(String key, Object value) {
            // nothing to do here
        }

        public <T> T getInternalProperty(String key) {
            return null;
        }

        public <T> T getConfiguration(String key, T def) {
            return def;
        }

        public Throwable getTrappedThrowable() {
            return null;
        }

        public void removeInternalProperty(String key) {
            // nothing to do here
        }

        @Override
        public long getTransactionId() {
            return 0;
        }

        public void setSubFlavour(String subFlavour) {
            // nothing to do here
        }

        @Override
        public void link(long id) {
            // nothing to do here
        }

        @Override
        public void link(ITransaction txn) {
            // nothing to do here
        }

        @Override
        public void setDescription(String value) {
            // nothing to do here
        }

        @Override
        public String getDescription() {
            return null;
        }

        public void setProperty(String key, Object value) {
            // nothing to do here
        }

        public Object getProperty(String key) {
            return null;
        }

        public void setFlaggedAsError(boolean flaggedAsError) {
            // nothing to do here
        }

        public long getStartTime() {
            return -1;
        }

        @Override
        public void close() {
            // nothing to do here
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

        public void setApplicationName(String applicationName, String source) {
            // nothing to do here
        }

        public void setTransactionName(String transactionName, String source) {
            // nothing to do here
        }

        public void addChild(long id) {
            // nothing to do here
        }

        public void addChild(ITransaction txn) {
            // nothing to do here
        }

        public void setFlat(boolean flat) {
            // nothing to do here
        }

        @Override
        public ITransaction getDeepestActiveChild() {
            // Returns itself so chained calls keep working without a real transaction.
            return this;
        }

        @Override
        public void setTrappedThrowable(Throwable throwable) {
            // nothing to do here
        }

        @Override
        public Object unwrap() {
            return null;
        }
    }
}
