package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A page that graphs metric series: optionally a selector of what to graph (the request parameter "name"), the
 * aggregation toggle (parameter "type"), the auto-scale and average buttons (parameters "scaleYAxis" and
 * "displayAverage"), and one graph of the series the subclass describes whose ids match its series pattern.
 */
public abstract class GraphPageImpl extends PageContributorImpl {

    /**
     * The request parameter naming what is graphed, a key of the selector values.
     */
    public static final String NAME_PARAMETER = "name";

    /**
     * @return the page id
     */
    public abstract String getPageId();

    /**
     * @return the metric store the series are read from
     */
    public abstract IMetro getMetro();

    /**
     * @return the heading of the graph
     */
    public abstract String getGraphTitle();

    /**
     * @return a regular expression the ids of the series graphed must match
     */
    public abstract String getMetroSeriesPattern();

    /**
     * @return the series graphed and how to draw them
     */
    public abstract List<SeriesDescriptor> getDescriptors();

    /**
     * @return whether to show the selector of what to graph
     */
    public abstract boolean showSelector();

    /**
     * @return what can be graphed: the "name" parameter values mapped to their labels
     */
    public abstract Map getSelectorValues();

    /**
     * @return the (HTML) message shown when there is nothing to select
     */
    public abstract String getNoSelectorValuesMessage();

    /**
     * @return the page heading; the graph title by default
     */
    public String getPageTitle() {
        return getGraphTitle();
    }

    @Override
    protected String getPageUrlId() {
        return getPageId();
    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), getPageTitle());

        if (showSelector()) {
            Map values = getSelectorValues();
            if (values == null || values.isEmpty()) {
                builder.addTextSection(getNoSelectorValuesMessage(), " alert alert-info center");
                setPageString(builder.toJSONString());
                return;
            }
            String selected = parameters.get(NAME_PARAMETER);
            if (selected == null) {
                selected = String.valueOf(values.keySet().iterator().next());
            }
            SelectField selector = new SelectField(NAME_PARAMETER, "", values, selected);
            selector.setEventFunction("changeGraphSeries");
            builder.addTopControl(selector);
        }

        String aggregation = parameters.get("type") == null ? GraphHelper.LIVE : parameters.get("type");
        List<ButtonControl> toggles = new ArrayList<ButtonControl>();
        toggles.add(GraphHelper.buildAggButton(GraphHelper.LIVE, "Live"));
        toggles.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        toggles.add(GraphHelper.buildAggButton("1m", "1 Day"));
        toggles.add(GraphHelper.buildAggButton("1h", "1 Week"));
        builder.addTopControl(new ToggleControl("graph_type_toggle", "", toggles, "agg_" + aggregation));

        boolean autoScale = Boolean.parseBoolean(parameters.get("scaleYAxis"));
        boolean displayAverage = Boolean.parseBoolean(parameters.get("displayAverage"));
        builder.addScaleGraphMaxButton(autoScale);
        builder.addDisplayGraphAverageButton(displayAverage);
        builder.addRefreshControl();
        builder.addSetHomePageButton();

        GraphSection section = builder.addGraphSection(getPageUrlId() + "_graph", getGraphTitle());
        section.setAutoScale(autoScale);
        section.setDisplayAverageGraph(displayAverage);
        Graph graph = section.addGraph(getPageUrlId() + "_graph", Graph.Type.normal);
        Panel panel = new Panel(getPageUrlId() + "_panel", Panel.PanelType.date);
        graph.addPanel(panel);

        IMetro metro = getMetro();
        String pattern = getMetroSeriesPattern();
        List<SeriesDescriptor> descriptors = getDescriptors();
        if (metro != null && descriptors != null) {
            for (SeriesDescriptor descriptor : descriptors) {
                if (!matches(pattern, descriptor.getId())) {
                    continue;
                }
                Series<?> series = metro.getSeries(descriptor.getId());
                if (series == null) {
                    continue;
                }
                Number min = series.getScaleMinimum();
                Number max = series.getScaleMaximum();
                GraphSeries graphSeries = new GraphSeries(descriptor.getId(),
                        descriptor.getName() != null ? descriptor.getName() : series.getShortName(),
                        descriptor.getDescription() != null ? descriptor.getDescription() : series.getDescription(),
                        descriptor.getType(), min == null ? 0 : min.longValue(), max == null ? 100 : max.longValue(),
                        descriptor.getFillColor(), descriptor.getLineColor(), aggregation);
                graphSeries.setSeriesData(GraphHelper.seriesData(series, aggregation));
                panel.addSeries(graphSeries);
                if (series.getUnit() != null) {
                    panel.setyAxisUnits(series.getUnit());
                }
            }
        }
        setPageString(builder.toJSONString());
    }

    /**
     * @return whether the id matches the pattern (or equals it, when the pattern is not a regular expression)
     */
    private static boolean matches(String pattern, String id) {
        if (pattern == null || id == null) {
            return false;
        }
        try {
            return Pattern.matches(pattern, id) || pattern.equals(id);
        } catch (PatternSyntaxException e) {
            return pattern.equals(id);
        }
    }
}
