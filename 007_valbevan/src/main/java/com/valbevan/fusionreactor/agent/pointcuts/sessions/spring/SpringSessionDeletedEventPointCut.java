/*
 * Removes a tracked session when a Spring Session destroyed event is constructed for it. The
 * advice runs on SessionDestroyedEvent constructors, takes the repository from argument 0 and the
 * session from argument 1, derives an application id from the repository's event publisher, and
 * acts only if SpringSessionCreatedEventPointCut.sessions holds that same application id under the
 * session's id.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions.spring;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.OnMethodEnterAdviceAdapter;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.MethodVisitor;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.ext.asm.tree.ClassNode;
import com.valbevan.fusionreactor.plugin.SessionTracker;

/**
 * Spring support for Session tracking. On SessionDestroyed get the repository object and session object to find the
 * tracked session and destroy it.
 * <ul>
 * <li>Repository contains the event publisher whose id identifies the application</li>
 * <li>Event contains repository. This is used to verify it is for this application.</li>
 * <li>The session object within the event is used to ensure that the correct tracked session is destroyed</li>
 * </ul>
 */
public class SpringSessionDeletedEventPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return (className != null && className.equals("org/springframework/session/events/SessionDestroyedEvent"));
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		// Every constructor of the event class matches whatever its descriptor, and the advice
		// reads whatever sits at argument positions 0 and 1.
		return "<init>".equals(name);
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, final String className, final int access, final String name, final String desc) {
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
		};
	}

	@Override
	public IAdvice getAdvice(final Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void start(Object[] args) {
				super.start(args);
				try {
					Object repo = PointCutUtil.getMethodArgument(args, 0);
					if (repo != null) {
						// Each step stops on null, so a repository without an event publisher, or
						// a publisher without an id, destroys nothing.
						Object eventPublisher = Reflection.castGetDeclaredFieldRecursive("eventPublisher", repo);
						if (eventPublisher != null) {
							// A non-String id throws ClassCastException, caught below and
							// debug-logged.
							String id = (String) Reflection.castGetDeclaredFieldRecursive("id", eventPublisher);
							if (id != null) {
								// Only the text after the last "WebApplicationContext:/" is kept;
								// 23 is that marker's length. For example
								// "org.springframework.web.context.WebApplicationContext:/shop"
								// becomes "shop".
								if (id.contains("web.context.WebApplicationContext:/")) {
									id = id.substring(id.lastIndexOf("WebApplicationContext:/") + 23);
								}
								Object event = PointCutUtil.getTarget(args);
								if (event != null) {
									Object sessionImpl = PointCutUtil.getMethodArgument(args, 1);
									if (sessionImpl != null) {
										String sessionId = (String) Reflection.callDeclaredMethod("getId", null, sessionImpl, null);
										// The map holds, under each session id, the application id
										// that must match this event's id.
										String storedId = SpringSessionCreatedEventPointCut.sessions.get(sessionId);

										// The id comparison keeps one application's event from
										// removing a session recorded for another application
										// sharing the map. The entry is removed after
										// SessionTracker is told, so a repeated event for the same
										// session finds no entry and does nothing.
										if (sessionId != null && SpringSessionCreatedEventPointCut.sessions.containsKey(sessionId) && id.equals(storedId)) {
											SessionTracker.getInstance().destroySession(storedId);
											SpringSessionCreatedEventPointCut.sessions.remove(sessionId);
										}

									}
								}
							}
						}
					}
				} catch (Throwable t) {
					// Throwable is caught so a reflection failure or bad cast during event
					// construction is only debug-logged and not thrown out of start.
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
