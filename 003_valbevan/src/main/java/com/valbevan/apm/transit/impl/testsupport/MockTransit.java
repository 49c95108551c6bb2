/*
 * In-memory ITransit for tests that tracks a single master transaction and hangs each later-opened
 * transaction under the currently active one. Transactions reach the history list only through
 * addToHistory, and getTransaction searches that list by id. The constructor installs stub naming
 * services: the application service writes names straight onto a given transaction, while the
 * transaction service ignores every set call and only reports its default. The first transaction
 * opened while no master is held becomes the master and later ones attach beneath it; closing the
 * master clears it so the next open starts a new tree.
 */
package com.valbevan.apm.transit.impl.testsupport;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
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
	 * Root of the one transaction tree this mock tracks; null before the first txnOpen and after
	 * txnClose of the master, and read by getActiveTransaction and txnOpen.
	 */
	private BaseTransaction currentMaster;
	/**
	 * Both naming services are built in the constructor and can be replaced through the setters
	 * below.
	 */
	private IApplicationNamingService applicationNamingService;
	private ITransactionNamingService transactionNamingService;

	/**
	 * Creates a new instance of MockTransit
	 */
	public MockTransit() {
		// Stub application naming: calls without a transaction change nothing, calls with one set
		// the name on that transaction, and set and update behave alike.
		applicationNamingService = new IApplicationNamingService() {
			// Fixed for the life of this stub, since setDefaultApplicationName ignores its
			// argument.
			ApplicationName defaultAppName = new ApplicationName( "MyApplication", ApplicationName.Source.DEFAULT );

			@Override
			public void setDefaultApplicationName( ApplicationName defaultApplicationName ) {
			}

			@Override
			public void setApplicationName( String applicationName, ApplicationName.Source source ) throws IllegalStateException {
			}

			@Override
			public void setApplicationName( BaseTransaction transaction, String applicationName, ApplicationName.Source source ) throws IllegalArgumentException {
				// Wraps the raw string with the given source, e.g. ("Shop", DEFAULT) becomes a new
				// ApplicationName set on the transaction.
				transaction.setApplicationName( new ApplicationName( applicationName, source ) );
			}

			@Override
			public void setApplicationName( BaseTransaction transaction, ApplicationName applicationName ) throws IllegalArgumentException {
				transaction.setApplicationName( applicationName );
			}

			@Override
			public void updateApplicationName( String applicationName, ApplicationName.Source source ) throws IllegalStateException {
			}

			@Override
			public void updateApplicationName( BaseTransaction transaction, String applicationName, ApplicationName.Source source ) throws IllegalArgumentException {
				transaction.setApplicationName( new ApplicationName( applicationName, source ) );
			}

			@Override
			public void updateApplicationName( BaseTransaction transaction, ApplicationName applicationName ) throws IllegalArgumentException {
				transaction.setApplicationName( applicationName );
			}

			@Override
			public ApplicationName getDefaultApplicationName() {
				return defaultAppName;
			}

			@Override
			public boolean isAutoNamingEnabled() {
				return false;
			}
		};
		// Stub transaction naming: every set call is ignored, so nothing is written to any
		// transaction and only the default below is observable.
		transactionNamingService = new ITransactionNamingService() {

			@Override
			public void setTransactionName( String transactionName, TransactionName.Source source ) throws IllegalStateException {
			}

			// Declared between the methods but still an instance field of the anonymous class,
			// initialised when the class is instantiated, so getDefaultTransactionName never
			// returns null.
			TransactionName defaultTransactionName = new TransactionName( "Ungrouped", TransactionName.Source.DEFAULT );

			@Override
			public void setTransactionName( BaseTransaction transaction, String transactionName, TransactionName.Source source ) throws IllegalArgumentException {
			}

			@Override
			public void setTransactionName( BaseTransaction transaction, TransactionName transactionName ) throws IllegalArgumentException {
			}

			@Override
			public TransactionName getDefaultTransactionName() {
				return defaultTransactionName;
			}

			@Override
			public boolean isAutoNamingEnabled() {
				return false;
			}
		};
	}

	@Override
	public UUID getDomainId() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public UUID getSessionId() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public BaseTransaction getActiveMasterTransaction( Thread forThread ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	/**
	 * Returns the tracked master whatever thread calls, or null when none is open.
	 */
	@Override
	public BaseTransaction getActiveMasterTransaction() {
		return currentMaster;
	}

	/**
	 * Without an open master there is no tree, so null is returned; otherwise the master's
	 * getDeepestActiveChild decides which transaction is active, and txnOpen attaches new children
	 * there.
	 */
	@Override
	public BaseTransaction getActiveTransaction() {
		if ( currentMaster != null ) {
			return currentMaster.getDeepestActiveChild();
		}
		return null;
	}

	@Override
	public int getCurrentActiveMasterCount() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	/**
	 * Linear scan in insertion order returning the first transaction with a matching id; only
	 * transactions passed to addToHistory are found, so an opened master that was never added
	 * gives null.
	 */
	@Override
	public BaseTransaction getTransaction( long id ) {
		for ( BaseTransaction txn : history ) {
			if ( txn.getTransactionId() == id ) {
				return txn;
			}
		}
		return null;
	}

	@Override
	public List<BaseTransaction> query( String flavor, short queryFlags ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public List<BaseTransaction> query( String flavor, short queryFlags, Comparator<BaseTransaction> comparator, IVisitorCustomizer customizer ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public Set<String> getFlavors( short queryFlags ) {
		return null;
	}

	@Override
	public Set<String> getSubFlavors( short queryFlags, String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void setPerMasterTransactionLimit( int subTransactions ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void setPerMasterTransactionLimit( String flavor, int storedTransactions ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public List<BaseTransaction> locateByProperty( String idPath, Object value, short queryFlags ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public List<BaseTransaction> locateByProperty( String query, short queryFlags ) throws TransitFilterSyntaxException {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void txnOpen( BaseTransaction transcation ) {
		txnOpen( transcation, ETransactionStatus.OPEN );
	}

	@Override
	public void txnOpen( BaseTransaction transaction, ETransactionStatus initialStatus ) {
		// With no master held, the transaction becomes the root; it gets no parent, master link or
		// sub-transaction count, and the method returns early.
		if ( currentMaster == null ) {
			currentMaster = transaction;
			return;
		}
		// The new transaction is linked both ways to the active transaction and pointed at the
		// master. Example: if A is the master and getDeepestActiveChild returns B, opening C adds
		// C to B's children, sets B as C's parent and A as C's master, and bumps A's count for C's
		// flavor.
		BaseTransaction activeTxn = getActiveTransaction();
		activeTxn._addChildTransaction( transaction );
		transaction._setParentTransaction( activeTxn );
		transaction._setMasterTransaction( currentMaster );
		currentMaster._incrementSubTransactionCount( transaction.getFlavor() );
	}

	/**
	 * Only closing the master changes state: it drops the tree reference so the next txnOpen
	 * starts a new master; closing a child leaves currentMaster and all links untouched.
	 */
	@Override
	public void txnClose( BaseTransaction transaction ) {
		if ( transaction == currentMaster ) {
			currentMaster = null;
		}
	}

	/**
	 * Filled only by addToHistory; it keeps duplicates and is not updated by txnOpen or txnClose.
	 */
	private List<BaseTransaction> history = new ArrayList<>();

	/**
	 * Removes only the first element equal to the argument, so a transaction added twice stays in
	 * once; a transaction not in the list is ignored.
	 */
	@Override
	public void removeFromHistory( BaseTransaction transaction ) {
		history.remove( transaction );
	}

	@Override
	public void addToHistory( BaseTransaction transaction ) {
		history.add( transaction );
	}

	@Override
	public BaseTransaction txnAddChild( String flavor, long pid, long start, long end, boolean isTracked ) throws GateRejectionException, GateTimeoutException, GateException {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public void txnAddChild( long pid, BaseTransaction child ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public int getPerMasterTxnLimit() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public int getPerMasterTxnFlavorLimit( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public int getPerFlavorSlowThreshold( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ITransactionRenderer getRenderer( BaseTransaction transaction ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ITransactionRenderer getRenderer( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public IContextRenderer getRenderer( Context context ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public InputStream getInterposedInputStream( InputStream inputStream, String mimeType ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public OutputStream getInterposedOutputStream( OutputStream outputStream, String mimeType ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ISystemLoad getSystemLoad() {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public ISystemLoad getSystemLoad( String flavor, short queryFlags ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	/**
	 * Runs no gates, so transactions in tests are never rejected or timed out by this call.
	 */
	@Override
	public void runGateChain( BaseTransaction transaction ) throws GateRejectionException, GateTimeoutException {
	}

	@Override
	public IStorageStrategy getStorageStrategyForFlavour( String flavor ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public IStorageStrategy getStorageStrategyFromId( String id ) {
		throw new UnsupportedOperationException( "Not supported yet." );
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
	 * Lets a test swap in its own naming service; the getter returns whatever was set last,
	 * including null.
	 */
	public void setApplicationNamingService( IApplicationNamingService applicationNamingService ) {
		this.applicationNamingService = applicationNamingService;
	}

	public void setTransactionNamingService( ITransactionNamingService transactionNamingService ) {
		this.transactionNamingService = transactionNamingService;
	}

	/**
	 * Each call returns a new empty list, so adding listeners to the result registers nothing with
	 * this mock.
	 */
	@Override
	public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners() {
		return new ArrayList<ITransactionLifecycleListener>();
	}

	@Override
	public List<ITransactionClosedListener> getClosedListeners() {
		return new ArrayList<ITransactionClosedListener>();
	}

	@Override
	public void addAsyncTransaction( Object key, BaseTransaction baseTransaction ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}

	@Override
	public BaseTransaction getAsyncTransaction( Object key ) {
		throw new UnsupportedOperationException( "Not supported yet." );
	}
}
