/*
 * Renders a page that toggles FusionReactor on and off, based on the active setting, which
 * defaults to true. The current state is shown as a green or red image, with a hidden active field
 * that holds the opposite value, so submitting the form flips the setting. The form posts to
 * fconfigure with ignore_mode=attach and has no client-side validation.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

public abstract class FHtmlAttach {

    public static void attach(final FHtml fhtml) {
        final PageLayoutEngine layout = new PageLayoutEngine();

        layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Enable / Disable");
        layout.setForm("enabledisable", Layout.frLink("fconfigure", "?ignore_mode=attach"));
        layout.noFormValidation();

        fhtml.write(layout.startLayout());
        // When enabled, the Disable buttons submit active=false; the else branch mirrors this with
        // Enable and active=true. Both branches place a button above and below the status table.
        if (fhtml.getConfiguration().getBooleanValue("active", true)) {
            fhtml.write(Layout
                    .submitButton("FusionReactor", fhtml.generateErrorMessage(), "Disable ", "disable ", false) + "<br>" + "<table cellspacing='0' cellpadding='0' border='0'>"
                    + "<tr>" + "<td> " + "<img src=\"" + Layout.frServe("buttonGreen.gif") + "\"><br></td>"
                    + "<td><div class='formSection'>&nbsp;" + "FusionReactor is enabled.</div></td></tr>" + "</table>" + "<input type='hidden' name='active' value='false'>" + "<br>" + Layout
                    .submitButton("FusionReactor", fhtml.generateErrorMessage(), "Disable ", "disable ", false));
        } else {
            fhtml.write(Layout
                    .submitButton("FusionReactor", fhtml.generateErrorMessage(), "Enable ", "enable ", false) + "<br>" + "<table cellspacing='0' cellpadding='0' border='0'>"
                    + "<tr>" + "<td> " + "<img src=\"" + Layout.frServe("buttonRed.gif") + "\"><br></td>"
                    + "<td><div class='formSection'>&nbsp;" + "FusionReactor is currently disabled.</div></td></tr>" + "</table>"
                    + "<input type='hidden' name='active' value='true'>" + "<br>" + Layout
                    .submitButton("FusionReactor", fhtml.generateErrorMessage(), "Enable ", "enable ", false));
        }

        // Reload the table of contents after a successful change
        if (fhtml.generateErrorMessage().equals("Settings Stored.")) {
            // Runs only when the message is exactly Settings Stored.; the script points the toc
            // frame at the toc page so that it reloads.
            fhtml.write("<script lanaguge='javascript'>top.frames['toc'].document.location='" + Layout.frHtml("toc") + "';" + "</script>");
        }

        // Closes the layout that startLayout opened.
        fhtml.write(layout.endLayout());

    }

}
