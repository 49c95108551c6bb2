/*
 * Publishes the profiler as an OSGi plugin service. It adds a Profiler section to the navigation
 * table of contents, shows profiler and CPU sampler settings as form fields, and writes submitted
 * form values back into the two configuration services. The six mandatory references are set
 * through the bind and unbind methods, and activate only records the bundle symbolic name that the
 * Settings link carries. Settings travel as strings keyed by ids shared by the two form methods:
 * -1 in the config shows as an empty field, and filter lists are stored comma-separated but edited
 * one per line. Deactivation stops the engine, destroys the history and strips the profile context
 * from transactions the transit visits.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextAreaField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Manages the lifecycle of the active profile engine.
 * <p>
 * This is also responsible for adding the UX elements to the ToC and for offering
 * a configuration interface.
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
@Service({IUxTocContributor.class, IPlugin.class, IPluginService.class})
public class ProfileSamplerComponent implements IUxTocContributor, IPlugin, IPluginService {

    // Each reference is mandatory and unary, so Declarative Services activates the component only
    // once one instance of each service is bound. By the Felix naming convention the services
    // arrive through the matching bindX and unbindX methods below.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IProfileSamplerConfig config;
    // Holds the CPU sampler's filters, snapshot history limit and UI row limit, which are read and
    // written beside the profiler settings.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected ICpuSamplerConfig cpuSamplerConfig;

    // Used only to report a failure while building the settings form.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected LogService log;

    // Needed during deactivation, when the profile context is stripped from the transactions the
    // transit visits.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected ITransit transit;

    // Stopped first during deactivation.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IProfileEngine engine;

    // Destroyed during deactivation, after the engine has been stopped.
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IProfileHistory history;

    // Serves as the id of the root ToC section and is passed to every ToC link, so all of the
    // plugin's pages hang off this one section.
    public static final String TOC_ID = "profiler";

    // Starts empty and is filled in by activate. If the ToC were built before activation, the
    // Settings link would carry an empty id.
    private String symbolicName = "";

    /*
     * Configuration element keys.
     */
    private static final String PROFILE_SLOW_TXN = "profile.slow.txn";
    // Each key is used twice: as the id of a form field in getUxPluginConfigurationElements and as
    // the map key read back in configure. A rename must change both uses together.
    private static final String PROFILE_MIN_SAMPLES = "profile.min.samples";
    private static final String PROFILE_MIN_TXN_DURATION = "profile.min.txn.duration";
    private static final String PROFILE_SAMPLE_RATE = "profile.sample.rate";
    private static final String PROFILE_MAX_DURATION_THREAD = "profile.sample.max.duration.thread";
    private static final String PROFILE_MAX_DURATION_TXN = "profile.sample.max.duration.txn";
    private static final String PROFILE_FILTER = "profile.filter";

    /**
     * Start point of the component, this records the bundle's symbolic name used by the settings link
     * @param componentContext OSGi provided context of the registration
     */
    @Activate
    protected void activate(ComponentContext componentContext) {
        // The symbolic name later becomes the id parameter of the Settings page link, so the
        // platform can find this plugin's configuration form.
        symbolicName = componentContext.getBundleContext().getBundle().getSymbolicName();
    }

    /**
     * End point of the component, this executes the code required to stop the component
     * @param componentContext OSGi provided context of the registration
     */
    @Deactivate
    protected void deactivate(ComponentContext componentContext) {
        // Teardown runs in a fixed order: the engine stops, then the stored history is destroyed,
        // then the per-transaction contexts are removed.
        engine.stop();
        history.destroy();
        removeProfileContextFromTransactions();
    }

    /**
     * Removes the profile sampler context from all the transactions known to the transit.
     */
    protected void removeProfileContextFromTransactions() {
        // Runs a transit query whose visitor is used only for its side effect. The first and third
        // arguments are null, and the short value is passed through as it stands.
        transit.query( null, (short) 7, null, new IVisitorCustomizer() {
            @Override
            public boolean allow(BaseTransaction txn) {
                // The context is removed by its fully qualified name string, so this string must
                // match the key under which the context was attached to the transaction.
                txn.removeContext( "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext" );
                // Returns false for every transaction after the removal, so the visitor hands
                // nothing back to the query.
                return false;
            }
        } );
    }

    /**
     * Returns the table of contents elements contributed by this plugin.
     *
     * @return a list containing zero or more {@link com.valbevan.fusionreactor.capi.ux.toc.TOCElement}
     * elements.
     */
    public List<TOCElement> getTocContributions() {
        // The returned list ends up holding only the root section. All five pages are added as
        // children of that root, not as top-level elements.
        List<TOCElement> elements = new ArrayList<TOCElement>();
        /*
         * The root of the profiler ToC elements
         */
        TOCSection root = new TOCSection( "Profiler", TOC_ID );
        root.setPositionOrdinal( 1 );
        root.setPositionName( "resources" );
        root.setIcon( "profiler" );
        // Root visibility is decided by a composite authority. Only the Settings item below adds
        // an administrator requirement of its own.
        root.setVisibilityAuthority( new IVisibilityAuthority.CompositeAuthority() );
        elements.add( root );

        /*
         * ToC items for the active profiles page and profile history page
         */
        TOCItem profiling = new TOCItem( "Active Profiling", false, Link.reactorTocCommand( "profileActive", TOC_ID ), false );
        // The History link adds an extra "&list" parameter, which the Active Profiling link does
        // not have.
        TOCItem profiledThreads = new TOCItem( "Profile History", false, Link.reactorTocCommand( "profileThread", "&list", TOC_ID ), false );
        root.add( profiling );
        root.add( profiledThreads );

        /*
         * ToC items for the CPU sampling page and CPU profile snapshot page
         */
        TOCItem cpuSampler = new TOCItem( "CPU Sampler", false, Link.reactorTocCommand( "cpuSampling", TOC_ID ), false );
        TOCItem cpuSamplerSnapshots = new TOCItem( "CPU Snapshots", false, Link.reactorTocCommand( "cpuSamplerSnapshots", TOC_ID ), false );
        root.add( cpuSampler );
        root.add( cpuSamplerSnapshots );

        /*
         * ToC items for the settings page which is only accessible to admin users
         */
        TOCItem settings = new TOCItem( "Settings", "plugin.cfg", false, Link.reactorTocCommand( "pluginConfig", "&id=" + symbolicName, TOC_ID ), false );
        // Limits the Settings entry to users with at least the administrator role, while the other
        // four items follow the root's visibility.
        settings.setVisibilityAuthority( new IVisibilityAuthority.AdministratorRoleMinimum() );
        root.add( settings );
        return elements;
    }

    /**
     * Initialize this plugin with the IPluginPlatform provided here. Nothing is done here.
     *
     * @param platform the IPluginPlatform to use.
     */
    public void init(IPluginPlatform platform) {

    }

    // Returning true makes the platform offer the form built by getUxPluginConfigurationElements
    // and send the submitted values to configure.
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Builds the options the user should be able to configure in this plugin.
     *
     * @return a list of UxPluginConfigurationElements that should be shown to the user, or null on failure.
     */
    public List getUxPluginConfigurationElements() {
        // The whole form is built inside one try block. Any exception from a config getter or a
        // field constructor is logged, and null is returned in place of a partial list.
        try {
            List<UxPluginConfigurationElement> elements = new ArrayList<UxPluginConfigurationElement>();
            elements.add( new ConfigurationSectionHeaderElement( "Profiler", "Profiler Settings" ) );

            boolean configEnabled = config.isProfileSlowTransactions();
            long profileMinSamples = config.getProfileMinSamples();
            long profileSampleRate = config.getProfileSampleRate();
            long profileMinTxnDuration = config.getProfileMinTxnDuration();
            long profileMaxDurationForThread = config.getProfileMaxDurationForThread();
            long profileMaxDurationForTxn = config.getProfileMaxDurationForTxn();

            NumberField profileSampleRateUx = new NumberField( PROFILE_SAMPLE_RATE, "Profiler Sample Rate", String.valueOf( profileSampleRate ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            // The 200 ms default mentioned here is the same value configure stores when this field
            // is left blank.
            profileSampleRateUx.setInfo( "This defines how often the sampler runs (time in milliseconds).  Default is to run every 200ms after the last sample completed." );
            profileSampleRateUx.addKnownValidation( IControl.Validation.isPositiveInteger );
            profileSampleRateUx.addKnownValidation( IControl.Validation.isRequired );
            profileSampleRateUx.setSpecial( "ms" );
            elements.add( new UxIFieldElement( profileSampleRateUx ) );

            elements.add( new BooleanConfigurationElement( "Profile Slow Transactions", PROFILE_SLOW_TXN, "Enables or Disables the automatic sampling of slow transactions.", configEnabled, "Enabled", "Disabled" ) );

            // This field has no isNotZero check, unlike the maximum-duration fields, so 0 is a
            // valid entry. The value is shown as it is, with no -1 to blank mapping.
            NumberField profileMinTxnDurationUX = new NumberField( PROFILE_MIN_TXN_DURATION, "Minimum Transaction Time", String.valueOf( profileMinTxnDuration ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            profileMinTxnDurationUX.setInfo( "The minimum duration a transaction should be running for before the sampler automatically starts to sample it (time in milliseconds, 0 or empty means profile all transactions.)." );
            profileMinTxnDurationUX.addKnownValidation( IControl.Validation.isPositiveInteger );
            profileMinTxnDurationUX.setSpecial( "ms" );
            elements.add( new UxIFieldElement( profileMinTxnDurationUX ) );

            // A stored -1 means no limit and is shown as an empty field. configure turns an empty
            // field back into -1, so the sentinel survives a save. Example: a config value of -1
            // renders as "", and a user entry of 5000 is stored as 5000.
            NumberField profileMaxDurationTxnUx = new NumberField( PROFILE_MAX_DURATION_TXN, "Maximum Profile Duration For A Transaction", (profileMaxDurationForTxn == -1) ? "" : String.valueOf( profileMaxDurationForTxn ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            profileMaxDurationTxnUx.setInfo( "The maximum duration that a single profile operation will continue before it stops when profiling a transaction. (time in milliseconds, leave empty for no limit)" );
            profileMaxDurationTxnUx.addKnownValidation( IControl.Validation.isPositiveInteger );
            // Rejecting zero leaves the empty field, stored as -1, as the only way to express no
            // limit.
            profileMaxDurationTxnUx.addKnownValidation( IControl.Validation.isNotZero );
            profileMaxDurationTxnUx.setSpecial( "ms" );
            elements.add( new UxIFieldElement( profileMaxDurationTxnUx ) );

            NumberField profileMaxDurationThreadUx = new NumberField( PROFILE_MAX_DURATION_THREAD, "Maximum Profile Duration For A Thread", (profileMaxDurationForThread == -1) ? "" : String.valueOf( profileMaxDurationForThread ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            profileMaxDurationThreadUx.setInfo( "The maximum duration that a single profile operation will continue before it stops when profiling a thread. (time in milliseconds, leave empty for no limit)" );
            profileMaxDurationThreadUx.addKnownValidation( IControl.Validation.isPositiveInteger );
            profileMaxDurationThreadUx.addKnownValidation( IControl.Validation.isNotZero );
            profileMaxDurationThreadUx.setSpecial( "ms" );
            elements.add( new UxIFieldElement( profileMaxDurationThreadUx ) );

            String filters = config.getFilters();
            // The stored comma-separated list is shown one entry per line. Example:
            // "java.lang,java.util" becomes "java.lang" and "java.util" on separate lines.
            TextAreaField filterTextArea = new TextAreaField( PROFILE_FILTER, "Exclude Packages", encodeFilters( filters ), "A comma or newline separated list of packages to exclude from the profile UI.<br>E.g.<br>java.lang<br>java.util" );
            filterTextArea.setPlaceHolder( "" );
            elements.add( new UxIFieldElement( filterTextArea ) );

            // Uses the same -1 to empty mapping as the duration fields, so a blank field means no
            // minimum sample count.
            NumberField profileMinSamplesUx = new NumberField( PROFILE_MIN_SAMPLES, "Minimum Samples For A Profile To Be Stored", (profileMinSamples == -1) ? "" : String.valueOf( profileMinSamples ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            profileMinSamplesUx.setInfo( "Configure the minimum number of samples which need to have occurred for the profile results to be stored. Leave blank to store profiles" );
            profileMinSamplesUx.addKnownValidation( IControl.Validation.isPositiveInteger );
            profileMinSamplesUx.addKnownValidation( IControl.Validation.isNotZero );
            profileMinSamplesUx.setSpecial( "samples" );
            elements.add( new UxIFieldElement( profileMinSamplesUx ) );

            /*
             * The CPU sampler configuration elements
             */
            elements.add( new ConfigurationSectionHeaderElement( "CPU Sampler", "CPU Sampler Settings" ) );

            String cpuFilters = cpuSamplerConfig.getFilters();
            int historySize = cpuSamplerConfig.getMaxHistorySize();
            int rowLimit = cpuSamplerConfig.getUIRowLimit();

            // The literal ids "sampler.max.history", "sampler.ui.row.limit" and "sampler.filters"
            // must match the keys that configure reads back.
            NumberField maxHistorySize = new NumberField( "sampler.max.history", "Maximum Snapshot History", String.valueOf( historySize ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            maxHistorySize.setInfo( "Older snapshots will be automatically removed once the snapshots on the CPU Snapshots page reaches this limit." );
            maxHistorySize.addKnownValidation( IControl.Validation.isPositiveInteger );
            maxHistorySize.addKnownValidation( IControl.Validation.isRequired );
            elements.add( new UxIFieldElement( maxHistorySize ) );

            NumberField uiRowLimit = new NumberField( "sampler.ui.row.limit", "UI Row Limit", String.valueOf( rowLimit ), NumberField.NumberFieldType.POSITIVE_INTEGER );
            uiRowLimit.setInfo( "The maximum number of rows rendered per thread. Any threads after this limit will be clipped from the view." );
            uiRowLimit.addKnownValidation( IControl.Validation.isPositiveInteger );
            uiRowLimit.addKnownValidation( IControl.Validation.isRequired );
            elements.add( new UxIFieldElement( uiRowLimit ) );

            TextAreaField cpuFilterTextArea = new TextAreaField( "sampler.filters", "Exclude Thread Names", encodeFilters( cpuFilters ), "A comma or newline separated list of thread names to exclude from the samples.<br>E.g.<br>\"FusionReactor\" will remove all exclude any FusionReactor threads from the sample." );
            cpuFilterTextArea.setPlaceHolder( "" );
            elements.add( new UxIFieldElement( cpuFilterTextArea ) );

            return elements;
        } catch ( Exception e ) {
            // On failure the error is logged and null is returned. Callers of this method must
            // handle a null list.
            log.log( LogService.LOG_ERROR, "Failed to update configuration", e );
            return null;
        }
    }

    /**
     * Applies the configuration values the user has set from the list of UxPluginConfigurationElements
     * returned by getUxPluginConfigurationElements().
     *
     * @param configuredElements the raw values for each of the elements that were configured, keyed by element id.
     * @return an empty list of responses.
     */
    public List configure(Map configuredElements) {
        /*
         * Setup profiler configuration details
         */
        String enabledString = (String) configuredElements.get( PROFILE_SLOW_TXN );
        // Boolean.valueOf treats any string other than a case-insensitive "true", including null,
        // as false.
        config.setProfileSlowTransactions( Boolean.valueOf( enabledString ) );
        String profileMinSamples = (String) configuredElements.get( PROFILE_MIN_SAMPLES );
        // Each profiler value is cast straight to String and checked with isEmpty, so every
        // profiler key is expected in the map. A blank value then picks a per-field default.
        if ( !profileMinSamples.isEmpty() ) {
            config.setProfileMinSamples( Long.parseLong( profileMinSamples ) );
        } else {
            // -1 is the sentinel that getUxPluginConfigurationElements shows as an empty field.
            config.setProfileMinSamples( -1 );
        }
        String profileMinTxnDuration = (String) configuredElements.get( PROFILE_MIN_TXN_DURATION );
        if ( profileMinTxnDuration.isEmpty() ) {
            // A blank minimum duration is stored as 0, not -1, matching the field help that 0 or
            // empty means every transaction is profiled.
            config.setProfileMinTxnDuration( 0 );
        } else {
            config.setProfileMinTxnDuration( Long.parseLong( profileMinTxnDuration ) );
        }
        String profileSampleRate = (String) configuredElements.get( PROFILE_SAMPLE_RATE );
        if ( profileSampleRate.isEmpty() ) {
            // A blank sample rate falls back to 200 ms, the default named in the field's help
            // text.
            config.setProfileSampleRate( 200 );
        } else {
            config.setProfileSampleRate( Long.parseLong( profileSampleRate ) );
        }
        String profileMaxDurationForThread = (String) configuredElements.get( PROFILE_MAX_DURATION_THREAD );
        if ( !profileMaxDurationForThread.isEmpty() ) {
            config.setProfileMaxDurationForThread( Long.parseLong( profileMaxDurationForThread ) );
        } else {
            config.setProfileMaxDurationForThread( -1 );
        }
        String profileMaxDurationForTxn = (String) configuredElements.get( PROFILE_MAX_DURATION_TXN );
        if ( !profileMaxDurationForTxn.isEmpty() ) {
            config.setProfileMaxDurationForTxn( Long.parseLong( profileMaxDurationForTxn ) );
        } else {
            config.setProfileMaxDurationForTxn( -1 );
        }
        String profileFilter = (String) configuredElements.get( PROFILE_FILTER );
        // Normalizes whatever the user typed into one comma-separated list before storing it.
        config.setFilters( decodeFilters( profileFilter ) );

        /*
         * Setup CPU sampler configuration details
         */
        String uiRowLimit = configuredElements.get( "sampler.ui.row.limit" ).toString();
        if ( !uiRowLimit.isEmpty() ) {
            cpuSamplerConfig.setUIRowLimit( Integer.valueOf( uiRowLimit ) );
        }

        String sampleHistory = configuredElements.get( "sampler.max.history" ).toString();
        if ( !sampleHistory.isEmpty() ) {
            cpuSamplerConfig.setMaxHistorySize( Integer.valueOf( sampleHistory ) );
        }

        String filter = configuredElements.get( "sampler.filters" ).toString();
        // The thread-name filters are always written, so clearing the text area stores an empty
        // filter list.
        cpuSamplerConfig.setFilters( decodeFilters( filter ) );


        // No per-field responses are produced, so the caller always gets an empty list back.
        return new ArrayList<UxPluginConfigurationResponse>();
    }

    /**
     * Returns the IPlugin that provides this plugin's service.
     *
     * @return this instance, as it is both IPlugin and IPluginService.
     */
    public IPlugin getPlugin() {
        // One instance serves as both the plugin and the plugin service, so it returns itself.
        return this;
    }


    // Splits user input on newlines and commas, trims each piece, drops empty pieces and joins the
    // rest with single commas. Trimming also removes a trailing carriage return left by CRLF
    // input. Example: "java.lang\n java.util,,\r\n" gives "java.lang,java.util", and input made
    // only of separators gives "".
    private static String decodeFilters(String fromUser) {
        StringBuilder result = new StringBuilder();
        String[] values = fromUser.split( "\n|," );
        for ( String value : values ) {
            String trimmed = value.trim();
            if ( !trimmed.isEmpty() ) {
                // A comma is added only before each entry after the first, so the result never
                // starts with a separator or holds an empty item.
                if ( result.length() != 0 ) {
                    result.append( ',' );
                }
                if ( trimmed.endsWith( "," ) ) {
                    result.append( trimmed.substring( trimmed.length() - 1 ) );
                } else {
                    result.append( trimmed );
                }
            }
        }
        return result.toString();
    }

    private static String encodeFilters(String fromConfig) {
        // Reverses the stored form for display by turning each comma into a newline. Together with
        // decodeFilters, a round trip gives back the same list.
        return fromConfig.replace( ',', '\n' );
    }

    protected void bindConfig(IProfileSamplerConfig config) {
        // Called by Declarative Services when the profiler configuration service is bound, and it
        // replaces any earlier instance.
        this.config = config;
    }

    protected void unbindConfig(IProfileSamplerConfig config) {
        // Clears the field only if the departing service is the one held. If a replacement was
        // bound before the old one was unbound, the replacement is kept. The other unbind methods
        // follow the same rule.
        if ( this.config == config ) {
            this.config = null;
        }
    }

    protected void bindCpuSamplerConfig(ICpuSamplerConfig cpuSamplerConfig) {
        // Stores the CPU sampler configuration that the form methods read and write.
        this.cpuSamplerConfig = cpuSamplerConfig;
    }

    protected void unbindCpuSamplerConfig(ICpuSamplerConfig config) {
        // Compares by identity, so an unbind for a service that has already been replaced does
        // nothing.
        if ( this.cpuSamplerConfig == config ) {
            this.cpuSamplerConfig = null;
        }
    }

    protected void bindLog(LogService log) {
        // Stores the log service used when building the form fails.
        this.log = log;
    }

    protected void unbindLog(LogService service) {
        // The identity check keeps a newer log service that was bound before this unbind.
        if ( log == service ) {
            this.log = null;
        }
    }

    protected void bindTransit(ITransit transit) {
        // Stores the transit queried during deactivation.
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        // Clears the field only when the same transit instance is leaving.
        if ( this.transit == transit ) {
            this.transit = null;
        }
    }

    protected void bindEngine(IProfileEngine engine) {
        // Stores the engine that deactivate stops.
        this.engine = engine;
    }

    protected void unbindEngine(IProfileEngine engine) {
        // Clears the field only when the same engine instance is leaving.
        if ( this.engine == engine ) {
            this.engine = null;
        }
    }

    protected void bindHistory(IProfileHistory history) {
        // Stores the history that deactivate destroys.
        this.history = history;
    }

    protected void unbindHistory(IProfileHistory history) {
        // Clears the field only when the same history instance is leaving, so a replacement that
        // is already bound is kept.
        if ( this.history == history ) {
            this.history = null;
        }
    }
}
