/*
 * Renders the Log Settings page as HTML by appending fragments to the FHtml in page order.
 * settings() opens a form named facSettings and writes a submit button and the lock text. It then
 * writes four table sections (log engine, rotation, archive, mail job), a second submit button and
 * a JavaScript validation block, and closes the layout. Rotation mode and lock state come from the
 * shared FRAM descriptor; the other values come from the FHtml configuration. Form field names use
 * double underscores where the configuration keys use dots, as with fac__archive__root and
 * fac.archive.root.
 */
package com.valbevan.fusionreactor.fac;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

import java.io.File;

/**
 * Renders the log settings page.
 */
public class FHtmlLogSettings {

    // The FHtml
    FHtml fhtml;
    // The FRAM descriptor
    IFRAMDescriptor descriptor;
    // The help html for the rest window
    private static final String REST_URL_HELP = "<b>FR-REST (FRAM) and FusionAnalytics DataCollector URLs</b><br><br/><ul>" +
            "<li><b>URL</b> - Enter the URL of an FR-REST (FRAM) Service, or a FusionAnalytics DataCollector.<br/>" +
            "<li><b>Password</b> - for <b>FR-REST (FRAM) Services</b>, enter the password of the <b>Administrator</b> role." +
            "For <b>FusionAnalytics DataCollector</b> URLs, enter the password of the '<b>admin</b>' user.";

    /**
     * Constuctor
     *
     * @param fhtml
     *            the FHtml
     */
    public FHtmlLogSettings(FHtml fhtml) {
        this.fhtml = fhtml;
        // Taken once from the descriptor singleton and used for the lock state and rotation
        // values; logEngineSettings fetches its own copy from the same singleton.
        this.descriptor = FRAMDescriptor.instance();
    }

