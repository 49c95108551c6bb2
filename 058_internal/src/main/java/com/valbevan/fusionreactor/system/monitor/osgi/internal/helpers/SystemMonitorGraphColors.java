package com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The colours of the System Monitor graphs, so that a metric has the same colour on every page.
 * A colour is found by the metric's series id: the entry whose key is the id, or a prefix of it
 * (e.g. every "/com/valbevan/fusionreactor/disk/io/read/..." series shares the disk read colour).
 */
public final class SystemMonitorGraphColors {

    private static final Color DEFAULT = new Color(47, 126, 216, 192);

    private static final Map<String, Color> COLORS = new LinkedHashMap<String, Color>();

    static {
        COLORS.put("/com/valbevan/fusionreactor/network/trans/", new Color(22, 140, 191, 192));
        COLORS.put("/com/valbevan/fusionreactor/network/received/", new Color(95, 188, 65, 192));
        COLORS.put("/com/valbevan/fusionreactor/apm/memory/system/cached", new Color(200, 50, 0, 192));
        COLORS.put("/com/valbevan/fusionreactor/apm/memory/system/actual/used", new Color(255, 102, 0, 192));
        COLORS.put("/com/valbevan/fusionreactor/disk/io/read/", new Color(142, 68, 173, 192));
        COLORS.put("/com/valbevan/fusionreactor/disk/io/write/", new Color(230, 126, 34, 192));
        COLORS.put("/com/valbevan/fusionreactor/apm/cpu/core/", new Color(0, 162, 222, 192));
    }

    private SystemMonitorGraphColors() {
    }

    /**
     * @param seriesId a series id, or the prefix shared by a group of series
     * @return the colour for it; a default blue for an id that matches no entry
     */
    public static Color color(String seriesId) {
        if (seriesId == null) {
            return DEFAULT;
        }
        Color color = COLORS.get(seriesId);
        if (color != null) {
            return color;
        }
        for (Map.Entry<String, Color> entry : COLORS.entrySet()) {
            if (seriesId.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return DEFAULT;
    }
}
