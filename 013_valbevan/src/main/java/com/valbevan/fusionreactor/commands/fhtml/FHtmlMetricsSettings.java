/*
 * Renders the Metrics Settings form, which posts back to fconfigure and lets the user switch
 * metric storage on or off and size the slow, longest and longest JDBC request lists. A single
 * fh.write emits the whole form between two submit buttons. A validation block for the three
 * numeric fields comes next, then the layout end, in that order.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

/***
 * Handle command to display and update the metrics settings values for the system.
 */
public abstract class FHtmlMetricsSettings {
    
    
    /**
     * Each field name is its configuration key with "." replaced by "__", for example
     * metrics__slow_threshold for metrics.slow_threshold, and each field shows the stored value or
     * its default.
     */
    public static void metricsSettings( final FHtml fh ){
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Metrics &nbsp;|&nbsp; Metrics Settings");
        // Posts to fconfigure with ignore_mode=metricsSettings, the same pattern the Resource
        // Settings page uses with its own form name.
        layout.setForm("metricsSettings",
                Layout.frLink("fconfigure", "?ignore_mode=metricsSettings"));
        
        // metrics.active is read as a string with default "false", so the select preselects
        // whichever option value, "true" or "false", equals the stored text. Defaults are 100
        // requests for both history sizes and 8 seconds for the slow threshold.
        fh.write(
                layout.startLayout()
                + Layout.submitButton("Metrics Settings",fh.generateErrorMessage())
                + FormTableLayout.tableHeader("Metrics") 
                + FormTableLayout.tableStart() 
                + FormTableLayout.tableSelectRow( "metrics__active", "Enable Metrics:",
                        "Should FusionReactor store metric information.",
                        new SelectOption[] { new SelectOption( "true", "Enabled"), new SelectOption( "false",  "Disabled" ) },
                        fh.getConfiguration().getStringValue("metrics.active", "false"))
                + FormTableLayout.tableEnd() 
                + FormTableLayout.tableHeader("Slow and Longest Running Requests")
                + FormTableLayout.tableStart() 
                + FormTableLayout.tableTextInputRow(
                        "metrics__longest_queue_size",
                        "History Size:",
                        "This is the number of requests which will be shown on the Longest Requests and Slow Requests pages. The default is 100 requests.",
                        fh.getConfiguration().getStringValue(
                                "metrics.longest_queue_size", String.valueOf(100)),
                        true)
                + FormTableLayout.tableTextInputRow(
                        "metrics__slow_threshold",
                        "Slow Request Threshold:",
                        "Once a request has run for longer than specified here, it is considered a slow running request. By default any request over 8 seconds is considered slow.",
                        fh.getConfiguration().getStringValue(
                                "metrics.slow_threshold", String.valueOf(8)),
                        "seconds",true) 
                + FormTableLayout.tableEnd() 
                + FormTableLayout.tableHeader("Longest Running JDBC Requests") 
                + FormTableLayout.tableStart() 
                + FormTableLayout.tableTextInputRow(
                        "metrics__longest_jdbc_queue_size",
                        "History Size:",
                        "This is the number of requests which will be shown on "
                                + "the Longest JDBC Requests page. The default is 100 requests.",
                        fh.getConfiguration().getStringValue(
                                "metrics.longest_jdbc_queue_size", String.valueOf(100)),
                        true)
                + FormTableLayout.tableEnd() + "<br>"
                + Layout.submitButton("Metrics Settings",fh.generateErrorMessage()) );
                
        // Entries cover only the three text inputs; the Enable Metrics select gets no check. The
        // JDBC field is labelled "JDBC History Size" here although its row reads "History Size",
        // which keeps it apart from the other history field.
        fh.write( Layout.writeJavaScriptValidationBlock(new ValidationEntry[] {
                    new ValidationEntry("metrics__longest_queue_size",
                            "History Size", "integer"),
                    new ValidationEntry("metrics__slow_threshold",
                            "Slow Request Threshold", "integer"),
                    new ValidationEntry("metrics__longest_jdbc_queue_size",
                            "JDBC History Size", "integer") } ) );
                        
        // Written last, after the validation block, to close the layout opened by startLayout.
        fh.write(layout.endLayout());

    }

}
