/*
 * Renders the debug settings page: a form holding one select for the logging.level key, between
 * two submit buttons. The select offers DEBUG, INFO and OFF, shown as Debug, Enabled and Disabled,
 * with OFF passed as the default. The form is wrapped in the layout's start and end markup.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;

/**
 * Abstract holder for a single static page method; the class itself cannot be instantiated.
 */
public abstract class FHtmlDebugSettings {
  
   /**
    * fhtml must be non-null. The page goes out in two writes: the whole form first, then the
    * layout end.
    */
   public static void debugSettings(FHtml fhtml) {
      PageLayoutEngine layout = new PageLayoutEngine();
      layout.setHeaderText("Requests &nbsp;|&nbsp; Debug Settings");
      // The form name matches the ignore_mode value in the fconfigure action link, the same
      // pattern the crash protection page uses.
      layout.setForm("debugSettings", Layout.frLink("fconfigure", "?ignore_mode=debugSettings"));
      // The field name logging__level is the key logging.level with its dot replaced by a double
      // underscore. The stored value INFO is labelled Enabled, not Info.
      fhtml.write(new StringBuffer().append(layout.startLayout())
                                    .append(
                                          Layout.submitButton("Debug Settings", fhtml.generateErrorMessage()))
                                    .append(FormTableLayout.tableHeader("FusionReactor Logging"))
                                    .append(FormTableLayout.tableStart())
                                    .append(
                                          FormTableLayout.tableSelectRow("logging__level", "Logging:",
                                                                         "Select how much information is put into the "
                                                                         + "log files when FusionReactor is running.",
                                                                         new SelectOption[] {
                                                                               new SelectOption("DEBUG", "Debug"),
                                                                               new SelectOption("INFO", "Enabled"),
                                                                               new SelectOption("OFF", "Disabled") },
                                                                         fhtml.getConfiguration()
                                                                              .getStringValue("logging.level", "OFF")))
                                    .append(FormTableLayout.tableEnd())
                                    .append("<br>")
                                    .append(Layout.submitButton("Debug Settings",
                                                                fhtml.generateErrorMessage()))
                                    .toString());
      // Closes the layout opened by startLayout in the previous write; unlike the crash protection
      // page, no validation block is written first.
      fhtml.write(layout.endLayout());
   }
}
