/*
 * When an AsyncContext's complete method runs, reads the transaction id stored in the
 * "__transit_txn_id" request attribute and fetches that transaction from the transit hook. It then
 * calls swapToShadow on the transaction's servlet request and response, all by reflection.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Arrays;

/**
 * Pointcut that swaps the transaction's servlet request and response to their shadows when an async context completes.
 * 
 *
 */
public class AsyncRequestShadowSwapper extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {

		// Looks only at interfaces declared directly on the class, so a class that gets
		// AsyncContext through its superclass is not matched.
		return Arrays.asList(cr.getInterfaces()).contains("javax/servlet/AsyncContext");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> clazz, String className, int access, String name, String desc,
			String signature, String[] exceptions) {
		// Any method named complete matches, whatever its descriptor.
		return "complete".equals(name);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public IAdvice getAdvice(Object[] arguments) {

		return new AbstractAdvice(arguments) {

			@Override
			public void start(Object[] arguments) {

				try {

					// arguments[1] holds the object whose complete method is running, the
					// AsyncContext.
					Object obj = Reflection.callMethod("getRequest", null, arguments[1], null);
					String txnId = (String) Reflection.callMethod("getAttribute", new Object[] { "__transit_txn_id" }, obj,
							new Class<?>[] { String.class });

					// A missing attribute makes parseLong throw. That failure, like every other
					// one here, is swallowed and leaves the request and response unswapped.
					BaseTransaction activeTransaction = AgentImplementationHook.getTransit().getTransaction(Long.parseLong(txnId));

					Object servletRequest = Reflection.callMethod("getServletRequest", null, activeTransaction, null);
					Object servletResponse = Reflection.callMethod("getServletResponse", null, activeTransaction, null);

					Reflection.callMethod("swapToShadow", null, servletRequest, null);
					Reflection.callMethod("swapToShadow", null, servletResponse, null);

				} catch (Throwable e) {
				}
			}
		};
	}
}
