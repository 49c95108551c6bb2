/*
 * Renders the crash protection settings page as an HTML form, written to the given FHtml as a
 * fixed sequence of chunks: the layout start, then tables for protection thresholds, restrictions,
 * survival strategy and logging, then the closing submit button, a validation block and the layout
 * end. Every input is prefilled from fhtml's configuration. Each form field name is its
 * configuration key with dots replaced by double underscores, e.g. crashprotection.freemem becomes
 * crashprotection__freemem. One flag from FRAMDescriptor decides whether the log rotation size and
 * count rows are written, and the same flag picks the matching validation list.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

/**
 * Declared abstract and holding only a static method, so the class itself cannot be instantiated;
 * callers invoke crashProtectionSettings directly.
 */
public abstract class FHtmlCrashProtectionSettings {
  
   /**
    * fhtml must be non-null because it supplies the configuration values, the error message text
    * and the output for every chunk. Nothing is returned. The HTML appears in the order of the
    * fhtml.write calls below, so moving a write moves that part of the page.
    */
   public static void crashProtectionSettings(FHtml fhtml) {
      // A fresh layout object is used per call. Its header text and form are set before
      // startLayout runs in the first write, and endLayout on this same instance is the last thing
      // written.
      PageLayoutEngine layout = new PageLayoutEngine();
      // The &nbsp; entities are HTML non-breaking spaces around the pipe separator, so this header
      // text is markup rather than plain text.
      layout.setHeaderText("Crash Protection &nbsp;|&nbsp; Crash Protection Settings");
      // Names the form crashProtectionSettings and points its action at the fconfigure link, with
      // ignore_mode set to that same name. The field names written below are the parameter names
      // the form submits.
      layout.setForm("crashProtectionSettings", Layout.frLink("fconfigure", "?ignore_mode=crashProtectionSettings"));
      // Read once into a local so that the optional rotation rows and the choice of validation
      // array both see the same answer. If the descriptor were queried again for the second
      // decision and its answer had changed, the page could carry checks for fields that were
      // never written, or fields with no checks.
      boolean useNewLogging = FRAMDescriptor.instance().useNewLoggers();
      
      // Builds the anchor markup from the URL and display text that HelpTool returns for the key
      // cp.helplink. target='_blank' makes browsers open it in a new window or tab. It is used
      // once, appended to the end of the When Triggered row's description.
      String helplink = new StringBuffer().append("<a href='").append(HelpTool.getHelp().getURL("cp.helplink"))
                                          .append("' target='_blank'>")
                                          .append(HelpTool.getHelp().getDisplayText("cp.helplink"))
                                          .append("</a>")
                                          .toString();
      
      // First chunk, from the layout start into the Logging table. Each protection row pairs a
      // threshold input, defaulting to an empty string (the row text says blank disables it), with
      // a strategy select defaulting to NOTIFY. The request timeout offers ABORT or NOTIFY, while
      // free memory and request count also offer QUEUE. The restriction defaults are active true
      // and pagelist meaning EXCLUDE. The queue timeout defaults to "60" and the view size to
      // String.valueOf(128), i.e. "128" KB. The Logging table is opened here and left unclosed, so
      // the rotation rows written next land inside it.
      fhtml.write(new StringBuffer().append(layout.startLayout())
                                    .append(
                                          Layout.submitButton("Crash Protection Settings", fhtml.generateErrorMessage()))
                                    .append(
                                          FormTableLayout.tableHeader("Crash Protection"))
                                    .append(
                                          FormTableLayout.tableStart()
                                                         )
                                    .append(
                                          FormTableLayout.tableRowStart("crashprotection__request_timeout",
                                                                        "Timeout Protection:", "seconds")
                                                         )
                                    .append(
                                          FormTableLayout.undecoratedInput("crashprotection__request_timeout",
                                                                           fhtml.getConfiguration()
                                                                                .getStringValue(
                                                                                      "crashprotection.request_timeout", ""),
                                                                           true
                                                                          )
                                                         )
                                    .append(" ")
                                    .append(FormTableLayout.undecoratedSelect(
                                          "crashprotection__request_timeout__survival_strategy", new SelectOption[] {
                                                new SelectOption("ABORT", "Abort and Notify"),
                                                new SelectOption("NOTIFY", "Notify") }, fhtml.getConfiguration()
                                                                                             .getStringValue(
                                                                                                   "crashprotection.request_timeout.survival_strategy",
                                                                                                   "NOTIFY")
                                                                     )
                                           )
                                    .append(
                                          FormTableLayout.tableRowEnd("If a process executes for longer than the "
                                                                      + "specified number of seconds then the selected "
                                                                      + "survival strategy will be triggered. Leave "
                                                                      + "blank to disable feature."))
                                    .append(
                                          FormTableLayout.tableSelectRow("crashprotection__zombies__exempt",
                                                                         "When Triggered:",
                                                                         new StringBuffer()
                                                                               .append(
                                                                                     "When set to 'Stop Tracking Request'"
                                                                                     + ", each request that triggers "
                                                                                     + "this rule will not be tracked "
                                                                                     + "for Metrics or Enterprise "
                                                                                     + "Dashboard.  The Runtime Timeout"
                                                                                     + " value, Average Request Time, "
                                                                                     + "Recent Slow Pages, JDBC "
                                                                                     + "Activity, JDBC Time or Average"
                                                                                     + " DB time will not be updated "
                                                                                     + "for these requests. ")
                                                                               .append(helplink).toString(),
                                                                         new SelectOption[] {
                                                                               new SelectOption("true",
                                                                                                "Stop Tracking "
                                                                                                + "Request"),
                                                                               new SelectOption("false",
                                                                                                "Continue Tracking "
                                                                                                + "Request") },
                                                                         fhtml.getConfiguration()
                                                                              .getStringValue(
                                                                                    "crashprotection.zombies.exempt",
                                                                                    "false")
                                                                        )
                                                         )
                                    .append(
                                          FormTableLayout.tableRowStart("crashprotection__freemem", "Memory Protection:",
                                                                        "%")
                                                         )
                                    .append(
                                          FormTableLayout.undecoratedInput("crashprotection__freemem", fhtml.getConfiguration()
                                                                                                            .getStringValue(
                                                                                                                  "crashprotection.freemem",
                                                                                                                  ""),
                                                                           true
                                                                          )
                                                         )
                                    .append(" ")
                                    .append(FormTableLayout.undecoratedSelect(
                                          "crashprotection__freemem__survival_strategy", new SelectOption[] {
                                                new SelectOption("ABORT", "Abort and Notify"),
                                                new SelectOption("QUEUE", "Queue and Notify"),
                                                new SelectOption("NOTIFY", "Notify") }, fhtml.getConfiguration()
                                                                                             .getStringValue(
                                                                                                   "crashprotection.freemem.survival_strategy",
                                                                                                   "NOTIFY")
                                                                     )
                                           )
                                    .append(
                                          FormTableLayout.tableRowEnd("If a new request occurs and the free memory "
                                                                      + "is below the indicated percentage of the max "
                                                                      + "memory then the selected survival strategy "
                                                                      + "will be triggered. Leave blank to disable "
                                                                      + "feature."))
                                    .append(
                                          FormTableLayout.tableRowStart("crashprotection__requests", "Request Protection")
                                                         )
                                    .append(
                                          FormTableLayout.undecoratedInput("crashprotection__requests", fhtml.getConfiguration()
                                                                                                             .getStringValue(
                                                                                                                   "crashprotection.requests",
                                                                                                                   ""),
                                                                           true
                                                                          )
                                                         )
                                    .append(" ")
                                    .append(FormTableLayout.undecoratedSelect(
                                          "crashprotection__requests__survival_strategy", new SelectOption[] {
                                                new SelectOption("ABORT", "Abort and Notify"),
                                                new SelectOption("QUEUE", "Queue and Notify"),
                                                new SelectOption("NOTIFY", "Notify") }, fhtml.getConfiguration()
                                                                                             .getStringValue(
                                                                                                   "crashprotection.requests.survival_strategy",
                                                                                                   "NOTIFY")
                                                                     )
                                           )
                                    .append(
                                          FormTableLayout.tableRowEnd("If a new request occurs and the number of running "
                                                                      + "requests is above this amount then the selected"
                                                                      + " survival strategy will be triggered. Leave "
                                                                      + "blank to disable feature."))
                                    .append(
                                          FormTableLayout.tableRowDescription("The individual survival strategies are "
                                                                              + "defined as follows:<table "
                                                                              + "cellspacing='0' cellpadding='0' "
                                                                              + "border='0'><tr><td valign='top' "
                                                                              + "nowrap><b>Abort and Notify</b>&nbsp;</td>"
                                                                              + "<td>Cancel any new requests until the "
                                                                              + "protection trigger has recovered.</td>"
                                                                              + "</tr><tr><td valign='top' "
                                                                              + "nowrap><b>Queue and Notify</b>&nbsp;</td>"
                                                                              + "<td>Store requests until the protection "
                                                                              + "trigger has recovered or until they "
                                                                              + "timeout and are Aborted. (See Survival "
                                                                              + "Strategy settings below.)</td></tr>"
                                                                              + "<tr><td valign='top' "
                                                                              + "nowrap><b>Notify</b>&nbsp;</td><td>Send"
                                                                              + " a notification (as long as "
                                                                              + "notification is enabled below,) but "
                                                                              + "take no further action.</td></tr></table"
                                                                              + ">"))
                                    .append(
                                          FormTableLayout.tableEnd())
                                    .append(
                                          FormTableLayout.tableHeader("Crash Protection Restrictions"))
                                    .append(
                                          FormTableLayout.tableStart())
                                    .append(
                                          FormTableLayout.tableSelectRow("crashprotection__exception__active",
                                                                         "Restrictions:",
                                                                         "When enabled, the restrictions on crash "
                                                                         + "protection will be obeyed.",
                                                                         new SelectOption[] {
                                                                               new SelectOption("true", "Enabled"),
                                                                               new SelectOption("false", "Disabled") },
                                                                         fhtml.getConfiguration()
                                                                              .getStringValue(
                                                                                    "crashprotection.exception.active",
                                                                                    "true")
                                                                        )
                                                         )
                                    .append(
                                          FormTableLayout.tableSelectRow("crashprotection__pagelist__meaning",
                                                                         "Behavior:",
                                                                         new StringBuffer()
                                                                               .append(
                                                                                     "This value defines how Crash "
                                                                                     + "Protection uses the <a href='")
                                                                               .append(Layout.frHtml("exceptions"))
                                                                               .append(
                                                                                     "'>Restrictions</a> you've defined"
                                                                                     + " (see below).").toString(),
                                                                         new SelectOption[] {
                                                                               new SelectOption("INCLUDE",
                                                                                                "Protect "
                                                                                                + "matching requests"),
                                                                               new SelectOption("EXCLUDE",
                                                                                                "Ignore "
                                                                                                + "matching requests") },
                                                                         fhtml.getConfiguration()
                                                                              .getStringValue(
                                                                                    "crashprotection.pagelist.meaning",
                                                                                    "EXCLUDE")
                                                                        )
                                                         )
                                    .append(FormTableLayout.tableRowDescription(
                                          "<table cellspacing='0' cellpadding='0' border='0'><tr><td valign='top' nowrap>"
                                          + "<b>Protect matching requests</b>&nbsp;</td><td>Only requests that match your"
                                          + " restriction rules will be subject crash protection.</td></tr><tr><td "
                                          + "valign='top' nowrap><b>Ignore matching requests</b>&nbsp;</td><td>All "
                                          + "requests will be subject to crash protection unless they match a "
                                          + "restriction rule.</td></tr></table>"))
                                    .append(FormTableLayout.tableEnd())
                                    .append(FormTableLayout.tableHeader("Survival Strategy"))
                                    .append(FormTableLayout.tableStart())
                                    .append(
                                          FormTableLayout.tableLongRowStart("crashprotection__abort_strategy",
                                                                            "Abort Strategy"))
                                    .append("When a survival strategy is set to 'Abort and Notify' you have two ways")
                                    .append(" of handling aborted requests: 'Display Message' will simply show the")
                                    .append(" message to the user. 'Redirect to URL' will send the user to the URL")
                                    .append(" specified. Please note that redirects may not work when a page has ")
                                    .append("already sent data to the browser.<br><br>")
                                    .append(FormTableLayout.undecoratedSelect("crashprotection__abort_strategy",
                                                                              new SelectOption[] {
                                                                                    new SelectOption("MESSAGE",
                                                                                                     "Display Message"),
                                                                                    new SelectOption("REDIRECT",
                                                                                                     "Redirect to URL") },
                                                                              fhtml.getConfiguration()
                                                                                   .getStringValue(
                                                                                         "crashprotection.abort_strategy",
                                                                                         "MESSAGE"))
                                           )
                                    .append("<br>")
                                    .append(FormTableLayout.undecoratedTextarea("crashprotection__abort_data", 3, 75,
                                                                                fhtml.getConfiguration()
                                                                                     .getStringValue(
                                                                                           "crashprotection.abort_data", ""))
                                           )
                                    .append("<br><br>")
                                    .append(FormTableLayout.tableLongRowEnd())
                                    .append(
                                          FormTableLayout.tableSelectRow("crashprotection__redirect_with_params",
                                                                         "Add Parameters:",
                                                                         "If your Abort Strategy is set to Redirect to "
                                                                         + "URL and this property is enabled then the URL"
                                                                         + " has extra parameters added to it. These "
                                                                         + "parameters are: detection_method, "
                                                                         + "threshold_value, actual_value, source_url, "
                                                                         + "source_url_params, source_method and "
                                                                         + "start_time.",
                                                                         new SelectOption[] {
                                                                               new SelectOption("true", "Enabled"),
                                                                               new SelectOption("false", "Disabled") },
                                                                         fhtml.getConfiguration()
                                                                              .getStringValue(
                                                                                    "crashprotection.redirect_with_params",
                                                                                    "true")
                                                                        )
                                                         )
                                    .append(
                                          FormTableLayout.tableTextInputRow("crashprotection__queue_timeout",
                                                                            "Queue Timeout<br>(Request Abort):",
                                                                            "When a survival strategy is set to Queue then"
                                                                            + " this is the maximum amount of time in "
                                                                            + "seconds that FusionReactor will queue an "
                                                                            + "incomming request before just disposing of"
                                                                            + " it. The default queue timeout is 60 "
                                                                            + "seconds.",
                                                                            fhtml.getConfiguration()
                                                                                 .getStringValue(
                                                                                       "crashprotection.queue_timeout", "60"),
                                                                            "seconds", true, 30, 6))
                                    .append(FormTableLayout.tableEnd())
                                    .append(
                                          FormTableLayout.tableHeader("Crash Protection Logging"))
                                    .append(
                                          FormTableLayout.tableStart())
                                    .append(
                                          FormTableLayout.tableSelectRow("crashprotection__logfile__active",
                                                                         "CP Logging:",
                                                                         "When enabled, log messages will be written "
                                                                         + "whenever a request is started or finished.",
                                                                         new SelectOption[] {
                                                                               new SelectOption("true", "Enabled"),
                                                                               new SelectOption("false", "Disabled") },
                                                                         fhtml.getConfiguration()
                                                                              .getStringValue(
                                                                                    "crashprotection.logfile.active", "false"),
                                                                         "seconds"))
                                    .append(FormTableLayout.tableTextInputRow("crashprotection__logfile__dumpsize",
                                                                              "View Size:",
                                                                              "The number of KB of log file which "
                                                                              + "will be shown when you select the "
                                                                              + "Crash Protection Log option from "
                                                                              + "the table of contents.",
                                                                              fhtml.getConfiguration().getStringValue(
                                                                                    "crashprotection.logfile.dumpsize",
                                                                                    String.valueOf(128)), "KB",
                                                                              true))
                                    .toString());
      // The rotation size and count rows are written only when useNewLoggers returned false. The
      // row text says a server restart is needed before changes to either value apply.
      if (!useNewLogging) {
         // These rows go into the still-open Logging table, after View Size. Their defaults are
         // built as strings: String.valueOf(10*1024) gives "10240" KB per file and
         // String.valueOf(5) gives "5". Together they describe five rotated files of 10240 KB
         // each, 51200 KB in all.
         fhtml.write(new StringBuffer().append(FormTableLayout.tableTextInputRow("crashprotection__logfile__size",
                                                                                 "File Size:",
                                                                                 "The size in KB of each of the rotated log files used by FusionReactor. You must restart the server after changing this value.",
                                                                                 fhtml.getConfiguration()
                                                                                      .getStringValue(
                                                                                            "crashprotection.logfile.size",
                                                                                            String.valueOf(10*1024)),
                                                                                 "KB", true))
                                       .append(FormTableLayout.tableTextInputRow("crashprotection__logfile__count",
                                                                                 "File Count:",
                                                                                 "The number of rotated log files used by FusionReactor. You must restart the server after changing this value.",
                                                                                 fhtml.getConfiguration()
                                                                                      .getStringValue(
                                                                                            "crashprotection.logfile.count",
                                                                                            String.valueOf(5)), true))
                                       .toString());
      }
      
      // This closing chunk is written whether or not the rotation rows were. tableEnd closes the
      // Logging table opened in the first chunk, and a second submit button repeats the one at the
      // top of the form.
      fhtml.write((new StringBuffer()).append(FormTableLayout.tableEnd())
                                      .append("<br>")
                                      .append(Layout.submitButton("Crash Protection Settings",
                                                                  fhtml.generateErrorMessage()))
                                      .toString());
      // Each ValidationEntry pairs a form field name with a label and a rule name. Every field
      // name listed must be one actually written above, which is why the array is chosen by the
      // same useNewLogging flag as the rotation rows.
      ValidationEntry[] ve;
      // The two arrays share the same first five entries and differ only by the checks for the log
      // file size and count fields.
      if (!useNewLogging) {
         // Seven entries: the five shared checks plus integer checks for
         // crashprotection__logfile__size and crashprotection__logfile__count, fields that exist
         // only in this branch. The threshold fields use rules named optionalinteger and
         // optionalpercentage, matching the row text's advice that a blank value disables the
         // feature. The queue timeout uses integer1+.
         ve = new ValidationEntry[] {
               new ValidationEntry("crashprotection__request_timeout", "Timeout Protection", "optionalinteger"),
               new ValidationEntry("crashprotection__freemem", "Memory Protection", "optionalpercentage"),
               new ValidationEntry("crashprotection__requests", "Request Protection", "optionalinteger"),
               new ValidationEntry("crashprotection__queue_timeout", "Timeout Protection", "integer1+"),
               new ValidationEntry("crashprotection__logfile__dumpsize", "Log File Dumpsize", "integer"),
               new ValidationEntry("crashprotection__logfile__size", "Log File Size", "integer"),
               new ValidationEntry("crashprotection__logfile__count", "Log File Count", "integer") };
      } else {
         // Five entries for the newer logging path. Here the rotation fields were never written,
         // so no check names them.
         ve = new ValidationEntry[] {
               new ValidationEntry("crashprotection__request_timeout", "Timeout Protection", "optionalinteger"),
               new ValidationEntry("crashprotection__freemem", "Memory Protection", "optionalpercentage"),
               new ValidationEntry("crashprotection__requests", "Request Protection", "optionalinteger"),
               new ValidationEntry("crashprotection__queue_timeout", "Timeout Protection", "integer1+"),
               new ValidationEntry("crashprotection__logfile__dumpsize", "Log File Dumpsize", "integer") };
      }
      // Written after the closing submit button and before endLayout, so the validation output
      // sits inside the page layout and comes after every field it names.
      fhtml.write(Layout.writeJavaScriptValidationBlock(ve));
      // Closes the markup opened by startLayout in the first chunk; it has to remain the last
      // write so nothing follows the layout end.
      fhtml.write(layout.endLayout());
   }
}
