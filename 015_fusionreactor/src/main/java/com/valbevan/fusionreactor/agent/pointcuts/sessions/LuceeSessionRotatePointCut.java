/*
 * Removes one session from the shared SessionTracker when Lucee's SessionRotate.call runs. The
 * advice acts in start. It asks the transit hook for the active master transaction and uses that
 * transaction's application name as the key passed to destroySession.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class LuceeSessionRotatePointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {

		return "lucee/runtime/functions/system/SessionRotate".equals(className);

	}

	public boolean matches(ClassLoader classLoader, ClassReader classReader,
						   Class<?> clazz, String className, int access, String name,
						   String desc, String signature, String[] exceptions) {

		return "call".equals(name);
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void start(Object[] args) {
				super.start(args);
				// Nothing is removed when no transit is installed or getActiveMasterTransaction
				// returns null, so a rotate call made outside a master transaction leaves the
				// counts unchanged.
				if (AgentImplementationHook.getTransit() != null) {
					BaseTransaction activeMasterTransaction = AgentImplementationHook.getTransit().getActiveMasterTransaction();
					if (activeMasterTransaction != null) {
						ApplicationName applicationName = activeMasterTransaction.getApplicationName();
						String appName = applicationName.getName();

						SessionTracker.getInstance().destroySession(appName);
					}
				}
			}
		};
	}

}
