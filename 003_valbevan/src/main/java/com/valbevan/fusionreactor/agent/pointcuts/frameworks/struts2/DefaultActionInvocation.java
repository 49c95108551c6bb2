/*
 * Names a Struts2 transaction after the action method that XWork's DefaultActionInvocation
 * invokes. The pointcut selects the class and its invokeAction method. The advice then describes
 * the transaction at start and appends the invocation's result at finish. At start it reads the
 * action instance and the action config from the intercepted call's arguments, records them as
 * properties and hands the same name to the transit naming service.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.struts2;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * Instrument {@code DefaultActionInvocation#invokeAction} to name the transaction after the invoked action
 */
public class DefaultActionInvocation extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// Class names arrive in JVM internal form, with slashes, so the comparison uses that form.
		return "com/opensymphony/xwork2/DefaultActionInvocation".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
												 int access, String name, String desc, String signature, String[] exceptions) {
		// Only the name is checked, so every overload of invokeAction matches whatever its
		// descriptor.
		return "invokeAction".equals(name);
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
					// The base start runs before getTransaction is read, so the base advice's work
					// comes before the naming below.
					super.start(args);

					// A cast failure or a short array throws here and is handled by the catch
					// below.
					Object[] methodArgs = (Object[]) args[4];

					/* Param 1 */
					Object actionConfig = methodArgs[1];
					// The method name may be null; the null case is handled further down.
					String name = (String) Reflection.castCallMethod("getMethodName", null, actionConfig, null);

					// The controller is the runtime class of the first intercepted argument, for
					// example com.x.LoginAction.
					String controller = methodArgs[0].getClass().getName();

					// describe the transaction
					BaseTransaction transaction = getTransaction();
					transaction.setSubFlavour("Action");
					transaction.setPropertyUnsafe("controller", controller);
					transaction.setPropertyUnsafe("method", name);

					// With name execute this gives com.x.LoginAction#execute; with a null name it
					// gives com.x.LoginAction#DefaultActionInvocation.
					if (name != null) {
						transaction.setDescription(controller + '#' + name);
					} else {
						transaction.setDescription(controller + "#DefaultActionInvocation");
					}

					// A null transit or naming service skips the naming only; the description and
					// properties above stay set.
					ITransit transit = AgentImplementationHook.getTransit();
					if (transit != null) {
						ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
						if (transactionNamingService != null) {
							transactionNamingService.setTransactionName(
									controller + '#' + (name == null ? "DefaultActionInvocation" : String.valueOf(name)),
									TransactionName.Source.FRAMEWORK
							);
						}
					}
				} catch (Exception ex) {
					// Any failure in start is printed and swallowed, so the intercepted method
					// still runs.
					ex.printStackTrace();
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

			/**
			 * Appends the result into the description of the transaction
			 * @param args the arguments passed in
			 */
			@Override
			public void finish(Object[] args) {
				try {
					BaseTransaction transaction = getTransaction();
					// String concatenation turns a null value into "null", for example
					// com.x.LoginAction#execute: success.
					transaction.setDescription(transaction.getDescription() + ": " + args[9]);
				} finally {
					// Placed in finally so the base finish runs even when the append above throws;
					// that exception then propagates.
					super.finish(args);
				}
			}
		};
	}
}
