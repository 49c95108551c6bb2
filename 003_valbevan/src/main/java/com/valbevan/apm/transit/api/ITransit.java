/*
 * Contract for the transaction registry. It reports the active master transaction for a thread,
 * looks transactions up by id, flavour or property, and opens, closes and records them in history.
 * It attaches child transactions, and txnAddChild and runGateChain can refuse or time out through
 * gate exceptions. It also sets per-master limits, supplies renderers, storage strategies, naming
 * services, load figures and wrapped streams, keeps lifecycle and closed listeners, and maps
 * arbitrary objects to master transactions.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface ITransit {
  final static String REPLACE_CHARACTER = ".";
  final static String INVALID_CHARACTER = "/";

  UUID getDomainId();

  UUID getSessionId();

  BaseTransaction getActiveMasterTransaction( Thread thread );

  BaseTransaction getActiveMasterTransaction();

  BaseTransaction getActiveTransaction();

  int getCurrentActiveMasterCount();

  BaseTransaction getTransaction( long id );

  /**
   * Single-bit query flags for the short mode arguments; for example, QUERY_ACTIVE | QUERY_MASTER
   * is 0x5.
   */
  final static short QUERY_ACTIVE = 0x1;
  final static short QUERY_HISTORICAL = 0x2;
  final static short QUERY_MASTER = 0x4;
  final static short QUERY_SUB = 0x8;

  List<BaseTransaction> query( String flavour, short mode );

  /**
   * This overload also takes a Comparator for ordering and an IVisitorCustomizer whose allow
   * answers for each transaction.
   */
  List<BaseTransaction> query( String flavour, short mode, Comparator<BaseTransaction> cmp, IVisitorCustomizer c );

  Set<String> getFlavors( short mode );

  Set<String> getSubFlavors( short mode, String masterFlavor );

  /**
   * Limits can be set for all masters or for one flavour, and are read back through
   * getPerMasterTxnLimit and getPerMasterTxnFlavorLimit.
   */
  void setPerMasterTransactionLimit( int limit );

  void setPerMasterTransactionLimit( String flavour, int limit );

  List<BaseTransaction> locateByProperty( String path, Object value, short mode );

  /**
   * This overload takes only a path and can fail with TransitFilterSyntaxException.
   */
  List<BaseTransaction> locateByProperty( String path, short mode ) throws TransitFilterSyntaxException;

  void txnOpen( BaseTransaction txn );

  /**
   * This overload opens the transaction with an explicit starting ETransactionStatus.
   */
  void txnOpen( BaseTransaction txn, ETransactionStatus stat );

  void txnClose( BaseTransaction txn );

  void removeFromHistory( BaseTransaction txn );

  void addToHistory( BaseTransaction batr );

  Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners();

  List<ITransactionClosedListener> getClosedListeners();

  /**
   * Takes a name, minimum and maximum duration hints, a gate timeout and an isPrefix flag. It
   * declares rejection, timeout and general gate exceptions.
   */
  BaseTransaction txnAddChild( String name, long minimumDurationHint, long maximumDurationHint, long gateTimeout, boolean isPrefix ) throws GateRejectionException,
      GateTimeoutException, GateException;

  void txnAddChild( long id, BaseTransaction baseTransaction );

  int getPerMasterTxnLimit();

  int getPerMasterTxnFlavorLimit( String flavour );

  int getPerFlavorSlowThreshold( String flavour );

  ITransactionRenderer getRenderer( BaseTransaction txn );

  ITransactionRenderer getRenderer( String flavour );

  IContextRenderer getRenderer( Context context );

  InputStream getInterposedInputStream( InputStream in, String name );

  OutputStream getInterposedOutputStream( OutputStream out, String name );

  ISystemLoad getSystemLoad( String flavour, short mode );

  ISystemLoad getSystemLoad();

  void runGateChain( BaseTransaction txn ) throws GateRejectionException, GateTimeoutException;

  IStorageStrategy getStorageStrategyForFlavour( String flavour );

  IStorageStrategy getStorageStrategyFromId( String id );

  IApplicationNamingService getApplicationNamingService();

  ITransactionNamingService getTransactionNamingService();

  /**
   * Associates an arbitrary object with a master transaction, and getAsyncTransaction retrieves it
   * by that same object.
   */
  void addAsyncTransaction( Object txn, BaseTransaction master );

  BaseTransaction getAsyncTransaction( Object txn );
}
