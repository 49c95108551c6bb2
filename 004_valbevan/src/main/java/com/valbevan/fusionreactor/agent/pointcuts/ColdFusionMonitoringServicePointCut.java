/*
 * When ColdFusion's CFService.setupMonitoringService completes, hands the service's class loader
 * to the session tracker, server stats, line performance instrumentation and a new
 * ServletComponent. It then probes the monitoring service to decide whether ColdFusion 2018
 * handling is needed, and finally starts the ColdFusion plugin.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionLinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionPluginStarter;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.ServletComponent;

/**
 * 
 * Pointcut to set-up classloader references in a Coldfusion servlet environment.
 * 
 *
 */
public class ColdFusionMonitoringServicePointCut extends AbstractPointCut {

	public ColdFusionMonitoringServicePointCut() {
		super();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {

			// Nothing is done on entry; all the work is in finish.
			public void start(java.lang.Object[] arguments) {

			}

			public void finish(java.lang.Object[] arguments) {
				try {

					// arguments[1] is the CFService instance, and the loader that loaded it is
					// passed on to each component.
					Object cfService = arguments[1];
					ClassLoader cl = cfService.getClass().getClassLoader();
					// Built only for what its constructor does; the reference is dropped.
					new ServletComponent(cl);
					ColdFusionSessionsTracker.setClassLoader(cl);
					ColdFusionServerStats.setClassLoader(cl);
					ColdFusionLinePerformanceInstrumentation.setClassLoader(cl);
					try {
						// forName initialises ServiceFactory through that loader. A failure in
						// loading, method lookup or either invoke falls to the catch.
						Class<?> serviceFactoryClass = Class.forName("coldfusion.server.ServiceFactory", true, cl);
						Object monitoringService = serviceFactoryClass.getMethod("getMonitoringService").invoke(null);
						monitoringService.getClass().getMethod("isMemoryMonitoringEnabled").invoke(monitoringService);
					} catch (Exception e) {
						// no usable memory monitoring on the monitoring service: treat as ColdFusion 2018
						ColdFusionServerStats.getInstance().setIsCf2018();
					}
					// Comes last, so it runs only after every loader above is set and the version
					// check is made.
					ColdFusionPluginStarter.start();
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			public void error(java.lang.Object[] arguments) {
				try {
					// arguments[9] carries the thrown exception. A wrong type or a short array is
					// logged through the inner catch instead.
					Throwable t = (Throwable) arguments[9];
					PointCutUtil.debugLogException(t);
				} catch (Throwable t1) {
					PointCutUtil.debugLogException(t1);
				}
			}

		};
	}

	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/server/CFService".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> clazz, String className, int access, String method, String desc,
			String signature, String[] exceptions) {
		return "setupMonitoringService".equals(method);
	}

}
