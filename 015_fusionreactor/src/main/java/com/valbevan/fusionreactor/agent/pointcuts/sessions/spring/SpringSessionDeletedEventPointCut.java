/*
 * Removes a Spring Session from the tracker when a SessionDestroyedEvent is constructed, but only
 * for sessions recorded by SpringSessionCreatedEventPointCut. The event's constructors are wrapped
 * in an OnMethodEnterAdviceAdapter. start takes constructor argument 0 as the repository and
 * derives the application name from its eventPublisher id, as the creation pointcut does. It takes
 * the session id from argument 1, and it destroys and forgets the session only when the map holds
 * that id under the same application name.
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

public class SpringSessionDeletedEventPointCut extends AbstractPointCut {

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className != null && className.equals("org/springframework/session/events/SessionDestroyedEvent");
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
						   String name, String desc, String signature, String[] exceptions) {
		// Every constructor overload of the event class is advised.
		return "<init>".equals(name);
	}

	@Override
	public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
		return new OnMethodEnterAdviceAdapter(cn, Opcodes.ASM7, methodVisitor, className, access, name, desc, this) {
		};
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {
			@Override
			public void start(Object[] args) {
				super.start(args);
				try {
					// Constructor argument 0 is used as the repository, and the same
					// eventPublisher and id fields are read from it as at creation.
					Object repo = PointCutUtil.getMethodArgument(args, 0);
					if (repo != null) {
						Object eventPublisher = Reflection.castGetDeclaredFieldRecursive("eventPublisher", repo);
						if (eventPublisher != null) {

							String id = (String) Reflection.castGetDeclaredFieldRecursive("id", eventPublisher);
							if (id != null) {
								if (id.contains("web.context.WebApplicationContext:/")) {
									// Same trim as at creation: "...WebApplicationContext:/shop"
									// becomes "shop", so the result can equal the stored name.
									id = id.substring(id.lastIndexOf("WebApplicationContext:/") + 23);
								}

								Object event = PointCutUtil.getTarget(args);
								if (event != null) {
									Object sessionImpl = PointCutUtil.getMethodArgument(args, 1);
									if (sessionImpl != null) {
										String sessionId = (String) Reflection.callDeclaredMethod("getId", null, sessionImpl, null);
										String storedId = SpringSessionCreatedEventPointCut.sessions.get(sessionId);
										// All three conditions must hold: a non-null session id,
										// an entry in the shared map, and a stored name equal to
										// this repository's name. A session never counted, or
										// counted for another application, leaves both the tracker
										// and the map untouched.
										if (sessionId != null && SpringSessionCreatedEventPointCut.sessions.containsKey(sessionId) && id.equals(storedId)) {
											SessionTracker.getInstance().destroySession(storedId);
											// The entry is removed after the decrement, so a
											// second destroyed event for the same id finds no
											// entry and is not counted again.
											SpringSessionCreatedEventPointCut.sessions.remove(sessionId);
										}
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					// Any failure here is logged at debug level only, so constructing the event is
					// not interrupted.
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
