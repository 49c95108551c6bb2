/*
 * Builds the JSON description of the system RAM page and hands it to the base class through
 * setPageString. doCommand settles auto-scaling and average display from the osgi configuration
 * and the request parameters. It then fetches two series from the metro service, "cached" and
 * "actual used", and puts both on one graph panel. A time-range toggle and a refresh control
 * finish the page. The absence of a "type" request parameter makes the page live, as resolved by
 * getType and isLive. The three service fields are set and cleared through the bind and unbind
 * methods.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.Constants;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MemoryPage extends PageContributorImpl {

    /**
     * Only this field and config are read while the page is built.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * This is a different interface from the imported IConfiguration above, bound as a separate
     * reference through bindConfig and unbindConfig.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;

    @Override protected void doCommand() throws Exception {

        PageBuilder builder = new PageBuilder(getPageUrlId(), "System RAM Usage");
        // The warning is added only as extra text; the graph section below is still built.
        if(!SigarServiceManager.sigarAvailable()){
            builder.addTextSection(Constants.SIGAR_UNAVAILABLE," left alert alert-warn");
        }

        // The config value is the default and a "scaleYAxis" request value wins over it.
        // Boolean.parseBoolean treats only "true", in any case, as true. For example, config true
        // with scaleYAxis=no gives false.
        boolean setMax = false;
        if(config != null){
            setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }

        // if its on the command override the config
        String param = parameters.get("scaleYAxis");
        if(param != null){
            setMax = Boolean.parseBoolean(param);
        }
        builder.addScaleGraphMaxButton(setMax);

        // set the average from config and override with command value
        boolean displayAverage = false;
        // Here the request value is checked first and the config is read only when it is absent,
        // so "displayAverage" ends up with the same precedence as scaling.
        String avgParam = parameters.get("displayAverage");
        if(avgParam != null){
            displayAverage = Boolean.parseBoolean(avgParam);
        }else if(config != null){
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }
        builder.addDisplayGraphAverageButton(displayAverage);

        builder.addSetHomePageButton();


        GraphSection _mem_graph = builder.addGraphSection("_mem_graph", "");
        _mem_graph.setAutoScale(setMax);
        _mem_graph.setDisplayAverageGraph(displayAverage);
        _mem_graph.setShowHeader(false);
        final Graph graph1 = _mem_graph.addGraph("graph1", Graph.Type.normal);

        final Panel _ram = new Panel("_ram");
        graph1.addPanel(_ram);

        Series<?> sysCache = metroService.service().getSeries("/com/valbevan/fusionreactor/apm/memory/system/cached");
        // The cached series' scale maximum, truncated by intValue, is fixed as the y-axis maximum
        // for the whole graph.
        graph1.setFixedMax(sysCache.getScaleMaximum().intValue());
        // getType() is passed to each series so the data requested matches the time range picked
        // in the toggle.
        final GraphSeries sysCacheGS =
            new GraphSeries("/com/valbevan/fusionreactor/apm/memory/system/cached", sysCache.getShortName(), sysCache.getDescription(), GraphSeries.Type.line, 0L, 100L,
                new Color(200, 50, 0, 192), new Color(200, 50, 0, 192), getType());
        // Both series use regular stacking and are added in this order: cached, then used.
        sysCacheGS.setStacked(GraphSeries.StackedType.regular);
        _ram.addSeries(sysCacheGS);

        Series<?> sysUsed = metroService.service().getSeries("/com/valbevan/fusionreactor/apm/memory/system/actual/used");
        final GraphSeries sysUsedGS =
            new GraphSeries("/com/valbevan/fusionreactor/apm/memory/system/actual/used", sysUsed.getShortName(), sysUsed.getDescription(), GraphSeries.Type.line, 0L, 100L,
                new Color(255, 102, 0, 192), new Color(255, 102, 0, 192), getType());
        sysUsedGS.setStacked(GraphSeries.StackedType.regular);
        _ram.addSeries(sysUsedGS);

        ToggleControl tc = new ToggleControl("graph_type_toggle", "", getToggleControls());
        // The selected id is "agg_" plus the aggregation key: no "type" gives "agg_none", and
        // type=1m gives "agg_1m".
        tc.setSelected("agg_" + getSelected());

        _mem_graph.addBottomControl(tc);

        // Historic views get an empty "selectors" toggle, which carries the class name.
        if(!isLive()){
            List<ButtonControl> tcs = new ArrayList<ButtonControl>();
            ToggleControl tctl = new ToggleControl("selectors", "", tcs, "select_select");
            tctl.setClassNames("graph-controls");
            _mem_graph.addBottomControl(tctl);
        }
        // Live pages refresh on a hidden timer, and historic pages get a manual refresh button
        // instead.
        if(!isLive()){
            builder.addRefreshButton();
        }else{
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }


        setPageString(builder.toJSONString());
    }


    /**
     * In both branches this returns the same value as getType(), because isLive() is true only
     * when getType() is "none".
     */
    private String getSelected() {
        if(isLive()){
            return "none";
        }else{
            return getType();
        }
    }

    /**
     * A page is live when "type" is missing or equals "none".
     */
    private boolean isLive() {
        return "none".equals(getType());
    }


    /**
     * The keys none, 5s, 1m and 1h pair with the labels Live, 1 Hour, 1 Day and 1 Week, and the
     * buttons appear in that order.
     */
    public List<ButtonControl> getToggleControls() {
        List<ButtonControl> buttonControls = new ArrayList<ButtonControl>();
        buttonControls.add(GraphHelper.buildAggButton("none", "Live"));
        buttonControls.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        buttonControls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        buttonControls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return buttonControls;
    }

    /**
     * A missing "type" defaults to "none", which is the live mode.
     */
    private String getType() {
        return parameters.get("type") == null ? "none" : parameters.get("type");
    }


    @Override protected String getPageUrlId() {
        return "mempage";
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * The field is cleared only if the service being unbound is the one held. A late unbind of an
     * old service after a new bind therefore does not wipe the new one.
     */
    protected void unbindMetroService(IMetroService service) {
        if(metroService == service){
            metroService = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The same identity check as unbindMetroService applies to this reference.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if(this.configuration == configuration){
            this.configuration = null;
        }
    }

    protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
        this.config = config;
    }

    /**
     * The same identity check applies here, comparing against the config field.
     */
    protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
        if(config == configuration){
            config = null;
        }
    }
}
