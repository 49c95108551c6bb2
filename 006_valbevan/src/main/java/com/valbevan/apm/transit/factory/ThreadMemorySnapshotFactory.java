/*
 * Decides for each transaction whether a ThreadMemorySnapshot is bound to a thread or built with
 * no thread. createThreadMemorySnapshot first checks the transaction's configuration and then the
 * per-flavor switch from isEnabledPerFlavor. On first use, isEnabledPerFlavor builds and caches a
 * map from the system properties through buildEnableFlavorMap.
 */
package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ThreadMemorySnapshotFactory
{
    public static ThreadMemorySnapshot createThreadMemorySnapshot(BaseTransaction masterTrans, Thread t)
    {
        ITxnConfiguration config = masterTrans.getTransitConfiguration();
        // Either off switch wins over tracking-all. If memory is disabled, or the flavor's
        // property parsed to false, the no-argument snapshot is returned even when
        // isMemoryTrackingAll is true.
        if (config.isMemoryDisabled() || !isEnabledPerFlavor(masterTrans.getFlavor()))
        {
            return new ThreadMemorySnapshot();
        }
        else if (config.isMemoryTrackingAll() || masterTrans.isMasterTransaction())
        {
            // Reached only when memory is on for this flavor. A thread-bound snapshot needs
            // tracking-all or a transaction that reports itself as master; anything else falls
            // through to the no-argument snapshot.
            return new ThreadMemorySnapshot(t);
        }

        // default
        return new ThreadMemorySnapshot();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Per-flavor enabled flags read from the system properties, built lazily
     */
    protected static volatile Map<String, Boolean> DISABLED_FLAVORS = null;
    protected static final String KEY_PREFIX = "fr.thread.allocated.flavor.";

    /**
     * Returns true if thread memory snapshot is enabled per flavor
     *
     * @param flavor
     * @return
     */
    public static boolean isEnabledPerFlavor(String flavor)
    {
        // The map is built once from the properties present at that moment, so properties set or
        // changed later are never seen.
        if (DISABLED_FLAVORS == null)
        {
            Properties props = System.getProperties();
            DISABLED_FLAVORS = buildEnableFlavorMap(props);
        }
        Boolean enabled = DISABLED_FLAVORS.get(flavor);
        // A flavor with no matching property, including a null flavor, counts as enabled; only a
        // value that parseBoolean reads as false switches it off.
        return (enabled == null) || enabled;
    }

    // builds the map
    protected static final int PREFIX_LEN = KEY_PREFIX.length();

    protected static Map<String, Boolean> buildEnableFlavorMap(Properties props)
    {
        Map<String, Boolean> map = new HashMap<String, Boolean>();

        Set<String> keys = props.stringPropertyNames();
        for (String key : keys)
        {
            if (key.startsWith(KEY_PREFIX))
            {
                // The flavor ends at the first dot after the prefix. For example, the prefix
                // followed by http.enabled with value false maps http to false, while the prefix
                // followed by just http has no further dot and is skipped.
                int idx = key.indexOf('.', PREFIX_LEN);
                if (idx != -1)
                {
                    String flavor = key.substring(PREFIX_LEN, idx);
                    String value = props.getProperty(key);
                    if (value != null)
                    {
                        // Several keys for one flavor with different suffixes overwrite one
                        // another, and the unspecified iteration order of the key set decides
                        // which value remains.
                        map.put(flavor, Boolean.parseBoolean(value));
                    }
                }
            }
        }

        // Wrapped as unmodifiable because the one cached instance is shared by every caller of
        // isEnabledPerFlavor.
        return Collections.unmodifiableMap(map);
    }
}