    /**
     * Generates the html for the settings
     */
    public void settings() {
        PageLayoutEngine layout = new PageLayoutEngine();

        layout.setHeaderText("Logging & Analytics &nbsp;|&nbsp; Log Settings");
        // The onchange scripts in the sections address fields as document.facSettings, so this
        // form name must stay in step with them.
        layout.setForm("facSettings", Layout.frLink("fconfigure", "?ignore_mode=logSettings"));

        // Everything written between startLayout and endLayout lands inside the form; because
        // write only appends, the call order below is the order on the page.
        write(layout.startLayout());
        // The submit button with any pending error message is written both above and below the
        // sections.
        write(Layout.submitButton("Logging Settings", this.fhtml.generateErrorMessage()));
        write(FHtmlFACSettings.getLockText(this.descriptor, "settings"));
        logEngineSettings();
        rotationSettings();
        archiveSettings();
        mailjobSettings();

        write("<br>");
        write(Layout.submitButton("Logging Settings", this.fhtml.generateErrorMessage()));
        // Each entry names an input written by archiveSettings or mailjobSettings; renaming an
        // input without changing its entry here silently drops its client-side check. The archive
        // path may be left empty, while threshold and retention must be whole numbers of at least
        // 1.
        write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[]{new ValidationEntry("fac__archive__root", "Archive Location", "optionalFilePath"),
                new ValidationEntry("fac__scheduler__mailjob__thresholdk", "Warning Threshold", "integer1+"), new ValidationEntry("fac__archive__retention__value", "Retention Value", "integer1+")
        }));

        write(layout.endLayout());

    }

    private void rotationSettings() {
        write(FormTableLayout.tableHeader("Log Rotation Settings"));

        write(FormTableLayout.tableStart());

        // Set up the rotation as a polling type.
        // *****************************************************************************
        short mode = this.descriptor.getPollType();
        // Poll type 0 means periodic; any other value is shown as fixed.
        String formRepresentation;

        // Periodic.
        if (mode == 0) {
            int interval = this.descriptor.getPollInterval();
            // Periodic mode shows the interval in minutes as a plain number, for example 30
            // becomes "30".
            formRepresentation = String.valueOf(interval);
        } else {
            // Fixed.
            int hours = this.descriptor.getPollHours();
            int minutes = this.descriptor.getPollMinutes();

            // Form the formatted string of the poll interval.
            String hourPart = (hours < 10) ? "0" + hours : "" + hours;
            // Single digits are zero-padded so the value reads as HH:MM, for example hours 7 and
            // minutes 5 give "07:05", while 14 and 30 give "14:30".
            String minutePart = (minutes < 10) ? "0" + minutes : "" + minutes;
            String pollValue = hourPart + ":" + minutePart;
            formRepresentation = pollValue;

        }

        // Submitted with the form as framPage=poll, alongside the rotation fields below.
        write("<input type='hidden' name='framPage' value='poll'>");
        // The selected option follows the same mode test as above. On change, the script empties
        // framPoll, because a minute count and an HH:MM time are not interchangeable. The lock
        // icon is added and the control disabled while the descriptor is locked.
        write(FormTableLayout.tableSelectRow("framMode", "Rotation Mode:&nbsp;" + (this.descriptor.isLocked() ? FHtmlFACSettings.drawLock() : ""),
                "Selects whether the logs will be rotated periodically or once a day at a given time.",

                new SelectOption[]{new SelectOption("PERIODIC", "Periodic - Rotate every 'n' minutes."), new SelectOption("FIXED", "Fixed - Rotate at the same time every day."), },
                mode == 0 ? "PERIODIC" : "FIXED", "",
                "document.facSettings.framPoll.value=\"\";", this.descriptor.isLocked()));

        // Pre-filled with either the minute count or the HH:MM string built above, and locked
        // together with the mode selector.
        write(FormTableLayout.tableTextInputRow("framPoll", "Rotate Every/At:&nbsp;" + (this.descriptor.isLocked() ? FHtmlFACSettings.drawLock() : ""),
                "A numeric or time value used by the retention strategy: <ul><li><b>Periodic</b> - the period between rotations, in minutes.<li><b>Fixed</b> - the time (of the form HH:MM in the 24-hour system) to perform rotation, daily.</ul>",
                formRepresentation, true, 0, this.descriptor.isLocked()));

        // The stored string is matched against the option values "true" and "false"; with no
        // setting, "false" selects Disabled.
        write(FormTableLayout.tableSelectRow("fac__scheduler__crashrotate", "Rotate After Crash:",
                "Selects whether logs will be rotated (and if the FusionAnalytics Connector is enabled, also queued for transmission to FusionAnalytics) after a crash.",
                new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled")}, this.fhtml.getConfiguration().getStringValue("fac.scheduler.crashrotate", "false")));

        write(FormTableLayout.tableEnd());
    }

    /**
     * generates the html for the log engine settings
     */
    public void logEngineSettings() {
        write(FormTableLayout.tableHeader("Log Engine Settings"));

        write(FormTableLayout.tableStart());

        // Log Engine.
        // *****************************************************************************

        // First force the loader to be instantiated so we can get the loader
        // type.
        LogHandler.useNewLoggers();

        String LE_EXPLAIN = "Selects the logging engine in use. " + "<br><ul><li><b>Use Centralized Archive and Rotation</b> - all logfiles are rotated and archived periodically, governed by the settings below. This mode is <b>required</b> for the FusionAnalytics Connector to be enabled.<li><b>Use Traditional Per-Log Rotation</b> - all logfiles can be rotated separately, based on their size.  This is the tradition (pre FR4) mode.  They are not archived.";

        // A local copy that shadows the field; both come from FRAMDescriptor.instance().
        IFRAMDescriptor descriptor = FRAMDescriptor.instance();

        // String.valueOf turns the boolean into "true" or "false", which matches the option
        // values. Changing the engine empties the retention value field.
        write(FormTableLayout.tableSelectRow("loggers__new", "Log Engine:&nbsp;" + (descriptor.isLocked() ? FHtmlFACSettings.drawLock() : ""), LE_EXPLAIN,
                new SelectOption[]{new SelectOption("true", "Use Centralized Archive and Rotation"), new SelectOption("false", "Use Traditional Per-Log Rotation"), }, String.valueOf(descriptor.useNewLoggers()), "",
                "document.facSettings.fac__archive__retention__value.value=\"\";", descriptor.isLocked()));

        // the log directory.
        // *****************************************************************************

        // Get the log directory - if the new loggers are loaded then the
        // configuration is reporting the log file, not the dir. strip back.

        String val = getLogPath(this.fhtml.getConfiguration().getStringValue("logpath", ""));

        // The instance directory shown in the help text, for example install_location "/opt/fr"
        // and name "inst1" give "/opt/fr/instance/inst1".
        String root = FusionReactor.configuration.getStringValue("install_location") + "/instance/" + FusionReactor.configuration.getStringValue("name");

        // Shows the directory from getLogPath, not the raw logpath setting, so under the new
        // loggers the file name is already stripped.
        write(FormTableLayout.tableTextInputRow("logpath", "Log Directory:",
                "This is the root of the logging system. The effect of changing this setting depends on the current <b>Log Engine</b>."
                        + " <ul>" + "<li><b>Centralized Archive and Rotation</b> mode, the current log directory will be in a time-stamped folder beneath that specified here.<li><b>Traditional Per-Log Rotation</b> mode, logs are written directly here.  Changing this setting will cause new log entries to be written to the new location."
                        + "</ul>Further:" + "<ul><li>If the path is <b>absolute</b> it is used as specified." + "<li>If the path is <b>relative</b>, it is converted to a folder below this instance's "
                        + "directory in the FusionReactor installation, which is <tt>" + root + "</tt>.</ul>", val, false, 55));

        write(FormTableLayout.tableEnd());

    }

    private String getLogPath(String logPath) {
        // With the new loggers, logpath holds a file path and its parent directory is returned.
        // getParentFile() returns null for a path with no parent, for example an empty logpath,
        // and an empty directory is then returned.
        if (LogHandler.useNewLoggers()) {
            // For example, "logs/run/app.log" gives "logs/run", and a bare "app.log" has no parent
            // and gives "".
            File parent = new File(logPath).getParentFile();
            return parent != null ? parent.getPath() : "";
        } else {
            // With traditional loggers, logpath already names the directory and is shown
            // unchanged.
            return logPath;
        }
    }

    /**
     * Generates the html for the archive settings
     */
    public void archiveSettings() {
        // Writes the retention, purge, marking and archive location fields as one table.
        write(FormTableLayout.tableHeader("Log Archive Settings"));

        write(FormTableLayout.tableStart());

        // Changing between AGE and SIZE empties the retention value, since that number means days
        // under one strategy and MB under the other.
        write(FormTableLayout.tableSelectRow("fac__archive__retention__strategy", "Retention Strategy:",
                "Selects the method used to purge the archive to maintain a given size or age target.",
                new SelectOption[]{new SelectOption("AGE", "Age Target - Keep 'n' days of log archives"), new SelectOption("SIZE", "Size Target - Keep 'n' MB of log archives."), },
                this.fhtml.getConfiguration().getStringValue("fac.archive.retention.strategy", "AGE"), "",
                "document.facSettings.fac__archive__retention__value.value=\"\";", false));

        // With no setting, the field shows "31".
        write(FormTableLayout.tableTextInputRow("fac__archive__retention__value", "Retention Value:",
                "A numeric value used by the retention strategy: <ul><li><b>Age Target</b> - the number of days of archives to retain.<li><b>Size Target</b> - the total size (in MB) of archives to retain.",
                this.fhtml.getConfiguration().getStringValue("fac.archive.retention.value", String.valueOf(31)), true));

        // The boolean setting, default true, becomes "true" or "false" to pick the matching
        // option.
        write(FormTableLayout.tableSelectRow("fac__archive__retention__purge", "Automatic Purge:",
                "When enabled, the archive will be purged according to the <b>Retention Strategy</b> above."
                        + "<br><b>Caution:</b>"
                        + "<br><ul><li> Disabling this option will allow the archive to grow without bounds. "
                        + " <li>Enabling this option will cause the archive to be purged. Ensure you have secured all relevant archives before enabling this setting.",
                new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled"), },
                String.valueOf(this.fhtml.getConfiguration().getBooleanValue("fac.archive.retention.purge", true))));

        // The configured string picks between the ALWAYS and POSTFAC options.
        write(FormTableLayout.tableSelectRow("fac__archive__retention__purge__marking", "Set \"Don't Keep\" by default:",
                "Selects if archives will be made purgeable by default by setting the \"Don't Keep\" flag.  You can see the status of this flag in the Connector Status or Log Archive pages, in the column 'Keep'."
                        + " <ul><li>This setting is only effective if <b>Automatic Purge</b> is enabled."
                        + "<li>This setting does not apply to archives containing 'archive-only' (don't transmit) logs.  These start with <tt><b>ar-</b></tt>, as opposed to 'transmit-and-archive', which start with <tt><b>tx-</b></tt></ul>"
                        + "Archive-Only logs are always immediately purgeable.",
                new SelectOption[]{new SelectOption("ALWAYS", "Always"), new SelectOption("POSTFAC", "After FusionAnalytics Transfer")},
                String.valueOf(this.fhtml.getConfiguration().getStringValue("fac.archive.retention.purge.marking", "always"))));

        // Built the same way as the root shown in logEngineSettings and quoted in the archive help
        // text.
        String val = FusionReactor.configuration.getStringValue("install_location") + "/instance/" + FusionReactor.configuration.getStringValue("name");

        // With no setting, this shows the relative path "archive", which the help text places
        // under the instance directory.
        write(FormTableLayout.tableTextInputRow("fac__archive__root", "Archive Location:",
                "The location of log archives.  The folder specified here must exist and be readable and writable by FusionReactor."
                        + "<br><ul><li>If the path is <b>absolute</b> it is used as specified."
                        + "<li>If the path is <b>relative</b>, it is converted to a folder below this instance's "
                        + "directory in the FusionReactor installation, which is <tt>" + val + "</tt>." + "</ul>",
                this.fhtml.getConfiguration().getStringValue("fac.archive.root", "archive"), true, 30));

        write(FormTableLayout.tableEnd());

    }

    /**
     * Generates the HTML for the mail job settings
     */
    public void mailjobSettings() {
        // Writes the mail job switch, its time and threshold, and a link to run the report by
        // hand.
        write(FormTableLayout.tableHeader("Log Archive Monitor Settings"));

        write(FormTableLayout.tableStart());

        // Disabled unless fac.scheduler.mailjob.enable is set to true.
        write(FormTableLayout.tableSelectRow("fac__scheduler__mailjob__enable", "Log Archive Mail Job:",
                "When enabled, and <b>Notification</b> is enabled in FusionReactor Settings, the system will calculate the disk usage of the log and archive system daily, at the time specified, and mail a report using the settings in FusionReactor Settings.",
                new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled"), },
                String.valueOf(this.fhtml.getConfiguration().getBooleanValue("fac.scheduler.mailjob.enable", false))));

        // Shows "01:00" when unset; this HH:MM field has no entry in the validation block in
        // settings().
        write(FormTableLayout.tableTextInputRow("fac__scheduler__mailjob__time", "Scheduled Time:",
                "The time (of the form HH:MM in the 24-hour system) the agent should run",
                String.valueOf(this.fhtml.getConfiguration().getStringValue("fac.scheduler.mailjob.time", "01:00")), false));

        // The long default 100 is read as a string and labelled MB; the value must pass the
        // integer1+ check in settings().
        write(FormTableLayout.tableTextInputRow("fac__scheduler__mailjob__thresholdk", "Warning Threshold:",
                "The point at which the agent will issue a mail with <b>[WARNING!]</b> in the subject.",
                String.valueOf(this.fhtml.getConfiguration().getStringValue("fac.scheduler.mailjob.thresholdk", 100l)), "MB", true));

        // The inline script opens the sendLogEmail page in a 500x320 popup. If window.open returns
        // null, as when a popup blocker stops it, the user gets an alert instead of a focused
        // window.
        write(FormTableLayout.tableRowDescription("<script language='javascript'>" + "function sendEmailWindow()"
                + "{newWindow=window.open( '" + Layout.frHtml("sendLogEmail")
                + "', 'sendLogEmail','toolbar=no,scrollbars=yes,location=no,directories=no,status=no,menubar=no,"
                + "width=500,height=320,resizable=no' );" + "if (newWindow == null) { alert('Send Email window was blocked.'); } else { newWindow.focus(); }}" + "</script>"
                + "<a href='javascript:sendEmailWindow();'>Click here</a> to run this report manually and generate an email immediately.", false, true));

        write(FormTableLayout.tableEnd());

    }

    /**
     * Method to write a string to the fhtml
     *
     * @param string
     */
    private final void write(String string) {
        // Every fragment on the page passes through here into the FHtml, in call order.
        this.fhtml.write(string);
    }

}
