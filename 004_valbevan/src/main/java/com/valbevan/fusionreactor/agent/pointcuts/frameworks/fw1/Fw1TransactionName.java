/*
 * Names the active transaction after the FW/1 section and item once a controller method run by
 * doController completes. classMatches selects classes that start with cfone and end with
 * $funcDOCONTROLLER, and matches selects their runFunction method. The advice does its naming in
 * finish, reading the METHOD and TUPLE entries from argument 3. error calls finish, so both
 * outcomes name the transaction the same way. The base finish always runs, from a finally block.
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
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class Fw1TransactionName extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		if (className.startsWith("cfone") && className.endsWith("$funcDOCONTROLLER")) {
			return true;
		}
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		if (name.equals("runFunction")) {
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
					// Argument 3 of runFunction is read as the map of doController's arguments.
					Map methodArgument = (Map) PointCutUtil.getMethodArgument(args, 3);

					Object method = methodArgument.get("METHOD");

					if (method == null) {
						return;
					}

					// Calls to the before and after hooks and to the __ method are skipped, so
					// only the main controller method sets the name.
					if (method.equals("before") || method.equals("after") || method.equals("__")) return;

					Map tuple = (Map) methodArgument.get("TUPLE");

					// Section main and item default give main.default; a missing key appears as
					// the text null.
					String name = tuple.get("SECTION") + "." + tuple.get("ITEM");

					ITransit transit = AgentImplementationHook.getTransit();
					if (transit != null) {
						ITransactionNamingService namingService = transit.getTransactionNamingService();

						if (namingService != null)
							namingService.setTransactionName(AgentImplementationHook.getTransit().getActiveMasterTransaction(), name, TransactionName.Source.FRAMEWORK);
					}
				} finally {
					// The base finish runs on every path, including the early returns.
					super.finish(args);
				}
			}

			@Override
			public void error(Object[] args) {
				// Errors follow the same path as finish, so the name is still set when the
				// controller throws.
				finish(args);
			}
		};
	}
}
