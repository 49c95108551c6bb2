package com.valbevan.fusionreactor.agent.advice;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.IAgentConstants;
import com.valbevan.fusionreactor.ext.asm.Opcodes;

/**
 * Used to setup a transaction advice.
 */
public abstract class TransactionAdvice extends AbstractAdvice {
	public BaseTransaction transaction;

	public TransactionAdvice(Object[] arguments) {
		super(arguments);
	}

	/**
	 * Decide if we should create the recursive transaction for the incoming flavor.
	 */
	@Override
	public void start(Object[] arguments) {
		// Any failure here, such as a wrong argument type or a short array, is swallowed and
		// leaves no transaction set.
		try {
			final String clazz = (String) arguments[IAgentConstants.STANDARD_POINTCUT_CLASSNAME_ARG];
			final Object target = arguments[IAgentConstants.STANDARD_POINTCUT_TARGET_ARG];
			final String method = (String) arguments[IAgentConstants.STANDARD_POINTCUT_METHOD_ARG];
			final String desc = (String) arguments[IAgentConstants.STANDARD_POINTCUT_METHOD_DESC_ARG];
			final Class<?> targetClass = (Class<?>) arguments[IAgentConstants.STANDARD_POINTCUT_TARGET_CLASS_ARG];

			// Decide what flavor this would be.
			final String flavor = getFlavor(arguments);

			// Are recursive transactions allowed?
			if (canBeARecursiveSubTransaction()) {
				// When recursion is allowed, every advised call gets its own transaction, even one
				// nested in a call of the same flavor.
				this.setTransaction(isTrackedTransaction(arguments)
						? new TrackedTransaction(flavor)
						: new BaseTransaction(flavor));
			} else {
				// Do this, but only if the new flavor is not a match.
				final BaseTransaction activeTransaction =
						AgentImplementationHook.getTransit().getActiveTransaction();
				// Without recursion, a nested call of the same flavor, such as "com.x.Foo@run"
				// inside itself, creates no transaction, so finish has nothing to close.
				if (activeTransaction == null ||
						!activeTransaction.getFlavor().equals(flavor)) {
					this.setTransaction(isTrackedTransaction(arguments)
							? new TrackedTransaction(flavor)
							: new BaseTransaction(flavor));
				}
			}
		} catch (Throwable t) {
			// Nope.
		}

	}

	/**
	 * Look at the incoming basic parts of the method call to decide it's flavor.
	 */
	public String getFlavor(Object[] arguments) {
		try {
			final Object target = arguments[IAgentConstants.STANDARD_POINTCUT_TARGET_ARG];
			if (target == null) {
				// Static calls have no target, so the declared class names the flavor, as class
				// name, "@" and method name.
				return ((Class<?>) arguments[IAgentConstants.STANDARD_POINTCUT_TARGET_CLASS_ARG]).getCanonicalName() + "@" +
						arguments[IAgentConstants.STANDARD_POINTCUT_METHOD_ARG];
			} else {
				return target.getClass().getCanonicalName() + "@" +
						arguments[IAgentConstants.STANDARD_POINTCUT_METHOD_ARG];
			}
		} catch (Throwable t) {
			// Nope.
		}
		// Used when the arguments cannot be read, so every such call shares one flavor.
		return "Unknown";
	}

	/**
	 * Finish off the transaction if needed
	 */
	@Override
	public void finish(Object[] arguments) {
		try {
			if (getTransaction() != null)
				getTransaction().close();
		} catch (Throwable t) {
			// Nope.
		}
	}

	/**
	 * Trap the error if we need to
	 */
	@Override
	public void error(Object[] arguments) {

		try {
			if (arguments != null) {
				if ((Integer) arguments[IAgentConstants.STANDARD_POINTCUT_METHOD_RETURN_OPCODE_ARG] == Opcodes.ATHROW) {
					// With no transaction set, the failure here is caught and finish still runs.
					getTransaction().setTrappedThrowable((Throwable) arguments[IAgentConstants.STANDARD_POINTCUT_METHOD_RETURN_VALUE_ARG]);
				}
			}
		} catch (Throwable t) {
			// Nope.
		} finally {
			// finish always runs, so the transaction is closed even when trapping the throwable
			// fails.
			finish(arguments);
		}
	}

	public BaseTransaction getTransaction() {
		return transaction;
	}

	public void setTransaction(BaseTransaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * Normally this is true.
	 */
	public boolean canBeARecursiveSubTransaction() {
		return true;
	}

	/**
	 * Can this be a TrackedTransaction?
	 */
	public boolean isTrackedTransaction(Object[] arguments) {
		return true;
	}
}
