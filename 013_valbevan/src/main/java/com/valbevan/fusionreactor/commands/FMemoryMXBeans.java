/*
 * Renders the HTML page for one named memory MXBean graph. It checks that the caller holds at
 * least the Observer role, writes the page header and a refresh link, then picks one of three
 * bodies. When the configured history size exceeds one, it asks the MEMORYMXBEANS FlexiGraph
 * provider how many data points exist and embeds the scrolling-graph applet only if there are at
 * least two. Otherwise it writes a message pointing to the Resource Settings page.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphCommandDispatcher;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphDataProvider;
import com.valbevan.fusionreactor.flexigraph.FlexiGraphException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the memory graph of a memory MXBean.
 */

public class FMemoryMXBeans extends AbstractCommand {

    public FMemoryMXBeans() {
        super();
    }

    /**
     * Displays memory usage information.
     */
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        String name = (String)parameters.get("name");
        String type = (String)parameters.get("type");
        // The name is URL-encoded twice because it sits inside the dataUrl query, which itself
        // sits inside flashVars. Decoding flashVars removes one layer and requesting dataUrl
        // removes the other. A null name becomes the text "null".
        String flashVars = "dataUrl=" + Layout.frLink("fg") +  "%3Fkey%3DMEMORYMXBEANS-CUSTOM%26name%3D" + URLEncoder.encode(URLEncoder.encode(String.valueOf(name)));

        // This check runs before anything is written, so a caller without the role gets no partial
        // page.
        assertRoleAtLeast(Role.Observer, name + "Graph");        

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setActiveContent();
        layout.setHeaderText("Resources &nbsp;|&nbsp;" + escapeHtml(name) + " Graph (" + escapeHtml(type) + ")");
        layout.setManualRefreshUrl(Layout.frLink("fmemorymxbeans") + "?name=" + URLEncoder.encode(String.valueOf(name)) + "&type=" + URLEncoder.encode(String.valueOf(type)));

        // Each branch below falls through to the endLayout write, so the layout is always closed
        // once it has been started.
        write(layout.startLayout());

        // A graph needs at least two samples, so a history size of 0 or 1 can never produce one.
        if (configuration.getIntValue("probe.history", ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY) > 1) {
            int availableDataPoints = 0;
            try {
                FlexiGraphCommandDispatcher fgcd = new FlexiGraphCommandDispatcher();
                FlexiGraphDataProvider fgmd = fgcd.getFlexiGraphDataProvider("MEMORYMXBEANS");
                Map modeMap = new HashMap();
                modeMap.put("time", "custom");
                modeMap.put("name", name);
                fgmd.setParameters(modeMap);
                // Only the first data series is counted. A FlexiGraphException leaves the count at
                // 0, which shows the "not enough data" message.
                availableDataPoints =  fgmd.getFlexiGraph().getDataSeries()[0].getNumberOfDataPoints();
            } catch (FlexiGraphException fge) {
                // no graph data available; treated as zero data points
            }

            if (availableDataPoints > 1) {
				write("<div align=\"center\">" + Layout.flashApplet("scrollingGraph", "ScrollingGraph", "100%", "400", flashVars) +
					"</div>" +
					"<br>");
            } else {
				write("There are not yet enough data points stored in order to display a graph. "
					+ "Please wait a few seconds and refresh the page.<br>"
					+ "If you want to change the sampling interval, please go to the "
					+ "<a href='" + Layout.frHtml("historySettings") + "'>Resource Settings</a> page.<br>");
            }
        } else {
           write("The Resource History Size must be greater than 1 in order to display a graph." +
		            "<br>Change the History Size on the <a href='" + Layout.frHtml("historySettings") +
		            "'>Resource Settings</a> page.<br>");
        }
		
		write(layout.endLayout());
    }

    /**
     * A null input is escaped as the text "null". For example, `a<b&"c"` becomes
     * `a&lt;b&amp;&quot;c&quot;`.
     */
    private static String escapeHtml(String s) {
        String text = String.valueOf(s);
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
