/*
 * Names the active transaction after the FW/1 action when a Lucee-compiled framework/one component
 * finishes a function whose name starts with do. classMatches selects any class whose name
 * contains framework/one_cfc, and matches selects its udfCall method. In finish, the advice reads
 * the called function's name from argument 1. It then takes the action from the context map inside
 * the request scope of the page context in argument 0. error delegates to finish, and the base
 * finish runs in a finally block.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fw1;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class LuceeFw1TransactionName extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// contains is used rather than an exact match, so any class path that includes
		// framework/one_cfc is instrumented.
		if (className.contains("framework/one_cfc")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		if (name.equals("udfCall")) {
			return true;
		}
		return false;
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			@Override
			public void start(Object[] args) {
				super.start(args);
			}

			@Override
			public void finish(Object[] args) {
				try {
					Object methodArgument = PointCutUtil.getMethodArgument(args, 1);

					// The function name is read from the nested properties/functionName field of
					// udfCall's argument 1.
					Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath("properties/functionName", methodArgument);

					// Only functions whose name starts with do, such as doController, lead on to
					// naming; all other calls return here.
					if (!((String) cfMethodBeingCalled).startsWith("do")) return;

					Object context = PointCutUtil.getMethodArgument(args, 0);

					if (context == null) return;

					// The request scope of the page context holds the context map that FW/1 fills
					// in for the request.
					Map requestScope = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("request", context);

					if (requestScope == null) {
						return;
					}

					// The action is read from request.context.action, so an action of main.default
					// becomes the transaction name.
					String action = (String) ((Map) requestScope.get("context")).get("action");

					if (action != null) {
						ITransit transit = AgentImplementationHook.getTransit();
						if (transit != null) {
							ITransactionNamingService namingService = transit.getTransactionNamingService();

							if (namingService != null)
								namingService.setTransactionName(AgentImplementationHook.getTransit().getActiveMasterTransaction(), action, TransactionName.Source.FRAMEWORK);
						}
					}
				} finally {
					// The finally block makes the base finish run whether naming succeeded,
					// returned early or threw.
					super.finish(args);
				}
			}

			@Override
			public void error(Object[] args) {
				// An error also attempts naming, because it goes through finish.
				finish(args);
			}
		};
	}
}
