/*
 * Renders the enterprise pages of the web console: a dashboard that embeds a Flash applet for the
 * monitored servers, a settings form for heartbeat and alert thresholds, and a handler that
 * switches a server's online flag. Each public method takes the request wrapper, reads its
 * parameters and configuration, and writes HTML through it in order, so the layout start must be
 * written before any body content and the layout end last. All three first check for the
 * enterprise edition and otherwise write only a licensing error page. The toggle handler is
 * reached from the dashboard applet through the status URL built in the console method.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.commands.FConfigure;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class FHtmlEnterprise {
    /**
     * URL-encodes a value with UTF-8 so it can sit inside the flash-vars query string as one
     * value; for example "Group A&B" becomes "Group+A%26B", so the ampersand cannot start a new
     * flash variable.
     */
    private static String encodeFlashVar(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; the checked exception is rethrown unchecked so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    public static void enterpriseConsole(FHtml p) {

        // Without the enterprise edition the whole dashboard is replaced by a single error page
        // written in one call.
        if (FusionReactor.isEnterpriseEdition()) {
            // These two parameters are set when the page reloads itself through the panicRestart
            // script below, so the applet can reopen on the same group and server.
            String initialSelectedGroup = (String) p.getParameters().get("initialSelectedGroup");
            String initialSelectedServer = (String) p.getParameters().get("initialSelectedServer");
            String interval = (String) p.getParameters().get("interval");

            // A missing interval parameter is treated as the string "0".
            if (interval == null) {
                interval = "0";
            }
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Enterprise &nbsp;|&nbsp; Enterprise Dashboard");
            // The header's home link points back to this same dashboard mode.
            layout.setHomePageUrl(p, Layout.frHtml("enterpriseConsole"));
            layout.setActiveContent();

            // Everything up to endLayout is written inside the page layout, so this call must come
            // before any dashboard markup.
            p.write(layout.startLayout());
            {
                // The count of configured servers decides between embedding the applet and showing
                // a setup hint; an unset count reads as 0 and takes the hint branch.
                int numberOfServers = p.getConfiguration().getIntValue("remoting.server.count", 0);

                if (numberOfServers > 0) {
                    // The applet gets its endpoints as name=value pairs joined by "&"; in the
                    // status URL the question mark is written as "%3F" so the whole link, mode
                    // included, stays one value that points back to enterpriseMachineToggle on
                    // this class.
                    String flashVars = "contentUrl=" + Layout.frLink("fenterprisecontent") + "&" +
                            "redirectUrl=" + Layout.frLink("fredirect") + "&" +
                            "statusUrl=" + Layout.frLink("fhtml", "%3Fmode=enterpriseMachineToggle") + "&" +
                            "userRole=" + p.getUser().getRole().getName() + "&" +
                            "refreshInterval=5000";

                    // Optional selections are appended only when present and are URL-encoded,
                    // because group and server names come from the request and may hold "&" or
                    // "=".
                    if (initialSelectedGroup != null) {
                        flashVars += "&initialSelectedGroup=" + encodeFlashVar(initialSelectedGroup);
                    }

                    if (initialSelectedServer != null) {
                        flashVars += "&initialSelectedServer=" + encodeFlashVar(initialSelectedServer);
                    }

                    // The scripts, the applet container and the focus call are written as one
                    // block so the script functions exist before the applet can call them.
                    p.write(
                            "<script language='javascript1.2'>" +
                                    "function resizeConsole(newsize){" +
                                    "document.getElementById('console').style['height']=newsize;" +
                                    "}" +
                                    "\nfunction panicRestart(groupId,serverId){" +
                                    "document.location='" + Layout.frLink("fhtml", "?mode=enterpriseConsole") + "&initialSelectedGroup='+groupId+'&initialSelectedServer='+serverId;" +
                                    "}\n" +
                                    "</script>" +
                                    "<div id=\"console\" style=\"height:140;\">" +
                                    Layout.flashApplet("enterpriseConsole", "enterpriseDashboard", "100%", "100%", flashVars) +
                                    "<img src='" + Layout.frLink("fserve", "/transparent.gif") + "' width='630' height='1'>" +
                                    "<br>" +
                                    "</div>" +
                                    "<script language='javascript1.2'>" +
                                    "setTimeout(\"document.applets['enterpriseConsole'].focus()\",1);" +
                                    "</script>" +
                                    "<br>");
                } else {
                    // With no servers configured the page shows only links to the pages where
                    // servers are added, and no applet or scripts are written.
                    p.write("There are no machines currently set up.<br>Visit the Instance Manager on the FusionReactor Administration Manager or " +
                            "<a href='" + Layout.frLink("fhtml", "?mode=machines") + "'>Manage Servers</a> page to add items to your Enterprise Dashboard." +
                            "<br><br>");
                }
            }
            // Closes the layout opened above; it runs for both the applet branch and the
            // no-servers branch.
            p.write(layout.endLayout());
        } else {
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Error");
            p.write(layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout());
        }
    }

    /**
     * Switches the online flag of a monitored server in a copy of the configuration, notifies the
     * federated data manager and saves the copy. Every configuration entry that shares the matched
     * server's URL is switched, not just the one whose id was given, so two ids registered for the
     * same URL go online or offline together.
     */
    public static void enterpriseMachineToggle(FHtml p) {

        if (FusionReactor.isEnterpriseEdition()) {

            // Both values come from the request the dashboard applet sends to the status URL; a
            // missing id matches no entry, so nothing is changed or saved.
            String newStatus = (String) p.getParameters().get("newStatus");
            String id = (String) p.getParameters().get("id");

            // Edits are made on a clone so the live configuration stays untouched until
            // saveNewConfiguration receives both the edited copy and the current one.
            Configuration newConfig = (Configuration) FusionReactor.configuration.clone();
            int serverCount = newConfig.getIntValue("remoting.server.count", 0);

            // Find url for this id
            String url = null;

            // Servers are stored as indexed keys such as "remoting.server.0.id"; the first index
            // whose id matches supplies the URL, and the break stops the search there.
            for (int i = 0; i < serverCount; i++) {
                if (newConfig.getStringValue("remoting.server." + i + ".id", "").equals(id)) {
                    url = newConfig.getStringValue("remoting.server." + i + ".url");
                    break;
                }
            }

            // When no entry has the requested id, url stays null and the method writes nothing at
            // all.
            if (url != null) {
                // A second pass over all indexes finds every entry with the same URL; for example,
                // if entries 0 and 2 both hold the matched URL, both get their ".online" key set.
                for (int i = 0; i < serverCount; i++) {
                    if (newConfig.getStringValue("remoting.server." + i + ".url").equals(url)) {
                        String key = "remoting.server." + i + ".online";
                        // Only the exact string "ONLINE" maps to "true"; any other status, such as
                        // "OFFLINE", stores "false".
                        String value = newStatus.equals("ONLINE") ? "true" : "false";

                        newConfig.setValue(key, value);

                        try {
                            // The notification runs per matching index with the edited copy,
                            // before anything is saved, so the data manager sees the new flag
                            // first.
                            FusionReactor.federatedDataManager.notifyLineStateChange(i, newStatus, newConfig);
                        }
                        catch (Exception e) {
                            // A failing notification is written into the response as text and the
                            // loop carries on with the remaining indexes.
                            p.write(e.toString());
                        }
                    }
                }

                // Saving happens once, after all matching entries are updated, so one toggle
                // produces a single configuration change.
                try {
                    FConfigure.saveNewConfiguration(newConfig, FusionReactor.configuration, "FConfigure:EnterpriseLineToggle");
                }
                catch (Exception e) {
                    // A failed save is reported the same way, as the exception text in the
                    // response body.
                    p.write(e.toString());
                }
            }
        } else {
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Error");
            p.write(layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout());
        }
    }

    /**
     * Builds the enterprise settings form, whose fields post to the configure command. Each field
     * name is the configuration key with its dots written as double underscores; for example,
     * "remoting__server__poll_interval" holds "remoting.server.poll_interval". Each input is
     * filled from the current configuration, falling back to the default given in the call when
     * the key is unset.
     */
    public static void enterpriseSettings(FHtml p) {

        if (FusionReactor.isEnterpriseEdition()) {
            PageLayoutEngine layout = new PageLayoutEngine();

            layout.setHeaderText("Enterprise &nbsp;|&nbsp; Enterprise Dashboard");
            // The form's action carries ignore_mode=enterpriseSettings, which tells the configure
            // command which page the post came from.
            layout.setForm("enterpriseSettings", Layout.frLink("fconfigure", "?ignore_mode=enterpriseSettings"));

            p.write(layout.startLayout());
            {
                // The submit button is written both at the top and at the bottom of the form, each
                // with the current error message from the request.
                p.write(Layout.submitButton("Enterprise Settings", p.generateErrorMessage()));

                p.write(FormTableLayout.tableHeader("Server Shutdown/Start Up Alerts"));
                p.write(FormTableLayout.tableStart());
                {
                    // The option values are what gets stored in monitoring.active; the labels are
                    // only shown to the user.
                    SelectOption s[] = {
                            new SelectOption("OFF", "Disabled"),
                            new SelectOption("DOWN_ONLY", "On Shutdown"),
                            new SelectOption("ALL", "On Shutdown or Start Up")
                    };

                    // The select's current value is read from monitoring.active with a default of
                    // 0, which is not among the three option values.
                    p.write(FormTableLayout.tableSelectRow("monitoring__active", "Send Alert Email:", "Specifies whether you wish to receive an email alert whenever a server instance monitored by this Enterprise Dashboard shuts down or starts up. You must configure an email server from the <a href='" + Layout.frHtml("advancedSettings") + "'>FusionReactor Settings</a> for this feature to work.", s, p.getConfiguration().getStringValue("monitoring.active", 0L)));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("Heartbeat Settings for Monitored Instances"));
                p.write(FormTableLayout.tableStart());
                {
                    // Both heartbeat timings are in seconds, with defaults of 5 for the fetch
                    // interval and 25 for the timeout.
                    p.write(FormTableLayout.tableTextInputRow("remoting__server__poll_interval", "Heartbeat Metrics Fetch Interval:", "This interval tells FusionReactor how long to wait between each fetch of a monitored instance's metric data (its heartbeat).  The heartbeat contains the data that is shown on the Enterprise Dashboard. Note: increasing this value will lower the refresh rate of the metric data shown on the Enterprise Dashboard. Decreasing this value may cause heartbeat failures. It is NOT recommended to set this value below 5 seconds.", p.getConfiguration().getStringValue("remoting.server.poll_interval", 5L), "seconds", true));
                    p.write(FormTableLayout.tableTextInputRow("remoting__server__poll_timeout", "Heartbeat Timeout:", "This timeout governs how long FusionReactor will wait for a heartbeat from a monitored server instance. If no heartbeat is received within this time or a network connection failure occurs, FusionReactor will count it as a heartbeat failure.", p.getConfiguration().getStringValue("remoting.server.poll_timeout", 25L), "seconds", true));
                    // The threshold's unit is passed as an empty string because it counts
                    // failures; a value of 0 is allowed by its "integer" check below.
                    p.write(FormTableLayout.tableTextInputRow("monitoring__poll_failure_threshold", "Heartbeat Failure Threshold:", "This setting tells FusionReactor how many times the heartbeat may fail on a monitored server instance before considering it to be DOWN. FusionReactor will then report the server instance as [CONN] on the Enterprise Dashboard and will run the self-healing script for the instance (if configured). If you are receiving monitoring emails and log messages for instances known to be available, try increasing this value.  A value of zero will cause the first missing heartbeat to signal the server instance is DOWN.", p.getConfiguration().getStringValue("monitoring.poll_failure_threshold", 3L), "", true));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("Request Count"));
                p.write(FormTableLayout.tableStart());
                {
                    p.write(FormTableLayout.tableTextInputRow("metric__running_requests__scaling", "Graph Y Scale:", "When displaying number of currently running requests in a graph, this value is used as the maximum value on the Y axis.", p.getConfiguration().getStringValue("metric.running_requests.scaling", 8L), "seconds", true));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("Memory"));
                p.write(FormTableLayout.tableStart());
                {
                    // A warn/critical row needs a fixed call order: the row start naming both
                    // fields, the warn label and input, the separator, the critical label and
                    // input, then tableRowEnd with the help text. Leaving out a step would
                    // probably leave the row's table markup unbalanced.
                    p.write(FormTableLayout.tableWarnCriticalRowStart("metric__memoryprobe__freemem__statusthreshold__ok2w", "metric__memoryprobe__freemem__statusthreshold__w2c", "Memory Status:", "percent"));


                    p.write("Warn<br>");
                    // Memory thresholds default to 70 for warn and 90 for critical, with an input
                    // width of 4.
                    p.write(FormTableLayout.undecoratedInput("metric__memoryprobe__freemem__statusthreshold__ok2w", p.getConfiguration().getStringValue("metric.memoryprobe.freemem.statusthreshold.ok2w", 70L), true, 4));
                    p.write(FormTableLayout.tableWarnCriticalRowSeparator());
                    p.write("Critical<br>");
                    p.write(FormTableLayout.undecoratedInput("metric__memoryprobe__freemem__statusthreshold__w2c", p.getConfiguration().getStringValue("metric.memoryprobe.freemem.statusthreshold.w2c", 90L), true, 4));
                    p.write(FormTableLayout.tableRowEnd("If the amount of used memory reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state."));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("Average Request Time"));
                p.write(FormTableLayout.tableStart());
                {
                    p.write(FormTableLayout.tableWarnCriticalRowStart("metric__recent_request_mean_runtime_millis__statusthreshold__ok2w", "metric__recent_request_mean_runtime_millis__statusthreshold__w2c", "Average Request Time:", "ms"));

                    p.write("Warn<br>");
                    // Runtime thresholds default to 4000 ms for warn and 8000 ms for critical.
                    p.write(FormTableLayout.undecoratedInput("metric__recent_request_mean_runtime_millis__statusthreshold__ok2w", p.getConfiguration().getStringValue("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", 4000L), true, 4));
                    p.write(FormTableLayout.tableWarnCriticalRowSeparator());
                    p.write("Critical<br>");
                    p.write(FormTableLayout.undecoratedInput("metric__recent_request_mean_runtime_millis__statusthreshold__w2c", p.getConfiguration().getStringValue("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", 8000L), true, 4));
                    p.write(FormTableLayout.tableRowEnd("If the average runtime for this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state."));

                    // The Graph Y Scale row uses the plain row start, with a default given as a
                    // string, "10000", and an input that sets no width.
                    p.write(FormTableLayout.tableRowStart("metric__recent_request_mean_runtime_millis__scaling", "Graph Y Scale:", "ms", 2));
                    p.write(FormTableLayout.undecoratedInput("metric__recent_request_mean_runtime_millis__scaling", p.getConfiguration().getStringValue("metric.recent_request_mean_runtime_millis.scaling", "10000"), true));
                    p.write(FormTableLayout.tableRowEnd("When displaying runtime in a graph, this value is used as the maximum value on the Y axis."));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("JDBC"));
                p.write(FormTableLayout.tableStart());
                {
                    p.write(FormTableLayout.tableWarnCriticalRowStart("metric__jdbc__statusthreshold__ok2w", "metric__jdbc__statusthreshold__w2c", "JDBC Status:", "ms"));

                    p.write("Warn<br>");
                    // JDBC thresholds default to 2000 ms for warn and 4000 ms for critical, with
                    // an 8000 ms graph scale below.
                    p.write(FormTableLayout.undecoratedInput("metric__jdbc__statusthreshold__ok2w", p.getConfiguration().getStringValue("metric.jdbc.statusthreshold.ok2w", 2000L), true, 4));
                    p.write(FormTableLayout.tableWarnCriticalRowSeparator());
                    p.write("Critical<br>");
                    p.write(FormTableLayout.undecoratedInput("metric__jdbc__statusthreshold__w2c", p.getConfiguration().getStringValue("metric.jdbc.statusthreshold.w2c", 4000L), true, 4));
                    p.write(FormTableLayout.tableRowEnd("If the average JDBC execution time for this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state."));

                    p.write(FormTableLayout.tableRowStart("metric__jdbc__scaling", "Graph Y Scale:", "ms", 2));
                    p.write(FormTableLayout.undecoratedInput("metric__jdbc__scaling", p.getConfiguration().getStringValue("metric.jdbc.scaling", "8000"), true));
                    p.write(FormTableLayout.tableRowEnd("When displaying JDBC execution time in a graph, this value is used as the maximum value on the Y axis."));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("Crash Protection"));
                p.write(FormTableLayout.tableStart());
                {
                    // This row start has no unit argument, because the thresholds are counts of
                    // crash protections within 60 seconds and not times; the defaults are 1 and 2.
                    p.write(FormTableLayout.tableWarnCriticalRowStart("metric__crashprotection__statusthreshold__ok2w", "metric__crashprotection__statusthreshold__w2c", "CP Status:"));

                    p.write("Warn<br>");

                    p.write(FormTableLayout.undecoratedInput("metric__crashprotection__statusthreshold__ok2w", p.getConfiguration().getStringValue("metric.crashprotection.statusthreshold.ok2w", 1L), true, 4));
                    p.write(FormTableLayout.tableWarnCriticalRowSeparator());
                    p.write("Critical<br>");
                    p.write(FormTableLayout.undecoratedInput("metric__crashprotection__statusthreshold__w2c", p.getConfiguration().getStringValue("metric.crashprotection.statusthreshold.w2c", 2L), true, 4));
                    p.write(FormTableLayout.tableRowEnd("If the number of crash protections triggered within the last 60 seconds on this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state."));
                }
                p.write(FormTableLayout.tableEnd());

                p.write(FormTableLayout.tableHeader("Slow Requests"));
                p.write(FormTableLayout.tableStart());
                {
                    // Slow-page thresholds are also unitless counts, with defaults of 5 for warn
                    // and 10 for critical.
                    p.write(FormTableLayout.tableWarnCriticalRowStart("metric__recent_slow_pages__statusthreshold__ok2w", "metric__recent_slow_pages__statusthreshold__w2c", "Slow Page Status:"));

                    p.write("Warn<br>");

                    p.write(FormTableLayout.undecoratedInput("metric__recent_slow_pages__statusthreshold__ok2w", p.getConfiguration().getStringValue("metric.recent_slow_pages.statusthreshold.ok2w", 5L), true, 4));
                    p.write(FormTableLayout.tableWarnCriticalRowSeparator());
                    p.write("Critical<br>");
                    p.write(FormTableLayout.undecoratedInput("metric__recent_slow_pages__statusthreshold__w2c", p.getConfiguration().getStringValue("metric.recent_slow_pages.statusthreshold.w2c", 10L), true, 4));
                    p.write(FormTableLayout.tableRowEnd("If the number of recent slow pages on this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state."));
                }
                p.write(FormTableLayout.tableEnd());

                // The closing submit button follows the last table, so the form can be posted from
                // either end.
                p.write("<br>");
                p.write(Layout.submitButton("Enterprise Settings", p.generateErrorMessage()));
            }

            // The script emitted here checks fields in the browser before the post; each entry
            // pairs a field name from above with the label shown in error messages and a rule. The
            // heartbeat interval and timeout must be integers of at least 1, the memory thresholds
            // must be percentages, and the rest must be integers. The select is not in this list.
            p.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[]{
                    new ValidationEntry("remoting__server__poll_interval", "Heartbeat Poll Interval", "integer1+"),
                    new ValidationEntry("remoting__server__poll_timeout", "Heartbeat Timeout", "integer1+"),
                    new ValidationEntry("monitoring__poll_failure_threshold", "Heartbeat Failure Threshold", "integer"),
                    new ValidationEntry("metric__running_requests__scaling", "Graph Y Scale", "integer"),
                    new ValidationEntry("metric__memoryprobe__freemem__statusthreshold__ok2w", "Memory Status " + "Warn", "percentage"),
                    new ValidationEntry("metric__memoryprobe__freemem__statusthreshold__w2c", "Memory Status " + "Critical", "percentage"),
                    new ValidationEntry("metric__recent_request_mean_runtime_millis__statusthreshold__ok2w", "Runtime Status " + "Warn", "integer"),
                    new ValidationEntry("metric__recent_request_mean_runtime_millis__statusthreshold__w2c", "Runtime Status " + "Critical", "integer"),
                    new ValidationEntry("metric__recent_request_mean_runtime_millis__scaling", "Runtime Graph Y Scaling", "integer"),
                    new ValidationEntry("metric__jdbc__statusthreshold__ok2w", "JDBC Status " + "Warn", "integer"),
                    new ValidationEntry("metric__jdbc__statusthreshold__w2c", "JDBC Status " + "Critical", "integer"),
                    new ValidationEntry("metric__jdbc__scaling", "JDBC Graph Y Scaling", "integer"),
                    new ValidationEntry("metric__crashprotection__statusthreshold__ok2w", "CP Status " + "Warn", "integer"),
                    new ValidationEntry("metric__crashprotection__statusthreshold__w2c", "CP Status " + "Critical", "integer"),
                    new ValidationEntry("metric__recent_slow_pages__statusthreshold__ok2w", "Slow Page Status " + "Warn", "integer"),
                    new ValidationEntry("metric__recent_slow_pages__statusthreshold__w2c", "Slow Page CP Status " + "Critical", "integer")
            }));

            // The layout end is written after the validation block, so that script stays inside
            // the page layout.
            p.write(layout.endLayout());
        } else {
            // As in the other two methods, a non-enterprise edition gets the same licensing error
            // page instead of the form.
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Error");
            p.write(layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout());
        }
    }
}
