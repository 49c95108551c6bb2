/*
 * Builds the advanced settings form by writing HTML fragments to fhtml in a fixed order: email
 * server, web root, log file, legacy FRAPI log clients, restrictions, stack trace, FR-REST access,
 * then a client-side validation script. Each field name is its configuration key with dots written
 * as double underscores, for example crashprotection__email__server for
 * crashprotection.email.server. The useNewLogging flag decides both which log inputs are rendered
 * and which validation entries are registered, so those two places must stay in step. Every
 * section opens with tableStart and closes with tableEnd before the next header is written.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.commands.JvmNativeState;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

import java.io.IOException;
import java.util.ArrayList;

public abstract class FHtmlAdvancedSettings {

    /**
     * Shown centred at the top of the FR-REST section, which is rendered only for instance
     * administrators on an enterprise monitor.
     */
    private static final String REST_EXPLANATION = "<b>FR-REST</b> is an HTTP-based API, used to communicate commands and retrieve data from FusionReactor."
            + "<br>The FusionAnalytics Connector system uses this API to send logs to FusionReactor Administrator.";

    /**
     * Written only when no rest.password is stored; its link opens the restpassword page in the
     * frame named content.
     */
    private static final String REST_WARNING = "<b>Warning</b>: You have not yet set an initial FR-REST password.  The only available modes will be <b>Disabled</b> and <br>"
            + "<b>Enabled locally, no authentication</b>.  To enable the authenticated modes, set a password on the <a href=\"" + Layout.frHtml("restpassword") + "\""
            + " target=\"content\">Change FR-REST Password</a> page.";

    /**
     * Output order matters: startLayout must come first and endLayout last, so that every fragment
     * between them lands inside the form declared by setForm.
     */
    public static void advancedSettings(final FHtml fhtml) throws IOException {
        final PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("FusionReactor &nbsp;|&nbsp; FusionReactor Settings");
        // The form posts back to fconfigure with ignore_mode=advancedSettings in the query string.
        layout.setForm("advancedSettings", Layout.frLink("fconfigure", "?ignore_mode=advancedSettings"));


        // Read once and reused for the log inputs and the validation list, so a field is never
        // validated unless it was also rendered.
        final boolean useNewLogging = FRAMDescriptor.instance().useNewLoggers();

        fhtml.write(layout.startLayout() + Layout.submitButton("FusionReactor Settings", fhtml.generateErrorMessage()) + FormTableLayout.tableHeader("Email Server")
                + FormTableLayout.tableStart() + FormTableLayout.tableTextInputRow("crashprotection__email__address__from", "From Address:",
                        "Notification emails will be sent from this email address.", fhtml.getConfiguration().getStringValue("crashprotection.email.address.from", ""),
                        true, 30) + FormTableLayout.tableTextInputRow("crashprotection__email__address__to", "To Address:",
                                "This email address will receive notification emails. Multiple recipients can be entered, separated by commas.",
                                fhtml.getConfiguration().getStringValue("crashprotection.email.address.to", ""), true, 30)

                + FormTableLayout.tableTextInputRow("crashprotection__email__server", "Mail Server:",
                        "Specify the server for sending SMTP mail messages. You can specify an Internet address (for example, mail.company" + ".com) or the IP address of the mail server (for example, 127.0.0" + ".1). If your SMTP server does not use port 25 (default), you can specify "
                        + ":portnumber after the server address/IP address (for example, mail.company" + ".com:587). If your SMTP server requires authentication, you can specify a user name and password in the format user:password@mail.company.com. This field must be filled " + "correctly for FusionReactor to send mail. A blank field does NOT use your default mail server.",
                        fhtml.getConfiguration().getStringValue("crashprotection.email.server", ""), true, 30) + FormTableLayout
                        .tableTextInputRow("crashprotection__email__delay", "CP Email Interval:", "Minimum number of minutes between Crash Protection notification emails. " + "Increase "
                                + "the interval if you are experiencing frequent problems and do not want your mailbox filled with notification emails.",
                                fhtml.getConfiguration().getStringValue("crashprotection.email.delay", ""), "minutes", true)
                + FormTableLayout.tableSelectRow("crashprotection__email__active", "Notification:",
                        "If the crash protection is triggered and notification is enabled then an email will be sent.",
                        new SelectOption[] { new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled"), },
                        fhtml.getConfiguration().getStringValue("crashprotection.email.active", "false"), "",
                        "updateMarker(\"crashprotection" + "__email__server\")", false) +

                FormTableLayout.tableRowDescription("<script language='javascript'>function " + "testEmailWindow(){newWindow=window.open( '"
                        + "" + Layout.frHtml("testEmail") + "', " + "'testEmail','toolbar=no," + "scrollbars=yes,location=no,directories=no,status=no,menubar=no,width=500,height=320," + "resizable" + "=no' );" + "if " + "(newWindow == null) { alert('Test Email window was blocked.'); } else { newWindow.focus(); " + "" + "}" + "}</script>" + "In order to verify your email settings, please save your changes above and then use the <a href='javascript:testEmailWindow();'>Test Email</a>" + " page.",
                        false, true));
        // Closes the email table before the web root section starts its own table.
        fhtml.write(FormTableLayout.tableEnd());
        // Web root defaults to /fusionreactor/, and calcRestUrl appends to this same value. The
        // log table is left open here so that the legacy rows can join it; logging defaults to OFF
        // and the view size to 128 KB.
        fhtml.write(
                FormTableLayout.tableHeader("FusionReactor Web Root") + FormTableLayout.tableStart() + FormTableLayout.tableTextInputRow("j2ee__path", "Web " + "" + "Root:",
                        "The prefix for FusionReactor requests.", fhtml.getConfiguration().getStringValue("j2ee.path", "/fusionreactor/"), true)
                        + FormTableLayout.tableEnd() + FormTableLayout.tableHeader("FusionReactor Log File") + FormTableLayout.tableStart() + FormTableLayout.tableSelectRow(
                                "logging__level", "Logging:", "When enabled, log messages will be written to the FusionReactor logs.",
                                new SelectOption[] { new SelectOption("DEBUG", "Debug", true), new SelectOption("INFO", "Enabled"), new SelectOption("OFF", "Disabled"), },
                                fhtml.getConfiguration().getStringValue("logging.level", "OFF")) + FormTableLayout.tableTextInputRow("logfile__dumpsize", "View Size:",
                                        "The number of KB of log file which will be shown when you select the Log File option from the table of contents.",
                                        fhtml.getConfiguration().getStringValue("logfile.dumpsize", String.valueOf(128)), true));
        // Legacy logging only: adds per-file size (default 10240 KB) and file count (default 5)
        // rows to the still-open log table.
        if (!useNewLogging) {
            fhtml.write(FormTableLayout.tableTextInputRow("logfile__size", "File Size:",
                    "The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.",
                    fhtml.getConfiguration().getStringValue("logfile.size", String.valueOf(10240)), true)
                    + FormTableLayout.tableTextInputRow("logfile__count", "File Count:",
                            "The number of rotated log files used by FusionReactor. You must restart the server" + " after changing this value.",
                            fhtml.getConfiguration().getStringValue("logfile.count", String.valueOf(5)), true));
        }
        // Closes the log table whether or not the legacy rows were added.
        fhtml.write(FormTableLayout.tableEnd());

        // The whole FRAPI section, table start and end included, exists only under legacy logging.
        if (!useNewLogging) {
            fhtml.write(FormTableLayout.tableHeader("FusionReactor API (FRAPI) Log Clients - Log File Settings") + FormTableLayout.tableStart()
                    + FormTableLayout
                            .tableTextInputRow("frapi__logfile__size", "File Size:", "The size in KB of each of the rotated log files used by FRAPI log clients (including Plugins)" + ". You must restart the server after changing this value.",
                                    fhtml.getConfiguration().getStringValue("frapi.logfile.size", String.valueOf(10240)), true)
                    + FormTableLayout
                    .tableTextInputRow("frapi__logfile__count", "File Count:", "The number of rotated log files used by FRAPI log clients (including Plugins). You must " + "" + "restart the server after changing this value.",
                            fhtml.getConfiguration().getStringValue("frapi.logfile.count", String.valueOf(5)), true)
                    + FormTableLayout.tableEnd());
        }

        // Defaults to EXCLUDE, so requests that match the processing rules are ignored unless
        // INCLUDE has been saved.
        fhtml.write(FormTableLayout.tableHeader("FusionReactor Restrictions") + FormTableLayout.tableStart() + FormTableLayout.tableSelectRow("reactor__watchlist__meaning"
                + "" + "", "Restrictions:", "Use this option to determine whether FusionReactor should ignore requests that match the processing rules" + ", or whether it should " + "Monitor requests that match the rules.", new SelectOption[] {new SelectOption("INCLUDE", "Monitor requests" + " that match the rules"), new SelectOption("EXCLUDE", "Ignore requests that match the rules"), }, fhtml.getConfiguration().getStringValue("reactor.watchlist.meaning", "EXCLUDE")) + FormTableLayout.tableEnd());

        // Shown when the JVM spec version is at least 1.5, or when force_java5_stacktrace is
        // already true, so that an existing true setting can still be changed on an older JVM.
        if (fhtml.getConfiguration().getBooleanValue("force_java5_stacktrace", false) || JvmNativeState.JVM_SPEC_VERSION >= 1.5) {
            fhtml.write(FormTableLayout.tableHeader("Stack Trace") + FormTableLayout.tableStart() + FormTableLayout.tableSelectRow("force_java5_stacktrace",
                    "Stack Trace Method:", "This lets you select the method used by FusionReactor " + "to " + "" + "" + "create stack traces.",
                    new SelectOption[] { new SelectOption("true", "Use Java's Stack Trace"), new SelectOption("false", "FusionReactor Default"), },
                    fhtml.getConfiguration().getStringValue("force_java5_stacktrace", "true")) + FormTableLayout.tableEnd());
        }

        // Both conditions are required: a role sufficient for InstanceAdministrator and an
        // enterprise monitor instance.
        if (fhtml.getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator) && FusionReactor.isEnterpriseMonitor()) {
            fhtml.write(FormTableLayout.tableHeader("FR-REST API Access") + FormTableLayout.tableStart());

            fhtml.write(FormTableLayout.tableRowDescription("<div align='center'>" + REST_EXPLANATION + "</div>"));

            // Authenticated modes are only offered once a REST password exists
            SelectOption[] availableOptions;
            // A null rest.password means no password has been set, so only localnoauth and
            // disabled are offered and the warning is written.
            if (fhtml.getConfiguration().getStringValue("rest.password") == null) {
                fhtml.write(FormTableLayout.tableRowDescription("<div align='center'>" + REST_WARNING + "</div>"));
                availableOptions = new SelectOption[] {new SelectOption("localnoauth", "Enabled locally, no authentication."),
                        new SelectOption("disabled", "Disabled"), };
            } else {
                availableOptions = new SelectOption[] { new SelectOption("localnoauth", "Enabled locally, no authentication."),
                        new SelectOption("localauth", "Enabled locally, with authentication."), new SelectOption("auth", "Enabled globally, with authentication."),
                        new SelectOption("disabled", "Disabled") };
            }

            // Defaults to disabled when rest.enabled has not been stored.
            fhtml.write(FormTableLayout.tableSelectRow("rest__enabled", "Enable FR-REST API:", "Selects whether the FR-REST API is available, and when authentication is required"
                            + " by clients.", availableOptions,
                    fhtml.getConfiguration().getStringValue("rest.enabled", "disabled")));

            // Defaults to restuser when no username is configured.
            fhtml.write(FormTableLayout.tableTextInputRow("rest__username", "FR-REST User:",
                    "The user for FR-REST API access to the server.<br/>",
                    fhtml.getConfiguration().getStringValue("rest.username", "restuser"), false));

            // A read-only row that shows the URL built by calcRestUrl; it is not a form input and
            // is not submitted.
            fhtml.write("<tr>" + "<td/>" + "<td valign='top'>FR-REST Endpoint URL Path:</td>"
                    + "<td valign='top'><b>" + calcRestUrl(fhtml) + "</b>" + "<td>This is the URL at which the FR-REST API interface can be reached (when enabled).  Shown here for "
                    + "" + "information only.<br/><br/>" + "</tr>");
            // Submits restPage=settings along with the other fields of this form.
            fhtml.write("<input type='hidden' name='restPage' value='settings'>");
            fhtml.write(FormTableLayout.tableEnd());
        }

        fhtml.write("<br>" + Layout.submitButton("FusionReactor Settings", fhtml.generateErrorMessage()));

        // Lists the inputs to check in the browser, each with the same field name as its rendered
        // input plus a label and a rule name. Select rows and the FR-REST fields have no entries.
        final ArrayList veList = new ArrayList();
        veList.add(new ValidationEntry("crashprotection__email__address__from", "From Address", "optionalemail"));
        veList.add(new ValidationEntry("crashprotection__email__address__to", "To Address", "optionalemail"));
        veList.add(new ValidationEntry("crashprotection__email__server", "Mail Server", "mailserverspecial"));
        veList.add(new ValidationEntry("crashprotection__email__delay", "CP Email Interval", "integer1+"));
        veList.add(new ValidationEntry("j2ee__path", "Path", "webpath"));
        veList.add(new ValidationEntry("logfile__dumpsize", "Log File Dumpsize", "integer"));
        if (!useNewLogging) {
            veList.add(new ValidationEntry("logfile__size", "Log File Size", "integer"));
            veList.add(new ValidationEntry("logfile__count", "Log File Count", "integer"));
            veList.add(new ValidationEntry("frapi__logfile__size", "Log File Size", "integer"));
            veList.add(new ValidationEntry("frapi__logfile__count", "Log File Count", "integer"));
        }

        // The list is copied into a typed array because writeJavaScriptValidationBlock takes
        // ValidationEntry[].
        fhtml.write(
                Layout.writeJavaScriptValidationBlock((ValidationEntry[]) veList.toArray(new ValidationEntry[veList.size()]))
        );

        // Closes the layout and form opened by startLayout.
        fhtml.write(layout.endLayout());
    }

    /**
     * Joins the global j2ee.path, the literal frest and j2ee.command_suffix, reading
     * FusionReactor.configuration rather than fhtml's configuration. With the default path
     * /fusionreactor/, the result is /fusionreactor/frest followed by the suffix. The path must
     * end with a slash, because frest is appended directly.
     */
    private static String calcRestUrl(final FHtml fhtml) {
        final StringBuffer sb = new StringBuffer();
        sb.append(FusionReactor.configuration.getStringValue("j2ee.path"));
        sb.append("frest");
        sb.append(FusionReactor.configuration.getStringValue("j2ee.command_suffix"));
        return sb.toString();
    }
}
