/*
 * Renders the request settings page as an HTML form and keeps one warning notification about
 * request capture. requestSettings writes the page in several fhtml.write calls, and each call
 * continues the markup of the one before, so their order defines the table structure. Each form
 * field is filled from the matching configuration key, with the dots of the key written as double
 * underscores in the field name. The logging mode is read once at the start and decides both which
 * rows appear and which validation rules are emitted. The register and deregister methods share
 * the static notification field, so a register call while a notification is held does nothing.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

public abstract class FHtmlRequestSettings {
    /**
     * Holds the notification currently registered through this class, or null when none is. Only
     * registerReqNotification sets it and only deregisterReqNotification clears it.
     */
    private static INotification reqNotification = null;

    /**
     * Writes the whole page to fhtml. The form posts back to the configure handler with
     * ignore_mode naming this page, and both submit buttons show fhtml's current error message.
     */
    public static void requestSettings(final FHtml fhtml) {
        final PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Requests &nbsp;|&nbsp; Request Settings");
        layout.setForm("requestSettings", Layout.frLink("fconfigure", "?ignore_mode=" + "requestSettings"));

        // Read once so that the optional file rows and the validation entries below are based on
        // the same value.
        final boolean useNewLogging = FRAMDescriptor.instance().useNewLoggers();

        // The inline script guards the capture select: when any option after the first is picked,
        // it asks for confirmation, and on cancel it resets the selection to index 0, the Disabled
        // option. This write leaves the Request Logging table open so the optional rows below land
        // inside it. The dump size defaults to 128 KB.
        fhtml.write(layout.startLayout() + Layout.submitButton("Request Settings", fhtml.generateErrorMessage())
                + "<script language='javascript'>" + "function serializerActiveSwitch() {"
                + "if(document.forms['requestSettings'].elements['serializer__active'].selectedIndex>0){"
                + "if(!confirm('WARNING: Turning on Request Content Capture will create\\nmutiple XML files for every request run on a server.\\nThis may use very large quantities of disk space quickly.\\nAre you sure you want to turn this feature on?')){"
                + "document.forms['requestSettings'].elements['serializer__active'].selectedIndex=0;" + "}"
                + "}" + "}" + "</script>"
                + FormTableLayout.tableHeader("Request Formatting")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("request__show_full_url", "URL Format:",
                "Format of the request URLs displayed by FusionReactor. 'Full' shows the complete URL including the hostname and is useful for servers that host multiple websites. 'Short' does not show the hostname.",
                new SelectOption[]{new SelectOption("true", "Full"), new SelectOption("false", "Short")},
                fhtml.getConfiguration().getStringValue("request.show_full_url", "true"))
                + FormTableLayout.tableEnd() + FormTableLayout.tableHeader("Request Logging")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("request__logfile__active", "Request Logging:",
                "When enabled, log messages will be written whenever a request is started or finished.",
                new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled")},
                fhtml.getConfiguration().getStringValue("request.logfile.active", "false"))
                + FormTableLayout.tableTextInputRow("request__logfile__dumpsize", "View Size:",
                "The number of KB of log file which will be shown when you select the Request Log option from the table of contents.",
                fhtml.getConfiguration().getStringValue("request.logfile.dumpsize", String.valueOf(128)), true));

        // The file size and file count rows appear only in the older logging mode. Their defaults
        // are 10 * 1024 = 10240 KB per file and 5 files.
        if (!useNewLogging) {
            fhtml.write(FormTableLayout.tableTextInputRow("request__logfile__size", "File Size:",
                    "The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.",
                    fhtml.getConfiguration().getStringValue("request.logfile.size", String.valueOf(10 * 1024)), "KB", true)
                    + FormTableLayout.tableTextInputRow("request__logfile__count", "File Count:",
                    "The number of rotated log files used by FusionReactor. You must restart the server after changing this value.",
                    fhtml.getConfiguration().getStringValue("request.logfile.count", String.valueOf(5)), true));
        }

        // Closes the logging table whichever branch ran, then adds the capture, history and stream
        // metrics tables. The capture select is given serializerActiveSwitch(), which ties it to
        // the confirmation script written earlier. History defaults to 8640; it is read as an
        // integer and written back as text.
        fhtml.write(FormTableLayout.tableEnd() + FormTableLayout.tableHeader("Request Content Capture")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("serializer__active", "Request Capture:",
                "When enabled, the contents of requests being made to the server and optionally their responses will be completely recorded. These can then be analyzed or replayed at a later time.",
                new SelectOption[]{new SelectOption("OFF", "Disabled"),
                        new SelectOption("REQUEST", "Requests Only"),
                        new SelectOption("ALL", "Requests and Responses")},
                fhtml.getConfiguration().getStringValue("serializer.active", "OFF"), "", "serializerActiveSwitch()",
                false)
                + FormTableLayout.tableTextInputRow("serializer__path", "Capture Path:",
                "This is the directory in which captured requests will be stored.",
                fhtml.getConfiguration().getStringValue("serializer.path", ""), true, 30)
                + FormTableLayout.tableRowDescription(
                "<b>WARNING</b>: Turning on Request Content Capture will create mutiple XML files for every request run on a server. This may use very large quantities of disk space quickly. Please be careful when enabling this feature and do not leave it enabled if you are not monitoring it.")
                + FormTableLayout.tableEnd() + FormTableLayout.tableHeader("History") + FormTableLayout.tableStart()
                + FormTableLayout.tableTextInputRow("request__history", "History Size:",
                "The number of requests FusionReactor keeps in memory. This does not effect the size of the request logfile.",
                String.valueOf(fhtml.getConfiguration().getIntValue("request.history", 8640)), true)
                + FormTableLayout.tableEnd() + FormTableLayout.tableHeader("Stream Metrics")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("stream_metrics__active", "Stream Metrics:",
                "If enabled, FusionReactor will track statistics about how long it took to get the response back to the client.",
                new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled")},
                fhtml.getConfiguration().getStringValue("stream_metrics.active", String.valueOf(true)))
                + FormTableLayout.tableEnd() + "<br>");
        // A second submit button at the foot of the form, matching the one at the top.
        fhtml.write(Layout.submitButton("Request Settings", fhtml.generateErrorMessage()));

        // Every text field on the page has an entry. The size and count entries are included only
        // when their fields were written, following the same useNewLogging value.
        ValidationEntry[] ve;

        if (!useNewLogging) {
            ve = new ValidationEntry[]{
                    new ValidationEntry("request__logfile__dumpsize", "Log File Dumpsize", "integer"),
                    new ValidationEntry("request__logfile__size", "Log File Size", "integer"),
                    new ValidationEntry("request__logfile__count", "Log File Count", "integer"),
                    new ValidationEntry("serializer__path", "Capture Path", "optionalFilePath"),
                    new ValidationEntry("request__history", "History Size", "integer")};
        } else {
            ve = new ValidationEntry[]{
                    new ValidationEntry("request__logfile__dumpsize", "Log File Dumpsize", "integer"),
                    new ValidationEntry("serializer__path", "Capture Path", "optionalFilePath"),
                    new ValidationEntry("request__history", "History Size", "integer")};
        }

        // Emits the client-side checks for the chosen entries before the layout is closed.
        fhtml.write(Layout.writeJavaScriptValidationBlock(ve));
        fhtml.write(layout.endLayout());
    }

    /**
     * Creates the capture warning on the first call and registers it with the notification
     * manager. Later calls while it is held do nothing, so this method never hands the manager a
     * second copy.
     */
    public static void registerReqNotification() {
        if (reqNotification == null) {
            reqNotification = new DefaultNotification("Warning - Request Capture is Enabled",
                    "Request Capture to Disk is enabled.  This functionality will consume disk resources quickly and should be turned off in Request Settings as soon as possible.",
                    (short) 1, false, new INotificationSource() {
                @Override
                public String getName() {
                    return "Request Settings";
                }

                @Override
                public String getID() {
                    return "e4d8dbf0-60fb-11e0-80e3-0800200c9a66";
                }
            });
            // Registration happens only in the branch that just built the notification, so each
            // created instance is registered exactly once.
            NotificationManager.instance().registerNotification(reqNotification);
        }
    }

    /**
     * Removes the held notification and clears the field, so a later register call builds and
     * registers a fresh one. When nothing is held it does nothing.
     */
    public static void deregisterReqNotification() {
        if (reqNotification != null) {
            NotificationManager.instance().deregisterNotification(reqNotification);
            reqNotification = null;
        }
    }
}
