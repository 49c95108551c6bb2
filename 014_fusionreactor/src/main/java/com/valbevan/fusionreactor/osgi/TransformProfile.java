/*
 * Records, for each section and target name, which groups touched that target and how much time
 * they took, in the static three-level map REG (section, then target, then group, then value).
 * register stores -1 to mean a group was seen with no timing. registerTime replaces a missing or
 * -1 value with the duration and adds to any other value. Both do nothing when the property
 * fr.transform.reg.enabled is false; it is read once, at class load.
 */
package com.valbevan.fusionreactor.osgi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransformProfile {
    public static final boolean REGISTRATION_ENABLED = Boolean.valueOf(System.getProperty("fr.transform.reg.enabled", "true"));

    public static Map<String, Map<String, Map<String, Long>>> REG = new ConcurrentHashMap<String, Map<String, Map<String, Long>>>();


    public static void register(String section, String group, Set set) {
        if (!REGISTRATION_ENABLED) return;
        register(section, group, set.toArray());
    }

    public static void register(String section, String group, Object... args) {
        if (!REGISTRATION_ENABLED) return;
        Map<String, Map<String, Long>> stringSetMap = getOrCreateSection(section);
        for (Object o : args) {
            Map<String, Long> targets;
            if (o instanceof String) {
                targets = getOrCreateSet(stringSetMap, (String) o);
            } else {
                // Objects other than Strings are keyed by the name of their runtime class.
                targets = getOrCreateSet(stringSetMap, o.getClass().getName());
            }
            // Overwrites any time already added up for this group, setting it back to -1.
            targets.put(group, -1L);
        }
    }

    private static Map<String, Long> getOrCreateSet(Map<String, Map<String, Long>> stringSetMap, String key) {
        Map<String, Long> set = stringSetMap.get(key);
        if (set == null) {
            set = new ConcurrentHashMap<>();
            stringSetMap.put(key, set);
        }
        return set;
    }

    private static Map<String, Map<String, Long>> getOrCreateSection(String section) {
        Map<String, Map<String, Long>> sectionMap = REG.get(section);
        if (sectionMap == null) {
            sectionMap = new ConcurrentHashMap<String, Map<String, Long>>();
            REG.put(section, sectionMap);
        }
        return sectionMap;
    }


    public static void registerTime(String section, String group, long duration, String... targetNames) {
        if (!REGISTRATION_ENABLED) return;
        Map<String, Map<String, Long>> stringSetMap = getOrCreateSection(section);
        for (String c : targetNames) {
            // A null name stops the loop, but names before it have already been recorded.
            if (c == null) {
                return;
            }
            Map<String, Long> targets = getOrCreateSet(stringSetMap, c);
            Long value = targets.get(group);
            // Example: a stored -1 plus duration 5 gives 5, and a later call with 3 gives 8.
            if (value == null || value == -1) {
                targets.put(group, duration);
            } else {
                targets.put(group, value + duration);
            }
        }
    }
}
