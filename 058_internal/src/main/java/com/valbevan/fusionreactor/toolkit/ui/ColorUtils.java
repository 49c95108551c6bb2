package com.valbevan.fusionreactor.toolkit.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Colours for graphs that show several series at once.
 */
public final class ColorUtils {

    /**
     * The colour the series of {@link #getColors(int)} start from.
     */
    private static final Color DEFAULT_BASE = new Color(47, 126, 216, 192);

    private ColorUtils() {
    }

    /**
     * @param count the number of colours
     * @return count colours that are easy to tell apart, starting from a default blue
     */
    public static List<Color> getColors(int count) {
        return getColors(count, DEFAULT_BASE);
    }

    /**
     * Spreads count colours evenly round the colour wheel, starting with the base colour; all have
     * the base colour's saturation, brightness and transparency. For example 2 colours from blue
     * give blue and orange.
     *
     * @param count the number of colours; none for 0 or less
     * @param base  the first colour
     * @return the colours, in order
     */
    public static List<Color> getColors(int count, Color base) {
        List<Color> colors = new ArrayList<Color>();
        if (count <= 0) {
            return colors;
        }
        float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
        for (int i = 0; i < count; i++) {
            float hue = hsb[0] + (float) i / count;
            int rgb = Color.HSBtoRGB(hue - (float) Math.floor(hue), hsb[1], hsb[2]);
            colors.add(new Color((rgb & 0x00ffffff) | (base.getAlpha() << 24), true));
        }
        return colors;
    }
}
