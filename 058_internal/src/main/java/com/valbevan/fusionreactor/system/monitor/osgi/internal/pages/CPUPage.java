/*
 * Builds the JSON page for the combined CPU graph as an immediate OSGi component; its three
 * mandatory services are injected through the bind and unbind methods. doCommand calls buildGraph,
 * which reads request parameters and configuration to choose scaling, average display and live or
 * aggregated mode. It then lays out buttons, a graph section and one stacked line series per CPU
 * metric found in the metro service. The type parameter drives isLive, getSelected and the series
 * type, so every part of the page uses the same aggregation mode.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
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
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.Constants;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.ISMConfig;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.SystemMonitorGraphColors;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CPUPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISMConfig config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration conf;

    public CPUPage() {
    }

    /**
     * Selects the CPU time series whose ids are the cpu path followed by system, user, nice or
     * wait; buildGraph draws one stacked line for each series the metro service returns for it.
     */
    public static final Pattern PATTERN = Pattern.compile( "/com/valbevan/fusionreactor/apm/cpu/(system|user|nice|wait)" );

    /**
     * build the default graph for the summary page
     *
     * @return the graph page JSON
     */
    public String buildGraph() {
        final PageBuilder builder = new PageBuilder( "corecpu", "CPU - Combined" );

        // Y-axis scaling starts from the graph.auto.scaling setting, or false when no
        // configuration is bound. A scaleYAxis request parameter then overrides it, so
        // scaleYAxis=false wins even when the setting is true.
        boolean setMax = false;
        if( conf != null )
            setMax = conf.getBooleanValueOrDefault( "graph.auto.scaling", false );

        final String param = parameters.get( "scaleYAxis" );
        if( param != null )
            setMax = Boolean.parseBoolean( param );
        builder.addScaleGraphMaxButton( setMax );

        // Here the displayAverage parameter is checked first, and graph.display.average is read
        // only when the parameter is absent; false is kept if neither is available.
        boolean displayAverage = false;
        final String avgParam = parameters.get( "displayAverage" );
        if( avgParam != null )
            displayAverage = Boolean.parseBoolean( avgParam );
        else if( conf != null )
            displayAverage = conf.getBooleanValueOrDefault( "graph.display.average", false );

        builder.addDisplayGraphAverageButton( displayAverage );

        builder.addSetHomePageButton();

        // if sigar is unavailable we show a warning in text
        if( !SigarServiceManager.sigarAvailable() )
            builder.addTextSection(Constants.SIGAR_UNAVAILABLE," left alert alert-warn");

        // set the js, this is used for toggling properties
        builder.addJsSource(buildBundleResourceLink("/js/commands.sysmon.js"));

        // Add the toggle button to switch between single and graph per core
        if( Boolean.valueOf( config.get( "per_core_sampler" ) ) ) {
            // Both toggle buttons are added only when per_core_sampler holds "true", ignoring case
            // as Boolean.valueOf does. Each fires changeCPUGraph, passing true for the single
            // graph and false for per-core graphs.
            ButtonControl toggle = builder.addTopButton( "_toggle_single", "Single Graph", Link.reactorCommand( "syscpu" ) );

            toggle.setEventFunction( "changeCPUGraph", "true" );
            ButtonControl toggleMulti = builder.addTopButton( "_toggle_multi", "Graph per Core", Link.reactorCommand( "syscpu" ) );

            toggleMulti.setEventFunction( "changeCPUGraph", "false" );
        }

        final GraphSection gs = builder.addGraphSection( "graph_sec", "Cores" );

        gs.setAutoScale( setMax );
        gs.setDisplayAverageGraph( displayAverage );

        gs.setShowHeader( false );

        final Graph graph = gs.addGraph( "cpuGraph", Graph.Type.normal );
        // Keeps the axis at the same 0 to 100 range that each series below is given.
        graph.setFixedMax( 100 );

        final Panel panel = new Panel( "cpuGraph" );
        graph.addPanel( panel );

        ToggleControl tc = new ToggleControl( "graph_type_toggle", "", getToggleControls() );
        // The selected id is "agg_" plus the mode: type=1m selects "agg_1m", and with no type
        // parameter it selects "agg_none".
        tc.setSelected( "agg_" + getSelected() );
        gs.addBottomControl( tc );

        if( !isLive() ) {
            tc = new ToggleControl( "selectors", "", new ArrayList<>(), "select_select" );
            tc.setClassNames( "graph-controls" );
            gs.addBottomControl( tc );
        }

        // ColorUtils makes one colour per matched series, starting from the core base colour, so
        // colours.get(i) lines up with series.get(i). When nothing matches, the loop adds no
        // series and the panel stays empty.
        List<Series<?>> series = metroService.service().getSeries( PATTERN );
        final List<Color> colours = ColorUtils.getColors( series.size(), SystemMonitorGraphColors.color( "/com/valbevan/fusionreactor/apm/cpu/core/" ) );

        for( int i = 0; i < series.size(); i++ ) {
            final Series sery = series.get( i );
            final Color color = colours.get( i );
            // The series type comes from getType, so each line is requested at the same
            // aggregation as the toggle shows. Stacking makes each series sit on top of the ones
            // added before it.
            final GraphSeries graphSeries = new GraphSeries( sery.getId(), sery.getShortName(), sery.getDescription(), GraphSeries.Type.line, 0, 100, color, color, getType() );
            graphSeries.setStacked( GraphSeries.StackedType.regular );
            panel.addSeries( graphSeries );
            graphSeries.setMax( 100 );
        }


        if( !isLive() ) {
            List<ButtonControl> controls = new ArrayList<>();
            final ToggleControl toggle = new ToggleControl( "selectors", "", controls, "select_select" );
            toggle.setClassNames( "graph-controls" );
            gs.addBottomControl( toggle );
        }

        // Live pages refresh themselves through a hidden timer at RefreshValue.One, while
        // aggregated pages get only a manual refresh button.
        if( !isLive() ) {
            builder.addRefreshButton();
        } else {
            builder.addHiddenRefreshTimer( PageBuilder.RefreshValue.One );
        }
        return builder.toJSONString();
    }

    /**
     * Get the list of toggle buttons for this graph
     *
     * @return the buttons for the toggle control
     */
    public List<ButtonControl> getToggleControls() {
        // The keys none, 5s, 1m and 1h are labelled Live, 1 Hour, 1 Day and 1 Week; isLive
        // recognises only the none key.
        final List<ButtonControl> controls = new ArrayList<ButtonControl>();
        controls.add( GraphHelper.buildAggButton( "none", "Live" ) );
        controls.add( GraphHelper.buildAggButton( "5s", "1 Hour" ) );
        controls.add( GraphHelper.buildAggButton( "1m", "1 Day" ) );
        controls.add( GraphHelper.buildAggButton( "1h", "1 Week" ) );
        return controls;
    }

    /**
     * is the graph type live
     *
     * @return true for none type, false otherwise
     */
    private boolean isLive() {
        return "none".equals( getType() );
    }

    /**
     * Get the graph type
     *
     * @return the type
     */
    private String getType() {
        // A missing type parameter means live mode. Any other string, including one the toggle
        // does not offer, passes through unchanged as the series type.
        return parameters.get( "type" ) == null ? "none" : parameters.get( "type" );
    }

    /**
     * Get the final selected interval
     *
     * @return if the graph is live then return none otherwise return the graph type
     */
    private String getSelected() {
        if( isLive() )
            return "none";
        return getType();
    }

    @Override protected void doCommand() throws Exception {
        // Each command rebuilds the whole page JSON from the current parameters and stores it
        // through setPageString.
        setPageString( buildGraph() );
    }

    @Override protected String getPageUrlId() {
        return "syscpu";
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // bound before the old one is unbound stays in place.
        if( metroService == service )
            metroService = null;
    }

    /**
     * bind the {@link ISMConfig}
     *
     * @param config the service to bind
     *
     * @see ISMConfig
     */
    protected void bindConfig(ISMConfig config) {
        this.config = config;
    }

    /**
     * unbind the {@link ISMConfig}
     *
     * @param config the service to unbind
     *
     * @see ISMConfig
     */
    protected void unbindConfig(ISMConfig config) {
        // Same identity check as unbindMetroService, so a newer binding is kept.
        if( this.config == config )
            this.config = null;
    }

    /**
     * bind the {@link IConfiguration}
     *
     * @param conf the service to bind
     *
     * @see IConfiguration
     */
    protected void bindConf(IConfiguration conf) {
        this.conf = conf;
    }

    /**
     * unbind the {@link IConfiguration}
     *
     * @param configuration the service to unbind
     *
     * @see IConfiguration
     */
    protected void unbindConf(IConfiguration configuration) {
        // Same identity check, so clearing an older configuration never drops a newer one.
        if( conf == configuration )
            conf = null;
    }
}
