package com.valbevan.fusionreactor.event.osgi.handlers;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.Target;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The FusionAnalytics DataCollector targets of this instance. They are kept in the configuration
 * as "fac.processor.rest.count" and "fac.processor.rest.{n}.url", each URL carrying its credentials
 * with the password encoded, and are read afresh on every call so configuration changes apply at
 * once.
 */
public class AnalyticsTargets {

    /** Configuration key holding the number of targets. */
    public static final String CK_COUNT = "fac.processor.rest.count";
    /** Configuration key prefix of the targets; the index and ".url" follow. */
    public static final String CK_PREFIX = "fac.processor.rest.";
    public static final String CK_URL_SUFFIX = ".url";

    private AnalyticsTargets() {
    }

    /**
     * @return the configured targets in order, their URLs decoded; empty if there are none
     */
    public static List<Target> getTargets() {
        List<Target> targets = new ArrayList<Target>();
        int count = FusionReactor.configuration.getIntValue(CK_COUNT, 0);
        for (int i = 0; i < count; i++) {
            String value = FusionReactor.configuration.getStringValue(CK_PREFIX + i + CK_URL_SUFFIX);
            if (value == null || value.length() == 0) {
                continue;
            }
            try {
                targets.add(new Target(URLUtils.getDecodedUrl(new URL(value)), i));
            } catch (MalformedURLException e) {
                FusionReactor.log("Ignoring FusionAnalytics target " + i + ": " + e.getMessage());
            }
        }
        Collections.sort(targets);
        return targets;
    }

    /**
     * Removes all targets from the configuration.
     */
    public static void clearTargets() {
        List<String> remove = new ArrayList<String>();
        for (Iterator i = FusionReactor.configuration.getKeyIterator(); i.hasNext();) {
            String key = String.valueOf(i.next());
            if (key.startsWith(CK_PREFIX)) {
                remove.add(key);
            }
        }
        for (String key : remove) {
            FusionReactor.configuration.removeKey(key);
        }
    }
}
