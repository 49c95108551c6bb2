/*
 * Serves the plugin status screen: it carries out the start, stop and log actions submitted by
 * each row's form, then renders a table of active plugin bundles. With an id, start or stop change
 * the bundle through OSGIHelper and then fall through to render the page, while log writes only
 * the log page and returns. Each action and the page itself require at least the
 * InstanceAdministrator role. The full page registers refreshTable, which reloads the pluginTable
 * div from this command with content=true; that request writes only the inner table. Rows merge
 * loaded plugin containers with inhibited bundles, sorted by bundle name, and FPluginScreenHelper
 * builds each row's cells.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.osgi.impl.OSGIHelper;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Bundle;

public class FPluginStatus extends AbstractCommand {
    private static SimpleDateFormat sdf = new SimpleDateFormat("d/MMM/yy HH:mm:ss.SSS");

    /**
     * The start, stop and log parameters are checked in that order and only the first match runs,
     * so a request with both start and stop only starts; an id without any of them just renders
     * the page.
     */
    public void doCommand(Object[] args) throws InsufficientPrivilegeException, LicenseException {
        if (getParameters().containsKey("id")) {
            final String id = (String) getParameters().get("id");
            PluginManager.instance().findById(id);
            if (getParameters().containsKey("start")) {
                assertRoleAtLeast(Role.InstanceAdministrator, "Plugin Status");
                OSGIHelper.instance().startBundle(id);
            } else {
                if (getParameters().containsKey("stop")) {
                    assertRoleAtLeast(Role.InstanceAdministrator, "Plugin Status");
                    OSGIHelper.instance().stopBundle(id);
                } else {
                    if (getParameters().containsKey("log")) {
                        assertRoleAtLeast(Role.InstanceAdministrator, "Plugin Status");
                        final FPluginScreenHelper fsc = new FPluginScreenHelper(getUser(), getParameters());
                        // The log page replaces the status page, so page() must not run after it.
                        write(fsc.doLog(id));
                        return;
                    }
                }
            }
        }
        page(args);
    }

    private void page(final Object[] args) throws InsufficientPrivilegeException, LicenseException {
        // The role check comes first, so content=true fragment requests are guarded as well.
        assertRoleAtLeast(Role.InstanceAdministrator, "Plugin Status");
        final IPluginContainer[] allPlugins = PluginManager.instance().allPlugins();
        // refreshTable sends content=true; writing only the table lets the div's contents be
        // replaced without repeating the layout.
        if (parameters.containsKey("content") && parameters.get("content").equals("true")) {
            genPluginTableInner(allPlugins);
            return;
        }
        final PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Plugins &nbsp;|&nbsp; Active Plugins");
        layout.setHomePageUrl(this, Layout.frLink("fpluginstatus"));
        layout.includeAjax();
        layout.setActiveContent();
        layout.showAjaxRefresh(parameters, "refreshTable");
        layout.setAutoRefresh(5000);
        write(layout.startLayout());
        write("<script language='javascript'>");
        write("function refreshTable(){");
        write(
                "$('#pluginTable').load('" + Layout.frLink("fpluginstatus", "?content=true") +
                        "');"
        );
        write("}</script>\n");
        write(
                "<input id='ajaxroot' name='ajaxroot' type='hidden' value='" +
                        Layout.frLink("fajax") + "'/>"
        );
        jsToggle();
        displayPluginStatusTable(allPlugins);
        write(layout.endLayout());
    }

    /**
     * A row is either a loaded plugin, holding its container and that container's bundle, or an
     * inhibited bundle with no container.
     */
    private static class TableRowHolder implements Comparable {
        public IBundleWrapper bundle = null;
        public IPluginContainer container = null;

        public TableRowHolder(IBundleWrapper bundle) {
            this.bundle = bundle;
        }

        public TableRowHolder(IPluginContainer container) {
            this.container = container;
            this.bundle = container.getBundle();
        }

        /**
         * Orders rows by bundle name with String.compareTo, which is case-sensitive, so "Zeta"
         * sorts before "alpha".
         */
        public int compareTo(final Object o) {
            String ourName;
            final String theirName;
            if (bundle != null) {
                ourName = bundle.getBundleName();
            } else {
                ourName = container.getBundle().getBundleName();
            }
            final TableRowHolder other = (TableRowHolder) o;
            if (other.bundle != null) {
                theirName = other.bundle.getBundleName();
            } else {
                theirName = other.container.getBundle().getBundleName();
            }
            return ourName.compareTo(theirName);
        }
    }

    private void displayPluginStatusTable(
            final IPluginContainer[] allPlugins
    ) {
        write(Layout.pageDivider("Active Plugins"));
        write("<span class='bundleInventory'>");
        write("<div id='pluginTable'>");
        genPluginTableInner(allPlugins);
        write("</div>");
        write("</span><br/>");
    }

    private void genPluginTableInner(final IPluginContainer[] allPlugins) {
        write("<table width='100%' class='bundleContentTable'>");
        final StringBuffer buffer = new StringBuffer();
        genTableHeader(
                new String[]{"Plugin Information", "Version", "Type", "Actions"}, new int[]{40, 20, 10, 20},
                buffer
        );
        write(buffer.toString());
        final List inhibitedBundles = OSGIHelper.instance().getInhibitedBundles();
        // Plugins fill the start of the array and ptr carries on after them for the inhibited
        // bundles, so the array is exactly full before sorting.
        final TableRowHolder[] completeList = new TableRowHolder[inhibitedBundles.size() + allPlugins.length];
        for (int i = 0; i < allPlugins.length; i++) {
            completeList[i] = new TableRowHolder(allPlugins[i]);
        }
        int ptr = allPlugins.length;
        for (int i = 0; i < inhibitedBundles.size(); i++) {
            completeList[ptr++] = new TableRowHolder((IBundleWrapper) inhibitedBundles.get(i));
        }
        Arrays.sort(completeList);

        // Only ACTIVE bundles get a row; the empty message is written only when there are no
        // plugins and no inhibited bundles at all, so a list without any active bundle leaves just
        // the header row.
        if (completeList.length > 0) {
            for (int i = 0; i < completeList.length; i++) {
                if (completeList[i].bundle.getState() == Bundle.ACTIVE) {
                    genPluginRow(completeList[i].bundle, completeList[i].container, i);
                }
            }
        } else {
            write("<tr><td colspan=5><i>No Running Plugins Available</i></td></tr>");
        }
        write("</table>");
    }

    /**
     * Uses PAGE_ACTIVE, so no Start or Stop buttons appear, and passes a null list, so
     * generateActions never falls back to the no-actions text.
     */
    private void genPluginRow(final IBundleWrapper bundleWrap, final IPluginContainer pc, final int i) {
        final Bundle bundle = bundleWrap.getBundle();
        final FPluginScreenHelper fsc = new FPluginScreenHelper(getUser(), getParameters());
        write("<tr>");
        write("<td>");
        write(fsc.generateBundleInformationBlock(bundle));
        // A failed plugin gets a link that toggles the hidden row written after this one, holding
        // its failure's stack trace.
        if (pc != null && pc.hasFailed()) {
            write(
                    "<br/><a onclick=\"" + genReveal(pc.getBundle().getSymbolicName()) +
                            "\"><font color='red'><u>Failed - Click here for information</u></font></a>"
            );
        }
        write("</td>");
        write("<td>");
        write(fsc.generateVersionBlock(bundle));
        write("</td>");
        write("<td>" + fsc.generateBundleTypeString(bundle) + "</td>");
        write("<td style='vertical-align: middle' >");
        write(fsc.generateActions(bundle, FPluginScreenHelper.PAGE_ACTIVE, "No Actions Available", null));
        write("</td>");
        write("</tr>");
        if (pc != null && pc.hasFailed()) {
            // The div id is the bundle symbolic name, the same value genReveal passes to toggle.
            write("<tr><td colspan=6><div style='display:none' id='" + pc.getBundle().getSymbolicName() + "'><pre>");
            final StringWriter s = new StringWriter();
            final PrintWriter p = new PrintWriter(s);
            pc.getFailure().printStackTrace(p);
            write(s.toString());
            write("</pre></div></td></tr>");
        }
    }

    /**
     * Builds a javascript: call to the toggle function that jsToggle writes into the full page.
     */
    private static String genReveal(final String id) {
        final StringBuffer reveal = new StringBuffer();
        reveal.append("javascript:toggle('" + id + "')");
        return reveal.toString();
    }

    /**
     * Flips the element between display none and block; the stack-trace rows start hidden.
     */
    private void jsToggle() {
        write("<script type='text/javascript'> ");
        write("function toggle( id ) {");
        write(
                "if( document.getElementById(id).style.display == 'none' ) { document.getElementById(id).style.display = 'block'; }"
        );
        write("else document.getElementById(id).style.display = 'none';");
        write("}");
        write("</script>");
    }

    /**
     * Each set bit adds its name and a space; the bit values are the OSGi Bundle state constants,
     * so 0x24 gives "RESOLVED ACTIVE".
     */
    public static String decodeState(final int state) {
        final StringBuffer stateBuf = new StringBuffer();
        if ((state & 0x1) == 0x1) {
            stateBuf.append("UNINSTALLED ");
        }
        if ((state & 0x2) == 0x2) {
            stateBuf.append("INSTALLED ");
        }
        if ((state & 0x4) == 0x4) {
            stateBuf.append("RESOLVED ");
        }
        if ((state & 0x8) == 0x8) {
            stateBuf.append("STARTING ");
        }
        if ((state & 0x10) == 0x10) {
            stateBuf.append("STOPPING ");
        }
        if ((state & 0x20) == 0x20) {
            stateBuf.append("ACTIVE ");
        }
        // Drops the trailing space; with none of these bits set the buffer is empty and
        // deleteCharAt(-1) throws.
        stateBuf.deleteCharAt(stateBuf.length() - 1);
        return stateBuf.toString();
    }
}
