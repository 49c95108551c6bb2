/*
 * Builds the "corecpu" page, which charts CPU use per core from the metro series whose ids fall
 * under the core path. doCommand picks a layout from the "single" parameter. One layout is a multi
 * section with one graph per core. The other is one stacked graph, whose axis and tooltip
 * formatters divide by the core count to show an average. Both layouts sort the series by the
 * number at the end of each id, so graph indices and colours follow core order. The "type"
 * parameter selects live data or an aggregation; if it is absent or "none", the view is live and
 * gets a hidden one-second refresh timer instead of a refresh button.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.SystemMonitorGraphColors;
import com.valbevan.fusionreactor.toolkit.LongUtils;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * page to show per core CPU usage
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CorePage extends PageContributorImpl {

    /**
     * CoreIdComparator expects the last path segment of each matching id to be an integer.
     */
    private static final Pattern PATTERN = Pattern.compile("/com/valbevan/fusionreactor/apm/cpu/core/.*");
    /**
     * Set through bindService and cleared by unbindService.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService service;

    /**
     * Build the page wth a graph per core
     *
     * @return the json string.
     */
    public String buildPageWithGraphPerCore() {

        PageBuilder builder = new PageBuilder("corecpu", "CPU - Core");
        builder.addSetHomePageButton();
        builder.addJsSource(buildBundleResourceLink("/js/commands.sysmon.js"));

        // Its click calls the script function changeCPUGraph with "true"; the single-graph page
        // passes "false" from its own toggle button.
        ButtonControl toggle = builder.addTopButton("_toggle", "Single Graph", "");
        toggle.setEventFunction("changeCPUGraph", "true");
        builder.addTopButton("_combined", "Combined Graph", Link.reactorCommand("syscpu"));

        GraphSection gs = builder.addGraphSection("graph_sec", "Cores");

        gs.setShowHeader(false);
        gs.setType(GraphSection.Type.Multi);

        // The returned list is sorted in place, so the order of core ids decides graph numbering
        // and colour assignment.
        List<Series<?>> series = this.service.service().getSeries(PATTERN);

        Collections.sort(series, new CoreIdComparator());

        // One colour per series, so series i gets colours.get(i).
        List<Color> colours = ColorUtils.getColors(series.size(), SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/cpu/core/"));

        // Graph ids run "graph_0", "graph_1", … in sorted core order.
        for (int i = 0; i < series.size(); i++) {
            Series<?> sery = series.get(i);
            this.addGraph(gs, sery.getId(), i, colours.get(i));
        }

        // build the toggle
        ToggleControl tc = new ToggleControl("graph_type_toggle", "", this.getToggleControls(), "agg_" + this.getSelected());
        // When live, getSelected is "none", so the value is "agg_none"; for type "5s" it is
        // "agg_5s".
        gs.addTopControl(tc);
        tc.setSelected("agg_" + this.getSelected());

        if (!this.isLive()) {
            builder.addRefreshButton();
        } else {
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }

        return builder.toJSONString();
    }

    /**
     * build the page with a single graph
     *
     * @return the json string for the page
     */
    private String buildPageWithSingleGraph() {
        PageBuilder builder = new PageBuilder("corecpu", "CPU - Core");

        builder.addSetHomePageButton();
        builder.addJsSource(buildBundleResourceLink("/js/commands.sysmon.js"));

        ButtonControl toggle = builder.addTopButton("_toggle", "Graph per Core", "");
        toggle.setEventFunction("changeCPUGraph", "false");
        builder.addTopButton("_combined", "Combined Graph", Link.reactorCommand("syscpu"));

        GraphSection gs = builder.addGraphSection("graph_sec", "Cores");

        gs.setShowHeader(false);
        // One graph with a single panel holds every core's series.
        Graph graph = gs.addGraph("cpuGraph", Graph.Type.normal);
        Panel panel = new Panel("cpuGraph");
        graph.addPanel(panel);

        // build the toggle
        ToggleControl tc = new ToggleControl("graph_type_toggle", "", this.getToggleControls());
        tc.setSelected("agg_" + this.getSelected());
        gs.addBottomControl(tc);

        // The selector controls are added only for aggregated views, where a time range can be
        // picked.
        if (!this.isLive()) {
            // build the selectors
            tc = new ToggleControl("selectors", "", new ArrayList<ButtonControl>(), "select_select");
            tc.setClassNames("graph-controls");
            gs.addBottomControl(tc);
        }

        List<Series<?>> series = this.service.service().getSeries(PATTERN);

        Collections.sort(series, new CoreIdComparator());

        // build the colors
        List<Color> colours = ColorUtils.getColors(series.size(), SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/cpu/core/"));

        for (int i = 0; i < series.size(); i++) {
            Series<?> sery = series.get(i);

            Color color = colours.get(i);
            // Each series is scaled from 0 to 100 and takes its colour from the sorted order.
            GraphSeries graphSeries = new GraphSeries(sery.getId(), sery.getShortName(), sery.getDescription(), GraphSeries.Type.line, 0,
                100, color, color, this.getType());

            // Stacking sums the cores, so the top of the stack can reach 100 times the core count;
            // the formatters below scale that back down.
            graphSeries.setStacked(GraphSeries.StackedType.regular);
            panel.addSeries(graphSeries);
            graphSeries.setMax(100);
        }

        // set the formatters
        panel.setyAxisLabelFormatter("graphFormatter");
        graph.setToolTipFormatter("graphTooltipFormatter");
        // The core count is written into the script when the page is built; with 4 cores, an axis
        // value of 240 is labelled 60 %.
        builder.addJsSource("func://function graphFormatter() { \"use strict\"; return Highcharts.numberFormat(this.value /" + series.size() + ") + ' %';}");

        // Each tooltip point is divided by the core count too; a core at 80 on 4 cores shows 20 %.
        builder.addJsSource("func://function graphTooltipFormatter() {" +
            "                \"use strict\";" +
            "                var s = Highcharts.dateFormat('%A, %b %e, %Y %H:%M:%S', this.x);" +
            "                $.each(this.points, function () {" +
            "                    s += '<br/><span style=\"font-weight: bolder; color:' + this.series.color + ';\">\u25CF</span> '+ this.series.name + ': <b>' + (Highcharts.numberFormat(this.y, 2)/" + series.size() + ")+ ' %</b>';" +
            "                });" +
            "                return s;" +
            "            }");

        if (!this.isLive()) {
            List<ButtonControl> controls = new ArrayList<>();
            ToggleControl gToggle = new ToggleControl("selectors", "", controls, "select_select");
            gToggle.setClassNames("graph-controls");
            gs.addBottomControl(gToggle);
        }

        if (!this.isLive()) {
            builder.addRefreshButton();
        } else {
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }

        return builder.toJSONString();
    }

    /**
     * Get the selected view
     *
     * @return the view
     */
    private String getSelected() {
        // In the live view the selection is always "none", whatever other parameters are given.
        if (this.isLive()) {
            return "none";
        }
        return this.getType();
    }

    /**
     * get the type
     *
     * @return the type
     */
    private String getType() {
        // A missing "type" parameter counts as "none", which isLive treats as live.
        return this.parameters.get("type") == null ? "none" : this.parameters.get("type");
    }


    /**
     * is the view live
     *
     * @return are we viewing live data?
     */
    private boolean isLive() {
        return "none".equals(this.getType());
    }

    /**
     * get the tool toggles
     *
     * @return the controls
     */
    public List<ButtonControl> getToggleControls() {
        // Aggregation keys are paired with the range they are labelled with: "5s" is shown as 1
        // Hour, "1m" as 1 Day and "1h" as 1 Week.
        List<ButtonControl> controls = new ArrayList<>();
        controls.add(GraphHelper.buildAggButton("none", "Live"));
        controls.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        controls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        controls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return controls;
    }

    /**
     * add the graph to the page
     *
     * @param gs
     *     - the graph section to add to
     * @param id
     *     - the id of the metro
     * @param i
     *     - the current count
     * @param color
     *     - the color of the series
     */
    private void addGraph(final GraphSection gs, final String id, final int i, final Color color) {
        Graph graph = gs.addGraph("graph_" + i, Graph.Type.normal);
        Panel panel = new Panel("graph_" + i);

        // GraphHelper builds the series from the metro data; the fill and line colours are then
        // replaced so each core keeps its sorted colour.
        GraphSeries series = GraphHelper.buildSeriesFromMetro(this.service.service(), id);
        series.setFillColor(color);
        series.setLineColor(color);
        panel.addSeries(series);
        graph.addPanel(panel);
        panel.setyAxisUnits("%");
    }

    @Override
    protected void doCommand() throws Exception {
        if (this.showSingle()) {
            this.setPageString(this.buildPageWithSingleGraph());
        } else {
            this.setPageString(this.buildPageWithGraphPerCore());
        }
    }

    /**
     * check if we want to show a single graph
     *
     * @return show single
     */
    private boolean showSingle() {
        // A missing parameter becomes the string "null", which gives false; only "true" in any
        // case selects the single graph.
        Object single = this.parameters.get("single");
        return Boolean.valueOf(String.valueOf(single));
    }

    @Override
    protected String getPageUrlId() {
        return "corecpu";
    }

    /**
     * Bind the metro service
     *
     * @param service
     *     - the service to bind
     */
    protected void bindService(final IMetroService service) {
        this.service = service;
    }


    /**
     * Unbind the metro service
     *
     * @param service
     *     - the service to unbind
     */
    protected void unbindService(final IMetroService service) {
        // Compares identity, so an unbind for a service that has already been replaced does not
        // clear the newer binding.
        if (this.service == service) {
            this.service = null;
        }
    }

    /**
     * helper comparator
     */
    private static class CoreIdComparator implements Comparator<Series<?>> {
        @Override
        public int compare(final Series<?> o1, final Series<?> o2) {
            // Sorting is numeric, so ".../core/2" comes before ".../core/10", which plain string
            // order would reverse.
            int cpuId1 = this.getCpuId(o1.getId());
            int cpuId2 = this.getCpuId(o2.getId());

            return LongUtils.compare(cpuId1, cpuId2);
        }

        /**
         * get the cpu id
         *
         * @param id
         *     - the graph id
         *
         * @return the number component of the id
         */
        private int getCpuId(String id) {
            // Takes the text after the last '/'; a suffix that is not a number makes
            // Integer.valueOf throw NumberFormatException, and the sort then fails.
            String substring = id.substring(id.lastIndexOf('/') + 1, id.length());

            return Integer.valueOf(substring);
        }
    }

}
