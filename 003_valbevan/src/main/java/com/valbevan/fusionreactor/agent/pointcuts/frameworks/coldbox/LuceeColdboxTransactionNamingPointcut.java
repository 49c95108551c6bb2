/*
 * Hooks the Lucee-compiled ColdBox event handler class and names the transaction when a udfCall
 * invocation ends, whether normally or with an error. Only calls whose function is _privateInvoker
 * are named. The argument struct, the invoked method name and the source path are read by
 * reflection and passed to ColdboxTransactionNamingPointcut.name, which does the naming.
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

/**
 * Lucee support for coldbox.
 * <p>
 * eventhandler_cfc$cf
 */
public class LuceeColdboxTransactionNamingPointcut extends AbstractPointCut {
	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// The match is on the exact internal, slash-separated class name, so only this one
		// compiled handler class is instrumented.
		return "coldbox/system/eventhandler_cfc$cf".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		return "udfCall".equals(name);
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
				// Naming runs before super.finish so the name is set before the base advice
				// completes; error does the same, so failed calls are named too.
				nameFromLucee(args);
				super.finish(args);
			}

			@Override
			public void error(Object[] args) {
				nameFromLucee(args);
				super.error(args);
			}

			/**
			 * Names the transaction from the arguments of a coldbox _privateInvoker call.
			 * <p>
			 * The first call argument is taken as the page context; argCollection and method
			 * are read from its argument struct.
			 */
			private void nameFromLucee(Object[] args) {
				Object methodArgument = PointCutUtil.getMethodArgument(args, 1);
				// This is the functionName field inside the properties object of the second call
				// argument. The check below uses equals on the literal, so a null result also
				// returns early.
				Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath("properties/functionName", methodArgument);

				if (!"_privateInvoker".equals(cfMethodBeingCalled)) {
					return;
				}

				Object pageContext = PointCutUtil.getMethodArgument(args, 0);
				// Without an argument map there is nothing to name from, and the call stays
				// unnamed.
				Map argument = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("argument", pageContext);
				if (argument == null) {
					return;
				}
				Map argColl = (Map) argument.get("argCollection");
				String method = (String) argument.get("method");

				String path = (String) Reflection.castGetDeclaredFieldRecursiveByPath("base/physcalSource/path", pageContext);

				// The second parameter is always null here. argColl and method are null when the
				// struct lacks those keys.
				ColdboxTransactionNamingPointcut.name(argColl, null, path, method);
			}
		};
	}
}
