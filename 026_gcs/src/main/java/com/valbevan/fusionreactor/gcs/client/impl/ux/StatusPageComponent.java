/*
 * Builds the administrative cloud status page and handles its toggle action. A request with
 * cmd=toggle flips the client's enabled setting by sending a synchronous reconfigure event through
 * EventAdmin, then shows the new state in a response banner. cmd=serve returns without setting any
 * page. Every other request renders the page with no banner. The page has top buttons for
 * configuration, the log file and the toggle, and two tabs of key/value tables: one filled from
 * the signal connector factory's metrics and one from ClientComponent's static metrics.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ux;

import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.client.impl.ClientUtils;
import com.valbevan.fusionreactor.gcs.client.impl.plugin.PluginConfigurationManager;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class StatusPageComponent extends PageContributorImpl
{

    /**
     * Source of the enabled flag, used by toggleCloud, and of the signal metrics; bound through
     * bindFactory.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private ISignalConnectorFactory factory;

    /**
     * Static mandatory reference, so toggleCloud's event can always be sent while the component is
     * active.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.STATIC ) private EventAdmin eventAdmin;

    /**
     * Also used by the toggle button's link, so the toggle request comes back to this same page.
     */
    private static final String PAGE_URL_ID = "cloudstatus";

    @Override
    protected void doCommand()
    {
        ResponsePage responsePage;
        Object cmd = parameters.get( "cmd" );

        // cmd is compared as an Object, so only a parameter value equal to the String "toggle" or
        // "serve" selects these branches.
        if( cmd != null && cmd.equals( "toggle" ) )
        {
            // The toggle result becomes the banner of the same page that is rendered below, so one
            // request both changes the state and redraws the page.
            responsePage = toggleCloud();
        }
        else if( cmd != null && cmd.equals( "serve" ) )
        {
            // no-op
            return;
        }
        else
            responsePage = null;


        PageBuilder pageBuilder = new PageBuilder( "fr_cloud_s", "FusionReactor Cloud Connector - Status" );
        // A null response means the page is drawn without a banner.
        pageBuilder.setResponse( responsePage );

        pageBuilder.addRefreshControl();
        pageBuilder.addTopButton( "_config", "Config", Link.reactorCommand( "pluginConfig", "&id=fr-gcs-client-bundle&__toc=fusionreactor" ) );
        pageBuilder.addTopButton( "_log_file", "Log File", Link.reactorCommand( "logs", "&log=plugin-fr-gcs-client-bundle" ) );
        ButtonControl disable = pageBuilder.addTopButton( "_disable", "Toggle Cloud", "" );
        // The button runs the toggle as a background command against this page's own URL with
        // cmd=toggle, which lands in the first branch above.
        disable.setEventFunction( "backgroundCmd",
                                  new String[] {
                                          Link.reactorCommand( getPageUrlId(), "&cmd=toggle" )
                                  } );

        TabSectionBuilder tsb = pageBuilder.addTabSection( "TS", "" );

        // The tab order fixes what users see first: signal metrics, then control-channel metrics.
        tsb.addTabPage( "ts-a", "Signal" ).addSection( getSignalSection() );
        tsb.addTabPage( "ts-b", "CC" ).addSection( getControlChannelSection() );

        setPageString( pageBuilder.toJSONString() );
    }

    /**
     * Toggles the cloud enabled setting by sending a reconfigure event.
     *
     * @return the {@link ResponsePage} indicating the state change
     */
    private ResponsePage toggleCloud()
    {
        Map<String, Object> map = new HashMap<>();
        // Asks for the opposite of the current state, e.g. enabled true sends
        // fr.gcs.client.enabled = false.
        map.put( "fr.gcs.client.enabled", !factory.isEnabled() );
        // add the next serial number to the event properties
        map.put( "SerialNumber", PluginConfigurationManager.SERIAL_NUMBER++ );
        // EventAdmin.sendEvent delivers synchronously, so subscribed handlers have run before the
        // banner text below reads isEnabled again.
        eventAdmin.sendEvent( new Event( "fusionreactor/gcs/configuration/reconfigure", map ) );

        return ResponsePage.successResponse( "Cloud is now: " + ( factory.isEnabled() ? "enabled" : "disabled" ) );
    }

    @Override
    protected String getPageUrlId()
    {
        return PAGE_URL_ID;
    }

    /**
     * Creates a section to display the status of the Signal control channel connection.
     * <p>
     * Create a table section displaying the metrics about the signal connection. If the license key is
     * present then it is obfuscated.
     *
     * @return the {@link Section} displaying the control channel status.
     */
    private Section getSignalSection()
    {
        TableSection signalSection = new TableSection( "dashboardSection", "Signal Control Channel" );
        // Three headers with widths 30/70/0 define a zero-width third column, while each row
        // supplies only the first two cells.
        signalSection.setColumnProperties( new String[] { "Key", "Value", "" }, new double[] { 30.0, 70.0, 0.0 } );
        Map<String, String> metrics = factory.getMetrics();
        for( Map.Entry<String, String> entry : metrics.entrySet() )
        {
            // Only the exact key "License Key" has its value changed before display; every other
            // metric is shown as it is.
            if( entry.getKey().equals( "License Key" ) )
            {
                signalSection.addRowToTable( new Row( new String[] {
                        entry.getKey(),
                        ClientUtils.obfuscateKey( entry.getValue() )
                } ) );
                continue;
            }
            signalSection.addRowToTable( new Row( new String[] {
                    entry.getKey(),
                    entry.getValue()
            } ) );
        }
        return signalSection;
    }

    /**
     * Create a section to display the status of the control channel.
     * <p>
     * Creates a {@link TableSection} listing the metrics associated with the control channel.
     *
     * @return the {@link Section} displaying the control channel status
     */
    private Section getControlChannelSection()
    {
        TableSection section = new TableSection( "dashboardSection2", "FusionReactor GCS Client - Control Channel" );
        section.setColumnProperties( new String[] { "Key", "Value", "" }, new double[] { 30.0, 70.0, 0.0 } );
        // Reads the static metrics held by ClientComponent, not the factory's metrics shown on the
        // other tab.
        Map<String, String> metrics = ClientComponent.getMetrics();
        // With no metrics the table still gets one row, with an empty key and the value "None",
        // instead of being left blank.
        if( metrics.isEmpty() )
        {
            Row row = new Row( new String[] {
                    "", "None"
            } );
            section.addRowToTable( row );
        }
        else
        {
            for( Map.Entry<String, String> entry : metrics.entrySet() )
            {
                section.addRowToTable( new Row( new String[] {
                        entry.getKey(),
                        entry.getValue()
                } ) );
            }
        }
        return section;
    }

    /**
     * Called by the component runtime for the mandatory factory reference.
     */
    protected void bindFactory( ISignalConnectorFactory factory )
    {
        this.factory = factory;
    }

    protected void unbindFactory( ISignalConnectorFactory factory )
    {
        // Clears only when the instance being unbound is the one held, so a different instance's
        // unbind does not drop the current factory.
        if( this.factory == factory )
        {
            this.factory = null;
        }
    }

    protected void bindEventAdmin( EventAdmin eventAdmin )
    {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Same identity check as unbindFactory, applied to EventAdmin.
     */
    protected void unbindEventAdmin( EventAdmin eventAdmin )
    {
        if( this.eventAdmin == eventAdmin )
        {
            this.eventAdmin = null;
        }
    }
}
