/*
 * Renders the heap and non-heap memory graph page, open to the Observer role and above. It writes
 * the layout start, then checks that the probe history setting is above one and asks the
 * MEMORYHEAPNONHEAP FlexiGraph provider, set to custom time mode, for the point count of its first
 * data series. More than one point embeds the Flash scrolling graph fed from the fg link; fewer
 * points, or a history of one or less, gives a message linking to Resource Settings. The layout
 * end is written after whichever branch ran.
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

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the heap/non heap memory graph.
 */

public class FMemoryHeapNonHeap extends AbstractCommand {

    public FMemoryHeapNonHeap() {
        super();
    }

    /**
     * Displays memory usage information.
     */
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        assertRoleAtLeast(Role.Observer, "Heap/Non Heap Memory Graph");
        
        // The query after the fg link is percent-encoded ('?' as %3F, '=' as %3D), so
        // key=MEMORYHEAPNONHEAP-CUSTOM travels inside the single dataUrl value.
        String flashVars = "dataUrl=" + Layout.frLink("fg") +  "%3Fkey%3DMEMORYHEAPNONHEAP-CUSTOM";

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setActiveContent();
        layout.setHeaderText("Resources &nbsp;|&nbsp; " + "Heap/Non Heap Memory Graph");
        layout.setHomePageUrl(this, Layout.frLink("fmemoryheapnonheap"));
        layout.setManualRefreshUrl(Layout.frLink("fmemoryheapnonheap"));

        write(layout.startLayout());

        // When probe.history is unset the default applies; at 0 or 1 no provider is queried and
        // the history-size message is written.
        if (configuration.getIntValue("probe.history", ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY) > 1) {
            int availableDataPoints = 0;
            try {
                FlexiGraphCommandDispatcher fgcd = new FlexiGraphCommandDispatcher();
                FlexiGraphDataProvider fgmd = fgcd.getFlexiGraphDataProvider("MEMORYHEAPNONHEAP");
                Map modeMap = new HashMap();
                modeMap.put("time", "custom");
                fgmd.setParameters(modeMap);
                availableDataPoints =  fgmd.getFlexiGraph().getDataSeries()[0].getNumberOfDataPoints();
            } catch (FlexiGraphException fge) {
                // no graph data available; treated as zero data points
            }

            // Two or more points are required; if the provider threw, the count stays 0 and the
            // user is asked to wait and refresh.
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
}
