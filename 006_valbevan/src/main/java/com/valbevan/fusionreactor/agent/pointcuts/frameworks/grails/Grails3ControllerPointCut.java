/*
 * Names Grails 3 controller transactions as the controller class and the action. Classes
 * implementing GrailsControllerClass are instrumented on invoke. The advice starts a Grails
 * transaction, then sets the name, the description and the Action sub-flavour. The pointcut
 * reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class Grails3ControllerPointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(final String className, final ClassReader classReader, Class<?> classBeingRedefined,
								final ClassLoader loader) {
		// The check is delegated to the inherited interface test, with the loader passed along.
		return implementsInterface("grails/core/GrailsControllerClass", classReader, loader);
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, Class<?> clazz, String className, final int access, final String name, String desc, String signature, String[] exceptions) {
		return "invoke".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(final Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(final Object[] args) {
				try {
					super.start(args);
					// When no transaction was started there is nothing to name, and any later
					// failure is swallowed by the empty catch.
					if (getTransaction() == null) return;
					StringBuilder name = new StringBuilder();
					// Index 0 of the array in args[4] supplies the simple class name, and index 1
					// is appended through its string form. For example, a BookController and show
					// give BookController::show.
					name.append(((Object[]) args[4])[0].getClass().getSimpleName());
					name.append("::");
					name.append(((Object[]) args[4])[1]);
					AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(getTransaction(), new TransactionName(name.toString(), TransactionName.Source.FRAMEWORK));
					getTransaction().setDescription(name.toString());
					getTransaction().setSubFlavour("Action");
				} catch (Exception ignored) {
				}
			}

			@Override
			public String getFlavor(final Object[] args) {
				return "Grails";
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return true;
			}
		};
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
