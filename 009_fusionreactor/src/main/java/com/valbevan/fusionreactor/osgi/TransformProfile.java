/*
 * Keeps a process-wide static registry, grouped by section, of which classes each pointcut applied
 * to and how long pointcuts ran. register files a class under each pointcut with the marker -1.
 * registerTime replaces that marker with a measured nano duration, or adds the duration to an
 * existing total. Both write the nested map REG and do nothing unless the system property
 * fr.transform.reg.enabled reads as "true", ignoring case.
 */
package com.valbevan.fusionreactor.osgi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransformProfile {

    public static final boolean REGISTRATION_ENABLED = Boolean.valueOf(System.getProperty("fr.transform.reg.enabled", "true"));

    /**
     * Section, then pointcut (from register) or script (from registerTime), then class name or
     * pointcut, mapped to nanos or to -1 when only registered.
     */
    public static Map<String, Map<String, Map<String, Long>>> REG = new java.util.concurrent.ConcurrentHashMap<>();

    public static void register(String section, String className, Set pointcuts) {
        if (!REGISTRATION_ENABLED)
            return;
        // The set is turned into an array for the varargs form, so pointcuts must not be null.
        register(section, className, pointcuts.toArray());
    }

    public static void register(String section, String className, Object... pointcuts) {
        if (!REGISTRATION_ENABLED)
            return;
        Map<String, Map<String, Long>> stringSetMap = getOrCreateSection(section);

        for (Object pointcut : pointcuts) {
            final Map<String, Long> strings;
            if (pointcut instanceof String) {
                strings = getOrCreateSet(stringSetMap, (String) pointcut);
            } else {
                // Non-string pointcuts are keyed by the fully qualified name of their runtime
                // class.
                strings = getOrCreateSet(stringSetMap, pointcut.getClass().getName());
            }
            // -1 means registered but not yet timed; registerTime treats it as no prior total.
            strings.put(className, -1L);
        }

    }

    private static Map<String, Long> getOrCreateSet(Map<String, Map<String, Long>> stringSetMap, String pointcut) {
        Map<String, Long> strings = stringSetMap.get(pointcut);
        if (strings == null) {
            final ConcurrentHashMap<String, Long> value = new ConcurrentHashMap<>();
            stringSetMap.put(pointcut, value);
            return value;
        }
        return strings;
    }

    private static Map<String, Map<String, Long>> getOrCreateSection(String section) {
        Map<String, Map<String, Long>> stringSetMap = REG.get(section);
        if (stringSetMap == null) {
            final ConcurrentHashMap<String, Map<String, Long>> value = new ConcurrentHashMap<>();
            REG.put(section, value);
            return value;
        }
        return stringSetMap;
    }

    public static void registerTime(String section, String script, String pointcut, long nanoDuration) {
        if (!REGISTRATION_ENABLED)
            return;
        Map<String, Map<String, Long>> stringSetMap = getOrCreateSection(section);

        // A null script only makes sure the section exists.
        if (script != null) {
            final Map<String, Long> strings = getOrCreateSet(stringSetMap, script);

            Long aLong = strings.get(pointcut);

            // Example: a stored -1 plus 500 becomes 500, not 499; a stored 500 plus 300 becomes
            // 800.
            if (aLong == null || aLong == -1) {
                strings.put(pointcut, nanoDuration);
            } else {
                strings.put(pointcut, aLong + nanoDuration);
            }
        }
    }

}
