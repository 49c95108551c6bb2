/*
 * Implements ITransit in memory for tests, keeping only a single current master transaction and a
 * history list. txnOpen makes the first opened transaction the master and links every later one
 * under the master's deepest active child. txnClose clears that master only when the master itself
 * is closed, so tests should open transactions in nesting order and close the master last.
 * getTransaction searches only what was passed to addToHistory, because opening a transaction
 * records nothing in history. The two naming services are anonymous classes that tests can replace
 * through the setters.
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

public class MockTransit implements ITransit {

    /**
     * Static, so every MockTransit in the same JVM reports the same domain id, chosen at random
     * when the class loads; the session id below works the same way.
     */
    private static final UUID domain = UUID.randomUUID();
    private static final UUID session = UUID.randomUUID();
    /**
     * Null until the first txnOpen and again after txnClose on this transaction;
     * getActiveTransaction and txnOpen both branch on it.
     */
    private BaseTransaction currentMaster;

    /**
     * Overloads that take a transaction write the name straight onto it, while those without one
     * change nothing, so names only stick when the transaction is given explicitly.
     */
    private IApplicationNamingService applicationNamingService = new IApplicationNamingService() {
        // Returned by getDefaultApplicationName; setDefaultApplicationName does not replace it.
        ApplicationName defaultAppName = new ApplicationName("MyApplication",
                            ApplicationName.Source.DEFAULT);

        public void setDefaultApplicationName(ApplicationName defaultApplicationName) {}

        public void setApplicationName(String applicationName,
                            ApplicationName.Source source) throws IllegalStateException {}

        public void setApplicationName(BaseTransaction transaction,
                            String applicationName,
                            ApplicationName.Source source) throws IllegalArgumentException {
            transaction.setApplicationName(new ApplicationName(applicationName,
                            source));
        }

        public void setApplicationName(BaseTransaction transaction, ApplicationName applicationName) throws IllegalArgumentException {
        	transaction.setApplicationName(applicationName);
        }

		public void updateApplicationName(String applicationName,
				ApplicationName.Source source) throws IllegalStateException {
		}

		public void updateApplicationName(BaseTransaction transaction,
				String applicationName, ApplicationName.Source source)
				throws IllegalArgumentException {
            transaction.setApplicationName(new ApplicationName(applicationName,
                    source));
		}

		public void updateApplicationName(BaseTransaction transaction,
				ApplicationName applicationName) throws IllegalArgumentException {
			transaction.setApplicationName(applicationName);
		}

		public ApplicationName getDefaultApplicationName() {
            return defaultAppName;
        }

		public boolean isAutoNamingEnabled() {
			return false;
		}
    };

    /**
     * Every setter here ignores its arguments, so transaction names never change through this
     * service and only the default below is ever reported.
     */
    private ITransactionNamingService transactionNamingService = new ITransactionNamingService() {

        public void setTransactionName(String transactionName, TransactionName.Source source) throws IllegalStateException {
        }

        // The same instance is returned for every transaction passed to getDefaultTransactionName.
        TransactionName defaultTransactionName = new TransactionName("Ungrouped",
                    TransactionName.Source.DEFAULT);

        public void setTransactionName(BaseTransaction transaction, String transactionName,
                TransactionName.Source source) throws IllegalArgumentException {
        }

        public void setTransactionName(BaseTransaction transaction, TransactionName transactionName) throws IllegalArgumentException {
        }

        public TransactionName getDefaultTransactionName(BaseTransaction transaction) {
            return defaultTransactionName;
        }

        public boolean isAutoNamingEnabled() {
            return false;
        }

    };

    @Override
    public UUID getDomainId() {
        return domain;
    }

    @Override
    public UUID getSessionId() {
        return session;
    }

    @Override
    public BaseTransaction getActiveMasterTransaction(Thread forThread) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BaseTransaction getActiveMasterTransaction() {
        return currentMaster;
    }

    @Override
    public BaseTransaction getActiveTransaction() {
        // The result depends on getDeepestActiveChild of the master, so it reflects whatever
        // nesting txnOpen has built; with no master it returns null.
        if (currentMaster != null)
            return currentMaster.getDeepestActiveChild();
        else
            return null;
    }

    @Override
    public int getCurrentActiveMasterCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BaseTransaction getTransaction(long id) {

        // Linear scan in insertion order, returning the first entry whose id matches; an id never
        // added through addToHistory yields null.
        for (BaseTransaction txn : history) {
            if (txn.getTransactionId() == id) {
                return txn;
            }
        }
        return null;
    }

    @Override
    public List<BaseTransaction> query(String flavor, short queryFlags) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<BaseTransaction> query(String flavor, short queryFlags,
            Comparator<BaseTransaction> comparator,
            IVisitorCustomizer customizer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Set<String> getFlavors(short queryFlags) {
        // Callers get null rather than an empty set.
        return null;
    }

    @Override
    public Set<String> getSubFlavors(short queryFlags, String flavor) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPerMasterTransactionLimit(int subTransactions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPerMasterTransactionLimit(String flavor, int storedTransactions) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<BaseTransaction> locateByProperty(String idPath, Object value, short queryFlags) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
	public List<BaseTransaction> locateByProperty(String queryStr,
			short queryFlags) throws TransitFilterSyntaxException {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void txnOpen(BaseTransaction transcation) {
        // Opening without a status uses ETransactionStatus.OPEN; the two-argument form does not
        // read the status.
        txnOpen(transcation, ETransactionStatus.OPEN);
    }

    @Override
    public void txnOpen(BaseTransaction transaction, ETransactionStatus initialStatus) {
        // Example: opening A and then B makes A the master; B is added as a child of A's deepest
        // active child, gets that child as its parent and A as its master, and A's sub-transaction
        // count for B's flavour rises by one.
        if (currentMaster == null) {
            currentMaster = transaction;
        } else {
            BaseTransaction active = getActiveTransaction();
            // The child is linked to the parent and the master before the count is raised, so the
            // master's count matches the links already made.
            active._addChildTransaction(transaction);
            transaction._setParentTransaction(active);
            transaction._setMasterTransaction(currentMaster);
            currentMaster._incrementSubTransactionCount(transaction.getFlavor());
        }
    }

    @Override
   	public BaseTransaction buildTransaction(String flavour, String subflavour, boolean tracked) {
   		return null;
   	}

    @Override
    public void txnClose(BaseTransaction transaction) {
        // Closing a child leaves currentMaster unchanged; only closing the master itself ends the
        // tree, after which the next txnOpen starts a new master.
        if (transaction == currentMaster) {
            currentMaster = null;
        }

    }

    /**
     * Filled only through addToHistory and emptied through removeFromHistory; duplicates are
     * allowed and remove drops the first equal entry.
     */
    private List<BaseTransaction> history = new ArrayList<>();
    @Override
    public void removeFromHistory(BaseTransaction txn) {

        history.remove(txn);
    }
    @Override
    public void addToHistory(BaseTransaction txn) {

        history.add(txn);
    }
    @Override
    public BaseTransaction txnAddChild(String flavor,
            long timeOffset,
            long cpuTime,
            long allocatedBytes,
            boolean committed) throws GateRejectionException, GateTimeoutException, GateException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void txnAddChild(long firstChildOffset, BaseTransaction txn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPerMasterTxnLimit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPerMasterTxnFlavorLimit(String flavour) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getPerFlavorSlowThreshold(String flavour) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITransactionRenderer getRenderer(BaseTransaction txn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ITransactionRenderer getRenderer(String flavour) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IContextRenderer getRenderer(Context context) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InputStream getInterposedInputStream(InputStream str, String label) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public OutputStream getInterposedOutputStream(OutputStream str, String label) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISystemLoad getSystemLoad() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISystemLoad getSystemLoad(String flavor, short queryFlags) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Nothing runs here, so no transaction is ever rejected or timed out by a gate in tests.
     */
    @Override
    public void runGateChain(BaseTransaction txn) throws GateRejectionException, GateTimeoutException {

    }

    @Override
    public IStorageStrategy getStorageStrategyForFlavour(String flavour) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IStorageStrategy getStorageStrategyFromId(String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IApplicationNamingService getApplicationNamingService() {
        return applicationNamingService;
    }

    @Override
    public ITransactionNamingService getTransactionNamingService() {
        return transactionNamingService;
    }

    /**
     * Replaces the anonymous service, letting a test supply its own naming behaviour; the
     * transaction variant below works the same way.
     */
    public void setApplicationNamingService(IApplicationNamingService applicationNamingService) {
        this.applicationNamingService = applicationNamingService;
    }

    public void setTransactionNamingService(ITransactionNamingService transactionNamingService) {
        this.transactionNamingService = transactionNamingService;
    }

    @Override
    public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners() {
        // A new empty list is built on each call, so anything a caller adds to it is not seen by
        // later calls; getClosedListeners behaves the same.
        return new ArrayList<>();
    }

    @Override
    public List<ITransactionClosedListener> getClosedListeners() {
        return new ArrayList<>();
    }

    @Override
    public void addAsyncTransaction(Object correlationId, BaseTransaction txn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BaseTransaction getAsyncTransaction(Object correlationId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

	@Override
	public ITxnConfiguration getConfiguration() {
		// A new configuration object is created on every call, so changes made to one are not
		// kept.
		return new DefaultTxnConfigurationImpl();
	}
}
