/*
 * Builds the Network IO page: one graph showing bytes sent and received for a single network
 * interface, or for the "total" series. The interface comes from the "name" request parameter. It
 * is kept only if a matching "trans" series exists in the metro service, and otherwise falls back
 * to "total". A select field in the top controls lists interfaces derived from the metro series
 * ids. Auto-scaling, average display, the time-range toggle and the refresh handling follow the
 * same rules as the RAM page. The finished JSON string is passed to setPageString.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.Constants;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.SystemMonitorGraphColors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class NetworkPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    @Override protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Network IO");

        boolean setMax = false;
        if(config != null){
            setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }

        // if its on the command override the config
        String param = parameters.get("scaleYAxis");
        // A request value overrides the config default, and only "true" in any case parses as
        // true.
        if(param != null){
            setMax = Boolean.parseBoolean(param);
        }
        builder.addScaleGraphMaxButton(setMax);

        // set the average from config and override with command value
        boolean displayAverage = false;
        String avgParam = parameters.get("displayAverage");
        // The request parameter is read first, and the config is consulted only when it is absent.
        if(avgParam != null){
            displayAverage = Boolean.parseBoolean(avgParam);
        }else if(config != null){
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }
        builder.addDisplayGraphAverageButton(displayAverage);

        builder.addSetHomePageButton();
        builder.addJsSource(buildBundleResourceLink("/js/commands.sysmon.js"));

        if(!SigarServiceManager.sigarAvailable()) {
            builder.addTextSection(Constants.SIGAR_UNAVAILABLE, " left alert alert-warn");
        }

        // The section, graph and panel ids are the same strings that the RAM page uses.
        GraphSection networkIOGraph = builder.addGraphSection("_mem_graph", "");
        networkIOGraph.setAutoScale(setMax);
        networkIOGraph.setDisplayAverageGraph(displayAverage);
        networkIOGraph.setShowHeader(false);

        final Graph netGraph = networkIOGraph.addGraph("graph1", Graph.Type.normal);

        final Panel netPanel = new Panel("_ram");
        netGraph.addPanel(netPanel);

        // The name is looked up and validated once here for the series. buildSelectorControl calls
        // getSelectedName again, which repeats the metro lookup.
        String selectedName = getSelectedName();

        addSeries(selectedName, netPanel);

        ToggleControl tc = new ToggleControl("graph_type_toggle", "", getToggleControls());
        // This builds "agg_" plus the aggregation key, for example "agg_none" when live.
        tc.setSelected("agg_" + getSelected());

        networkIOGraph.addBottomControl(tc);
        if(!isLive()){
            List<ButtonControl> tcs = new ArrayList<ButtonControl>();
            ToggleControl tctl = new ToggleControl("selectors", "", tcs, "select_select");
            tctl.setClassNames("graph-controls");
            networkIOGraph.addBottomControl(tctl);
        }
        builder.addTopControl(buildSelectorControl());
        // Label and tooltip formatters are passed by function name, as strings.
        netPanel.setyAxisLabelFormatter("byteTransformLabel");
        netGraph.setToolTipFormatter("byteTransformTooltip");

        if(!isLive()){
            builder.addRefreshButton();
        }else{
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }
        setPageString(builder.toJSONString());
    }

    private IControl buildSelectorControl() {

        // The options come from getSelectorValues and the preselected value is the validated name.
        // A change fires the "updateGraphPage" event function.
        IControl selectFlavour =
            new SelectField("flavour_selector", "", getSelectorValues(), getSelectedName());
        selectFlavour.setEventFunction("updateGraphPage");
        return selectFlavour;
    }

    private void addSeries(String selectedName, Panel netPanel) {

        // The labels come from each series' own short name.
        Series<?> sentSeries = metroService.service().getSeries("/com/valbevan/fusionreactor/network/trans/" + selectedName);
        // Both lookups append the same name. validateName checked only the "trans" path, not this
        // "received" one.
        Series<?> receivedSeries = metroService.service().getSeries("/com/valbevan/fusionreactor/network/received/" + selectedName);

        // The colour is looked up by series id, not fixed in this class, and the same colour is
        // used for both colour arguments.
        Color sentColor = SystemMonitorGraphColors.color(sentSeries.getId());
        final GraphSeries sentGS =
            new GraphSeries(sentSeries.getId(), sentSeries.getShortName(), sentSeries.getDescription(), GraphSeries.Type.line, 0L, 100L,
                sentColor, sentColor, getType());
        netPanel.addSeries(sentGS);


        Color receivedColor = SystemMonitorGraphColors.color(receivedSeries.getId());
        final GraphSeries receivedGS =
            new GraphSeries(receivedSeries.getId(), receivedSeries.getShortName(), receivedSeries.getDescription(), GraphSeries.Type.line, 0L, 100L,
                receivedColor, receivedColor, getType());
        netPanel.addSeries(receivedGS);
    }

    private String getSelectedName() {

        // A missing "name" defaults to "total". For example, name=eth0 is kept if
        // /network/trans/eth0 exists, and name=foo with no such series becomes "total".
        String name = parameters.get("name") == null ? "total" : String.valueOf((Object)parameters.get("name"));

        return validateName(name);
    }

    private String validateName(String name) {
        Series<?> series = metroService.service().getSeries("/com/valbevan/fusionreactor/network/trans/" + name);

        // A null series is the only reason a name is replaced.
        if(series == null){
            return "total";
        }
        return name;
    }


    private String getSelected() {
        if(isLive()){
            return "none";
        }else{
            return getType();
        }
    }

    private boolean isLive() {
        return "none".equals(getType());
    }


    public List<ButtonControl> getToggleControls() {
        List<ButtonControl> buttonControls = new ArrayList<ButtonControl>();
        buttonControls.add(GraphHelper.buildAggButton("none", "Live"));
        buttonControls.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        buttonControls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        buttonControls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return buttonControls;
    }


    public Map getSelectorValues() {
        // The negative lookahead rejects ids whose remainder after "/trans/" contains "/total"
        // with at least one character before it, such as ".../trans/eth0/total". The id
        // ".../trans/total" itself still fits the pattern.
        List<Series<?>> series = metroService.service().getSeries(Pattern.compile("/com/valbevan/fusionreactor/network/trans/(?!.+/total).*"));
        Map<String, String> map = new HashMap<String, String>();
        // HashMap keeps no order, so entries are not stored in series order.
        for(Series<?> sery : series){
            String shortName = sery.getShortName();
            // The key is the id with the "trans" prefix removed, which is the same value the
            // "name" parameter carries.
            String id = sery.getId().substring("/com/valbevan/fusionreactor/network/trans/".length());
            // The label stops one character before the first hyphen. For example, "eth0 - Sent"
            // has its hyphen at index 5, giving substring(0, 4) = "eth0".
            map.put(id, shortName.substring(0, shortName.indexOf('-') - 1));
        }
        return map;
    }

    private String getType() {
        // A missing "type" means "none", that is, live.
        return parameters.get("type") == null ? "none" : parameters.get("type");
    }


    @Override protected String getPageUrlId() {
        return "netPage";
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // The field is cleared only when the same instance is unbound, so a newer binding survives
        // a late unbind.
        if(metroService == service){
            metroService = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration configuration) {
        // The same identity check applies to the config reference.
        if(config == configuration){
            config = null;
        }
    }
}
