/*
 * Names a Vaadin transaction after the view that Navigator.navigateTo(String) opens. The name
 * joins the simple class name of the navigator's UI with the navigation state, and it becomes both
 * the transaction name and the description. The pointcut reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

/**
 * This PointCut will instrument the navigateTo events from the Vaadin Navigator.
 */
public class NavigatorPointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "com/vaadin/navigator/Navigator".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
												 int access, String name, String desc, String signature, String[] exceptions) {
		// The descriptor check limits matching to the single-String overload that returns void.
		return "navigateTo".equals(name) && "(Ljava/lang/String;)V".equals(desc);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);
					if (getTransaction() != null) {
						StringBuilder name = new StringBuilder();
						// getUI is called reflectively on the navigator at index 1; a null result
						// throws and is swallowed below.
						name.append(Reflection.callMethod("getUI", null, args[1], null).getClass().getSimpleName());
						name.append("::");
						// An empty state becomes main. For example, UI class MyUI gives MyUI::main
						// for "" and MyUI::orders for "orders".
						name.append(((Object[]) args[4])[0].equals("") ? "main" : ((Object[])args[4])[0]);
						// The transit and naming service are not null-checked here; if either is
						// null, the thrown exception skips the description and sub-flavour set
						// below.
						AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName(getTransaction(), new TransactionName(name.toString(), TransactionName.Source.FRAMEWORK));
						getTransaction().setDescription(name.toString());
						getTransaction().setSubFlavour("View");
					}
				} catch (Exception e) { }
			}

			@Override
			public String getFlavor(Object[] args) {
				return "Vaadin";
			}
		};
	}

	/**
	 * The pointcut is inactive by default
	 * @return false
	 */
	@Override
	public boolean isActive() {
		return false;
	}
}
