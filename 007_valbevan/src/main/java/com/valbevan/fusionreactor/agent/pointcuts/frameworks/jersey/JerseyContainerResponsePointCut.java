/*
 * Attaches a size-capped copy of JSON or Smile response data to the active master transaction when
 * the response's getMediaType method returns. The advice works only in finish, using the returned
 * media type and the entity fetched from the response by getEntity. It returns silently unless an
 * interposer factory, media type, entity, transit and active master transaction are all present
 * and the media type text starts with application/json or application/smile. Two system properties
 * can deactivate the pointcut, and a third sets the byte cap.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.Context;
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
import com.valbevan.fusionreactor.osgi.IJsonSerializer;

import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Pointcut for {@code com/sun/jersey/spi/container/ContainerResponse.getMediaType} to capture JSON response data.
 */
public class JerseyContainerResponsePointCut extends AbstractPointCut {
    /**
     * Boolean.getBoolean is true only when the system property is set to "true" in any letter
     * case; both flags are read once, when the class loads.
     */
    private static final boolean DISABLE_GRIZZLY_INTERPOSER = Boolean.getBoolean("grizzly.interposers.disabled");
    private static final boolean DISABLE_JSON_INTERPOSER = Boolean.getBoolean("fr.json.interposer.disabled");
    /**
     * Integer.getInteger falls back to 1024 when the property is absent or not a valid integer.
     */
    private static final int JSON_LIMIT = Integer.getInteger("fr.json.interposer.limit", 1024);

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/sun/jersey/spi/container/ContainerResponse".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classFileBuffer, Class<?> classBeingRedefined, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "getMediaType".equals(name);
    }

    @Override
    public IAdvice getAdvice(Object[] args) {
        return new AbstractAdvice(args) {

            @Override
            public void finish(Object[] args) {
                try {
                    final Object target = PointCutUtil.getTarget(args);

                    final IInterposerFactory interposerFactory = Management.getInterposerFactory();

                    // Because this runs in finish, the value getMediaType returned is already
                    // available here.
                    final Object mediaType = PointCutUtil.getReturnedValue(args);

                    // getEntity is called on the intercepted response object itself.
                    final Object entity = Reflection.callDeclaredMethod("getEntity", null, target, null);

                    // don't continue without an interposer factory, a media type or an entity.
                    if(interposerFactory == null || mediaType == null || entity == null) return;

                    String mime = String.valueOf(mediaType);
                    // A type such as "application/json;charset=UTF-8" passes through the
                    // startsWith test, while "text/json" returns here.
                    if(!(mime.equals("application/json") || mime.startsWith("application/json") || mime.equals("application/smile") || mime.startsWith("application/smile"))) {
                        return;
                    }

                    final ITransit transit = AgentImplementationHook.getTransit();
                    if(transit == null) return;

                    final BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
                    if(activeMasterTransaction == null) return;

                    final HashMap<Object, Object> jsonData = new HashMap<Object, Object>();

                    if(mime.equals("application/json") || mime.startsWith("application/json")) {
                        jsonData.put("type", IJsonSerializer.Type.Json);
                    } else if(mime.equals("application/smile") || mime.startsWith("application/smile")) {
                        jsonData.put("type", IJsonSerializer.Type.Smile);
                    }

                    // Only Map entities are serialized; any other entity still gets a context, but
                    // without output_data.
                    if(entity instanceof Map) {
                        @SuppressWarnings("rawtypes")
                        byte[] jsonString = JSONObject.toJSONString((Map) entity).getBytes();
                        jsonData.put("output_data", reduceBytes(jsonString));
                    }
                    jsonData.put("output_source", "pointcut");
                    jsonData.put("output_type", mediaType);

                    activeMasterTransaction.addContext(new Context("com.valbevan.fusionreactor.plugin.JSONContextRenderer", "Json Data", jsonData));
                } catch(Exception e) {
                    // Exceptions are passed to debug logging and not rethrown.
                    PointCutUtil.debugLogException(e);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        // The pointcut is active unless either disabling property is true.
        return !DISABLE_GRIZZLY_INTERPOSER && !DISABLE_JSON_INTERPOSER;
    }

    /**
     * Reduce the bytes based on the {@link #JSON_LIMIT}
     *
     * @param toReduce the bytes to reduce
     * @return the reduced bytes
     */
    private byte[] reduceBytes(byte[] toReduce) {
        // With the default limit, a 1500-byte array becomes a copy of its first 1024 bytes; an
        // array at or under the limit is returned as it is.
        if(toReduce.length > JSON_LIMIT) {
            toReduce = Arrays.copyOf(toReduce, JSON_LIMIT);
        }
        return toReduce;
    }
}
