/*
 * Writes the JDBC settings form, pre-filled from "jdbc.*" configuration values and posted to
 * fconfigure with mode jdbcSettings. It has sections for per-request SQL recording, query location
 * and log-file output, a submit button above and below, and a client-side validation block. One
 * logger flag decides whether the file size and file count rows are rendered, and the same flag
 * picks the matching validation list.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

public abstract class FHtmlJDBCSettings {

    public static void jdbcSettings(FHtml fhtml) {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("JDBC &nbsp;|&nbsp; JDBC Settings");
        layout.setForm("jdbcSettings", Layout.frLink("fconfigure", "?ignore_mode=jdbcSettings"));

        // The flag is read once and reused for both the optional rows and the validation list, so
        // every validated field exists in the rendered form.
        boolean useNewLogging = FRAMDescriptor.instance().useNewLoggers();

        // Field names are the configuration keys with dots replaced by double underscores, for
        // example jdbc__store__level for jdbc.store.level. When a key is unset, the listed default
        // is shown, such as "3" for Record SQL. The logging section's table is left open at the
        // end of this write.
        fhtml.write(layout.startLayout() + Layout.submitButton("JDBC Settings", fhtml.generateErrorMessage())

                + FormTableLayout.tableHeader("SQL Statement Recording (Request Detail Page)")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("jdbc__store__level", "Record SQL:", "Choose how SQL statements will be recorded per request.", new SelectOption[]{
                new SelectOption("2", "Slowest (Single)", true),
                new SelectOption("3", "Slowest"),
                new SelectOption("4", "In Order"),
                new SelectOption("5", "All", true),
                new SelectOption("1", "Summary Only")
                }, fhtml.getConfiguration().getStringValue("jdbc.store.level", String.valueOf(3)))
                + FormTableLayout.tableTextInputRow("jdbc__store__quantity", "Record up to:", "Maximum number of queries that will be recorded per request.", fhtml.getConfiguration().getStringValue("jdbc.store.quantity", 30L), "queries", true, 0, 9)
                + FormTableLayout.tableTextInputRow("jdbc__runtime__limit", "Only queries<br>slower than:", "Only record queries that run longer than this time. (Optional)", fhtml.getConfiguration().getStringValue("jdbc.runtime.limit", ""), "ms", true)
                + FormTableLayout.tableEnd()

                + FormTableLayout.tableHeader("Additional Information")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("jdbc__stack_recorder__active", "Query Location:", "Record and display the code location of each query (on the request detail page and in the log files).",
                new SelectOption[]{
                        new SelectOption(Boolean.toString(true), "Enabled"),
                        new SelectOption(Boolean.toString(false), "Disabled")
                }, fhtml.getConfiguration().getStringValue("jdbc.stack_recorder.active", String.valueOf(false)))
                + FormTableLayout.tableEnd()

                + FormTableLayout.tableHeader("JDBC Logging (Log Files)")
                + FormTableLayout.tableStart()
                + FormTableLayout.tableSelectRow("jdbc__logfile__active", "JDBC Logging:", "When enabled, log messages will be written whenever a JDBC request is made.",
                new SelectOption[]{
                        new SelectOption(Boolean.toString(true), "Enabled"),
                        new SelectOption(Boolean.toString(false), "Disabled")
                }, fhtml.getConfiguration().getStringValue("jdbc.logfile.active", "false"))
                + FormTableLayout.tableTextInputRow("jdbc__runtime__limit__log", "Only queries<br>slower than:", "Only log queries that run longer than this time. (Optional)", fhtml.getConfiguration().getStringValue("jdbc.runtime.limit.log", ""), "ms", true)
                + FormTableLayout.tableTextInputRow("jdbc__logfile__dumpsize", "View Size:", "The number of KB of log file which will be shown when you select the Log File option from the table of contents.", fhtml.getConfiguration().getStringValue("jdbc.logfile.dumpsize", String.valueOf(128)), "KB", true));

        // file size and count only apply to the old loggers
        if (!useNewLogging) {
            // These rows are appended to the still-open logging table, so they appear under the
            // JDBC Logging heading before the table is closed.
            fhtml.write(
                    FormTableLayout.tableTextInputRow("jdbc__logfile__size", "File Size:", "The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.", fhtml.getConfiguration().getStringValue("jdbc.logfile.size", String.valueOf(10240)), "KB", true)
                            + FormTableLayout.tableTextInputRow("jdbc__logfile__count", "File Count:", "The number of rotated log files used by FusionReactor. You must restart the server after changing this value.", fhtml.getConfiguration().getStringValue("jdbc.logfile.count", String.valueOf(5)), true));
        }

        // Closes the logging table in both branches and repeats the submit button at the bottom.
        fhtml.write(FormTableLayout.tableEnd()
                + "<br>"
                + Layout.submitButton("JDBC Settings", fhtml.generateErrorMessage())
        );
        ValidationEntry[] ve;
        // The two lists differ only in the file size and file count entries, which are dropped
        // when those inputs are not written. The runtime limits use optionalinteger, matching
        // their "(Optional)" help text, while Record up to uses integer1+.
        if (!useNewLogging) {
            ve = new ValidationEntry[]{
                    new ValidationEntry("jdbc__store__quantity", "Record up to", "integer1+"),
                    new ValidationEntry("jdbc__runtime__limit", "Only queries slower than", "optionalinteger"),
                    new ValidationEntry("jdbc__logfile__dumpsize", "Log File Dumpsize", "integer"),
                    new ValidationEntry("jdbc__logfile__size", "Log File Size", "integer"),
                    new ValidationEntry("jdbc__logfile__count", "Log File Count", "integer"),
                    new ValidationEntry("jdbc__runtime__limit__log", "Only queries slower than", "optionalinteger")};
        }
        else {
            ve = new ValidationEntry[]{
                    new ValidationEntry("jdbc__store__quantity", "Record up to", "integer1+"),
                    new ValidationEntry("jdbc__runtime__limit", "Only queries slower than", "optionalinteger"),
                    new ValidationEntry("jdbc__logfile__dumpsize", "Log File Dumpsize", "integer"),
                    new ValidationEntry("jdbc__runtime__limit__log", "Only queries slower than", "optionalinteger")};
        }
        fhtml.write(Layout.writeJavaScriptValidationBlock(ve));
        fhtml.write(layout.endLayout());
    }
}
