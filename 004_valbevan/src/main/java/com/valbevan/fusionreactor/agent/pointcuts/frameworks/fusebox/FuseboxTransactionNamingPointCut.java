/*
 * Names the active transaction after the Fusebox fuseaction in the onRequest function of a
 * compiled Application component. classMatches selects classes that start with cfApplication and
 * end with $funcONREQUEST, and matches selects their _factor2 method. The advice does its naming
 * in start, reading the fuseaction from the parent page's ATTRIBUTES value map. finish and error
 * both call only the base finish.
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
public class FuseboxTransactionNamingPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// Both checks must hold, so for example cfApplication2ecfc123$funcONREQUEST matches but
		// the same prefix with any other function suffix does not.
		if (className.startsWith("cfApplication") && className.endsWith("$funcONREQUEST")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		if (name.equals("_factor2")) {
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
					// Argument 2 of _factor2 is the object whose parentPage holds the request
					// attributes.
					Object methodArgument = PointCutUtil.getMethodArgument(args, 2);

					if (methodArgument == null) return;

					// The attributes are reached through the chain parentPage, ATTRIBUTES, value;
					// a missing or empty map skips naming.
					Map map = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("parentPage/ATTRIBUTES/value", methodArgument);
					if (map == null || map.size() == 0) return;
					Object action = map.get("fuseaction");
					if (action == null) return;

					// The fuseaction value is used unchanged as the name, so fuseaction=home.main
					// gives the transaction name home.main.
					String page = action.toString();

					if (page == null || page.isEmpty()) return;

					ITransit transit = AgentImplementationHook.getTransit();
					if (transit != null) {
						ITransactionNamingService namingService = transit.getTransactionNamingService();

						// Nothing is named when either the transit or its naming service is
						// unavailable.
						if (namingService != null) namingService.setTransactionName(AgentImplementationHook.getTransit().getActiveMasterTransaction(), page, TransactionName.Source.FRAMEWORK);
					}
				} finally {
					// Putting this in finally makes the base start run on every path, including
					// each early return above.
					super.start(args);
				}
			}

			@Override
			public void finish(Object[] args) {
				super.finish(args);
			}

			@Override
			public void error(Object[] args) {
				// An error takes the same path as a normal finish, so no naming or cleanup differs
				// between the two.
				finish(args);
			}
		};
	}
}
