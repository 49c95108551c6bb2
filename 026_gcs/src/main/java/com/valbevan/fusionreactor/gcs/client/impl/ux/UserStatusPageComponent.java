/*
 * Renders the user-facing cloud connection status page. doCommand places a health summary at the
 * top, then a two-column block: the signal control channel's state on the left and one table per
 * telemetry shipper on the right, then help text. The health check and the shipper tables read the
 * same shipper list. That list is kept in ascending getStatusPagePriority order as shippers bind
 * and unbind. A shipper counts as degraded when it is retrying or embargoed. The overall result is
 * OK, Degraded or Failed, shown through CSS icon classes and an HTML list of reasons.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ux;

import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.component.ComponentContext;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class UserStatusPageComponent extends PageContributorImpl
{

    /**
     * Supplies the control channel's connection state, endpoint, times, last exception and metrics
     * for both the tables and the health check.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY ) private ISignalConnectorFactory factory;

    /**
     * Dynamic, optional and multiple: shippers can come and go while pages are being rendered, and
     * the copy-on-write list lets the render loops iterate without locking.
     */
    @Reference( name = "telemetryShippers",
                referenceInterface = ITelemetryShipper.class,
                cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
                policy = ReferencePolicy.DYNAMIC,
                bind = "bindTelemetryShipper",
                unbind = "unbindTelemetryShipper" ) private final List<ITelemetryShipper> telemetryShippers = new CopyOnWriteArrayList<ITelemetryShipper>();

    private ComponentContext context;

    /**
     * Sorting after every add keeps the list in ascending getStatusPagePriority order, e.g.
     * priorities 5, 1, 3 end up as 1, 3, 5. That order is the order of the right-hand tables.
     */
    protected void bindTelemetryShipper( ITelemetryShipper shipper )
    {
        telemetryShippers.add( shipper );

        Collections.sort( telemetryShippers, new Comparator<ITelemetryShipper>()
        {
            @Override
            public int compare( ITelemetryShipper o1, ITelemetryShipper o2 )
            {
                int x = o1.getStatusPagePriority();
                int y = o2.getStatusPagePriority();
                // Compares the ints explicitly, giving -1, 0 or 1 without the overflow that
                // subtracting them could cause.
                return ( x < y ) ? -1 : ( ( x == y ) ? 0 : 1 );
            }
        } );
    }

    /**
     * Removal needs no re-sort, because removing an element leaves the rest in order.
     */
    protected void unbindTelemetryShipper( ITelemetryShipper shipper )
    {
        telemetryShippers.remove( shipper );
    }

    @Override
    protected void doCommand() throws Exception
    {
        PageBuilder pageBuilder = new PageBuilder( "cloudstatus_s", "FusionReactor Cloud Connection Status" );

        pageBuilder.setResponse( null );

        // The button has no action of its own here; the copytoclipboard.js script added below is
        // loaded with the page.
        pageBuilder.addTopControl( new ButtonControl( "copy_to_clipboard", "Copy to Clipboard", "", IControl.Icon.copy, "" ) );
        // RefreshValue.None means the page is built without automatic refresh.
        pageBuilder.addRefreshControl( PageBuilder.RefreshValue.None );
        pageBuilder.addCssSource( "css/extra.css" );
        pageBuilder.addJsSource( buildBundleResourceLink( "/js/copytoclipboard.js" ) );

        pageBuilder.addSection( getHealthSection() );

        ColumnSection cs = new ColumnSection( "columns", "connectors" );
        cs.setShowHeader( false );
        // The control channel table, plus an optional exception section, fills the left column.
        for( Section s : getControlChannelSections() )
        {
            cs.addLeftSection( s );
        }
        // Shipper tables fill the right column in priority order; with no shippers bound it stays
        // empty.
        for( Section s : getMetricTransportSections() )
        {
            cs.addRightSection( s );
        }
        pageBuilder.addSection( cs );

        pageBuilder.addTextSection( getExplanatoryTextSection(), " left alert alert-info" );
        setPageString( pageBuilder.toJSONString() );
    }

    /**
     * Pattern gives milliseconds and a numeric zone offset in parentheses; shared by every date
     * shown on this page.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS (Z)" );

    private Section[] getControlChannelSections()
    {
        List<Section> sections = new ArrayList<>();

        TableSection ts = new TableSection( "cc", "Control Channel" );
        Section lastExceptionSection = null;

        factory.getConnectionState();
        boolean isConnected = factory.isConnected();
        // The value comes from a metrics string; if the key is missing, Boolean.parseBoolean(null)
        // gives false, so the row reads "No".
        String isRetrying = factory.getMetrics().get( "Connection Retry Thread Alive" );

        ts.addRowToTable( genRow( "Status", isConnected ? "Connected" : "Disconnected", null ) );
        ts.addRowToTable( genRow( "Endpoint", factory.getEndpoint(), null ) );
        // A disconnected channel shows the retry state, how long it has been down and any last
        // exception; a connected one shows only its connection time.
        if( !isConnected )
        {
            ts.addRowToTable( genRow( "Attempting to Reconnect", Boolean.parseBoolean( isRetrying ) ? "Yes" : "No", null ) );
            // The same getConnectionTime value is labelled as the disconnection time here and as
            // the connection time in the else branch.
            ts.addRowToTable( genRow( "Disconnected Since", sdf.format( factory.getConnectionTime() ), null ) );
            if( factory.getLastException() != null )
            {
                lastExceptionSection = genExceptionSection( factory.getLastException(), "cc", "Last Exception" );
            }
        }
        else
        {
            ts.addRowToTable( genRow( "Connected Since", sdf.format( factory.getConnectionTime() ), null ) );
        }

        sections.add( ts );

        // The exception editor is added as its own section below the status table, only when
        // disconnected and an exception exists.
        if( lastExceptionSection != null )
        {
            sections.add( lastExceptionSection );
        }

        return sections.toArray( new Section[sections.size()] );
    }

    private Section genExceptionSection( Throwable e,
                                         String sectionName,
                                         String sectionTitle )
    {
        // String concatenation makes a null message appear as the text "null" at the top.
        StringBuilder sb = new StringBuilder( e.getMessage() + "\n\n" );
        sb.append( e.getClass().getName() ).append( "\n\n" );

        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter( out );
        // printStackTrace writes the class, message, stack frames and any causes into the
        // StringWriter, so the editor gets the full trace as plain text.
        e.printStackTrace( writer );
        out.flush();

        sb.append( out.toString() );

        // The section id is prefixed with "last_exception_", so it does not clash with the "cc"
        // table id passed in.
        EditorSection ed = new EditorSection( "last_exception_" + sectionName, sectionTitle, sb.toString(), "text" );
        ed.setReadOnly( true );
        ed.setShowLineNumbers( false );
        ed.setShowGutter( false );
        return ed;
    }

    private Section[] getMetricTransportSections()
    {
        List<Section> sections = new ArrayList<>();

        for( ITelemetryShipper shipper : telemetryShippers )
        {
            // The shipper's simple class name is used as both the table id and its title.
            String name = shipper.getClass().getSimpleName();
            TableSection ts = new TableSection( name, name );

            ts.addRowToTable( genRow( "Enabled", String.valueOf( shipper.isEnabled() ), null ) );
            ts.addRowToTable( genRow( "Endpoint", shipper.getEndpoint(), null ) );
            ts.addRowToTable( genRow( "Compression", shipper.getCompression(), null ) );
            ts.addRowToTable( genRow( "Ship Rate (ms)", String.valueOf( shipper.getShipRate() ), null ) );
            // A collect rate of -1 leaves its row out.
            if( shipper.getCollectRate() != -1 )
            {
                ts.addRowToTable( genRow( "Collect Rate (ms)", String.valueOf( shipper.getCollectRate() ), null ) );
            }
            ts.addRowToTable( genRow( "Queued Requests", String.valueOf( shipper.getRequestQueueSize() ), null ) );
            ts.addRowToTable( genRow( "Is Retrying Failed Request", String.valueOf( shipper.isInRetryMode() ), null ) );

            long shipperEmbargo = shipper.getEmbargo();
            // The embargo row appears only when an embargo is set (not -1) and still lies in the
            // future, the same test getHealthSection uses to count a shipper as degraded.
            if( shipperEmbargo > -1 )
            {
                if( System.currentTimeMillis() < shipperEmbargo )
                {

                    ts.addRowToTable( genRow( "Embargoed Until", sdf.format( new Date( shipperEmbargo ) ), null ) );

                }
            }

            RequestResultHolder requestResultHolder = shipper.getRequestResultHolder();
            // The last-request rows are added only once the shipper has recorded a result.
            if( requestResultHolder.hasRequestResult() )
            {
                ts.addRowToTable( genRow( "Last Request Succeeded", String.valueOf( requestResultHolder.succeeded() ), null ) );
                ts.addRowToTable( genRow( "Last Request Completed At", sdf.format( requestResultHolder.getTimestamp() ), null ) );

                ts.addRowToTable( genRow( "Last Compressed Body Size (bytes)",
                                          String.valueOf( requestResultHolder.getCompressedEntitySize() ),
                                          null ) );

                // A response code of -1 and a null error message each leave out their row, so a
                // request with no HTTP code shows only the result, time and size rows.
                if( requestResultHolder.getResponseCode() != -1 )
                {
                    ts.addRowToTable( genRow( "Last Request Response Code",
                                              String.valueOf( requestResultHolder.getResponseCode() ),
                                              null ) );
                }
                if( requestResultHolder.getErrorMessage() != null )
                {
                    ts.addRowToTable( genRow( "Last Request Error Message", requestResultHolder.getErrorMessage(), null ) );
                }
            }

            sections.add( ts );
        }
        return sections.toArray( new Section[sections.size()] );
    }

    /**
     * Adds the CSS class to the row only when clazz is non-null; every call in this class passes
     * null.
     */
    private static Row genRow( String lhs,
                               String rhs,
                               String clazz )
    {
        if( clazz != null )
        {
            return new Row( new String[] { lhs, rhs }, clazz );
        }
        return new Row( new String[] { lhs, rhs } );
    }

    private String getExplanatoryTextSection()
    {
        StringBuilder intro = new StringBuilder();

        // The help link's URL and text both come from HelpTool under the key
        // "general.cloud.status" and open in a new window.
        String manualLink = "<a href='" + HelpTool.getHelp().getURL( "general.cloud.status" ).toString() +
                            "' target='_blank'>" + HelpTool.getHelp().getDisplayText( "general.cloud.status" ) + "</a>";

        intro.append( "This page shows the status of the communications channels used between the agent and FusionReactor Cloud. " );
        intro.append( "You can use this data to help diagnose and fix network or configuration issues. " );
        intro.append( "See the " + manualLink + " for more information." );

        return intro.toString();

    }

    private Section getHealthSection()
    {
        EHealthState health = EHealthState.OK;
        String overallHealth = "Connection is Healthy";

        List<String> explanatoryStrings = new ArrayList<>();

        // Read once here, so a disconnection during the shipper loop does not change this health
        // result.
        boolean signalOk = factory.isConnected();
        if( !signalOk )
        {
            explanatoryStrings.add( "<b>Control Channel</b>:  The Control Channel is currently unable to connect to FusionReactor Cloud. This means you'll be unable to perform various immediate commands (stack trace, live metrics etc.) from FusionReactor Cloud on this instance." );
        }

        int degradedShippers = 0;
        for( ITelemetryShipper shipper : telemetryShippers )
        {
            boolean degraded = false;
            // A shipper can be degraded for two reasons at once and then adds two explanation
            // lines, but it is counted only once.
            if( shipper.isInRetryMode() )
            {
                degraded = true;
                explanatoryStrings.add( "<b>" + shipper.getClass().getSimpleName() + "</b>: shipper is in retry mode." );
            }
            long shipperEmbargo = shipper.getEmbargo();
            if( shipperEmbargo > -1 )
            {
                if( System.currentTimeMillis() < shipperEmbargo )
                {
                    degraded = true;
                    explanatoryStrings.add( "<b>" + shipper.getClass().getSimpleName() + "</b>: shipper is embargoed until " + sdf.format( new Date(
                            shipperEmbargo ) ) + "." );
                }
            }
            if( degraded )
            {
                degradedShippers += 1;
            }
        }
        // Any single problem drops the state to Degraded.
        if( !signalOk || degradedShippers > 0 )
        {
            overallHealth = "Degraded";
            health = EHealthState.DEGRADED;
        }
        // Failed needs the channel down and every shipper degraded. With a disconnected channel,
        // two shippers and one degraded the result is Degraded; with both degraded, or with no
        // shippers bound (0 == 0), it is Failed.
        if( !signalOk && degradedShippers == telemetryShippers.size() )
        {
            overallHealth = "Failed";
            health = EHealthState.FAILED;
        }

        //ok,degraded,failed
        CustomSection cs = new CustomSection( "csp_health", "Health Check", "csp_health" );
        // Marked updatable, with id and template both "csp_health", so the page can refresh this
        // section on its own.
        cs.setUpdatable( true );

        String graphicClasses = "icon-cloud fr-icon-cloud-size ";

        switch( health )
        {
            case OK:
                graphicClasses += "fr-icon-ok icon-cloud-upload";
                break;
            case DEGRADED:
                graphicClasses += "fr-icon-degraded ";
                // Degraded reads isConnected again: disconnected gives the upload icon, connected
                // gives the download icon.
                graphicClasses += !factory.isConnected() ? "icon-cloud-upload" : "icon-cloud-download";
                break;
            case FAILED:
                graphicClasses += "fr-icon-failed icon-cloud-download";
                break;
        }

        cs.addValue( "graphic_classes", graphicClasses );
        cs.addValue( "health_text", overallHealth );
        // The reason strings contain HTML bold tags and are inserted as markup.
        cs.addValue( "explanatory_text", asHtmlList( explanatoryStrings ) );

        return cs;
    }

    private static String asHtmlList( List<String> strings )
    {
        // Returns an empty string for null or empty input, so a healthy state shows no list.
        if( strings == null || strings.isEmpty() )
        {
            return "";
        }
        StringBuffer html = new StringBuffer( "<ul>" );
        for( String string : strings )
        {
            html.append( "<li>" ).append( string );
        }
        html.append( "</ul>" );
        return html.toString();
    }

    /**
     * Drives both the health text and the icon classes in getHealthSection.
     */
    private enum EHealthState
    {
        OK,
        DEGRADED,
        FAILED
    }

    @Override
    protected String getPageUrlId()
    {
        // Different from the "cloudstatus" id used by StatusPageComponent, so the two pages live
        // at separate URLs.
        return "cloudstatus_s";
    }

    protected void bindFactory( ISignalConnectorFactory factory )
    {
        this.factory = factory;
    }

    protected void unbindFactory( ISignalConnectorFactory factory )
    {
        // Clears the reference only when the instance being unbound is the one held.
        if( this.factory == factory )
        {
            this.factory = null;
        }
    }
}
