/*
 * Renders the admin page that lists every installed OSGi bundle, with its version, id, type, start
 * level, state and action links, followed by a table of OSGi framework parameters, and also
 * performs per-bundle actions. doCommand acts first when an "id" parameter is present: it starts
 * or stops that bundle and then renders the page, or writes the bundle's log and returns early.
 * page() either writes the full layout or, for content=true, only the bundle table fragment. The
 * full page has a script, refreshTable, that reloads that fragment into the element with id
 * pluginTable. The only per-instance state is the comparator, created on first sort and reused.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.osgi.impl.OSGIHelper;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.startlevel.StartLevel;

public class FPluginSystemStatus extends AbstractCommand {

    private static SimpleDateFormat sdf = new SimpleDateFormat("d/MMM/yy HH:mm:ss.SSS");

    public void doCommand( Object[] objects ) throws InsufficientPrivilegeException, LicenseException {
        // An "id" parameter selects an action: start and stop fall through to render the page
        // afterwards, while log writes only the log output and returns.
        if ( getParameters().containsKey( "id" ) ) {
            // The role check runs before the id is looked up or any bundle is touched.
            assertRoleAtLeast( Role.InstanceAdministrator, "All Bundles" );
            String id = ( String ) getParameters().get( "id" );
            PluginManager.instance().findById( id );
            if ( getParameters().containsKey( "start" ) )
                OSGIHelper.instance().startBundle( id );
            else if ( getParameters().containsKey( "stop" ) )
                OSGIHelper.instance().stopBundle( id );
            else if ( getParameters().containsKey( "log" ) ) {
                FPluginScreenHelper fsc = new FPluginScreenHelper( getUser(), getParameters() );
                // The output buffer is the configured log dump size plus 2048 spare; when
                // jdbc.logfile.dumpsize is not set, FusionReactor.logfileDumpsize is used as the
                // base.
                setBufferSize( FusionReactor.configuration.getIntValue("jdbc.logfile.dumpsize", FusionReactor.logfileDumpsize) + 2048 );
                write( fsc.doLog( id ) );
                return;
            }
        }
        // Reached when no id was given, or after a start or stop action.
        page( objects );
    }

    private void page( Object[] objects ) throws InsufficientPrivilegeException, LicenseException {
        assertRoleAtLeast( Role.InstanceAdministrator, "All Bundles" );
        {
            PageLayoutEngine layout = new PageLayoutEngine();
            // content=true writes only the bundle table, with no layout around it; this is the
            // fragment that refreshTable loads. The role check above still applies to it.
            if ( parameters.containsKey( "content" ) && parameters.get( "content" ).equals( "true" ) ) {
                displayAllBundlesInner();
                return;
            }
            layout.setHeaderText( "Plugins &nbsp;|&nbsp; All Plugins" );
            layout.setHomePageUrl( this, Layout.frLink( "fpluginsystemstatus" ) );
            layout.includeAjax();
            layout.setActiveContent();
            layout.showAjaxRefresh( parameters, "refreshTable" );
            layout.setAutoRefresh( 5000 );
            write( layout.startLayout() );
            // The jQuery load call replaces the contents of #pluginTable, so this id must match
            // the div written by displayAllBundles.
            write( "<script language='javascript'>function refreshTable(){$('#pluginTable').load('" + Layout.frLink( "fpluginsystemstatus", "?content=true" ) + "');}</script>\n" );
            write( "<input id='ajaxroot' name='ajaxroot' type='hidden' value='" + Layout.frLink( "fajax" ) + "'/>" );
            displayAllBundles();
            write( "<br/>" );
            displayFrameworkStatus();
            write( layout.endLayout() );
        }
    }

    private void displayFrameworkStatus() {
        write( Layout.pageDivider( "OSGi Environment" ) );
        write( "<table width='100%' cellspacing=1 cellpadding='2' border='0' class='tableContent'>" );
        StringBuffer buff = new StringBuffer();
        String[] headers = { "Parameter", "Value" };
        int[] widths = { 30, 70 };
        genTableHeaderWithTD( headers, widths, buff );
        write( buff.toString() );
        // Rows appear in insertion order because generateParameters builds a LinkedHashMap:
        // Framework, Platform Type, Current Run Level, Properties.
        Map params = generateParameters();
        Iterator i = params.entrySet().iterator();
        while ( i.hasNext() ) {
            Map.Entry e = ( Map.Entry ) i.next();
            write( "<tr class='tableRow'>" );
            write( "<td><b>" + ( String ) e.getKey() + "</b></td>" );
            // The value is written as-is, without escaping, so the Properties value keeps its
            // <br/> line breaks.
            write( "<td>" + ( String ) e.getValue() + "</td>" );
            write( "</tr>" );
        }
        write( "</table><br/>" );
    }

    /**
     * Generates a map containing Parameter/Value for the OSGi Framework
     *
     * @return - the Map object containing all the parameters/values
     */
    private Map generateParameters() {
        Map params = new LinkedHashMap();
        // Bundle id 0 is the OSGi system bundle, so this shows the framework implementation's
        // symbolic name and version.
        params.put( "Framework", FusionReactor.bundleContext.getBundle( 0 ).getSymbolicName() + ", " + FusionReactor.bundleContext.getBundle( 0 ).getVersion() );
        params.put( "Platform Type", FusionReactor.platformTypeToString( OSGIHelper.instance().getPlatformType() ) );
        params.put( "Current Run Level", String.valueOf( OSGIHelper.instance().getFrameworkLevel() ) );
        StringBuffer props = new StringBuffer();
        Map properties = OSGIHelper.instance().getFrameworkProperties();
        Iterator i = properties.entrySet().iterator();
        while ( i.hasNext() ) {
            Map.Entry entry = ( Map.Entry ) i.next();
            // Every framework property becomes one "key = value<br/>" line inside a single cell;
            // keys and values are cast to String.
            props.append( ( String ) entry.getKey() ).append( " = " ).append( ( String ) entry.getValue() ).append( "<br/>" );
        }
        params.put( "Properties", props.toString() );
        return params;
    }

    private void displayAllBundles() {
        write( Layout.pageDivider( "OSGi Bundle Inventory" ) );
        // The wrapper div is the target that the AJAX refresh fills with a fresh table.
        write( "<div id='pluginTable'>" );
        displayAllBundlesInner();
        write( "</div>" );
    }

    private void displayAllBundlesInner() {
        write( "<table width='100%' class='bundleContentTable'>" );
        StringBuffer buff = new StringBuffer();
        String[] headers = { "Bundle Information", "Version", "ID", "Type", "Start Level", "Status", "Actions" };
        // The column percentages add up to 100 (40+20+2+10+5+8+15).
        int[] widths = { 40, 20, 2, 10, 5, 8, 15 };
        genTableHeader( headers, widths, buff );
        write( buff.toString() );
        Bundle[] bundles = FusionReactor.bundleContext.getBundles();
        List inhibitedBundles = OSGIHelper.instance().getInhibitedBundles();

        // getBundles returns an array that is sorted in place here before any row is written.
        sortAlphabetically( bundles );
        FPluginScreenHelper fsc = new FPluginScreenHelper( getUser(), getParameters() );
        for ( int i = 0; i < bundles.length; i++ ) {
            Bundle bundle = bundles[i];
            write( "<tr >" );
            write( "<td>" + fsc.generateBundleInformationBlock( bundle ) + "</td>" );
            write( "<td>" + fsc.generateVersionBlock( bundle ) + "</td>" );
            write( "<td>" + String.valueOf( bundle.getBundleId() ) + "</td>" );
            write( "<td>" + fsc.generateBundleTypeString( bundle ) + "</td>" );
            // Shows -1 when no StartLevel service is registered or none can be obtained.
            write( "<td>" + getStartLevel( bundle ) + "</td>" );
            write( "<td>" + stateToString( bundle.getState() ) + "</td>" );
            write( "<td style='vertical-align: middle'>" +
                    fsc.generateActions( bundle, ( short ) 0, "", inhibitedBundles )
                    + "</td>" );
            write( "</tr>" );
        }
        write( "</table>" );
    }

    private int getStartLevel( Bundle bundle ) {
        // The StartLevel service is looked up again for each bundle row.
        ServiceReference slref = FusionReactor.bundleContext.getServiceReference( StartLevel.class.getName() );
        if ( slref == null )
            return -1;
        StartLevel sls = ( StartLevel ) FusionReactor.bundleContext.getService( slref );
        if ( sls == null )
            return -1;
        return sls.getBundleStartLevel( bundle );
    }

    private String stateToString( int state ) {
        switch ( state ) {
            case Bundle.UNINSTALLED:
                return "Uninstalled";
            case Bundle.INSTALLED:
                return "Installed";
            case Bundle.RESOLVED:
                return "Resolved";
            case Bundle.STARTING:
                return "Starting";
            case Bundle.STOPPING:
                return "Stopping";
            case Bundle.ACTIVE:
                return "Active";
            default:
                // Any value other than the six named states falls here, so a state of 3 shows as
                // "Transient/Unknown (3)".
                return "Transient/Unknown (" + state + ")";
        }
    }

    /**
     * Orders bundles by their Bundle-Name header. A missing header counts as "", so unnamed
     * bundles sort first. String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static class BundleAlphabeticComparator implements Comparator {
        @Override public int compare( Object o1, Object o2 ) {
            String name0 = ( (Bundle) o1 ).getHeaders().get( Constants.BUNDLE_NAME );
            String name1 = ( (Bundle) o2 ).getHeaders().get( Constants.BUNDLE_NAME );
            return ( name0 == null ? "" : name0 ).compareTo( name1 == null ? "" : name1 );
        }
    }

    /**
     * Created on first use by sortAlphabetically and reused by later calls on this instance.
     */
    private BundleAlphabeticComparator bac;

    /**
     * @param bundles
     *        - all the bundles
     */
    private void sortAlphabetically( Bundle[] bundles ) {
        if ( bac == null )
            bac = new BundleAlphabeticComparator();
        // Arrays.sort on objects is stable, so bundles with equal names keep the order getBundles
        // returned.
        Arrays.sort( bundles, bac );
    }
}
