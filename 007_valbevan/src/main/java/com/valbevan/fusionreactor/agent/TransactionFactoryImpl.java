/*
 * Builds agent-facing ITransaction objects on top of the transit layer's BaseTransaction. Every
 * entry point looks up the transit through AgentImplementationHook on each call, so nothing is
 * cached and a transit that appears later is picked up at once. While it is null, the create
 * methods hand out a do-nothing MockTransaction, but currentTransaction returns null. Real
 * transactions are wrapped in WrappedTransaction, which forwards to the BaseTransaction and
 * reaches the naming services through the transit at call time. A synthetic transaction also keeps
 * its requested end time in the wrapper so that close can apply it again.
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

public class TransactionFactoryImpl implements ITransactionFactory {

	/**
	 * The timing and the default application name are set on the transaction before the default
	 * transaction name is derived from it.
	 */
	public ITransaction createSyntheticTransaction(String flavour, String subFlavor, long startTime, long endTime) {
		ITransit transit = AgentImplementationHook.getTransit();
		// transit may not be available yet
		if (transit == null) {
			return new MockTransaction();
		}

		BaseTransaction transaction = transit.buildTransaction(flavour, subFlavor, false);
		transaction.setSynthetic(true);
		transaction._setTiming(startTime, endTime);
		ApplicationName appName = transit.getApplicationNamingService().getDefaultApplicationName();
		transaction.setApplicationName(appName);
		TransactionName transactionName = transit.getTransactionNamingService().getDefaultTransactionName(transaction);
		transaction.setTransactionName(transactionName);
		WrappedTransaction wrapped = new WrappedTransaction(transaction);
		// This is kept on the wrapper because close resets the timing of synthetic transactions. A
		// non-positive value, such as the 0 a caller passes when the end is not yet known, makes
		// close use the clock instead.
		wrapped.syntheticEndTime = endTime;
		return wrapped;
	}

	public ITransaction createTransaction(String flavour, boolean tracked) {
		return createTransaction(flavour, null, tracked);
	}

	public ITransaction createTransaction(String flavour, String subFlavour, boolean tracked) {
		ITransit transit = AgentImplementationHook.getTransit();
		// transit may not be available yet
		if (transit == null) {
			return new MockTransaction();
		}
		BaseTransaction transaction;
		// Here the transit only serves as an availability check. Unlike the synthetic path, no
		// application or transaction name is assigned. The tracked flag selects TrackedTransaction
		// over BaseTransaction, and both are built with the same two true flags.
		if (tracked) {
			transaction = new TrackedTransaction(flavour, true, true);
		} else {
			transaction = new BaseTransaction(flavour, true, true);
		}
		// A null sub flavour leaves whatever the constructor set, so the two-argument overload
		// never overwrites it.
		if (subFlavour != null) {
			transaction.setSubFlavour(subFlavour);
		}
		return new WrappedTransaction(transaction);
	}

	public IFRDriver createJdbcDriverProxy(String url, Properties properties, Object connection) {
		try {
			// A connection object that is not a java.sql.Connection fails the cast. That, like any
			// constructor failure, ends in the catch: it is logged at FINEST and null is returned,
			// so callers must handle null.
			return new FRDriver(url, properties, (Connection) connection);
		} catch (Exception e) {
			FusionLoggerServiceHook.getLogger().log(Level.FINEST, "Could not build FRDriver." , e);
			return null;
		}
	}

	public ITransaction currentTransaction() {
		ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null) {
			return null;
		}
		BaseTransaction activeTransaction = transit.getActiveTransaction();
		if (activeTransaction == null) {
			return null;
		}
		// Each call creates a new wrapper. Two calls during one transaction therefore give
		// distinct objects over the same BaseTransaction.
		return new WrappedTransaction(activeTransaction);
	}

	public ITransaction wrapTransaction(Object transaction) {
		// A null argument fails instanceof and yields null.
		if(!(transaction instanceof BaseTransaction)) {
			return null;
		}
		return new WrappedTransaction((BaseTransaction) transaction);
	}

	private static class MockTransaction implements ITransaction {
		public Throwable getTrappedThrowable() {
			return null;
		}

		public void removeInternalProperty(String key) {
		}

		public String getDescription() {
			return null;
		}

		public <T> T getConfiguration(String key, T d) {
			return d;
		}

		public void setTrappedThrowable(Throwable throwable) {
		}

		public <T> T getInternalProperty(String key) {
			return null;
		}

		public long getTransactionId() {
			return 0;
		}

		public void setSubFlavour(String subFlavor) {
		}

		public void link(long transactionId) {
		}

		public void link(ITransaction transaction) {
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
		}

		public void setTransactionName(String name, String source) {
		}

		public void addChild(long childTransactionId) {
		}

		public void addChild(ITransaction childTransaction) {
		}

		public void setFlat(boolean flat) {
		}

		public void setDescription(String description) {
		}

		public void setProperty(String name, Object value) {
		}

		public void setInternalProperty(String name, Object value) {
		}

		public void close() {
		}

		public ITransaction getDeepestActiveChild() {
			return this;
		}
	}

	private class WrappedTransaction implements ITransaction {
		private final BaseTransaction transaction;
		/**
		 * The value -1 means no end time was given; only createSyntheticTransaction assigns it.
		 */
		private long syntheticEndTime = -1;

		WrappedTransaction(BaseTransaction transaction) {
			this.transaction = transaction;
		}

		public void addChild(long childTransactionId) {
			ITransit transit = AgentImplementationHook.getTransit();
			// transit may not be available yet
			if (transit == null) {
				return;
			}
			// The child is resolved by id through the transit, so only transactions the transit
			// can look up can be attached.
			BaseTransaction txn = transit.getTransaction(childTransactionId);
			transaction._addChildTransaction(txn);
		}

		public void addChild(ITransaction childTransaction) {
			addChild(childTransaction.getTransactionId());
		}

		public String getDescription() {
			return transaction.getDescription();
		}

		public void setTrappedThrowable(Throwable throwable) {
			transaction.setTrappedThrowable(throwable);
		}

		public long getTransactionId() {
			return transaction.getTransactionId();
		}

		public void link(long transactionId) {
			transaction._addLink(transactionId);
		}

		/**
		 * The parameter shadows the field, hence this.transaction. Only another WrappedTransaction
		 * can be linked; a MockTransaction or any other implementation is ignored silently.
		 */
		public void link(ITransaction transaction) {
			if (transaction instanceof WrappedTransaction) {
				this.transaction._addLink(((WrappedTransaction) transaction).transaction);
			}
		}

		public void setSubFlavour(String subFlavor) {
			transaction.setSubFlavour(subFlavor);
		}

		public void setDescription(String description) {
			transaction.setDescription(description);
		}

		public void setProperty(String name, Object value) {
			// Public properties are routed to setPropertyUnsafe, not setProperty.
			transaction.setPropertyUnsafe(name, value);
		}

		public void setInternalProperty(String name, Object value) {
			transaction.setInternalProperty(name, value);
		}

		public <T> T getInternalProperty(String name) {
			Object internalProperty = transaction.getInternalProperty(name);
			if (internalProperty == null) {
				return null;
			}
			// This is an unchecked cast. A value of the wrong type only fails with
			// ClassCastException where the caller assigns the result.
			return (T) internalProperty;
		}

		public <T> T getConfiguration(String name, T defaultValue) {
			return defaultValue;
		}

		public Throwable getTrappedThrowable() {
			return transaction.getTrappedThrowable();
		}

		public void removeInternalProperty(String name) {
			transaction.removeInternalProperty(name);
		}

		public void close() {
			// A synthetic transaction keeps the endTime passed at creation; when that was 0 (not
			// known yet), the end time is moved to the close time.
			if (transaction.isSynthetic()) {
				// The start time is kept. For example, a synthetic transaction created with
				// endTime 0 and closed at clock time T ends at T, while one created with endTime
				// 5000 ends at 5000 whenever it is closed.
				transaction._setTiming(transaction.getStartTime(), syntheticEndTime > 0 ? syntheticEndTime : System.currentTimeMillis());
			}
			// The timing is fixed first so that the close sees the final end time.
			transaction.close();
		}

		public String getFlavour() {
			return transaction.getFlavor();
		}

		public String getSubFlavour() {
			return transaction.getSubFlavour();
		}

		public String getApplicationName() {
			return transaction.getApplicationName().getName();
		}

		public void setApplicationName(String name, String source) {
			ITransit transit = AgentImplementationHook.getTransit();
			// transit may not be available yet
			if (transit == null) {
				return;
			}
			IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
			if (applicationNamingService == null) {
				return;
			}

			try {
				// The source must be the exact name of an ApplicationName.Source constant. An
				// unknown name makes valueOf throw IllegalArgumentException, and null makes it
				// throw NullPointerException; either leaves the name unchanged and is logged only
				// when FR_DEBUG is set.
				ApplicationName.Source realSource = ApplicationName.Source.valueOf(source);
				applicationNamingService.setApplicationName(transaction, name, realSource);
			} catch (Exception ignored) {
				if (FusionLoggerServiceHook.FR_DEBUG) {
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Could not set application name", ignored);
				}
			}
		}

		public void setTransactionName(String name, String source) {
			ITransit transit = AgentImplementationHook.getTransit();
			// transit may not be available yet
			if (transit == null) {
				return;
			}
			ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
			if (transactionNamingService == null) {
				return;
			}

			try {
				// The same rule applies with TransactionName.Source constants: a source that does
				// not match one exactly is dropped without changing the name.
				TransactionName.Source realSource = TransactionName.Source.valueOf(source);
				transactionNamingService.setTransactionName(transaction, name, realSource);
			} catch (Exception ignored) {
				if (FusionLoggerServiceHook.FR_DEBUG) {
					FusionLoggerServiceHook.getLogger().log("pointcuts", Level.INFO, "Could not set transaction name", ignored);
				}
			}
		}

		public void setFlat(boolean flat) {
			transaction.setFlat(flat);
		}

		public ITransaction getDeepestActiveChild() {
			// The child is wrapped anew on every call, so the result is never this same wrapper.
			return new WrappedTransaction(transaction.getDeepestActiveChild());
		}
	}

}
