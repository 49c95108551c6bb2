/*
 * Provides an advice that prints the entry and exit of instrumented calls to standard output,
 * while subclasses choose the classes and methods. start saves the target, the method name and a
 * class name from its argument array, then prints every element. finish and error print exit lines
 * from the fields saved by start.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;

/**
 * Simple pointcut for method logging
 *
 */
public abstract class MethodLogPointCut extends AbstractPointCut {

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {

			Object target;

			String method;

			// Defaults to an empty string, so an exit line printed before start shows an empty
			// class name.
			String clazzName = "";

			@Override
			public void start(Object[] args) {
				try {
					target = args[1];
					method = (String) args[2];
					// Element 0 is used as the class name only when the target is null. A non-null
					// target replaces it with the target's runtime class name.
					clazzName = (String) args[0];
					if (target != null)
						clazzName = target.getClass().getCanonicalName();
					System.out.print("Enter Call to : " + clazzName + "." + method + "(");

					// Every element of the array is printed, including the leading name, target
					// and descriptor entries, not just the call's parameters.
					for (int i = 0; i < args.length; i++) {
						System.out.print(args[i] + (i < args.length - 1 ? "," : ""));
					}

					System.out.println(")");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					System.out.println("Exit Call to : " + clazzName + "." + method + "(...)");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void error(Object[] args) {
				try {
					System.out.println("ERROR Exit Call to : " + clazzName + "." + method + "(...)");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}
}
