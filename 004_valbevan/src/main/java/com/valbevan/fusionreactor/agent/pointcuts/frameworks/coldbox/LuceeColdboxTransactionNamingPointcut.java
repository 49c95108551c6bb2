/*
 * Names the active transaction for a Lucee-compiled ColdBox event handler, using the arguments of
 * a private invoker call. classMatches and matches pick the udfCall method of the handler class,
 * and the returned advice runs nameFromLucee in both finish and error before calling the base
 * implementation. nameFromLucee acts only when the called function is _privateInvoker. It then
 * reads the argument scope and the page's source path from the page context and passes them to
 * ColdboxTransactionNamingPointcut.name.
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
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		// The comparison is exact and covers two prefixes, coldbox/system/ and system/, so a
		// handler compiled under any other prefix is not instrumented.
		return "coldbox/system/eventhandler_cfc$cf".equals(className) || "system/eventhandler_cfc$cf".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader,
	                       Class<?> clazz, String className, int access, String name,
	                       String desc, String signature, String[] exceptions) {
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
				nameFromLucee(args);
				super.finish(args);
			}

			@Override
			public void error(Object[] args) {
				nameFromLucee(args);
				super.error(args);
			}

			private void nameFromLucee(Object[] args) {
				// Argument 1 of udfCall carries the function being called; its name is read from
				// the nested properties/functionName field.
				Object methodArgument = PointCutUtil.getMethodArgument(args, 1);

				Object cfMethodBeingCalled = Reflection.castGetDeclaredFieldRecursiveByPath(
						"properties/functionName", methodArgument);

				// Calling equals on the literal means a null or non-string function name returns
				// quietly instead of throwing.
				if (!"_privateInvoker".equals(cfMethodBeingCalled)) return;

				// Argument 0 is the page context that holds the argument scope and the page
				// source.
				Object pageContext = PointCutUtil.getMethodArgument(args, 0);

				Map argument = (Map) Reflection.castGetDeclaredFieldRecursiveByPath("argument", pageContext);
				if (argument == null) return;

				// argCollection and method are passed on as found, so either may be null when the
				// invoker was called without them.
				Map argColl = (Map) argument.get("argCollection");

				String method = (String) argument.get("method");

				// The field path physcalSource is spelled as the reflective lookup expects; a null
				// path is passed on unchanged.
				String path = (String) Reflection.castGetDeclaredFieldRecursiveByPath("base/physcalSource/path", pageContext);

				ColdboxTransactionNamingPointcut.name(argColl, null, path, method);
			}
		};
	}

}
