/*
 * Builds the JDBC request activity graph page. After the Observer role check it sets up the
 * layout, then either embeds the scrolling graph applet or prints a hint. The graph is shown only
 * when the probe.history setting is above 1 and the custom-time data series reports more than one
 * point. The applet fetches its data from the fg command with the DB_COMPLETED-CUSTOM key.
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

public class FJDBCLoad extends AbstractCommand {
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        assertRoleAtLeast(Role.Observer, "JDBC Request Activity Graph");

        // %3F and %3D are the URL-encoded ? and =, so the applet receives the whole data URL,
        // including its key query, as the single dataUrl value.
        String flashVars = "dataUrl=" + Layout.frLink("fg") + "%3Fkey%3DDB_COMPLETED-CUSTOM";

        PageLayoutEngine layout = new PageLayoutEngine();

        layout.setActiveContent();
        layout.setHeaderText("Resources &nbsp;|&nbsp; JDBC Request Activity Graph");
        layout.setHomePageUrl(this, Layout.frLink("fjdbcload"));
        layout.setManualRefreshUrl(Layout.frLink("fjdbcload"));

        write(layout.startLayout());

        // probe.history falls back to ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY when unset; a
        // value of 1 or less skips the data probe entirely.
        if(configuration.getIntValue("probe.history", ConfigurationDefaults.Q_MEMORY_USAGE_HISTORY) > 1) {
            int availableDataPoints = 0;
            try {
                // The point count is read from the first data series of the CPU provider, with
                // time set to custom.
                FlexiGraphCommandDispatcher fgcd = new FlexiGraphCommandDispatcher();
                FlexiGraphDataProvider fgdp = fgcd.getFlexiGraphDataProvider("CPU");
                Map m = new HashMap();
                m.put("time", "custom");
                fgdp.setParameters(m);
                availableDataPoints = fgdp.getFlexiGraph().getDataSeries()[0].getNumberOfDataPoints();
            } catch(FlexiGraphException fge) {
                // No data available
            }

            // A FlexiGraphException above leaves availableDataPoints at 0, and a single point is
            // treated the same as none; both lead to the not-enough-data message.
            if(availableDataPoints > 1) {
                write("<div align=\"center\">" + Layout.flashApplet("scrollingGraph", "ScrollingGraph", "100%", "400", flashVars) + "</div>" + "<br>");
            } else {
                write("There are not yet enough data points stored in order to display a graph. Please wait a few seconds and refresh the page.<br>" +
                        "If you want to change the sampling interval, please go to the <a href='" + Layout.frHtml("historySettings") + "'>Resource Settings</a> page.<br>");
            }
        } else {
            write("The Resource History Size must be greater than 1 in order to display a graph.<br>" +
                    "Change the History Size on the <a href='" + Layout.frHtml("historySettings") + "'>Resource Settings</a> page.<br>");
        }

        write(layout.endLayout());
    }
}
