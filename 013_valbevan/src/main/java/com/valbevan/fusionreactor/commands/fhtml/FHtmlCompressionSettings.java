/*
 * Renders the compression settings page by writing HTML through the given FHtml. A
 * PageLayoutEngine supplies the header and a form that posts back to the configure handler with
 * ignore_mode=compressionSettings. One concatenated string then holds two tables: one for request
 * and response GZIP on or off, and one for whether the MIME type list includes or excludes. Each
 * field name is its configuration key with dots replaced by double underscores, and that key's
 * current value preselects the option. startLayout must be written before the content and
 * endLayout after it, so the opening and closing markup enclose the page.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;

    /**
     * Provides methods for handling Compression Settings pages within Configure
     */
    public abstract class FHtmlCompressionSettings {

        /**
         * Builds the whole page in one call and keeps no state between calls; every value shown is
         * read fresh from fhtml's configuration.
         */
        public static void compressionSettings(FHtml fhtml) {

            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Compression &nbsp;|&nbsp; Compression Settings");

            // The form posts to the configure handler, and the ignore_mode parameter names this
            // page, so the submitted fields are tied back to the compression settings.
            layout.setForm("compressionSettings", Layout.frLink("fconfigure", "?ignore_mode=compressionSettings"));

            // The submit button and error message appear both above and below the tables, so the
            // form can be saved from either end of the page.
            fhtml.write(layout.startLayout()

                    + Layout.submitButton("Compression Settings", fhtml.generateErrorMessage())

                    + FormTableLayout.tableHeader("Compression Support")
                    + FormTableLayout.tableStart()


                    + FormTableLayout.tableSelectRow("gzip__request__active",
                    "GZIP Requests:",
                    "When enabled, FusionReactor will attempt to decompress HTTP requests.",
                    new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled")},
                    fhtml.getConfiguration().getStringValue("gzip.request.active", String.valueOf(false)))

                    + FormTableLayout.tableSelectRow("gzip__response__active",
                    "GZIP Responses:",
                    "When enabled, FusionReactor will attempt compress HTTP responses.",
                    new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled")},
                    fhtml.getConfiguration().getStringValue("gzip.response.active", String.valueOf(false)))


                    + FormTableLayout.tableRowDescription("Compress responses to minimize network bandwidth. "
                    + "Configurable fully automatic compression takes care of minimizing the data sent to those web browsers "
                    + "that can handle it. Bandwidth can be lowered by up to 70% and more on many requests, "
                    + "keeping overloaded networks running.")
            
                    + FormTableLayout.tableEnd()

                    + FormTableLayout.tableHeader("MIME Type Restrictions")
                    + FormTableLayout.tableStart()

                    + FormTableLayout.tableSelectRow("gzip__response__typelist__meaning",
                    "MIME Type Restrictions:",
                    "Use this option to determine whether the MIME Type restriction list should be used to specifically "
                    + "name MIME types which should be compressed, or whether it should be used to define which MIME types "
                    + "should NOT.",
                    new SelectOption[]{new SelectOption("INCLUDE", "Compress requests that match the rules"),
                    new SelectOption("EXCLUDE", "Ignore requests that match the rules")},
                    fhtml.getConfiguration().getStringValue("gzip.response.typelist.meaning", "EXCLUDE"))

                    + FormTableLayout.tableEnd()

                    + "<br>"
                    + Layout.submitButton("Compression Settings", fhtml.generateErrorMessage()));

            // Written separately from the content and last, so it closes what startLayout opened.
            fhtml.write(layout.endLayout());

        }
    }
