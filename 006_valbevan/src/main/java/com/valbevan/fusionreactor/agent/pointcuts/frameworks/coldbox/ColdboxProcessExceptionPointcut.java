/*
 * Captures the exception that ColdBox hands to its processException function and attaches it to
 * the active master transaction. The pointcut selects the udfCall2 method of the compiled
 * bootstrap component. The advice inspects each call in its finish hook, before the base finish
 * logic runs. The CF function name is read from the second method argument, and only when it
 * equals processException is the first argument searched for an exception field. Any failure while
 * reading these fields is debug-logged and swallowed, so the base finish still runs.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class ColdboxProcessExceptionPointcut extends AbstractPointCut {
	@Override
	public boolean classMatches(final String className, final ClassReader classReader, Class<?> classBeingRedefined,
								final ClassLoader loader) {
		// The class name is matched exactly in its slash-separated form, so only this one compiled
		// component is instrumented.
		return "coldbox/system/bootstrap_cfc$cf".equals(className);
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, Class<?> clazz, String className,
						   final int access, final String name, String desc, String signature, String[] exceptions) {
		return "udfCall2".equals(name);
	}

	@Override
	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {
			public void start(final Object[] args) {
				super.start(args);
			}

			public void finish(final Object[] args) {
				processException(args);
				super.finish(args);
			}

			private void processException(final Object[] args) {
				try {
					Object methodArgument = PointCutUtil.getMethodArgument(args, 1);
					Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath("properties/functionName", methodArgument);
					// If the function name cannot be read, the call cannot be identified, so
					// nothing is recorded.
					if (cfMethodBeingCalled == null) return;
					if (cfMethodBeingCalled.equals("processException")) {
						BaseTransaction activeMasterTransaction = AgentImplementationHook.getTransit().getActiveMasterTransaction();
						// With no active master transaction there is nothing to attach the
						// exception to.
						if (activeMasterTransaction != null) {
							Object pageContext = PointCutUtil.getMethodArgument(args, 0);
							Object exceptionObj = Reflection.castGetDeclaredFieldRecursiveByPath("exception", pageContext);
							// Only a Throwable is trapped, so a missing or non-throwable exception
							// field records nothing.
							if (exceptionObj instanceof Throwable) {
								activeMasterTransaction.setTrappedThrowable((Throwable) exceptionObj);
							}
						}
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}
		};
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
