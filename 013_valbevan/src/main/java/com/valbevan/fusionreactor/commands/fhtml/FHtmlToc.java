/*
 * Renders the navigation sidebar of the web console as HTML, streamed piece by piece through
 * FHtml.write. The toc method first collects plugin menu contributions the current user's role may
 * see, grouped by section name. It then writes the page layout, the fold/unfold scripts and a
 * fixed sequence of sections, each gated by the edition (enterprise monitor or not) and the user's
 * role. Every section is opened by tocHeader, which leaves a content div open that the caller must
 * close, and each section mixes in plugin entries for its name. Plugin sections whose names are
 * not in the standard list get sections of their own before the closing FUSIONREACTOR section.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.MemoryMBeanProbe;
import com.valbevan.fusionreactor.core.probe.MemoryPool;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.IUxContributor;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.ux.UxTocContribution;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dynamic table of contents control.
 * 
 */
public class FHtmlToc
{

    public static void toc(FHtml fhtml)
    {
        // Plugin entries are gathered and role-filtered once, before any output, so the same map
        // can feed every standard section and then the custom sections near the end.
        Map pluginContributions = assemblePluginContributions( fhtml.getUser().getRole() );

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.includeAjax();
        layout.addCustomScript( "ftoc-utils.js" );

        fhtml.write( layout.startLayout() );

        // Puts the fajax link into the page as a hidden input with the fixed id ajaxroot, where
        // page scripts can read it from the DOM.
        fhtml.write( "<input id='ajaxroot' name='ajaxroot' type='hidden' value='" + Layout.frLink( "fajax" ) + "'/>" );

        fhtml.write( "<div align='center'>" );
        fhtml.write( "<a href='" + Layout.frHtml( "about" ) + "' target='content'>" + Layout.getLogoSmallHtml() + "</a><br>" );
        fhtml.write( "<hr class='tocLine'>" );
        fhtml.write( "<span class='tocInstanceName'>" + fhtml.getConfiguration().getStringValue( "name" ) + "<br>" + fhtml.getUser().getLogin() + "</span>" );
        fhtml.write( "</div>" );

        // Both notification icons start hidden and nothing in this method shows them, so their
        // display is left to client-side code that addresses the pnfToc_New and pnfToc_Old ids.
        String indicatorContent = "<img src='" + Layout.frServe( "notifications-new.gif" ) + "' "
                + "id='pnfToc_New' "
                + "style='display: none; vertical-align:middle' "
                + "border='0'></img>"
                + "<img src='" + Layout.frServe( "notifications.gif" ) + "' "
                + "id='pnfToc_Old' "
                + "style='display: none; vertical-align:middle' "
                + "border='0'></img>";

        fhtml.write( "<div align='center' id='pnfToc_Text' class='tocNotificationWarning'>" );
        fhtml.write( indicatorContent + "&nbsp;" );
        fhtml.write( "<span id='pnfToc' style='display: none; vertical-align: middle'></span>" );
        fhtml.write( "</div>" );

        // Defines fold(name): it toggles the element with id name between display none and block
        // and swaps the image named name+'-icon' between the preloaded folded and unfolded
        // pictures. tocHeader emits exactly these two ids, so the header name must be unique in
        // the page.
        fhtml.write( "<script language='javascript'>"
                + "folded=new Image(15,11);" + "folded.src='" + Layout.frServe( "folded.gif" ) + "';" + "unfolded=new Image(15,11);" + "unfolded.src='" + Layout.frServe( "unfolded.gif" ) + "';" + "function fold(name)" + "{" + "var obj=document.getElementById(name);"
                + "if(obj!=null)" + "{" + "if(obj.style['display']=='none')" + "{" + "obj.style['display']='block';" + "document.images[name+'-icon'].src = unfolded.src;" + "}" + "else" + "{" + "obj.style['display']='none';"
                + "document.images[name+'-icon'].src = folded.src;" + "}" + "}" + "}" + "</script>" );

        // Same toggle as fold, but driven by the sub-item pictures; tocSubHeader links to this
        // function, so submenus use a different icon set from top-level sections.
        fhtml.write( "<script language='javascript'>"
                + "subfolded=new Image(15,11);" + "subfolded.src='" + Layout.frServe( "subItem-closed.gif" ) + "';" + "subunfolded=new Image(15,11);" + "subunfolded.src='" + Layout.frServe( "subItem-open.gif" ) + "';" + "function foldSubItem(name)" + "{"
                + "var obj=document.getElementById(name);" + "if(obj!=null)" + "{" + "if(obj.style['display']=='none')" + "{" + "obj.style['display']='block';" + "document.images[name+'-icon'].src = subunfolded.src;" + "}" + "else"
                + "{" + "obj.style['display']='none';" + "document.images[name+'-icon'].src = subfolded.src;" + "}" + "}" + "}" + "</script>" );

        // The two-argument tocHeader renders sections expanded, so REQUESTS, ENTERPRISE and
        // METRICS start open while every section built with the three-argument form and true
        // starts folded.
        if( !FusionReactor.isEnterpriseMonitor() )
        {
            fhtml.write( FHtmlToc.tocHeader( "REQUESTS", "requests" ) );
            fhtml.write( FHtmlToc.tocItem( "Running Requests", Layout.frLink( "fstatus" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Request History", Layout.frLink( "fhistory" ) ) );
            // Settings pages need InstanceAdministrator or better; read-only links such as the log
            // stay visible to any role.
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
                fhtml.write( FHtmlToc.tocItem( "Request Settings", Layout.frHtml( "requestSettings" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Request Log", Layout.frHtml( "viewRequestLogfile" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "REQUESTS", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        if( FusionReactor.isEnterpriseEdition() )
        {
            fhtml.write( FHtmlToc.tocHeader( "ENTERPRISE", "enterprise" ) );
            fhtml.write( FHtmlToc.tocItem( "Enterprise Dashboard", Layout.frHtml( "enterpriseConsole" ) ) );
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
            {
                fhtml.write( FHtmlToc.tocItem( "Manage Servers", Layout.frHtml( "machines" ) ) );
                fhtml.write( FHtmlToc.tocItem( "Manage Groups", Layout.frHtml( "groups" ) ) );
                fhtml.write( FHtmlToc.tocItem( "Enterprise Settings", Layout.frHtml( "enterpriseSettings" ) ) );
            }
            addPluginContributions( "ENTERPRISE", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        if( !FusionReactor.isEnterpriseMonitor() )
        {
            fhtml.write( FHtmlToc.tocHeader( "METRICS", "metrics" ) );
            fhtml.write( FHtmlToc.tocItem( "System Metrics", Layout.frLink( "fmetrics","?mode=count" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Longest Requests", Layout.frLink( "fmetrics","?mode=longest" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Slow Requests", Layout.frLink( "fmetrics","?mode=slow" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Longest JDBC", Layout.frLink( "fmetrics","?mode=longestjdbc" ) ) );
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
                fhtml.write( FHtmlToc.tocItem( "Metrics Settings", Layout.frHtml( "metricsSettings" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "METRICS", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        if( !FusionReactor.isEnterpriseMonitor() )
        {
            // Every write from here to the closing div at the end of this block lands inside the
            // folded RESOURCES content div.
            fhtml.write( FHtmlToc.tocHeader( "RESOURCES", "resources", true ) );
            fhtml.write( FHtmlToc.tocItem( "Request Activity Graph", Layout.frLink( "frequestload" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Request Time Graph", Layout.frLink( "frequesttime" ) ) );
            fhtml.write( FHtmlToc.tocItem( "JDBC Activity Graph", Layout.frLink( "fjdbcload" ) ) );
            fhtml.write( FHtmlToc.tocItem( "JDBC Time Graph", Layout.frLink( "fjdbctime" ) ) );
            // With JVM management available, memory graphs become a submenu with one link per
            // memory pool; without it, a single heap graph link is written instead. If the probe
            // or its pool map is null, no memory graph link is written at all.
            if( ThreadMXBeanUtil.isManagementAvailable() )
            {
                MemoryMBeanProbe mbProbe = new CompositeMemoryCPUProbe().getMemoryMBeanProbe();
                if( mbProbe != null )
                {
                    HashMap memoryPools = mbProbe.getMemoryPools();
                    if( memoryPools != null )
                    {
                        fhtml.write( tocSubHeader( "&nbsp;Memory Graphs", "memorygraphs", true ) );
                        fhtml.write( FHtmlToc.tocItem( "&nbsp;&nbsp;Memory Heap", Layout.frLink( "fmemory" ) ) );
                        fhtml.write( FHtmlToc.tocItem( "&nbsp;&nbsp;Memory Heap/Non Heap", Layout.frLink( "fmemoryheapnonheap" ) ) );
                        MemoryPool mp;
                        // Copying into a TreeMap orders the pools by key, so the menu order is
                        // stable whatever the HashMap order; for example keys b then a come out as
                        // a, b.
                        Iterator i = new TreeMap( memoryPools ).entrySet().iterator();
                        while( i.hasNext() )
                        {
                            mp = ( MemoryPool ) ( ( Map.Entry ) i.next() ).getValue();
                            // Each pool link passes both the pool name and type as query
                            // parameters, so the target page can tell pools with the same name but
                            // different types apart.
                            fhtml.write( FHtmlToc.tocItem( "&nbsp;&nbsp;" + mp.getName(), Layout.frLink( "fmemorymxbeans", "?name=" + mp.getName() + "&type=" + mp.getType() ) ) );
                        }
                        // Closes the content div left open by tocSubHeader above.
                        fhtml.write( "</div>" );
                    }
                }
            }
            else
            {
                fhtml.write( FHtmlToc.tocItem( "Memory Heap Graph", Layout.frLink( "fmemory" ) ) );
            }           
            fhtml.write( FHtmlToc.tocItem( "CPU Graph", Layout.frLink( "fcpu" ) ) );
            
            fhtml.write( FHtmlToc.tocItem( "List All Threads", Layout.frLink( "fshowthreads" ) ) );
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
            {
                fhtml.write( FHtmlToc.tocItem( "Resource Settings", Layout.frHtml( "historySettings" ) ) );
            }
            fhtml.write( FHtmlToc.tocItem( "Resource Log", Layout.frHtml( "viewCpuMemoryLogfile" ) ) );
            // Repeats the probe lookup with a fresh probe for the log links; unlike the graph
            // block, there is no fallback link when management is unavailable.
            if( ThreadMXBeanUtil.isManagementAvailable() )
            {
                MemoryMBeanProbe mbProbe = new CompositeMemoryCPUProbe().getMemoryMBeanProbe();
                if( mbProbe != null )
                {
                    HashMap memoryPools = mbProbe.getMemoryPools();
                    if( memoryPools != null )
                    {
                        // Uses the id memorylogs, distinct from memorygraphs, because fold toggles
                        // by element id and a shared id would make one submenu fold the other.
                        fhtml.write( tocSubHeader( "&nbsp;Memory Logs", "memorylogs", true ) );
                        fhtml.write( FHtmlToc.tocItem( "&nbsp;&nbsp;Memory Heap/Non Heap", Layout.frHtml( "viewMemoryHeapLogFile" ) ) );
                        MemoryPool mp;
                        Iterator i = new TreeMap( memoryPools ).entrySet().iterator();
                        while( i.hasNext() )
                        {
                            mp = ( MemoryPool ) ( ( Map.Entry ) i.next() ).getValue();
                            fhtml.write( FHtmlToc.tocItem( "&nbsp;&nbsp;" + mp.getName(), Layout.frHtml( "viewMemoryPoolLogFile&name=" + mp.getName() ) ) );
                        }
                        fhtml.write( "</div>" );
                    }
                }
            }
            fhtml.write( FHtmlToc.tocItem( "CPU Thread Log", Layout.frHtml( "viewCpuThreadLogfile" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "RESOURCES", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        if( !FusionReactor.isEnterpriseMonitor() )
        {
            fhtml.write( FHtmlToc.tocHeader( "CRASH PROTECTION", "crashprotection", true ) );
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
            {
                fhtml.write( FHtmlToc.tocItem( "CP Restrictions", Layout.frHtml( "exceptions" ) ) );
                fhtml.write( FHtmlToc.tocItem( "CP Settings", Layout.frHtml( "crashProtectionSettings" ) ) );
            }
            fhtml.write( FHtmlToc.tocItem( "CP Log", Layout.frHtml( "viewProtectionLogfile" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "CRASH PROTECTION", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        // Inside the JDBC section the settings links need InstanceAdministrator, while the JDBC
        // log is shown to every user who reaches this section.
        if( !FusionReactor.isEnterpriseMonitor() )
        {
            fhtml.write( FHtmlToc.tocHeader( "JDBC", "jdbc", true ) );
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
            {
                fhtml.write( FHtmlToc.tocItem( "JDBC Settings", Layout.frHtml( "jdbcSettings" ) ) );
                fhtml.write( FHtmlToc.tocItem( "JDBC Stack Trace Filter", Layout.frHtml( "stackTargets" ) ) );
            }
            fhtml.write( FHtmlToc.tocItem( "JDBC Log", Layout.frHtml( "viewJdbcLogfile" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "JDBC", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        // INSTANCES is the only section shown exclusively on the enterprise monitor, and it needs
        // the Administrator role rather than InstanceAdministrator.
        if( FusionReactor.isEnterpriseMonitor() && fhtml.getUser().getRole().isSufficientToAccess( Role.Administrator ) )
        {
            fhtml.write( FHtmlToc.tocHeader( "INSTANCES", "instances", true ) );
            fhtml.write( FHtmlToc.tocItem( "Instance Manager", Layout.frLink( "finstance" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "INSTANCES", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        // Compression and content filter sections consist only of settings, so the whole section,
        // including its plugin entries, is hidden below InstanceAdministrator.
        if( !FusionReactor.isEnterpriseMonitor() && fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
        {
            fhtml.write( FHtmlToc.tocHeader( "COMPRESSION", "compression", true ) );
            fhtml.write( FHtmlToc.tocItem( "Compression Settings", Layout.frHtml( "compressionSettings" ) ) );
            fhtml.write( FHtmlToc.tocItem( "MIME Type Restrictions", Layout.frHtml( "mimeExceptions" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Exclude URLs", Layout.frHtml( "urlExceptions" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "COMPRESSION", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        if( !FusionReactor.isEnterpriseMonitor() && fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
        {
            fhtml.write( FHtmlToc.tocHeader( "CONTENT FILTERS", "filters", true ) );
            fhtml.write( FHtmlToc.tocItem( "Search and Replace", Layout.frHtml( "filters" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Filter Restrictions", Layout.frHtml( "searchAndReplaceExclusions" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Filter Settings", Layout.frHtml( "filterSettings" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "CONTENT FILTERS", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        // Observers get the section with only the OSGi log; the status links and any plugin
        // entries registered under PLUGINS appear only for InstanceAdministrator or better,
        // whatever minimum role those entries declare.
        if( fhtml.getUser().getRole().isSufficientToAccess( Role.Observer ) )
        {
            fhtml.write( FHtmlToc.tocHeader( "PLUGINS", "plugins", true ) );
            if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
            {
                fhtml.write( FHtmlToc.tocItem( "Active Plugins", Layout.frHtml( "pluginStatus" ) ) );
                fhtml.write( FHtmlToc.tocItem( "All Bundles", Layout.frHtml( "pluginSystemStatus" ) ) );
                addPluginContributions( "PLUGINS", pluginContributions, fhtml );
            }
            fhtml.write( FHtmlToc.tocItem( "OSGi Log", Layout.frHtml( "viewOsgiLogfile" ) ) );
            fhtml.write( "</div>" );
        }

        if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
        {
            // The element id faconnect differs from the title; only the id matters to fold, and it
            // must stay unique in the page.
            fhtml.write( FHtmlToc.tocHeader( "LOGGING", "faconnect", true ) );
            fhtml.write( FHtmlToc.tocItem( "Log Archive", Layout.frHtml( "archiveStatus" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Log Settings", Layout.frHtml( "logSettings" ) ) );
            // Add any custom contributions for this section
            addPluginContributions( "LOGGING", pluginContributions, fhtml );
            fhtml.write( "</div>" );
        }

        // Add a section for any plug in contributions that aren't using one of
        // the standard sections.
        addPluginCustomSections( pluginContributions, fhtml );

        // This section is written for every user regardless of role or edition, so Log Out and
        // About are always reachable.
        fhtml.write( FHtmlToc.tocHeader( "FUSIONREACTOR", "fusionreactor", true ) );

        if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) && !FusionReactor.isEnterpriseMonitor() )
            fhtml.write( FHtmlToc.tocItem( "Enable/Disable", Layout.frHtml( "attach" ) ) );

        if( fhtml.getUser().getRole().isSufficientToAccess( Role.Observer ) )
        {
            fhtml.write( FHtmlToc.tocItem( "Notifications", Layout.frHtml( "notifications" ) ) );
            fhtml.write( FHtmlToc.tocItem( "Notifications Log", Layout.frHtml( "notifications-log" ) ) );
            // Exposes the notifications URL in the page under the id notificationsLink, hidden
            // from view, for page scripts to pick up.
            fhtml.write( "<span style='display: none;' id='notificationsLink'>" + Layout.frHtml( "notifications" ) + "</span>" );
        }
        if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
        {
            fhtml.write( FHtmlToc.tocItem( "Settings", Layout.frHtml( "advancedSettings" ) ) );

            if( !FusionReactor.isEnterpriseMonitor() )
            {
                fhtml.write( FHtmlToc.tocItem( "Restrictions", Layout.frHtml( "globalExceptions" ) ) );
            }

            fhtml.write( FHtmlToc.tocItem( "Change Password", Layout.frHtml( "password" ) ) );

            if( FusionReactor.isEnterpriseMonitor() )
            {
                fhtml.write( FHtmlToc.tocItem( "Change FR-REST Password", Layout.frHtml( "restpassword" ) ) );
            }
        }
        if( fhtml.getUser().getRole().isSufficientToAccess( Role.InstanceAdministrator ) )
            fhtml.write( FHtmlToc.tocItem( "Log", Layout.frHtml( "viewLogfile" ) ) );
        fhtml.write( FHtmlToc.tocItem( "About", Layout.frHtml( "about" ) ) );
        // The help link text and URL come from HelpTool under the general.help.home key and open
        // in a new window rather than the content frame.
        fhtml.write( FHtmlToc.tocItem( HelpTool.getHelp().getDisplayText( "general.help.home" ), HelpTool.getHelp().getURL( "general.help.home" ).toString(), "_blank" ) );
        // Targets _top so logging out replaces the whole window instead of loading into the
        // content frame.
        fhtml.write( FHtmlToc.tocItem( "Log Out", Layout.frLink( "flogout" ), "_top" ) );
        // Add any custom contributions for this section
        addPluginContributions( "FUSIONREACTOR", pluginContributions, fhtml );
        fhtml.write( "</div>" );

        // The status button links to the enable/disable page; its picture is green when the active
        // setting is true, and also when the setting is absent because the default passed is true.
        if( !FusionReactor.isEnterpriseMonitor() )
        {
            fhtml.write( "<div align='center'><img src='" + Layout.frServe( "transparent.gif" ) + "' width='1' height='5'><br>" + "<a href='" + Layout.frHtml( "attach" ) + "' target='content'>" );
            if( fhtml.getConfiguration().getBooleanValue( "active", true ) )
                fhtml.write( "<img src='" + Layout.frServe( "buttonGreen.gif" ) + "' border='0' alt='FusionReactor' title='FusionReactor'>" );
            else
                fhtml.write( "<img src='" + Layout.frServe( "buttonRed.gif" ) + "' border='0' alt='FusionReactor' title='FusionReactor'>" );
            fhtml.write( "</a><br>" + "</div>" );
        }
        // A transparent 168-pixel-wide, 1-pixel-high image keeps the sidebar column from shrinking
        // below that width.
        fhtml.write( "<img src='" + Layout.frServe( "transparent.gif" ) + "' width='168' height='1'><br>" );

        // Must come last, after every section div has been closed, since it closes the layout
        // opened by startLayout.
        fhtml.write( layout.endLayout() );
    }

    /**
     * Add any plugins that are registering things for non standard sections.
     */
    private static void addPluginCustomSections(Map contribsBySection, FHtml fhtml)
    {
        // Walks sections in the map's insertion order, that is the order in which they were first
        // seen while contributions were assembled, so custom sections appear in that order.
        for (Iterator entries = contribsBySection.entrySet().iterator(); entries.hasNext();) {
            Map.Entry entry = (Map.Entry) entries.next();
            String section = (String)entry.getKey();
            List contribs = (List)entry.getValue();
            if (!isStandardSection(section)){
                // The section name serves as both the visible title and the element id fold
                // toggles; custom sections always start folded.
                fhtml.write( FHtmlToc.tocHeader( section, section, true ) );
                addPluginContributions(section, contribsBySection, fhtml) ;
                fhtml.write( "</div>" );
            }
            
        }
    }

    /**
     * Names of the sections toc renders itself. A name here must match the string toc passes to
     * addPluginContributions exactly; a plugin section missing from this list would be rendered
     * twice, once in place and once as a custom section.
     */
    private static String[] sections =
    {
            "REQUESTS",
            "ENTERPRISE",
            "METRICS",
            "RESOURCES",
            "CRASH PROTECTION",
            "JDBC",
            "COMPRESSION",
            "CONTENT FILTERS",
            "PLUGINS",
            "INSTANCES",
            "LOGGING",
            "FUSIONREACTOR",};

    /**
     * Is this section a standard section or a custom plug in one?
     */
    private static boolean isStandardSection( String section )
    {
        // Linear scan with exact, case-sensitive equals, so a plugin section named Requests is
        // treated as custom rather than joining REQUESTS.
        for( int i = 0; i < sections.length; i++ )
        {
            if( section.equals( sections[i] ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Add contributions from plug ins to the right conceptual section.
     * 
     * @param section This is the name of the conceptual section
     * @param contribsBySection The detail of what to add where
     */
    private static void addPluginContributions( String section, Map contribsBySection, FHtml fhtml )
    {
        // A section with no list or an empty list writes nothing, so sections without plugin
        // entries render only their built-in links.
        List contributions = (List) contribsBySection.get( section );
        if( contributions != null && contributions.size() > 0 )
        {
            String redirLink;
            WrappedContribution tocEntry = null;

            for( Iterator i = contributions.iterator(); i.hasNext(); )
            {
                tocEntry = (WrappedContribution) i.next();
                // The container is looked up for every entry but only used for relative links, to
                // obtain the plugin bundle's symbolic name.
                IPluginContainer container = PluginManager.instance().getContainerFor( tocEntry.getPlugin() );

                // Absolute paths are used as given; relative ones are routed through pluginredir,
                // e.g. symbolic name x and path /page give the pluginredir link plus /x/page. No
                // separator is added after the symbolic name, so a relative path needs its own
                // leading slash.
                if( tocEntry.isAbsoluteLink() )
                    redirLink = tocEntry.getPath();
                else
                    redirLink = Layout.frLink( "pluginredir" ) + "/" + container.getBundle().getSymbolicName() + tocEntry.getPath();

                // Entries flagged to open in a new window get target _blank; the rest use the
                // default content frame target.
                if( tocEntry.isOpenInNewWindow() )
                    fhtml.write( FHtmlToc.tocItem( tocEntry.getName(), redirLink, "_blank" ) );
                else
                    fhtml.write( FHtmlToc.tocItem( tocEntry.getName(), redirLink ) );
            }
        }
    }

    private static String tocHeader( String title, String name )
    {
        // Two-argument form renders the section expanded.
        return tocHeader( title, name, false );
    }

    private static String tocHeader( String title, String name, boolean folded )
    {
        // Returns a header div, already closed, followed by an opened content div with id name;
        // the caller must write the matching closing div after the section's items. When folded,
        // the content div starts hidden and the icon shows the folded picture, matching the state
        // fold expects to toggle from.
        return "<div class='tocHeader' ><a href='" + "javascript:fold(\"" + name + "\");" + "'>" + "<img id='" + name + "-icon' src='" + Layout.frServe( folded ? "folded.gif" : "unfolded.gif" ) + "' alt='fold/unfold' title='fold/unfold' border='0'>" + title
                + "</a></div>" + "<div id='" + name + "'" + ( folded ? " style='display:none'" : "" ) + ">";
    }

    private static String tocItem( String title, String url )
    {
        // Defaults the link target to the frame named content, where the console pages load.
        return tocItem( title, url, "content" );
    }

    private static String tocItem( String title, String url, String target )
    {
        // Title and URL are inserted verbatim, which is why callers can pass markup such as &nbsp;
        // in titles for indentation; the URL sits inside a single-quoted attribute.
        return "<div class='tocItem'>" + "<a href='" + url + "' target='" + target + "'>" + title + "</a></div>";
    }

    private static String tocItemWithStatusIndicatorDiv( String title, String url, String target, String divId, String content )
    {
        // Builds a menu link followed by a span with id divId holding the given content, so status
        // markup such as an indicator image sits beside the link and can be addressed by that id.
        return "<div class='tocItem' style='line-height: 23px' >" + "<span style='vertical-align: baseline'><a href='" + url + "' target='" + target + "'>" + title + "</a></span>"
        		+ "<span class='tocStatusIndicator' id='" + divId + "'>&nbsp;" + content + "</span></div>";
    }

    private static String tocSubHeader( String title, String name )
    {
        return tocHeader( title, name, false );
    }

    private static String tocSubHeader( String title, String name, boolean folded )
    {
        // Same open-div contract as tocHeader: the caller must close the content div. It links to
        // foldSubItem and uses the sub-item pictures, so its open and closed icons match what that
        // function swaps.
        return "<div class='tocSubHeader'>" + "<a href='javascript:foldSubItem(\"" + name + "\");" + "'>" + "<img id='" + name + "-icon' src='" + Layout.frServe( folded ? "subItem-closed.gif" : "subItem-open.gif" )
                + "' alt='fold/unfold' title='fold/unfold' border='0'>" + title + "</a></div>" + "<div id='" + name + "'" + ( folded ? " style='display:none'" : "" ) + ">";
    }

    /**
     * A map of string to list where the string is the conceptual section, and the list is the contributions for that section.<br>
     * Only contributions allowed for the given role are included.
     * 
     * @param currentRole role for current user
     */
    private static Map assemblePluginContributions( Role currentRole )
    {
        // A LinkedHashMap keeps sections in the order they were first met, which later decides the
        // order of custom sections.
        Map contribs = new LinkedHashMap();

        List pluginUxContributor;
        List elements;
        // The IUxContributor class is loaded by name on the first call and kept in
        // iUxContributorClass, so later calls reuse it without another lookup.
        IPlugin[] allContributors = PluginManager.instance().getAll( iUxContributorClass == null ? ( iUxContributorClass = classForName( "com.valbevan.fusionreactor.plugin.caps.IUxContributor" ) ) : iUxContributorClass );
        UxTocContribution contribution = null;
        for( int i = 0; i < allContributors.length; i++ )
        {
            // Each plugin returned is cast to IUxContributor and asked for its table of contents
            // entries; those entries are then filtered and grouped by section in the loop below.
            pluginUxContributor = ( (IUxContributor) allContributors[i] ).getTocContributions();
            for( Iterator entries = pluginUxContributor.iterator(); entries.hasNext(); )
            {
                contribution = (UxTocContribution) entries.next();
                // An entry is kept only when the current role is the same as or better than the
                // entry's minimum role; entries below it never enter the map and so never render.
                if( currentRole.sameOrBetterThan( contribution.getMinimumRole() ) )
                {
                    // The list for a section is created on its first entry, so every key in the
                    // map has at least one contribution.
                    if( contribs.get( contribution.getSection() ) == null )
                    {
                        contribs.put( contribution.getSection(), new ArrayList() );
                    }
                    elements = (List) contribs.get( contribution.getSection() );
                    // Wraps each entry with the plugin that supplied it, because
                    // addPluginContributions needs that plugin to locate its bundle when building
                    // redirect links.
                    elements.add( new WrappedContribution( contribution, allContributors[i] ) );
                }
            }

        }

        return contribs;
    }

    static Class classForName( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch( ClassNotFoundException e )
        {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError
            // carrying the original exception as its cause, so callers need no try block.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( e );
        }
    }

    /**
     * Cached lookup of the IUxContributor class.
     */
    static Class iUxContributorClass;

    /**
     * Allow us to hang onto whoever contributed the contribution.
     * 
     *
     */
    private static class WrappedContribution extends UxTocContribution
    {
        /**
         * The plugin that supplied this entry, set once in the constructor.
         */
        private IPlugin plugin;

        public WrappedContribution( UxTocContribution contribution, IPlugin source )
        {
            // Copies all six fields of the original entry, so the wrapper answers every
            // UxTocContribution getter exactly as the original would, and only adds the source
            // plugin.
            super( contribution.getSection(), contribution.getName(), contribution.isOpenInNewWindow(), contribution.getPath(), contribution.isAbsoluteLink(), contribution.getMinimumRole() );
            this.plugin = source;
        }

        /**
         * @return the plugin
         */
        public IPlugin getPlugin()
        {
            return plugin;
        }

    }

}
