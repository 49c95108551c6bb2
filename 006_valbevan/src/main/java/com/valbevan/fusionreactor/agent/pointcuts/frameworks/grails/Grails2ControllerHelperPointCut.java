/*
 * Names Grails 2 controller transactions after the controller class and its action method. Any
 * class whose direct superclass is AbstractGrailsControllerHelper is instrumented on its invoke
 * method. The advice starts a Grails transaction that may nest recursively and sets the name,
 * description and Action sub-flavour. The pointcut reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.grails;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;

public class Grails2ControllerHelperPointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(final String className, final ClassReader classReader, Class<?> classBeingRedefined,
								final ClassLoader loader) {
		// Only the direct superclass is compared, so deeper subclasses of the helper do not match.
		return "org/codehaus/groovy/grails/web/servlet/mvc/AbstractGrailsControllerHelper".equals(classReader.getSuperName());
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

					// If the base start created no transaction, nothing is named.
					if (getTransaction() == null) return;
					// The Method is taken from index 1 of the array held in args[4]. For example,
					// a show method declared on BookController gives the name BookController::show
					// with source FRAMEWORK.
					Method controllerMethod = (Method) ((Object[]) args[4])[1];
					StringBuilder name = new StringBuilder();
					name.append(controllerMethod.getDeclaringClass().getSimpleName());
					name.append("::");
					name.append(controllerMethod.getName());
					AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(getTransaction(), new TransactionName(name.toString(), TransactionName.Source.FRAMEWORK));
					getTransaction().setDescription(name.toString());
					getTransaction().setSubFlavour("Action");
				} catch (Exception e) {
					try {
						AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(getTransaction(), new TransactionName(((Object[]) args[4])[1].toString(), TransactionName.Source.FRAMEWORK));
						getTransaction().setDescription(((Object[]) args[4])[1].toString());
					} catch (Exception ignored) {
					}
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
