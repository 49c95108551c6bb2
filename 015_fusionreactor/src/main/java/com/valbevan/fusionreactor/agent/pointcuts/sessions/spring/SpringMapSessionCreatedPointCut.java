/*
 * Counts a session created through Spring Session's in-memory MapSessionRepository. The pointcut
 * selects its createSession methods, except the one taking no arguments and returning Session. The
 * advice records one creation in finish under a fixed label, because no application name is looked
 * up.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions.spring;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

public class SpringMapSessionCreatedPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className != null && className.equals("org/springframework/session/MapSessionRepository");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
						   String name, String desc, String signature, String[] exceptions) {
		// Only the descriptor of no arguments returning Session is excluded; every other
		// createSession overload is advised.
		return "createSession".equals(name) && !desc.equals("()Lorg/springframework/session/Session;");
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
				try {
					// The label matches the one used by the MapSession deletion pointcut, so both
					// counts apply to the same application name.
					SessionTracker.getInstance().createSession("Unknown Spring MapSession Application");
				} catch (Throwable t) {
					// Tracker failures are logged at debug level and not rethrown, so super.finish
					// still runs.
					PointCutUtil.debugLogException(t);
				}
				super.finish(args);
			}
		};
	}
}
