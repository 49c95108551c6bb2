/*
 * Implements ITransit over a few plain fields instead of per-thread tracking: one current master
 * transaction, a history list and two anonymous naming services. txnOpen makes the first
 * transaction the master and hangs each later one under the current active transaction. txnClose
 * clears the master only when the master itself closes. currentMaster is shared by every caller
 * whatever its thread. Most query, limit, renderer, storage and async methods throw
 * UnsupportedOperationException, and the listener and event methods do nothing.
 */
package com.valbevan.apm.transit.impl.testsupport;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.DefaultTxnConfigurationImpl;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MockTransit implements ITransit
{

    /**
     * Static, so every instance in one JVM reports the same domain and session ids; a new pair is
     * drawn on each run.
     */
    private static final UUID domain = UUID.randomUUID();
    private static final UUID session = UUID.randomUUID();

    /**
     * The only record of open transactions; null means none is open, and txnOpen and
     * getActiveTransaction both branch on it.
     */
    private BaseTransaction currentMaster;

    public UUID getDomainId()
    {
        return domain;
    }

    public UUID getSessionId()
    {
        return session;
    }

    /**
     * Unlike the no-argument overload, this overload has no thread-independent answer here, so it
     * throws.
     */
    public BaseTransaction getActiveMasterTransaction(Thread forThread)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the one shared master whatever the calling thread.
     */
    public BaseTransaction getActiveMasterTransaction()
    {
        return currentMaster;
    }

    /**
     * Delegates to whatever the master's getDeepestActiveChild returns; gives null when no master
     * is open.
     */
    public BaseTransaction getActiveTransaction()
    {
        if (currentMaster != null)
        {
            return currentMaster.getDeepestActiveChild();
        }
        return null;
    }

    public int getCurrentActiveMasterCount()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Scans only the history list, in insertion order, and returns the first id match or null.
     * Transactions are never added to history by txnOpen or txnClose, only through addToHistory.
     */
    public BaseTransaction getTransaction(long id)
    {
        for (BaseTransaction baseTransaction : history)
        {
            if (baseTransaction.getTransactionId() == id) return baseTransaction;
        }

        return null;
    }

    public List<BaseTransaction> query(String flavor, short queryFlags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<BaseTransaction> query(String flavor, short queryFlags,
        Comparator<BaseTransaction> sorter, IVisitorCustomizer filter)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null rather than throwing, so callers must check for null before iterating.
     */
    public Set<String> getFlavors(short queryFlags)
    {
        return null;
    }

    public Set<String> getSubFlavors(short queryFlags, String flavor)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setPerMasterTransactionLimit(int subTransactions)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setPerMasterTransactionLimit(String flavor, int storedTransactions)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<BaseTransaction> locateByProperty(String idPath, Object filter, short queryFlags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<BaseTransaction> locateByProperty(String queryStr, short queryFlags) throws TransitFilterSyntaxException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Opens with status OPEN through the two-argument overload.
     */
    public void txnOpen(BaseTransaction transcation)
    {
        txnOpen(transcation, ETransactionStatus.OPEN);
    }

    public void txnOpen(BaseTransaction transaction, ETransactionStatus initialStatus)
    {
        // The first transaction opened while no master exists becomes the master, and none of the
        // parent, master or count links below are set for it.
        if (currentMaster == null)
        {
            currentMaster = transaction;
            return;
        }
        // A later transaction becomes a child of the current active transaction, so nesting
        // follows the order of txnOpen calls.
        BaseTransaction activeTxn = getActiveTransaction();
        activeTxn._addChildTransaction(transaction);

        transaction._setParentTransaction(activeTxn);
        transaction._setMasterTransaction(currentMaster);
        // The master keeps a per-flavor count of its sub transactions, raised once per child
        // opened.
        currentMaster._incrementSubTransactionCount(transaction.getFlavor());
    }

    /**
     * Only constructs and sets the subflavour; the result stays unattached until it is passed to
     * txnOpen.
     */
    public BaseTransaction buildTransaction(String flavour, String subflavour, boolean tracked)
    {
        BaseTransaction transaction = new BaseTransaction(flavour, tracked, false);
        transaction.setSubFlavour(subflavour);
        return transaction;
    }

    /**
     * Closing a child changes nothing here: it stays linked to its parent, and the master remains
     * open until the master itself is closed.
     */
    public void txnClose(BaseTransaction transaction)
    {
        if (transaction == currentMaster)
        {
            currentMaster = null;
        }
    }

    /**
     * Allows duplicates; removeFromHistory drops only the first element equal to the argument.
     */
    private List< BaseTransaction > history = new ArrayList<BaseTransaction>();

    public void removeFromHistory(BaseTransaction txn)
    {
        history.remove(txn);
    }

    public void addToHistory(BaseTransaction txn)
    {
        history.add(txn);
    }

    /**
     * Throws before any gate runs, so none of the declared gate exceptions is ever raised.
     */
    public BaseTransaction txnAddChild(String flavor, long pid, long startTime, long duration,
        boolean isTracked) throws GateRejectionException, GateTimeoutException, GateException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void txnAddChild(long pid, BaseTransaction child)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getPerMasterTxnLimit()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the number of master sub transactions a master can have per type before only the last N are returned
     *
     * @param flavor
     * @return now many sub transactions a master may have before aggregation occurs
     */
    public int getPerMasterTxnFlavorLimit(String flavor)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the configured threshold (in clock ticks) in which to accept a sub transaction option
     *
     * @param flavor
     * @return
     */
    public int getPerFlavorSlowThreshold(String flavor)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns an instance of an ITransactionRenderer implementation designed to support the rendering operations detailed
     * in the link provided ITransaction implementation
     *
     * @param tx the transction implementation supported by the renderer
     * @return a renderer
     */
    public ITransactionRenderer getRenderer(BaseTransaction tx)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ITransactionRenderer getRenderer(String flavour)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public IContextRenderer getRenderer(Context c)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InputStream getInterposedInputStream(InputStream stream, String txnFlavor)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public OutputStream getInterposedOutputStream(OutputStream stream, String txnFlavor)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ISystemLoad getSystemLoad()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ISystemLoad getSystemLoad(String flavor, short flags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Empty, so no transaction is ever rejected or timed out by a gate here.
     */
    public void runGateChain(final BaseTransaction tx) throws GateRejectionException, GateTimeoutException
    {
    }

    public IStorageStrategy getStorageStrategyForFlavour(String flavour)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public IStorageStrategy getStorageStrategyFromId(String id)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The per-transaction set and update methods write the name straight onto the transaction. The
     * methods without a transaction do nothing, and the default name is fixed.
     */
    private IApplicationNamingService applicationNamingService = new IApplicationNamingService()
    {
        ApplicationName defaultAppName = new ApplicationName("MyApplication",
            ApplicationName.Source.DEFAULT);

        public void setDefaultApplicationName(ApplicationName defaultApplicationName)
        {
        }

        public void setApplicationName(String applicationName, ApplicationName.Source source) throws IllegalStateException
        {
        }

        public void setApplicationName(BaseTransaction transaction, String applicationName,
            ApplicationName.Source source) throws IllegalArgumentException
        {
            // Wraps the raw string and source into a new ApplicationName before storing it.
            transaction.setApplicationName(new ApplicationName(applicationName, source));
        }

        public void setApplicationName(BaseTransaction transaction, ApplicationName applicationName)
            throws IllegalArgumentException
        {
            transaction.setApplicationName(applicationName);
        }

        public void updateApplicationName(String applicationName, ApplicationName.Source source)
            throws IllegalStateException
        {
        }

        public void updateApplicationName(BaseTransaction transaction, String applicationName,
            ApplicationName.Source source) throws IllegalArgumentException
        {
            // Update behaves exactly like set here: the transaction's name is replaced without
            // checking what it held before.
            transaction.setApplicationName(new ApplicationName(applicationName, source));
        }

        public void updateApplicationName(BaseTransaction transaction, ApplicationName applicationName)
            throws IllegalArgumentException
        {
            transaction.setApplicationName(applicationName);
        }

        public ApplicationName getDefaultApplicationName()
        {
            return defaultAppName;
        }

        public boolean isAutoNamingEnabled()
        {
            return false;
        }
    };

    /**
     * Every setter ignores its arguments, so each transaction gets the same fixed default name.
     */
    private ITransactionNamingService transactionNamingService = new ITransactionNamingService()
    {

        public void setTransactionName(String transactionName, TransactionName.Source source)
            throws IllegalStateException
        {
        }

        TransactionName defaultTransactionName = new TransactionName("Ungrouped",
            TransactionName.Source.DEFAULT);

        public void setTransactionName(BaseTransaction transaction, String transactionName,
            TransactionName.Source source) throws IllegalArgumentException
        {
        }

        public void setTransactionName(BaseTransaction transaction,
            TransactionName transactionName) throws IllegalArgumentException
        {
        }

        // The transaction argument is not used.
        public TransactionName getDefaultTransactionName(BaseTransaction transaction)
        {
            return defaultTransactionName;
        }

        public boolean isAutoNamingEnabled()
        {
            return false;
        }
    };

    public IApplicationNamingService getApplicationNamingService()
    {
        return applicationNamingService;
    }

    public ITransactionNamingService getTransactionNamingService()
    {
        return transactionNamingService;
    }

    /**
     * Replaces the service that getApplicationNamingService returns, so a custom one can be
     * supplied. Passing null makes the getter return null.
     */
    public void setApplicationNamingService(
        IApplicationNamingService applicationNamingService)
    {
        this.applicationNamingService = applicationNamingService;
    }

    /**
     * Replaces the service that getTransactionNamingService returns, so a custom one can be
     * supplied. Passing null makes the getter return null.
     */
    public void setTransactionNamingService(
        ITransactionNamingService transactionNamingService)
    {
        this.transactionNamingService = transactionNamingService;
    }

    /**
     * No listeners are notified, so error events are dropped.
     */
    public void fireTransactionErrorEvent(BaseTransaction txn, Throwable arg,
        Object errorObject)
    {
    }

    public void fireTransactionOpenedEvent(BaseTransaction txn)
    {
    }

    /**
     * Returns a new empty list on each call, so adding to the result registers nothing.
     */
    public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners()
    {
        return new ArrayList<ITransactionLifecycleListener>();
    }

    /**
     * Also returns a fresh empty list each time; closed listeners can't be registered through it.
     */
    public List<ITransactionClosedListener> getClosedListeners()
    {
        return new ArrayList<ITransactionClosedListener>();
    }

    public void addAsyncTransaction(Object key, BaseTransaction baseTransaction)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public BaseTransaction getAsyncTransaction(Object key)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds a new configuration on every call, so instances compared by identity never match.
     * Each of its flags reads false.
     */
    public ITxnConfiguration getConfiguration()
    {
        return new DefaultTxnConfigurationImpl();
    }

    /**
     * Does nothing once a transaction has closed.
     */
    public void processTxnPostClosedEvent(BaseTransaction txn)
    {
    }
}
