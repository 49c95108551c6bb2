package com.valbevan.fusionreactor.agent.pointcuts.frameworks.struts2;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Instrument {@code ServletDispatcherResult#doExecute} to describe the transaction with the rendered view
 */
public class ServletDispatcherResult extends TransactionPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "org/apache/struts2/dispatcher/ServletDispatcherResult".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
												 int access, String name, String desc, String signature, String[] exceptions) {
		return "doExecute".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			/**
			 * When this invocation is starting
			 * @param args all passed in arguments
			 */
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);

					// Slot 4 holds the instrumented method's argument array; its first entry is
					// the view location.
					Object[] methodArgs = (Object[]) args[4];

					BaseTransaction transaction = getTransaction();
					transaction.setSubFlavour("Render");
					/* Param 0 */
					String view = String.valueOf(methodArgs[0]);
					transaction.setDescription("Reference to view with name '" + view + '\'');
				} catch (Exception ex) {
				}
			}

			/**
			 * The flavor of this instrumented method
			 * @param args the arguments passed in
			 */
			@Override
			public String getFlavor(Object[] args) {
				return "Struts2";
			}

			@Override
			public void finish(Object[] args) {
				// This only delegates to the base finish; the description stays the one set in
				// start.
				super.finish(args);
			}
		};
	}
}
