/*
 * When a method of ColdFusion's TemplateClassLoader$TemplateCache named clear, or starting with
 * remove, is entered, mirrors the call on the line performance instrumentation registered under
 * "cflpi". clear wipes all of its data, and a remove drops the entry keyed by the method's first
 * argument. In debug mode the call and its first argument are printed first.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;

/**
 * 
 * Pointcut to clear or remove ColdFusion line performance data when the TemplateClassLoader template cache is cleared or entries are removed
 * 
 *
 */
public class ColdFusionLinePerformanceTemplateCachePointCut extends AbstractPointCut {

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public AbstractAdvice getAdvice(Object[] arguments) {
		return new AbstractAdvice(arguments) {
			@Override
			public void start(Object[] arguments) {
				try {
					if (FusionLoggerServiceHook.FR_DEBUG) {
						String methodName = PointCutUtil.getMethodName(arguments);
						Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(arguments);
						// An empty argument array prints "<null>".
						System.out.println("TemplateClassLoader$TemplateCache." + methodName + ": "
								+ (methodArgs.length > 0 ? methodArgs[0] : "<null>"));
					}
					// arguments[2] carries the intercepted method name and arguments[4] its
					// argument array. A remove call with no arguments throws on the index; the
					// exception is swallowed and printed only in debug mode.
					if (arguments[2] != null && ((String) arguments[2]).equals("clear")) {
						((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi")).clear();
					} else {
						((ILinePerformanceInstrumentation) Agent.getAgentInstrumentation().get("cflpi"))
								.remove(((Object[]) arguments[4])[0]);
					}
				} catch (Throwable t) {
					if (FusionLoggerServiceHook.FR_DEBUG) {
						t.printStackTrace();
					}
				}
			}
		};
	}

	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/runtime/TemplateClassLoader$TemplateCache".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> clazzz, String className, int access, String method, String desc,
			String signature, String[] exceptions) {
		// The prefix test takes every overload and variant beginning with "remove", and a null
		// name never matches.
		if (method != null && (method.startsWith("remove") || "clear".equals(method))) {
			return true;
		}
		return false;
	}

}
