/*
 * Writes each configuration property as one row of a Key/Value HTML table. Keys are sorted and the
 * key secret is left out, and alternate written rows are striped.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.util.Arrays;

/**
 * Abstract holder for the static dump method; the class itself cannot be instantiated.
 */
public abstract class FHtmlDumpConfig {
  
   public static void dumpConfig(FHtml fhtml) {
      PageLayoutEngine layout = new PageLayoutEngine();
      layout.setHeaderText("Configuration Dump");
      fhtml.write(new StringBuffer().append(layout.startLayout())
                                    .append("<table width='100%' cellspacing='0' cellpadding='2' border='0'"
                                            + " class='tableContent'>")
                                    .append("<tr class='tableHeader'><td>Key</td>"
                                            + "<td width=\"100%\">Value</td></tr>")
                                    .toString());
      // Keys come from the configuration's Properties view. Each value is read back separately
      // through getStringValue inside the loop.
      String[] keys = fhtml.getConfiguration().getAsProperties().keySet().toArray(new String[0]);
      // Counts rows actually written rather than using i, so skipping a key keeps the striping
      // alternate. Written rows 0, 2 and 4 get no class; rows 1, 3 and 5 get tableRow.
      int rowCount = 0;
      // Uses String natural order, which is case-sensitive, so keys starting with an uppercase
      // letter come before lowercase ones.
      Arrays.sort(keys);
      for (int i = 0; i < keys.length; i++) {
         // Exact, case-sensitive match: only a key spelled secret is skipped, and it does not
         // advance rowCount.
         if (keys[i].equals("secret"))
            continue;
         // The value passes through HttpTransactionXmlSerializer.encode before going into its
         // cell. The ternary sets the stripe class from rowCount and then increments it.
         fhtml.write(new StringBuffer().append("<tr").append(
               ((rowCount++%2) == 1) ? " class='tableRow'" : "")
                                       .append("><td>")
                                       .append(keys[i])
                                       .append("</td><td>")
                                       .append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration()
                                                                                        .getStringValue(keys[i])))
                                       .append("</td></tr>")
                                       .toString());
      }
      // Closes the table opened in the first write, then writes the layout end.
      fhtml.write(new StringBuffer().append("</table><br>").append(layout.endLayout()).toString());
   }
}
