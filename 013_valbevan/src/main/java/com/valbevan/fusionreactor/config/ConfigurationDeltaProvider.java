package com.valbevan.fusionreactor.config;

import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * When calling the getChangedKeys function on this object, it will notify the caller of configuration items for which
 * the value has changed
 *
 */
public class ConfigurationDeltaProvider {

    /**
     * Maps each watched key to its value at the last baseline. A null value means the key was
     * unset at that point.
     */
    private final Map elements = new HashMap();

    private static final int IK_LIMIT = 1024;

    /**
     * @param keys            Keys for which to monitor values.
     * @param indexedKeyRoots Key patterns containing "{x}", which is replaced by each index from 0 to IK_LIMIT - 1
     *                        to produce further keys to monitor. May be null.
     */
    public ConfigurationDeltaProvider(String[] keys, String[] indexedKeyRoots) {
        initializeKeysAndValues(keys, indexedKeyRoots);
    }

    /**
     * Replaces the baseline completely. Keys that are no longer listed stop being watched.
     */
    public synchronized void initializeKeysAndValues(String[] keys, String[] indexedKeyRoots) {
        elements.clear();
        for (int i = 0; i < keys.length; i++) {
            elements.put(keys[i], FusionReactor.configuration.getStringValue(keys[i]));
        }

        if (indexedKeyRoots != null) {
            for (int i = 0; i < indexedKeyRoots.length; i++) {
                for (int j = 0; j < IK_LIMIT; j++) {
                    // Only the first "{x}" is replaced, so "a.{x}.b" expands to a.0.b through
                    // a.1023.b. A root without "{x}" yields the same key 1024 times, which
                    // collapses to one map entry.
                    String key = indexedKeyRoots[i].replaceFirst("\\{x\\}", String.valueOf(j));
                    elements.put(key, FusionReactor.configuration.getStringValue(key));
                }
            }
        }

    }

    public synchronized String[] getChangedKeys(boolean resetBaseValues) {

        Vector changes = new Vector();

        Iterator i = elements.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String oldValue = (String) elements.get(key);
            String newValue = FusionReactor.configuration.getStringValue(key);

            // A key counts as changed when it appears, disappears or gets a different value. Two
            // nulls count as unchanged.
            if (oldValue == null && newValue != null) {
                changes.add(key);
            }
            else if (oldValue != null && newValue == null) {
                changes.add(key);
            }
            else if (oldValue != null && !oldValue.equals(newValue)) {
                changes.add(key);
            }
        }

        if (resetBaseValues) {
            // Indexed keys are already expanded into plain keys, so passing null roots re-reads
            // exactly the current key set.
            initializeKeysAndValues((String[]) elements.keySet().toArray(new String[elements.size()]), null);
        }
        return (String[]) changes.toArray(new String[changes.size()]);
    }

}
