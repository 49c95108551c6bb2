/*
 * Captures JSON response bodies from Jersey by advising ContainerResponse.getMediaType. When that
 * call returns, the advice reads the response entity and checks four things: the media type passes
 * JsonDataTrackerUtils.isCorrectType, an interposer factory exists, a transit is available, and a
 * master transaction is active. If all hold, it serialises a byte array, Map or List entity to
 * bytes. It then passes those bytes, the MIME string and the transaction to trackJsonOutput.
 * Either of two system properties switches the pointcut off.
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

import java.io.ByteArrayOutputStream;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.util.List;
import java.util.Map;

public class JerseyContainerResponsePointCut extends AbstractPointCut {

    /**
     * Boolean.getBoolean is true only when the property is set to "true", so both flags default to
     * false.
     */
    private static final boolean DISABLE_GRIZZLY_INTERPOSER = Boolean.getBoolean("grizzly.interposers.disabled");
    private static final boolean DISABLE_JSON_INTERPOSER = Boolean.getBoolean("fr.json.interposer.disabled");

    @Override
    public boolean classMatches(String className, ClassReader classReader,
                                Class<?> classBeingRedefined, ClassLoader loader) {
        return "com/sun/jersey/spi/container/ContainerResponse".equals(className);
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader,
                           Class<?> clazz, String className, int access, String name, String desc,
                           String signature, String[] exceptions) {
        return "getMediaType".equals(name);
    }

    @Override
    public IAdvice getAdvice(final Object[] args) {
        return new AbstractAdvice(args) {

            public void finish(final Object[] args) {
                try {
                    Object target = PointCutUtil.getTarget(args);
                    IInterposerFactory interposerFactory = Management.getInterposerFactory();
                    // The value returned by getMediaType is used only through String.valueOf.
                    Object mediaType = PointCutUtil.getReturnedValue(args);
                    Object entity = Reflection.callDeclaredMethod("getEntity", null, target, null);
                    // Each guard below exits quietly, and the reflective and factory checks run
                    // before the transit lookup.
                    if (interposerFactory == null || mediaType == null || entity == null) {
                        return;
                    }
                    String mime = String.valueOf(mediaType);
                    if (!JsonDataTrackerUtils.isCorrectType(mime)) {
                        return;
                    }
                    ITransit transit = AgentImplementationHook.getTransit();
                    if (transit == null) {
                        return;
                    }
                    BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction();
                    // Entities other than byte[], Map or List are skipped, so nothing is tracked
                    // for them.
                    if (activeMasterTransaction == null || !isEntityValid(entity)) {
                        return;
                    }
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // A byte array is taken as already encoded and copied unchanged.
                    if (entity instanceof byte[]) {
                        outputStream.write((byte[]) entity);
                    } else if (entity instanceof Map) {
                        JSONObject jsonObject = new JSONObject((Map) entity);
                        // getBytes uses the platform default charset.
                        outputStream.write(jsonObject.toJSONString().getBytes());
                    } else if (entity instanceof List) {
                        // writtenTo puts a comma before every element but the first. Two maps give
                        // [{...},{...}], and an empty list gives [].
                        boolean writtenTo = false;
                        outputStream.write("[".getBytes());
                        for (Object listObject : (List<?>) entity) {
                            if (writtenTo) {
                                outputStream.write(",".getBytes());
                            }
                            // Each element must be a Map. Any other element throws here, the catch
                            // below logs it, and nothing is tracked for that response.
                            JSONObject jsonObject = new JSONObject((Map) listObject);
                            outputStream.write(jsonObject.toJSONString().getBytes());
                            writtenTo = true;
                        }
                        outputStream.write("]".getBytes());
                    }
                    JsonDataTrackerUtils.trackJsonOutput(outputStream.toByteArray(), mime, activeMasterTransaction);
                } catch (Exception e) {
                    PointCutUtil.debugLogException(e);
                }
            }
        };
    }

    @Override
    public boolean isActive() {
        // Active unless grizzly.interposers.disabled or fr.json.interposer.disabled is set to
        // true.
        return !DISABLE_GRIZZLY_INTERPOSER && !DISABLE_JSON_INTERPOSER;
    }


    private static boolean isEntityValid(Object entity) {
        // Accepts exactly the three types that the serialiser in finish handles.
        if (entity instanceof byte[] || entity instanceof Map || entity instanceof List) {
            return true;
        }
        return false;
    }
}
