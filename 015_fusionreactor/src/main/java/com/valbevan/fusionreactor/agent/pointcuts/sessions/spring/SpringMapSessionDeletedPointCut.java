/*
 * Removes a session from the tracker when MapSessionRepository deletes one by id. Every deleteById
 * method of the class is advised. The advice's start decrements under the fixed label that the
 * MapSession creation pointcut counts under.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions.spring;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class SpringMapSessionDeletedPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className != null && className.equals("org/springframework/session/MapSessionRepository");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
						   String name, String desc, String signature, String[] exceptions) {
		return "deleteById".equals(name);
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			@Override
			public void start(Object[] args) {
				super.start(args);
				try {
					// The decrement happens on entry, before the delete runs, and the id argument
					// is not read. Any throwable is only logged at debug level.
					SessionTracker.getInstance().destroySession("Unknown Spring MapSession Application");
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				super.finish(args);
			}
		};
	}
}
