/*
 * Builds HTML fragments for the plugin administration screens: a full log-file page with delete
 * and refresh controls, and the per-bundle cells for information, version, type and action
 * buttons. Each instance holds the requesting user and the request parameters, which only doLog
 * reads, using the user's role both to allow truncating the log and to show the delete button. The
 * bundle methods read OSGi manifest headers and ask PluginManager and OSGIHelper whether a bundle
 * is a known or inhibited plugin. FPluginStatus creates one of these per table row and writes the
 * returned strings into its page.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.osgi.impl.OSGIHelper;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.IEssential;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.impl.PluginPlatform;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public class FPluginScreenHelper {
    //SHOW ALL PLUGINS
    public static final short PAGE_ALL = 0;
    //SHOW ONLY ACTIVE PLUGINS
    public static final short PAGE_ACTIVE = 1;

    private User user = null;

    /**
     * Raw request parameters; doLog casts the "delete" entry to String.
     */
    private Map params;



    public FPluginScreenHelper(User login, Map params) {
        user = login;
        this.params = params;
    }

    /**
     * When the request carries delete=true, in any letter case, and the user is at least
     * InstanceAdministrator, the log is truncated before the page is built, so the tail shown is
     * of the emptied file.
     */
    String doLog(String id) throws InsufficientPrivilegeException {
        StringBuffer buffer = new StringBuffer();
        String filename = PluginPlatform.generateLogName(id);
        String url = "";
        //Check the URL to see whether the delete link has been followed.
        if (params.containsKey("delete")) {
            if (((String) params.get("delete")).equalsIgnoreCase("true")
                    && user.getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
                LogHandler.truncateLogfile(filename);
            }
        }

        PageLayoutEngine layout = new PageLayoutEngine();
        // The id comes from request parameters, so it is escaped before going into the header.
        layout.setHeaderText("Plugin | " + escapeHtml(id) + " | Logfile");
        layout.includeForm();
        buffer.append(layout.startLayout());

        buffer.append("<script language='javascript'>");
        buffer.append("function deleteLogFile(){");
        buffer.append("var reply=confirm('Are you sure you want to delete the log?');");
        buffer.append("if(reply){");
        // After confirmation, deleteLogFile reloads the page with "&delete=true" appended, which
        // sends the request back to this method's truncate branch; the ampersand relies on the URL
        // already having a query string, as the status page's GET form gives it.
        buffer.append("document.location=document.location+\"&delete=true\";");
        buffer.append("}}\n");
        buffer.append("function refresh(){");
        // refresh cuts the URL at "&delete=true" and drops everything after it, so reloading never
        // truncates the log a second time.
        buffer.append("loc = document.location.href.indexOf('&delete=true'); if( loc > -1 ) { u = document.location.href.substr(0,loc); } else { u = document.location.href; }\ndocument.location=u;\n}\n</script>");

        buffer.append("<table width='100%' cellspacing='0' cellpadding='0' border='0'><tr><td>");
        // The button is shown under the same role check that guards the truncation above.
        if (user.getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
            buffer.append("<input type='button' value='Delete Log File' onclick='deleteLogFile();'>");
        }
        buffer.append("</td><td align='right'>");
        buffer.append("<input type='button' value='Refresh' onclick='refresh();'>");
        buffer.append("</td></tr></table>");
        buffer.append(PageLayoutEngine.layoutSeparator());
        buffer.append("<pre><span class='trace'>");
        // The log tail is appended straight into the buffer, between the pre and span tags.
        LogHandler.getLogtail(filename, buffer, true);
        buffer.append("</span></pre>");
        buffer.append(layout.endLayout());
        return buffer.toString();

    }


    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; null gives
     * an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The title is the Bundle-Name header, linked in a new tab to Bundle-DocURL when that header
     * exists; vendor and description follow only when their headers are set.
     */
    public String generateBundleInformationBlock(Bundle bundle) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<span class='bundleTitle'>");
        if (bundle.getHeaders().get(Constants.BUNDLE_DOCURL) != null) {
            buffer.append(
                    "<a target='_blank' href='" + bundle.getHeaders().get(Constants.BUNDLE_DOCURL) +
                            "'>" + bundle.getHeaders().get(Constants.BUNDLE_NAME) + "</a>"
            );
        } else {
            buffer.append(bundle.getHeaders().get(Constants.BUNDLE_NAME));
        }
        buffer.append("</b></font><br/>");
        buffer.append("</span>");
        if (bundle.getHeaders().get(Constants.BUNDLE_VENDOR) != null) {
            buffer.append(
                    "<span class='requestDate'><b>" + bundle.getHeaders().get(Constants.BUNDLE_VENDOR) +
                            "</b></span>"
            );
        }
        buffer.append("<span class='bundleAncillary'>");
        buffer.append("<div class='requestDate'>");
        if (bundle.getHeaders().get(Constants.BUNDLE_DESCRIPTION) != null) {
            buffer.append(bundle.getHeaders().get(Constants.BUNDLE_DESCRIPTION));
            buffer.append("<br/>");
        }
        // For a location "file:/plugins/x.jar" only "x.jar" is shown; with no slash, lastIndexOf
        // gives -1 and +1 makes it the whole string.
        String bundleLocation = bundle.getLocation();
        if (bundleLocation != null) {
            try {
                buffer.append(
                        "<br/><i>[" + bundleLocation.substring(bundleLocation.lastIndexOf('/') + 1) +
                                "]</i>"
                );
            } catch (Exception e) {
                buffer.append("<br/><i>[" + bundleLocation + "]</i>");
            }
        }
        buffer.append("<br/>");
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * A null header means the bundle declares no platform and is shown as "universal"; otherwise
     * each comma-separated item gets ", " after it and the last two characters are cut, so "a,b"
     * becomes "a, b".
     */
    private static final String formatList(String bundlePlatformType) {
        if (bundlePlatformType == null) {
            return "universal";
        } else {
            String[] splits = bundlePlatformType.split(",");
            StringBuffer rb = new StringBuffer();
            for (int i = 0; i < splits.length; i++) {
                rb.append(splits[i]).append(", ");
            }
            return rb.toString().substring(0, rb.length() - 2);
        }
    }

    /**
     * Every bundle is labelled "OSGi Bundle"; one that PluginManager knows or OSGIHelper lists as
     * inhibited also gets "FR Plugin", or "FR System Plugin" when its manifest has a
     * FusionReactor-System header with any value.
     */
    public String generateBundleTypeString(Bundle bundle) {
        PluginManager pm = PluginManager.instance();
        StringBuffer typeString = new StringBuffer();
        typeString.append("OSGi Bundle");
        pm.findByBundleSymbolicName(bundle.getSymbolicName());
        if (pm.findByBundleSymbolicName(bundle.getSymbolicName()) != null || OSGIHelper.instance()
                .inhibitedBundlesContains(bundle)) {
            if (bundle.getHeaders().get("FusionReactor-System") != null) {
                typeString.append("<br/>FR System Plugin");
            } else {
                typeString.append("<br/>FR Plugin");
            }
        }
        return typeString.toString();
    }

    /**
     * Returns a GET form carrying the bundle's symbolic name as id, with Stop and Start buttons
     * only for PAGE_ALL, a Logfile button, and a Configuration button for configurable plugins;
     * the pressed button's name becomes the start, stop or log parameter that FPluginStatus
     * checks.
     */
    public String generateActions(
            Bundle bundle,
            short pageType,
            String noActions,
            List inhibitedPluginBundles
    ) {
        PluginManager pm = PluginManager.instance();
        IPlugin plugin = pm.findByBundleSymbolicName(bundle.getSymbolicName());
        // noActions is returned for a bundle that is neither a known plugin nor inhibited, and
        // only when a list is passed; OSGIHelper is asked rather than the list's contents, and a
        // null list skips this check entirely.
        if (plugin == null && inhibitedPluginBundles != null) {
            if (!OSGIHelper.instance().inhibitedBundlesContains(bundle)) {
                return noActions;
            }
        }
        IPluginContainer pc = pm.getContainerFor(plugin);
        StringBuffer buffer = new StringBuffer();
        boolean startok = false;
        boolean stopok = false;
        // Start is enabled for INSTALLED or RESOLVED bundles and Stop for ACTIVE ones; any other
        // state, such as STARTING or STOPPING, leaves both disabled.
        switch (bundle.getState()) {
            case Bundle.INSTALLED:
            case Bundle.RESOLVED:
                startok = true;
                stopok = false;
                break;
            case Bundle.ACTIVE:
                startok = false;
                stopok = true;
                break;
        }
        // An IEssential plugin can never be started or stopped from here, whatever its bundle
        // state.
        if (pc != null && pc.getPlugin() instanceof IEssential) {
            startok = false;
            stopok = false;
        }
        String id = bundle.getSymbolicName();
        buffer.append("<form method='get'>");
        buffer.append("<input type='hidden' name='id' value='" + id + "'/>");
        if (pageType == PAGE_ALL) {
            buffer.append("<input type='submit' name='stop' value='Stop' " + (stopok ? "" : "disabled") + " />");
            buffer.append(
                    "<input type='submit' name='start' value='Start' " + (startok ? "" : "disabled") + " /><br>"
            );
        }
        buffer.append("<input type='submit' name='log' value='Logfile' />");
        if (pc != null) {
            if (pc.getPlugin().isConfigurable()) {
                // Links to the fhtml command's pluginConfig mode, naming the plugin by its
                // container's bundle symbolic name.
                String ln = Layout.frLink(
                        "fhtml",
                        "?mode=pluginConfig&pid=" + pc.getBundle().getSymbolicName()
                );
                buffer.append(
                        "<input type='button' value='Configuration' onclick='document.location=\"" + ln +
                                "\"'/>"
                );
            }
        }
        buffer.append("</form>");
        return buffer.toString();
    }

    /**
     * Shows the bundle version, then its symbolic name and the FusionReactor-Platform header as
     * formatted by formatList.
     */
    public String generateVersionBlock(Bundle bundle) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(bundle.getVersion());
        buffer.append("<br/>");
        buffer.append(
                "<span class='requestDate'>" + bundle.getSymbolicName() + "<br/><br/>" +
                        formatList(bundle.getHeaders().get("FusionReactor-Platform")
                        ) + "</span>"
        );
        return buffer.toString();
    }
}
