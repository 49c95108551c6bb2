package com.valbevan.fusionreactor.toolkit.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Colours for the series of a graph.
 */
public class ColorUtils {

    /** The hue of the first colour of a palette (a blue). */
    private static final float FIRST_HUE = 0.58f;

    /** The golden ratio conjugate: hues stepped by it stay well apart for any number of colours. */
    private static final float HUE_STEP = 0.618034f;

    private ColorUtils() {
    }

    /**
     * Makes a palette of distinct colours, one per series; the same count always gives the same
     * colours, in the same order.
     *
     * @param count the number of colours
     * @return the colours; empty when count is 0 or less
     */
    public static List<Color> getColors(int count) {
        List<Color> colors = new ArrayList<Color>();
        float hue = FIRST_HUE;
        for (int i = 0; i < count; i++) {
            colors.add(Color.getHSBColor(hue, 0.65f, 0.85f));
            hue = (hue + HUE_STEP) % 1f;
        }
        return colors;
    }

    /**
     * Makes shades of one colour, one per series: the first is the colour itself, the next ones are
     * darker, down to about half its brightness for the last. The alpha of the colour is kept.
     *
     * @param count the number of colours
     * @param base  the colour to shade; null gives {@link #getColors(int)}
     * @return the colours; empty when count is 0 or less
     */
    public static List<Color> getColors(int count, Color base) {
        if (base == null) {
            return getColors(count);
        }
        List<Color> colors = new ArrayList<Color>();
        float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
        for (int i = 0; i < count; i++) {
            float factor = count == 1 ? 1f : 1f - 0.5f * i / (count - 1);
            int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2] * factor);
            colors.add(new Color((rgb & 0xffffff) | (base.getAlpha() << 24), true));
        }
        return colors;
    }
}
