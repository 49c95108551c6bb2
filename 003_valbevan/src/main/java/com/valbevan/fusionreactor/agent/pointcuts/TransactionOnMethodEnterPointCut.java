package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;

/**
 * Pointcut that opens, on method entry, a transaction of this pointcut's flavour. The transaction
 * is left open when the method returns: a paired {@link TransactionOnMethodExitPointCut} closes
 * the nearest transaction whose flavour starts with the same flavour.
 * <p>
 * The advice is built from the woven arguments only, so the flavour and the tracked flag travel
 * in the properties array (args[5]) as {flavour, "true"|"false"}.
 */
public abstract class TransactionOnMethodEnterPointCut extends AbstractPointCut {

	private String flavor;

	private boolean trackedTransaction = false;

	/**
	 * Creates a new TransactionOnMethodEnterPointCut opening transactions of the given flavour.
	 *
	 * @param flavor the flavour of the transactions to open
	 * @param tracked true to open TrackedTransactions
	 * @throws PointCutException if flavor is null
	 */
	public TransactionOnMethodEnterPointCut(String flavor, boolean tracked) throws PointCutException {
		super();
		// The flavour is required because the exit pointcut finds the transaction to close by it.
		if (flavor == null) {
			throw new PointCutException("Flavor Cannot be null");
		}
		this.flavor = flavor;
		this.trackedTransaction = tracked;
	}

	/**
	 * Creates a new TransactionOnMethodEnterPointCut without a flavour; the advice then reads the
	 * flavour from the woven properties.
	 */
	public TransactionOnMethodEnterPointCut() {
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public String getFlavor(Object[] args) {
				// args[5] carries the array built by getProperties. Element 0 is the flavour.
				Object[] pointcutProperties = (Object[]) args[5];
				return (String) pointcutProperties[0];
			}

			@Override
			public boolean isTrackedTransaction(Object[] args) {
				Object[] pointcutProperties = (Object[]) args[5];
				// Tracking travels as the string "true" or "false".
				return Boolean.valueOf((String) pointcutProperties[1]).booleanValue();
			}

			@Override
			public void finish(Object[] args) {
				// the transaction stays open, the exit pointcut closes it
			}

			@Override
			public void error(Object[] args) {
				// the transaction stays open, the exit pointcut closes it
			}
		};
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
		};
	}

	public String getFlavor() {
		return flavor;
	}

	public boolean isTrackedTransaction() {
		return trackedTransaction;
	}

	/**
	 * The order [flavour, tracked-as-string] is what the enter advice and the exit advice read back
	 * from args[5].
	 */
	@Override
	public Object[] getProperties() {
		return new Object[] { getFlavor(), "" + isTrackedTransaction() };
	}
}
