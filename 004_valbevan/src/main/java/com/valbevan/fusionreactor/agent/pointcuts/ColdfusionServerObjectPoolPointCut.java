/*
 * After ColdFusion's ObjectPool checks out, checks in, cleans up or updates locked state,
 * recomputes the database pool average. This happens only once the server stats are flagged as
 * ColdFusion 2018, a flag set by the monitoring service pointcut.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;

/**
 * 
 * Pointcut to update the database pool averages on ColdFusion 2018 when the object pool changes.
 * 
 */
public class ColdfusionServerObjectPoolPointCut extends AbstractPointCut {

	@Override
	public boolean isActive() {

		return true;
	}

	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/server/j2ee/pool/ObjectPool".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> clazz, String className, int access, String method, String desc,
			String signature, String[] exceptions) {
		// Matches by name alone, so every overload of these four methods is advised.
		return ("checkOutNoWait".equals(method) || "cleanUp".equals(method) || "checkIn".equals(method) || "updateLocked".equals(method));
	}

	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {

			public void start(java.lang.Object[] arguments) {

			}

			public void finish(java.lang.Object[] arguments) {
				try {
					// On other versions the call does nothing.
					if (ColdFusionServerStats.getInstance().isCf2018()) {
						ColdFusionServerStats.getInstance().updateDbPoolAvg();
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			public void error(java.lang.Object[] arguments) {
				try {
					// arguments[9] carries the thrown exception. If it is missing or not a
					// Throwable, the inner catch logs that failure instead.
					Throwable t = (Throwable) arguments[9];
					PointCutUtil.debugLogException(t);
				} catch (Throwable t1) {
					PointCutUtil.debugLogException(t1);
				}
			}

		};
	}

}
