package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;

import java.awt.Color;

/**
 * How a graph page draws one metric series: its id, the name and description shown, the colours and the kind of
 * line.
 */
public class SeriesDescriptor {

    private static final Color DEFAULT_LINE = new Color(0x2f, 0x7e, 0xd8);
    private static final Color DEFAULT_FILL = new Color(0x2f, 0x7e, 0xd8, 0x40);

    private final Color fillColor;
    private final Color lineColor;
    private final String id;
    private final String name;
    private final String description;
    private final GraphSeries.Type type;

    /**
     * A line of the default colours, named after the metric series.
     */
    public SeriesDescriptor(String id) {
        this(DEFAULT_FILL, DEFAULT_LINE, id, null, null, GraphSeries.Type.line);
    }

    /**
     * @param name        the name shown, or null for the metric series' own
     * @param description the description shown, or null for the metric series' own
     */
    public SeriesDescriptor(Color fillColor, Color lineColor, String id, String name, String description,
                            GraphSeries.Type type) {
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type == null ? GraphSeries.Type.line : type;
    }

    /**
     * @return the default colours of a series: the fill colour, then the line colour
     */
    public static Color[] color() {
        return new Color[] {DEFAULT_FILL, DEFAULT_LINE};
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public GraphSeries.Type getType() {
        return type;
    }
}
