/*
 * Builds the Disk IO page, an immediate OSGi component that plots read and write activity for one
 * disk chosen by the name request parameter. doCommand resolves the scaling and average flags from
 * parameters and configuration, then checks the disk name against the metro service and adds the
 * matching read and write series. Around the graph it places an aggregation toggle, a disk
 * selector and a Disk Usage button. The type parameter picks live or aggregated mode for both the
 * series and the refresh behaviour. The metro and configuration services arrive through the bind
 * methods.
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
public class DiskPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    /**
     * Create an instance for the page
     */
    public DiskPage() {

    }

    @Override protected void doCommand() throws Exception {
        // The configuration value comes first, and a scaleYAxis parameter overrides it when
        // present.
        boolean setMax = false;
        if( config != null )
            setMax = config.getBooleanValueOrDefault( "graph.auto.scaling", false );

        final String param = parameters.get( "scaleYAxis" );
        if( param != null )
            setMax = Boolean.parseBoolean( param );
        boolean displayAverage = false;
        final String avgParam = parameters.get( "displayAverage" );
        // For averages the parameter is consulted first and graph.display.average only when the
        // parameter is missing; with neither, false is kept.
        if( avgParam != null )
            displayAverage = Boolean.parseBoolean( avgParam );
        else if( config != null )
            displayAverage = config.getBooleanValueOrDefault( "graph.display.average", false );

        final PageBuilder builder = new PageBuilder( getPageUrlId(), "Disk IO" );

        builder.addScaleGraphMaxButton( setMax );

        builder.addDisplayGraphAverageButton( displayAverage );

        builder.addSetHomePageButton();
        builder.addJsSource(buildBundleResourceLink("/js/commands.sysmon.js"));

        final GraphSection diskIOGraph = builder.addGraphSection( "_mem_graph", "" );

        diskIOGraph.setAutoScale( setMax );
        diskIOGraph.setDisplayAverageGraph( displayAverage );
        diskIOGraph.setShowHeader( false );
        final Graph graph = diskIOGraph.addGraph( "graph1", Graph.Type.normal );
        final Panel panel = new Panel( "_ram" );
        graph.addPanel( panel );

        // Resolved here for the series; buildSelectorControl resolves it again to preselect the
        // current disk.
        final String selectedName = getSelectedName();

        addSeries( selectedName, panel );

        final ToggleControl tc = new ToggleControl( "graph_type_toggle", "", getToggleControls() );
        tc.setSelected( "agg_" + getSelected() );

        diskIOGraph.addBottomControl( tc );

        builder.addTopControl( buildSelectorControl() );

        // The button has an empty link, so the click acts only through the switchDisk event
        // function with argument diskUsage.
        ButtonControl usage = builder.addTopButton( "usage", "Disk Usage", "" );
        usage.setEventFunction( "switchDisk", "diskUsage" );

        // Axis labels and tooltips go through the named byte formatters instead of plain numbers.
        panel.setyAxisLabelFormatter( "byteTransformLabel" );
        graph.setToolTipFormatter( "byteTransformTooltip" );

        if( !isLive() ) {
            final List<ButtonControl> controls = new ArrayList<ButtonControl>();
            final ToggleControl toggle = new ToggleControl( "selectors", "", controls, "select_select" );
            toggle.setClassNames( "graph-controls" );
            diskIOGraph.addBottomControl( toggle );
        }

        // Live pages poll with a hidden one-step timer; aggregated pages show a manual refresh
        // button instead.
        if( !isLive() ) {
            builder.addRefreshButton();
        } else {
            builder.addHiddenRefreshTimer( PageBuilder.RefreshValue.One );
        }

        setPageString( builder.toJSONString() );
    }

    private IControl buildSelectorControl() {
        // Lists getSelectorValues, preselects the checked name, and fires updateGraphPage when the
        // choice changes.
        final IControl selectFlavour = new SelectField( "flavour_selector", "", getSelectorValues(), getSelectedName() );
        selectFlavour.setEventFunction( "updateGraphPage" );
        return selectFlavour;
    }

    private void addSeries(String selectedName, Panel panel) {
        // Both series are found by appending the disk name to the read and write paths, so name
        // sda gives the read path ending in /sda. validateName checks only the read path, so the
        // write series is expected to exist for the same name.
        final Series readSeries = metroService.service().getSeries( "/com/valbevan/fusionreactor/disk/io/read/" + selectedName );
        final Series writeSeries = metroService.service().getSeries( "/com/valbevan/fusionreactor/disk/io/write/" + selectedName );

        Color color = SystemMonitorGraphColors.color( readSeries.getId() );
        GraphSeries graphSeries = new GraphSeries( readSeries.getId(), readSeries.getShortName(), readSeries.getDescription(), GraphSeries.Type.line, 0, 100, color, color, getType() );
        panel.addSeries( graphSeries );

        color = SystemMonitorGraphColors.color( writeSeries.getId() );
        graphSeries = new GraphSeries( writeSeries.getId(), writeSeries.getShortName(), readSeries.getDescription(), GraphSeries.Type.line, 0, 100, color, color, getType() );
        panel.addSeries( graphSeries );

    }

    private String getSelectedName() {
        // A missing name parameter means the total series; any name that is supplied goes through
        // validateName.
        String name = parameters.get( "name" ) == null ? "total" : String.valueOf( (Object) parameters.get( "name" ) );
        return validateName( name );
    }

    private String validateName(String name) {
        // Falls back to total when no read series exists under the name, so an unknown name=foo
        // still draws the total graph.
        Series readSeries = metroService.service().getSeries( "/com/valbevan/fusionreactor/disk/io/read/" + name );
        if( readSeries == null )
            return "total";
        return name;
    }

    private String getSelected() {
        if( isLive() )
            return "none";
        return getType();
    }

    private boolean isLive() {
        return "none".equals( getType() );
    }

    public List<ButtonControl> getToggleControls() {
        final List<ButtonControl> controls = new ArrayList<ButtonControl>();
        controls.add( GraphHelper.buildAggButton( "none", "Live" ) );
        controls.add( GraphHelper.buildAggButton( "5s", "1 Hour" ) );
        controls.add( GraphHelper.buildAggButton( "1m", "1 Day" ) );
        controls.add( GraphHelper.buildAggButton( "1h", "1 Week" ) );
        return controls;
    }

    /**
     * Get the potential selector values.
     *
     * @return the selectable field values map
     */
    public Map getSelectorValues() {
        // Keys are the id suffix after the usage path, and values are labels cut from the short
        // name. For "C: - Disk" the hyphen is at index 3, so substring(0, 2) gives "C:". The
        // hyphen must sit at index 1 or later, otherwise the end index is negative and substring
        // throws StringIndexOutOfBoundsException. A HashMap keeps no fixed order.
        final List<Series<?>> series = metroService.service().getSeries( Pattern.compile( "/com/valbevan/fusionreactor/disk/io/usage/.*" ) );
        final Map<String, String> values = new HashMap<String, String>();
        for( final Series sery : series ) {
            final String shortName = sery.getShortName();
            final String id = sery.getId().substring( "/com/valbevan/fusionreactor/disk/io/usage/".length() );
            values.put( id, shortName.substring( 0, shortName.indexOf( "-" ) - 1 ).trim() );
        }
        return values;
    }

    private String getType() {
        // A missing type means live mode ("none"); other values pass through as the aggregation
        // for the series.
        return parameters.get( "type" ) == null ? "none" : parameters.get( "type" );
    }

    @Override protected String getPageUrlId() {
        return "diskio";
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * Clears the field only if the departing service is the one held, so a newer binding survives.
     */
    protected void unbindMetroService(IMetroService service) {
        if( metroService == service )
            metroService = null;
    }

    /**
     * bind the {@link IConfiguration}
     *
     * @param config the service to bind
     *
     * @see IConfiguration
     */
    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    /**
     * unbind the {@link IConfiguration}
     *
     * @param configuration the service to unbind
     *
     * @see IConfiguration
     */
    protected void unbindConfig(IConfiguration configuration) {
        // Same identity check, so a newer configuration bound first is not lost.
        if( config == configuration )
            config = null;
    }
}
