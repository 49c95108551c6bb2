/*
 * Counts sessions created by the Hazelcast, Redis or Mongo Spring Session repositories, keyed by
 * the web application that owns them. After createSession, finish reads the repository's
 * eventPublisher field and that publisher's id, then trims the id down to the context path. It
 * takes the id of the returned session and records a session id to application name pair in the
 * static sessions map. Only then does it tell the tracker. SpringSessionDeletedEventPointCut reads
 * and removes entries from the same map.
 */
package com.valbevan.fusionreactor.agent.pointcuts.sessions.spring;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpringSessionCreatedEventPointCut extends AbstractPointCut {

	/**
	 * Shared with the deletion pointcut: maps a session id to the application name it was counted
	 * under, so a destruction can be matched to its creation. Entries leave the map only when the
	 * deletion pointcut removes them.
	 */
	static Map<String, String> sessions = new ConcurrentHashMap<>();

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className != null && (
				className.equals("org/springframework/session/hazelcast/HazelcastSessionRepository")
						|| className.equals("org/springframework/session/data/redis/RedisOperationsSessionRepository")
						|| className.equals("org/springframework/session/data/mongo/MongoOperationsSessionRepository")
		);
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
					Object repo = PointCutUtil.getTarget(args);
					if (repo != null) {
						// Fields are read reflectively by name; if eventPublisher or its id comes
						// back null, the session is not counted.
						Object eventPublisher = Reflection.castGetDeclaredFieldRecursive("eventPublisher", repo);
						if (eventPublisher != null) {
							String id = (String) Reflection.castGetDeclaredFieldRecursive("id", eventPublisher);
							if (id != null) {
								if (id.contains("web.context.WebApplicationContext:/")) {
									// Keeps the text after the last "WebApplicationContext:/", a
									// marker 23 characters long. For example, an id ending in
									// "WebApplicationContext:/shop" becomes "shop". Ids without
									// the marker are used whole.
									id = id.substring(id.lastIndexOf("WebApplicationContext:/") + 23);
								}

								Object sessionImpl = PointCutUtil.getReturnedValue(args);
								if (sessionImpl != null) {
									String sessionId = (String) Reflection.callDeclaredMethod("getId", null, sessionImpl, null);
									// An id already in the map is not counted again, so repeated
									// creation calls for one session id add a single session.
									if (sessionId != null && !sessions.containsKey(sessionId)) {
										sessions.put(sessionId, id);
										SessionTracker.getInstance().createSession(id);
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
				super.finish(args);
			}
		};
	}
}
