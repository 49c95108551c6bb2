/*
 * Renders the enterprise dashboard and its settings form as HTML through an AdminPageDispatcher,
 * and switches monitored servers online or offline. Each public method first checks
 * Configuration.isEnterpriseLicensed() and otherwise writes the same short error page.
 * renderDashboard and renderSettings read values from dispatcher.getConfig() and write the page
 * header, then the body, then the footer. toggleServer instead edits a clone of
 * Configuration.currentSettings, passes each change to Configuration.remotingManager and then
 * hands the clone to WriteConfiguration.save. Servers are stored as indexed keys
 * remoting.server.N.*, where N runs from 0 to remoting.server.count minus one.
 */
package com.valbevan.fusionreactor.dashboard;

import com.valbevan.fusionreactor.config.ConfigSettings;
import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.html.FieldValidation;
import com.valbevan.fusionreactor.html.FormBuilder;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;
import com.valbevan.fusionreactor.html.SelectOption;
import com.valbevan.fusionreactor.instancemanager.WriteConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Has no fields or instance state. All three entry points are static, and each takes the
 * dispatcher that supplies the request parameters, configuration, session and response output.
 */
public abstract class EnterpriseDashboard
{
    /**
     * Percent-encodes a value for use inside a query string using the UTF-8 charset, so characters
     * that would split the parameter list are escaped. For example, "Group A&B" becomes
     * "Group+A%26B", which keeps the ampersand from starting a new parameter.
     */
    private static String encodeParam(final String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. The checked exception is rethrown unchecked so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the dashboard page. It embeds the enterprise console when at least one server is
     * configured and writes a pointer to the setup pages when none is. Optional request parameters
     * preselect a group and a server in the console.
     */
    public static void renderDashboard(final AdminPageDispatcher dispatcher)
    {
        if (Configuration.isEnterpriseLicensed())
        {
            // Parameters are cast to String, and an absent parameter gives null. A null group or
            // server is simply left out of the console parameters below.
            String initialSelectedGroup = (String) dispatcher.getParameters().get("initialSelectedGroup");
            String initialSelectedServer = (String) dispatcher.getParameters().get("initialSelectedServer");
            String interval = (String) dispatcher.getParameters().get("interval");

            if (interval == null)
            {
                interval = "0";
            }

            HtmlPage page = new HtmlPage();
            page.setTitle("Enterprise &nbsp;|&nbsp; Enterprise Dashboard");
            page.setPageLink(dispatcher, HtmlUtil.pageUrl("enterpriseConsole"));
            page.initialize();

            // The header is written before any body content. Both the console branch and the
            // no-machines branch fall through to the footer written at the end of this block.
            dispatcher.write(page.header());

            // The number of configured servers decides which branch runs. A missing key falls back
            // to the default argument 0, which shows the no-machines message.
            int count = dispatcher.getConfig().getInt("remoting.server.count", 0);
            if (count > 0)
            {
                // Builds the console parameters as name=value pairs joined with "&". The status
                // URL carries its query marker already encoded as %3F, so it travels as part of
                // that single value. The refresh interval is fixed at 5000 here.
                String params = "contentUrl=" + HtmlUtil.servletUrl("fenterprisecontent") +
                        "&redirectUrl=" + HtmlUtil.servletUrl("fredirect") +
                        "&statusUrl=" + HtmlUtil.resourceUrl("fhtml", "%3Fmode=enterpriseMachineToggle") +
                        "&userRole=" + dispatcher.getSession().getUser().getRole() +
                        "&refreshInterval=5000";

                // Only the two request-supplied values go through encodeParam. For example, a
                // group id "Prod 1" is appended as "&initialSelectedGroup=Prod+1".
                if (initialSelectedGroup != null)
                {
                    params = params + "&initialSelectedGroup=" + encodeParam(initialSelectedGroup);
                }

                if (initialSelectedServer != null)
                {
                    params = params + "&initialSelectedServer=" + encodeParam(initialSelectedServer);
                }

                // Writes two client scripts around a div with id console. resizeConsole changes
                // that div's height, which starts at 140. panicRestart reloads this page in
                // enterpriseConsole mode with the given group and server ids appended unencoded.
                // The 630-by-1 transparent image keeps the div at least 630 pixels wide. The final
                // timeout gives focus to the applet named enterpriseConsole 1 ms after the page
                // runs it.
                dispatcher.write(
                        "<script language='javascript1.2'>function resizeConsole(newsize){document.getElementById('console').style['height']=newsize;}" +
                                "\nfunction panicRestart(groupId,serverId){document.location='" +
                                HtmlUtil.resourceUrl("fhtml", "?mode=enterpriseConsole") +
                                "&initialSelectedGroup='+groupId+'&initialSelectedServer='+serverId;" +
                                "}\n" +
                                "</script>" +
                                "<div id=\"console\" style=\"height:140;\">" +
                                HtmlUtil.appletTag("enterpriseConsole", "enterpriseDashboard", "100%", "100%", params) +
                                "<img src='" +
                                HtmlUtil.resourceUrl("fserve", "/transparent.gif") +
                                "' width='630' height='1'><br>" +
                                "</div>" +
                                "<script language='javascript1.2'>" +
                                "setTimeout(\"document.applets['enterpriseConsole'].focus()\",1);" +
                                "</script><br>"
                );
            }
            else
            {
                // Reached when remoting.server.count is zero or negative. It links to the Instance
                // Manager and Manage Servers pages, where servers are added.
                dispatcher.write("There are no machines currently set up." +
                        "<br>Visit the <a href='" + HtmlUtil.servletUrl("finstance") + "'>Instance Manager</a> or <a href='" + HtmlUtil.resourceUrl("fhtml", "?mode=machines") + "'>Manage Servers</a> pages to add items to your Enterprise Dashboard." +
                        "<br><br>");
            }

            dispatcher.write(page.footer());
        }
        else
        {
            // The error page skips setPageLink and initialize, and writes header, message and
            // footer in a single write call.
            HtmlPage page = new HtmlPage();
            page.setTitle("Error");

            dispatcher.write(page.header() + "This version of FusionReactor is not licensed for enterprise use" + page.footer());
        }
    }

    /**
     * Looks up the server whose id matches the id parameter and sets the status given by newStatus
     * on every configured entry that has the same URL, then saves the result. Output is written
     * only for errors, so a successful toggle produces an empty response.
     */
    public static void toggleServer(final AdminPageDispatcher dispatcher)
    {
        if (Configuration.isEnterpriseLicensed())
        {
            String newStatus = (String) dispatcher.getParameters().get("newStatus");
            String id = (String) dispatcher.getParameters().get("id");

            // Changes go into a clone of the current settings. Configuration.currentSettings keeps
            // its old values until the clone is passed to WriteConfiguration.save together with
            // it.
            ConfigSettings settings = (ConfigSettings) Configuration.currentSettings.clone();
            int count = settings.getInt("remoting.server.count", 0);

            String serverurl = null;
            // Linear search over indexes 0 to count minus one. The break means the first entry
            // with a matching id wins if ids repeat. A null id never equals a stored id, so it
            // leaves serverurl null.
            for (int i = 0; i < count; i++)
            {
                String currentid = settings.getString("remoting.server." + i + ".id", "");

                if (currentid.equals(id))
                {
                    serverurl = settings.getValue("remoting.server." + i + ".url");
                    break;
                }
            }

            // If no entry matched, nothing is changed, saved or written.
            if (serverurl != null)
            {
                // Apply the new status to every entry that shares the selected server's URL
                for (int i = 0; i < count; i++)
                {
                    String currenturl = settings.getValue("remoting.server." + i + ".url");
                    if (currenturl.equals(serverurl))
                    {
                        // Only the exact, case-sensitive string ONLINE maps to true; any other
                        // status maps to false. For example, with entries 0, 1 and 2 at URLs A, B
                        // and A, toggling entry 2 updates entries 0 and 2 and leaves entry 1
                        // unchanged.
                        settings.setProperty("remoting.server." + i + ".online", newStatus.equals("ONLINE") ? "true" : "false");

                        try
                        {
                            // The property is set before this call, so the remoting manager
                            // receives settings that already hold the new online flag for index i.
                            Configuration.remotingManager.updateServerStatus(i, newStatus, settings);
                        }
                        catch (Exception e)
                        {
                            // A failure for one index is written to the response and the loop
                            // continues, so later matching entries are still updated.
                            dispatcher.write(e.toString());
                        }
                    }
                }

                try
                {
                    // The save runs once after the loop, even if some status updates failed. The
                    // label string is passed along with both the edited clone and the current
                    // settings.
                    WriteConfiguration.save(settings, Configuration.currentSettings, "FConfigure:EnterpriseLineToggle");
                }
                catch (Exception e)
                {
                    dispatcher.write(e.toString());
                }
            }
        }
        else
        {
            HtmlPage page = new HtmlPage();
            page.setTitle("Error");
            dispatcher.write(page.header() + "This version of FusionReactor is not licensed for enterprise use" + page.footer());
        }
    }

    /**
     * Writes the enterprise settings form, followed by a client-side validation script for its
     * numeric fields.
     */
    public static void renderSettings(final AdminPageDispatcher dispatcher)
    {
        if (Configuration.isEnterpriseLicensed())
        {
            HtmlPage page = new HtmlPage();
            page.setTitle("Enterprise &nbsp;|&nbsp; Enterprise Dashboard");
            // The form posts to the fconfigure resource with ignore_mode=enterpriseSettings in its
            // query.
            page.setForm("enterpriseSettings", HtmlUtil.resourceUrl("fconfigure", "?ignore_mode=enterpriseSettings"));

            // Each form field name is its configuration key with dots written as double
            // underscores; for example, remoting__server__poll_interval shows
            // remoting.server.poll_interval. Each getLong or getString call passes its default as
            // the second argument, such as 5 seconds for the heartbeat interval. Threshold rows
            // pair an ok2w field labelled Warn with a w2c field labelled Critical. The alert
            // select uses OFF, DOWN_ONLY and ALL as option values. The toolbar is written both
            // above and below the form.
            dispatcher.write(page.header() +
                    HtmlUtil.settingsToolbar("Enterprise Settings", dispatcher.getMessage()) +
                    FormBuilder.sectionTitle("Server Shutdown/Start Up Alerts") +
                    FormBuilder.tableStart() +
                    FormBuilder.selectRow("monitoring__active", "Send Alert Email:", "Specifies whether you wish to receive an email alert whenever a server instance monitored by this Enterprise Dashboard shuts down or starts up. You must configure an email server from the <a href='" + HtmlUtil.pageUrl("advancedSettings") + "'>FusionReactor Settings</a> for this feature to work.", new SelectOption[]{
                            new SelectOption("OFF", "Disabled"),
                            new SelectOption("DOWN_ONLY", "On Shutdown"),
                            new SelectOption("ALL", "On Shutdown or Start Up")
                    }, dispatcher.getConfig().getLong("monitoring.active", 0L)) +
                    FormBuilder.sectionEnd() +

                    FormBuilder.sectionTitle("Heartbeat Settings for Monitored Instances") +
                    FormBuilder.tableStart() +

                    FormBuilder.numberRow("remoting__server__poll_interval", "Heartbeat Metrics Fetch Interval:",
                            "This interval tells FusionReactor how long to wait between each fetch of a monitored instance\'s metric data (its heartbeat).  The heartbeat contains the data that is shown on the Enterprise Dashboard. Note: increasing this value will lower the refresh rate of the metric data shown on the Enterprise Dashboard. Decreasing this value may cause heartbeat failures. It is NOT recommended to set this value below 5 seconds.",
                            dispatcher.getConfig().getLong("remoting.server.poll_interval", 5L), "seconds", true) +

                    FormBuilder.numberRow("remoting__server__poll_timeout", "Heartbeat Timeout:",
                            "This timeout governs how long FusionReactor will wait for a heartbeat from a monitored server instance. If no heartbeat is received within this time or a network connection failure occurs, FusionReactor will count it as a heartbeat failure.",
                            dispatcher.getConfig().getLong("remoting.server.poll_timeout", 25L), "seconds", true) +

                    FormBuilder.numberRow("monitoring__poll_failure_threshold", "Heartbeat Failure Threshold:",
                            "This setting tells FusionReactor how many times the heartbeat may fail on a monitored server instance before considering it to be DOWN. FusionReactor will then report the server instance as [CONN] on the Enterprise Dashboard and will run the self-healing script for the instance (if configured). If you are receiving monitoring emails and log messages for instances known to be available, try increasing this value.  A value of zero will cause the first missing heartbeat to signal the server instance is DOWN.",
                            dispatcher.getConfig().getLong("monitoring.poll_failure_threshold", 3L), "", true) +
                    FormBuilder.sectionEnd() +
                    FormBuilder.sectionTitle("Request Count") +
                    FormBuilder.tableStart() +

                    FormBuilder.numberRow("metric__running_requests__scaling", "Graph Y Scale:",
                            "When displaying number of currently running requests in a graph, this value is used as the maximum value on the Y axis.",
                            dispatcher.getConfig().getLong("metric.running_requests.scaling", 8L), "seconds", true) +
                    FormBuilder.sectionEnd() +

                    FormBuilder.sectionTitle("Memory") +
                    FormBuilder.tableStart() +

                    FormBuilder.thresholdRowStart("metric__memoryprobe__freemem__statusthreshold__ok2w", "metric__memoryprobe__freemem__statusthreshold__w2c", "Memory Status:", "percent") +
                    "Warn<br>" +
                    FormBuilder.numberInput("metric__memoryprobe__freemem__statusthreshold__ok2w", dispatcher.getConfig().getLong("metric.memoryprobe.freemem.statusthreshold.ok2w", 70L), true, 4) +
                    FormBuilder.separator() +
                    "Critical<br>" +
                    FormBuilder.numberInput("metric__memoryprobe__freemem__statusthreshold__w2c", dispatcher.getConfig().getLong("metric.memoryprobe.freemem.statusthreshold.w2c", 90L), true, 4) +
                    FormBuilder.helpRowEnd("If the amount of used memory reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.") +

                    FormBuilder.sectionEnd() +

                    FormBuilder.sectionTitle("Average Request Time") +
                    FormBuilder.tableStart() +

                    FormBuilder.thresholdRowStart("metric__recent_request_mean_runtime_millis__statusthreshold__ok2w", "metric__recent_request_mean_runtime_millis__statusthreshold__w2c", "Average Request Time:", "ms") +
                    "Warn<br>" +
                    FormBuilder.numberInput("metric__recent_request_mean_runtime_millis__statusthreshold__ok2w", dispatcher.getConfig().getLong("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", 4000L), true, 4) +
                    FormBuilder.separator() +
                    "Critical<br>" +
                    FormBuilder.numberInput("metric__recent_request_mean_runtime_millis__statusthreshold__w2c", dispatcher.getConfig().getLong("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", 8000L), true, 4) +
                    FormBuilder.helpRowEnd("If the average runtime for this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.") +

                    FormBuilder.rowStart("metric__recent_request_mean_runtime_millis__scaling", "Graph Y Scale:", "ms", 2) +
                    FormBuilder.textInput("metric__recent_request_mean_runtime_millis__scaling", dispatcher.getConfig().getString("metric.recent_request_mean_runtime_millis.scaling", "10000"), true) +
                    FormBuilder.helpRowEnd("When displaying runtime in a graph, this value is used as the maximum value on the Y axis.") +

                    FormBuilder.sectionEnd() +

                    FormBuilder.sectionTitle("JDBC") +
                    FormBuilder.tableStart() +

                    FormBuilder.thresholdRowStart("metric__jdbc__statusthreshold__ok2w", "metric__jdbc__statusthreshold__w2c", "JDBC Status:", "ms") +
                    "Warn<br>" +
                    FormBuilder.numberInput("metric__jdbc__statusthreshold__ok2w", dispatcher.getConfig().getLong("metric.jdbc.statusthreshold.ok2w", 2000L), true, 4) +
                    FormBuilder.separator() +
                    "Critical<br>" +
                    FormBuilder.numberInput("metric__jdbc__statusthreshold__w2c", dispatcher.getConfig().getLong("metric.jdbc.statusthreshold.w2c", 4000L), true, 4) +
                    FormBuilder.helpRowEnd("If the average JDBC execution time for this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.") +

                    FormBuilder.rowStart("metric__jdbc__scaling", "Graph Y Scale:", "ms", 2) +
                    FormBuilder.textInput("metric__jdbc__scaling", dispatcher.getConfig().getString("metric.jdbc.scaling", "8000"), true) +
                    FormBuilder.helpRowEnd("When displaying JDBC execution time in a graph, this value is used as the maximum value on the Y axis.") +

                    FormBuilder.sectionEnd() +

                    FormBuilder.sectionTitle("Crash Protection") +
                    FormBuilder.tableStart() +

                    FormBuilder.countThresholdRowStart("metric__crashprotection__statusthreshold__ok2w", "metric__crashprotection__statusthreshold__w2c", "CP Status:") +
                    "Warn<br>" +
                    FormBuilder.numberInput("metric__crashprotection__statusthreshold__ok2w", dispatcher.getConfig().getLong("metric.crashprotection.statusthreshold.ok2w", 1L), true, 4) +
                    FormBuilder.separator() +
                    "Critical<br>" +
                    FormBuilder.numberInput("metric__crashprotection__statusthreshold__w2c", dispatcher.getConfig().getLong("metric.crashprotection.statusthreshold.w2c", 2L), true, 4) +
                    FormBuilder.helpRowEnd("If the number of crash protections triggered within the last 60 seconds on this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.") +

                    FormBuilder.sectionEnd() +

                    FormBuilder.sectionTitle("Slow Requests") +
                    FormBuilder.tableStart() +

                    FormBuilder.countThresholdRowStart("metric__recent_slow_pages__statusthreshold__ok2w", "metric__recent_slow_pages__statusthreshold__w2c", "Slow Page Status:") +
                    "Warn<br>" +
                    FormBuilder.numberInput("metric__recent_slow_pages__statusthreshold__ok2w", dispatcher.getConfig().getLong("metric.recent_slow_pages.statusthreshold.ok2w", 5L), true, 4) +
                    FormBuilder.separator() +
                    "Critical<br>" +
                    FormBuilder.numberInput("metric__recent_slow_pages__statusthreshold__w2c", dispatcher.getConfig().getLong("metric.recent_slow_pages.statusthreshold.w2c", 10L), true, 4) +
                    FormBuilder.helpRowEnd("If the number of recent slow pages on this server reaches the Warn value then it is flagged with a warning state. If it reaches the Critical value then it is flagged with a critical state.") +

                    FormBuilder.sectionEnd() +

                    "<br>" +
                    HtmlUtil.settingsToolbar("Enterprise Settings", dispatcher.getMessage()));

            // The field names here must match the input names in the form above, or a field goes
            // unchecked. The two heartbeat timing fields use the integer1+ rule, the memory
            // thresholds use percentage, and the rest use integer. The script is written after the
            // form body and before the footer.
            dispatcher.write(HtmlUtil.validationScript(new FieldValidation[]{
                    new FieldValidation("remoting__server__poll_interval", "Heartbeat Poll Interval", "integer1+"),
                    new FieldValidation("remoting__server__poll_timeout", "Heartbeat Timeout", "integer1+"),
                    new FieldValidation("monitoring__poll_failure_threshold", "Heartbeat Failure Threshold", "integer"),
                    new FieldValidation("metric__running_requests__scaling", "Graph Y Scale", "integer"),
                    new FieldValidation("metric__memoryprobe__freemem__statusthreshold__ok2w", "Memory Status Warn", "percentage"),
                    new FieldValidation("metric__memoryprobe__freemem__statusthreshold__w2c", "Memory Status Critical", "percentage"),
                    new FieldValidation("metric__recent_request_mean_runtime_millis__statusthreshold__ok2w", "Runtime Status Warn", "integer"),
                    new FieldValidation("metric__recent_request_mean_runtime_millis__statusthreshold__w2c", "Runtime Status Critical", "integer"),
                    new FieldValidation("metric__recent_request_mean_runtime_millis__scaling", "Runtime Graph Y Scaling", "integer"),
                    new FieldValidation("metric__jdbc__statusthreshold__ok2w", "JDBC Status Warn", "integer"),
                    new FieldValidation("metric__jdbc__statusthreshold__w2c", "JDBC Status Critical", "integer"),
                    new FieldValidation("metric__jdbc__scaling", "JDBC Graph Y Scaling", "integer"),
                    new FieldValidation("metric__crashprotection__statusthreshold__ok2w", "CP Status Warn", "integer"),
                    new FieldValidation("metric__crashprotection__statusthreshold__w2c", "CP Status Critical", "integer"),
                    new FieldValidation("metric__recent_slow_pages__statusthreshold__ok2w", "Slow Page Status Warn", "integer"),
                    new FieldValidation("metric__recent_slow_pages__statusthreshold__w2c", "Slow Page CP Status Critical", "integer")
            }));

            // The footer closes the page that was opened by the header in the single large write
            // above.
            dispatcher.write(page.footer());
        }
        else
        {
            // The same unlicensed error page as the other two entry points: header, message and
            // footer in one write.
            HtmlPage page = new HtmlPage();
            page.setTitle("Error");
            dispatcher.write(page.header() + "This version of FusionReactor is not licensed for enterprise use" + page.footer());
        }
    }
}
