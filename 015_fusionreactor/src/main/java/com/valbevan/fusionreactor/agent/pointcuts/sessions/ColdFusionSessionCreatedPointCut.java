/*
 * Counts a new ColdFusion session for its application whenever SessionTracker.createSession is
 * advised. The counting happens inside getAdvice itself, before any advice object exists. It reads
 * the application name from the intercepted call's arguments, reports it to
 * ColdFusionSessionsTracker, and then returns the base class's advice unchanged.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;

public class ColdFusionSessionCreatedPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {

		return "coldfusion/runtime/SessionTracker".equals(className);

	}

	public boolean matches(ClassLoader classLoader, ClassReader classReader,
						   Class<?> clazz, String className, int access, String name,
						   String desc, String signature, String[] exceptions) {

		return "createSession".equals(name);
	}

	@Override
	public IAdvice getAdvice(Object[] args) {

		try {
			// Element 4 of args is cast to the intercepted call's own argument array. The name is
			// that array's first element when it is a String and its second element otherwise. For
			// example, arguments (String, ...) use index 0 and (Object, String, ...) use index 1.
			Object[] callingArgs = ((Object[]) args[4]);
			Object firstArg = callingArgs[0];
			String appName;
			if (firstArg instanceof String) {
				appName = ((String) callingArgs[0]);
			} else {
				appName = ((String) callingArgs[1]);
			}
			ColdFusionSessionsTracker.instance().createSession(appName);
		} catch (Exception ignored) {

		}

		// Reached even when reading the name fails, because cast and index exceptions are caught
		// above and ignored.
		return super.getAdvice(args);
	}
}
