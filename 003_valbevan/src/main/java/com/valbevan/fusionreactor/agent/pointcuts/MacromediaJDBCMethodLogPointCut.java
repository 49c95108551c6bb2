/*
 * Applies the console logging from MethodLogPointCut to every method of each class whose internal
 * name starts with macromedia/jdbc/sqlserverbase. isActive returns false.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class MacromediaJDBCMethodLogPointCut extends MethodLogPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader,
								Class<?> classBeingRedefined, ClassLoader loader) {
		// Matching is by prefix, so classes in nested packages under that path match too.
		if (className != null && className.startsWith("macromedia/jdbc/sqlserverbase"))
			return true;
		return false;
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
						   String className, int access, String name, String desc, String signature,
						   String[] exceptions) {
		return true;
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
