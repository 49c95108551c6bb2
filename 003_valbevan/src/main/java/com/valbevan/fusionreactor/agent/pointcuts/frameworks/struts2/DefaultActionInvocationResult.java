/*
 * Describes and names a Struts2 transaction when DefaultActionInvocation runs executeResult. The
 * target invocation is asked reflectively for its ActionProxy, and through it for the namespace,
 * action name and action config. Missing pieces shorten the work: without a proxy only a fixed
 * message is set, and without a config only the namespace and action are described. When the
 * config is present the class and method name the transaction through the transit naming service.
 * Failures are swallowed silently, and the base finish is inherited unchanged.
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

public class DefaultActionInvocationResult extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// This is the same class that the DefaultActionInvocation pointcut matches; this pointcut
		// selects a different method on it.
		return "com/opensymphony/xwork2/DefaultActionInvocation".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Selection is by method name only, with no descriptor check.
		return "executeResult".equals(name);
	}

	@Override
	public TransactionAdvice getAdvice(Object[] args) {
		return new TransactionAdvice(args) {

			@Override
			public void start(Object[] args) {
				// The empty catch below hides every reflection or cast failure, so a partly filled
				// transaction is possible.
				try {
					super.start(args);

					BaseTransaction transaction = getTransaction();
					transaction.setSubFlavour("executeResult");

					// The invocation object is read from index 1 of the advice arguments.
					Object target = args[1];
					Object proxy = Reflection.callMethod("getProxy", null, target, null);
					// Returning here leaves only the sub-flavour and this fixed message on the
					// transaction.
					if (proxy == null) {
						transaction.setDescription("Unable to gather data from ActionProxy.");
						return;
					}
					// The config is fetched before the namespace and action name but checked only
					// after they are recorded, so those properties exist even without a config.
					Object config = Reflection.callMethod("getConfig", null, proxy, null);

					Object nameSpace = Reflection.callMethod("getNamespace", null, proxy, null);
					Object actionName = Reflection.callMethod("getActionName", null, proxy, null);

					transaction.setPropertyUnsafe("nameSpace", nameSpace);
					transaction.setPropertyUnsafe("actionName", actionName);

					if (config == null) {
						// For example: NameSpace: /admin Action: login.
						String description = "NameSpace: " + nameSpace + " Action: " + actionName;
						transaction.setDescription(description);
						return;
					}

					Object name = Reflection.callMethod("getMethodName", null, config, null);
					Object controller = Reflection.callMethod("getClassName", null, config, null);
					// String.valueOf turns a null class name into the text "null".
					String controllerString = String.valueOf(controller);
					String methodName = String.valueOf(name);

					transaction.setPropertyUnsafe("className", controllerString);
					// The raw value is stored here, which may be null, while methodName holds its
					// string form.
					transaction.setPropertyUnsafe("methodName", name);

					ITransit transit = AgentImplementationHook.getTransit();
					if (transit != null) {
						ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
						if (transactionNamingService != null) {
							transactionNamingService.setTransactionName(
									controllerString + '#' + (name == null ? "DefaultActionInvocation" : methodName),
									TransactionName.Source.FRAMEWORK
							);
						}
					}

					// For example: com.x.LoginAction#execute NameSpace: /admin Action: login. The
					// "#" part is dropped when the method name is null.
					String description = controllerString +
							(name == null ? "" : "#" + methodName)
							+ " NameSpace: " + nameSpace + " Action: " + actionName;
					transaction.setDescription(description);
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
		};
	}
}
