/*
 * Captures JSON response bodies from Jersey 1 server responses by advising
 * ContainerResponse.getMediaType. After that call returns, the advice takes the returned media
 * type and the response entity. When the media type passes JsonDataTrackerUtils.isCorrectType and
 * a master transaction is active, it serialises the entity to bytes and passes them to
 * trackJsonOutput. The serialiser accepts byte arrays, Maps and Lists, and nests Lists only down
 * to JERSEY_JSON_DEPTH. Two system properties switch the point cut off completely. The
 * "request.jsondata.enabled" setting switches tracking off on each call.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.org.json.simple.JSONObject;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.util.List;
import java.util.Map;

/**
 * Tracks JSON response entities of Jersey by intercepting ContainerResponse.getMediaType.
 * <p>
 */
public class JerseyContainerResponsePointCut extends AbstractPointCut {

	private static final boolean DISABLE_GRIZZLY_INTERPOSER = Boolean.getBoolean("grizzly.interposers.disabled");
	private static final boolean DISABLE_JSON_INTERPOSER = Boolean.getBoolean("fr.json.interposer.disabled");
	/**
	 * The depth limit defaults to 4. With 4, "[[[[{}]]]]" is written as "[[[[]]]]", because the
	 * items of the fourth list are skipped.
	 */
	private static final int JERSEY_JSON_DEPTH = Integer.getInteger("fr.pointcut.jersey.json.response.depth", 4);

	public JerseyContainerResponsePointCut() {
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return "com/sun/jersey/spi/container/ContainerResponse".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
		return "getMediaType".equals(name);
	}

	@Override
	public IAdvice getAdvice(Object[] args) {
		return new AbstractAdvice(args) {

			@Override
			public void finish(Object[] args) {
				try {
					// The setting is read on every call and defaults to true, so a configuration
					// change takes effect without re-instrumenting.
					boolean jsonEnabled = ConfigurationHook.getInstance().getBooleanValueOrDefault("request.jsondata.enabled", true);
					if(!jsonEnabled) {
						return;
					}
					Object target = PointCutUtil.getTarget(args);
					IInterposerFactory interposerFactory = Management.getInterposerFactory();

					Object mediaType = PointCutUtil.getReturnedValue(args);
					// getEntity is called reflectively on the ContainerResponse whose getMediaType
					// just returned.
					Object entity = Reflection.callDeclaredMethod("getEntity", null, target, null);
					if (interposerFactory != null && mediaType != null && entity != null) {
						String mime = String.valueOf(mediaType);
						if (JsonDataTrackerUtils.isCorrectType(mime)) {
							ITransit transit = AgentImplementationHook.getTransit();
							if (transit != null) {
								BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
								// The entity type is checked before a buffer is allocated, so
								// strings and other objects never reach processEntity.
								if (activeMasterTransaction != null && isEntityValid(entity)) {
									ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
									processEntity(entity, outputStream, 0);
									JsonDataTrackerUtils.trackJsonOutput(
											outputStream.toByteArray(), mime, activeMasterTransaction);
								}
							}
						}
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				} finally {
					// super.finish is in the finally, so it also runs after the early return taken
					// when JSON tracking is disabled, and after a logged exception.
					super.finish(args);
				}
			}

		};
	}

	@Override
	public boolean isActive() {
		// Setting either system property to true deactivates the point cut.
		return !DISABLE_GRIZZLY_INTERPOSER && !DISABLE_JSON_INTERPOSER;
	}

	private void processEntity(Object entity, OutputStream outputStream, int depth) throws Exception {
		// A call at or past the depth limit, or with an unsupported type, writes nothing.
		if (JERSEY_JSON_DEPTH <= depth || !isEntityValid(entity)) {
			return;
		}
		depth++;
		if (entity instanceof byte[]) {
			outputStream.write((byte[]) entity);
		} else if (entity instanceof Map) {
			// A Map is written whole by JSONObject, so the depth limit does not apply to anything
			// nested inside it.
			JSONObject jsonObject = new JSONObject((Map) entity);
			outputStream.write(jsonObject.toJSONString().getBytes());
		} else if (entity instanceof List) {
			boolean writtenTo = false;
			outputStream.write("[".getBytes());
			for (Object listObject : (List) entity) {
				// Skipped items write no comma, because writtenTo is set only after an item is
				// written. For example, a list holding a map, a string and a map gives
				// "[{..},{..}]".
				if (JERSEY_JSON_DEPTH <= depth || !isEntityValid(listObject)) {
					continue;
				}
				if (writtenTo) {
					outputStream.write(",".getBytes());
				}
				processEntity(listObject, outputStream, depth);
				writtenTo = true;
			}
			outputStream.write("]".getBytes());
		}
	}

	private static boolean isEntityValid(Object entity) {
		// Only byte arrays, Maps and Lists are accepted; any other entity type is ignored.
		return entity instanceof byte[] || entity instanceof Map || entity instanceof List;
	}


}
