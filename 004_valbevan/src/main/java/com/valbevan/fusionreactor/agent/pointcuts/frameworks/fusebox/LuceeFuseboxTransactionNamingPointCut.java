/*
 * Names the active transaction after the Fusebox fuseaction for a Lucee-compiled fusebox5
 * application class. classMatches selects classes whose name starts with fusebox5/application, and
 * matches selects their udfCall method. In start, the advice reads the fuseaction from the url
 * scope of the page context and sets it as a framework-sourced name. The base start then runs in a
 * finally block, and error is routed to finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.fusebox;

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

/**
 * Handle naming transaction by fuseaction for FuseBox
 */
public class LuceeFuseboxTransactionNamingPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// This is a prefix match, so every compiled class under fusebox5/application is
		// instrumented, not just one component.
		if (className.startsWith("fusebox5/application")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Every udfCall in those classes is advised, so the name may be set more than once per
		// request; each call writes the same fuseaction.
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
				try {
					// Argument 0 of udfCall is the page context, which holds the url scope.
					Object methodArgument = PointCutUtil.getMethodArgument(args, 0);

					if (methodArgument == null) return;

					// The fuseaction is read from the url scope only. When the field is missing or
					// the map is empty, naming is skipped.
					Map map = (Map) Reflection.castGetDeclaredFieldRecursive("url", methodArgument);
					if (map == null || map.size() == 0) return;
					Object action = map.get("fuseaction");
					if (action == null) return;

					// The value is used as the name unchanged, so ?fuseaction=user.login gives
					// user.login.
					String page = action.toString();

					if (page == null || page.isEmpty()) return;

					ITransit transit = AgentImplementationHook.getTransit();
					if (transit != null) {
						ITransactionNamingService namingService = transit.getTransactionNamingService();

						if (namingService != null)
							namingService.setTransactionName(AgentImplementationHook.getTransit().getActiveMasterTransaction(), page, TransactionName.Source.FRAMEWORK);
					}
				} finally {
					// The finally block makes the base start run even when naming returns early.
					super.start(args);
				}
			}

			@Override
			public void finish(Object[] args) {
				super.finish(args);
			}

			@Override
			public void error(Object[] args) {
				// Errors go through finish, which only delegates to the base finish.
				finish(args);
			}
		};
	}
}
