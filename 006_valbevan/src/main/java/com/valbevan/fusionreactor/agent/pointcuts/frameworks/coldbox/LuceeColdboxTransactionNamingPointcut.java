/*
 * Names transactions after the ColdBox handler being invoked when ColdBox runs on Lucee. It
 * instruments udfCall on the event handler and controller components, matching both the
 * coldbox/system paths and the bare system paths. The finish and error hooks both run the same
 * naming step before the base hook, so a call that throws is still named. For the two invoker
 * functions, that step gathers the argument collection, the target method name and the source path
 * from the first argument. It then hands them to the shared ColdboxTransactionNamingPointcut.name.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.coldbox;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.ColdboxTransactionNamingPointcut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;

public class LuceeColdboxTransactionNamingPointcut extends AbstractPointCut {
	@Override
	public boolean classMatches(final String className, final ClassReader classReader, Class<?> classBeingRedefined,
								final ClassLoader loader) {
		return "coldbox/system/eventhandler_cfc$cf".equals(className)
			|| "system/eventhandler_cfc$cf".equals(className)
			|| "coldbox/system/web/controller_cfc$cf".equals(className)
			|| "system/web/controller_cfc$cf".equals(className);
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, Class<?> clazz, String className,
						   final int access, final String name, String desc, String signature, String[] exceptions) {
		return "udfCall".equals(name);
	}

	@Override
	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {
			public void start(final Object[] args) {
				super.start(args);
			}

			public void finish(final Object[] args) {
				nameFromLucee(args);
				super.finish(args);
			}

			public void error(final Object[] args) {
				nameFromLucee(args);
				super.error(args);
			}

			private void nameFromLucee(final Object[] args) {
				try {
					Object methodArgument = PointCutUtil.getMethodArgument(args, 1);
					Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath("properties/functionName", methodArgument);
					// Calls whose function name cannot be read are ignored.
					if (cfMethodBeingCalled == null) return;
					// Only the _privateInvoker and invoker functions lead to naming; every other
					// udfCall passes through untouched.
					if (cfMethodBeingCalled.equals("_privateInvoker") || cfMethodBeingCalled.equals("invoker")) {
						Object pageContext = PointCutUtil.getMethodArgument(args, 0);

						// If the argument map is missing or a value has the wrong type, this
						// throws, and the Throwable catch below logs it at debug level and leaves
						// the transaction unnamed.
						Map argument = (Map<?, ?>) Reflection.castGetDeclaredFieldRecursiveByPath("argument", pageContext);
						Map argColl = (Map<?, ?>) argument.get("argCollection");

						String method = (String) argument.get("method");

						String path = (String) Reflection.castGetDeclaredFieldRecursiveByPath("base/physcalSource/path", pageContext);

						ColdboxTransactionNamingPointcut.name(argColl, null, path, method);
					}


				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}
		};
	}
}
