/*
 * Renders the console pages for listing, adding, editing and deleting content filter restrictions.
 * The restrictions are held in configuration as an indexed list: stringfilter.pagelist.count plus,
 * for each index, string, regex, prepend_hostname and append_parameters keys. The listing page
 * shows an add form at index count with a hidden count of count+1. The modify page reuses the same
 * form at an existing index. The delete page emits a self-submitting form that reposts the
 * surviving entries renumbered from zero. Every page is written through fhtml.write in order:
 * layout.startLayout must come before the content and layout.endLayout after it.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

@SuppressWarnings("unchecked")
public abstract class FHtmlSearchAndReplaceRestrictions {

  /**
   * Builds the listing page from the meaning and count settings: a status bar, the add form, a
   * table of existing entries with edit and delete icons, and client-side validation for the add
   * form.
   */
  public static void searchAndReplaceExceptions(FHtml fhtml) {

    // Whether this is an inclusions or exclusions listing
    boolean exceptionMeaningIsInclude = fhtml.getConfiguration()
        .getStringValue("stringfilter.pagelist.meaning", "EXCLUDE").equals("INCLUDE");

    // How many restrictions do we already have?
    int numberOfrestrictions = fhtml.getConfiguration().getIntValue("stringfilter.pagelist.count", 0);

    // Create the FusionReactor web console layout stuff
    PageLayoutEngine layout = new PageLayoutEngine();

    layout.setHeaderText("Content Filters &nbsp;|&nbsp; Filter Restrictions");
    // The form posts to the fconfigure command with ignore_mode naming this page, and its field
    // names mirror the dotted configuration keys with double underscores, e.g.
    // stringfilter__pagelist__3__string for stringfilter.pagelist.3.string.
    layout.setForm("exclusions", Layout.frLink("fconfigure", "?ignore_mode=searchAndReplaceExclusions"));
    fhtml.write(layout.startLayout());

    // Show an message if there is any feedback.
    fhtml.write(Layout.statusBar("Restriction", fhtml.generateErrorMessage()));

    // Construct the "New Restriction" form
    fhtml.write(FormTableLayout.tableHeader("New Content Filter Restriction : "
        + (exceptionMeaningIsInclude ? "Filter requests that match this rule" : "Ignore requests that match this rule"), false));

    fhtml.write(FormTableLayout.tableStart());

    // The new entry's index is the current count, so with 3 restrictions (indices 0 to 2) the
    // fields are named with index 3. The defaults are exact match, an example path, and hostname
    // and parameter checking off.
    fhtml.write(restrictionForm(exceptionMeaningIsInclude, numberOfrestrictions, "false", "/myfolder/myfile.cfm",
        "false", "false"));

    // Add restriction button that submits to this URL
    fhtml.write(FormTableLayout.tableRowCenteredFormSubmit("Add Restriction", "<input type='hidden' name='"
        + "stringfilter__pagelist__count' value='" + (numberOfrestrictions + 1) + "'>"));

    fhtml.write(FormTableLayout.tableEnd());

    // Construct the "Existing Content Filter Restrictions" listing
    fhtml.write(FormTableLayout.tableHeader("Existing Content Filter Restrictions : "
        + (exceptionMeaningIsInclude ? "Filter requests that match these rules"
            : "Ignore requests that match this rule")));

    if (numberOfrestrictions > 0) {
      // clickDelete asks for confirmation and then navigates to the delete mode with the row index
      // appended to the id parameter. The script is only emitted when there are rows to delete.
      fhtml.write("<script language='javascript'>" + "function clickDelete(id){" + "var reply=confirm('"
          + "Are you sure you want to delete this rule?" + "');" + "if(reply){" + "document.location=\""
          + Layout.frLink("fhtml", "?mode=searchAndReplaceExclusionDelete&id=") + "\"+id;" + "}" + "}" + "\n"
          + "</script>"
          + "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" + "<tr"
          + " class='tableHeader'>" + "<td width='30'>&nbsp;</td>" + "<td width='55%'>"
          + "Request" + "</td>" + "<td width='15%'>" + "Host"
          + "</td>" + "<td width='15%'>" + "Params" + "</td>" + "<td width='15%'>"
          + "RegEx" + "</td></tr>");

      // Rows cover indices 0 to count-1, and odd rows get the tableRow class so shading
      // alternates.
      for (int i = 0; i < numberOfrestrictions; i++) {
        fhtml.write("<tr" + ((i % 2 == 1) ? " class='tableRow'" : "") + ">");

        fhtml.write("<td nowrap>");

        // Edit button for this restriction
        fhtml.write("<a href='"
            + Layout.frLink("fhtml", "?mode=searchAndReplaceExclusionModify&id=" + i) + "'>" + "<img src='"
            + Layout.frServe("iconEdit.gif") + "/' border='0' alt='Edit Restriction' title='Edit Restriction'></a>");

        // Delete button for this restriction
        // clickDelete is defined in the script above
        fhtml.write("<a href='javascript:clickDelete(\"" + i + "\")'>" + "<img src='"
            + Layout.frServe("iconDelete.gif") + " ' border='0'" + " alt='Delete Restriction' title='Delete Restriction'></a>"
            + "<br>");

        // The stored request pattern is passed through HttpTransactionXmlSerializer.encode before
        // it is written into the cell.
        fhtml.write("<td>"
            + HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(
                "stringfilter.pagelist." + i + ".string", "")) + "</td>" + "<td>");

        // Flags are stored as strings: only an exact "true" shows Yes, while a missing key or any
        // other value shows No. The same rule holds for the Params and RegEx columns.
        if (fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i + ".prepend_hostname", "false")
            .equals("true")) {
          fhtml.write("Yes");
        } else {
          fhtml.write("No");
        }

        fhtml.write("</td><td>");
        if (fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i + ".append_parameters", "false")
            .equals("true")) {
          fhtml.write("Yes");
        } else {
          fhtml.write("No");
        }

        fhtml.write("</td><td>");

        if (fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i + ".regex", "false")
            .equals("true")) {
          fhtml.write("Yes");
        } else {
          fhtml.write("No");
        }

        fhtml.write("</td></tr>");
      }

      fhtml.write("</table><br>");
    } else {
      fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='"
          + "tableContent'><tr class='tableHeader'>"
          + "<td>None Defined</td></tr></table><br>");
    }

    // The validated field name is built with numberOfrestrictions so it matches the add form's
    // string field produced by restrictionForm above.
    fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[] { new ValidationEntry(
        "stringfilter__pagelist__" + numberOfrestrictions + "__string", "Find What", "stringwithspaces") }));

    fhtml.write(layout.endLayout());
  }

  /**
   * Modify an SnR exception for the given restriction id
   */
  public static void searchAndReplaceExceptionModify(FHtml fhtml) {
    // Find out what the restriction id is to be modified
    int id = Integer.valueOf((String) fhtml.getParameters().get("id"));

    // Determine if this is an inclusions or exclusions list
    boolean exceptionMeaningIsInclude = fhtml.getConfiguration()
        .getStringValue("stringfilter.pagelist.meaning", "EXCLUDE").equals("INCLUDE");

    // Create the FusionReactor web console layout stuff
    PageLayoutEngine layout = new PageLayoutEngine();
    layout.setHeaderText("Content Filters &nbsp;|&nbsp; Modify Filter Restriction");
    layout.setForm("urls", Layout.frLink("fconfigure", "?ignore_mode=searchAndReplaceExclusions"));

    // The back link returns to the listing page, and the form posts to the same fconfigure target
    // as the add form.
    layout.setBackUrl(Layout.frHtml("searchAndReplaceExclusions"));

    fhtml.write(layout.startLayout());

    // Construct the form that controls this restriction
    fhtml.write(FormTableLayout.tableHeader("Modify Filter Restriction", false));

    fhtml.write(FormTableLayout.tableStart());

    // The stored values at id are read with the same defaults as the listing. Every submitted
    // field carries index id, and no count field is sent, so the list length is not changed here.
    fhtml.write(restrictionForm(exceptionMeaningIsInclude, id, fhtml.getConfiguration().getStringValue(
        "stringfilter.pagelist." + id + ".regex", "false"), fhtml.getConfiguration().getStringValue(
        "stringfilter.pagelist." + id + ".string", ""), fhtml.getConfiguration().getStringValue(
        "stringfilter.pagelist." + id + ".prepend_hostname", "false"), fhtml.getConfiguration().getStringValue(
        "stringfilter.pagelist." + id + ".append_parameters", "false")));

    // Modify restriction button submits to this URL
    fhtml.write(FormTableLayout.tableRowCenteredFormSubmit("Modify Restriction"));

    fhtml.write(FormTableLayout.tableEnd());

    fhtml.write("<br>");

    fhtml.write(layout.endLayout());
  }

  /**
   * Deletes a SnR exception
   */
  public static void searchAndReplaceExceptionDelete(FHtml fhtml) {
    // Find out which restriction id was deleted
    int id = new Integer((String) fhtml.getParameters().get("id"));

    // Start adjusting the restriction count
    int newid = 0;

    // Start an HTML document that will submit the form
    fhtml.write("<html><head><title>FusionReactor</title>" + "<link rel=StyleSheet href='"
        + Layout.frLink("fcss") + "?version=2' type='text/css'>" + "</head>" + "<body onLoad='auto()'>"
        + "<script language='javascript'>" + "function auto(){" + "document.forms['auto'].submit()" + "}"
        + "</script>" + "<form name='auto' method='post' enctype='application/x-www-form-urlencoded'"
        + " acceptCharset='UTF-8' " + "action='"
        + Layout.frLink("fconfigure", "?ignore_mode=searchAndReplaceExclusions") + "'>");

    // Iterate through all the restrictions, but skip the one that was selected
    // to be deleted.
    for (int i = 0; i < fhtml.getConfiguration().getIntValue("stringfilter.pagelist.count", 0); i++) {
      if (i != id) {
        // Each value sits inside a single-quoted value attribute, so it goes through
        // escapeAttribute; an apostrophe in a pattern would otherwise end the attribute.
        fhtml.write("<input type='hidden' name='stringfilter__pagelist__" + newid + "__string' value='"
            + escapeAttribute(fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i + ".string", ""))
            + "'>"
            + "<input type='hidden' name='stringfilter__pagelist__" + newid
            + "__regex' value='"
            + escapeAttribute(fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i + ".regex",
                "false"))
            + "'>" + "<input type='hidden' name='stringfilter__pagelist__" + newid + "__prepend_hostname'"
            + " value='"
            + escapeAttribute(fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i
                + ".prepend_hostname", "false"))
            + "'>" + "<input type='hidden' name='stringfilter__pagelist__" + newid
            + "__append_parameters'" + " value='"
            + escapeAttribute(fhtml.getConfiguration().getStringValue("stringfilter.pagelist." + i
                + ".append_parameters", "false"))
            + "'>");
        newid++;
      }
    }

    // Make one extra restriction that will be removed
    fhtml.write("<input type='hidden' name='stringfilter__pagelist__" + newid + "__string'>"
        + "<input type='hidden' name='stringfilter__pagelist__" + newid + "__regex'>"
        + "<input type='hidden' name='stringfilter__pagelistt__" + newid + "__prepend_hostname'>"
        + "<input type='hidden' name='stringfilter__pagelist__" + newid + "__append_parameters'>"
        + "<input type='hidden' name='stringfilter__pagelist__count'" + " value='"
        + (fhtml.getConfiguration().getIntValue("stringfilter.pagelist.count", 0) - 1) + "'>");

    fhtml.write("</form></html>");
  }

  /**
   * Helper: Encode a value for use inside an HTML attribute
   */
  private static String escapeAttribute(String value) {
    if (value == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Helper: Generate a form for a SnR filter
   */
  private static String restrictionForm(boolean exceptionMeaningIsInclude, int exceptionIndex, String regexValue,
      String stringValue, String propendHostnameValue, String appendParamsValue) {
    String returnString = "";

    // Add section for entering the actual snr restriction
    returnString = returnString
        + FormTableLayout.tableLongRowStart("stringfilter__pagelist__" + exceptionIndex + "__string", "Request:")
        + FormTableLayout.undecoratedSelect("stringfilter__pagelist__" + exceptionIndex + "__regex",
            new SelectOption[] { new SelectOption("false", "Exact Match"),
                new SelectOption("true", "Regular Expression") }, regexValue) + "<br>"
        + FormTableLayout.undecoratedInput("stringfilter__pagelist__" + exceptionIndex + "__string", stringValue,
            true, 75) + "<br>eg. "
        + "'/myfile.cfm' &nbsp; '/folder/myfile.cfm' &nbsp; 'server.com/myfile.cfm'"
        + " &nbsp; '/myfile?param=value'<br>" + "<br>"
        + FormTableLayout.tableLongRowEnd()
        + FormTableLayout.tableSelectRow("stringfilter__pagelist__" + exceptionIndex + "__prepend_hostname",
            "Hostname:",
            "If you enable Host Checking then the above path should include the host that a page is running on."
                + " eg. mymachine/main.cfm",
            new SelectOption[] { new SelectOption("false", "Ignore"), new SelectOption("true", "Check") }, propendHostnameValue)
        + FormTableLayout.tableSelectRow("stringfilter__pagelist__" + exceptionIndex + "__append_parameters",
            "Parameters:",
            "If Parameter Checking is enabled then you should include the parameters of your page in the path above."
                + " eg. /main.cfm?mode=batch",
            new SelectOption[] { new SelectOption("false", "Ignore"), new SelectOption("true", "Check") }, appendParamsValue);

    // Add some descriptive text to the bottom of the restrictions list
    returnString += FormTableLayout.tableRowDescription("These restrictions"
        + " control which requests FusionReactor will run through the "
        + "<a href=\"" + Layout.frHtml("filters") + "\" target=\"content\">Search And Replace</a> filters."
        + " You can change the behavior of the rules (Ignore or Protect) on the"
        + " <a href=\"" + Layout.frHtml("filterSettings") + "\" target=\"content\">Filter Settings</a>"
        + " page. To filter or exclude requests of a certain type, simply add a pattern that matches the request name."
        + " Please Note: You can use Regular Expressions as your filter rule. "
        + "<br><a href='" + HelpTool.getHelp().getURL("general.regular.expressions").toString() + "' target='_blank'>"
        + HelpTool.getHelp().getDisplayText("general.regular.expressions") + "</a>"
        + " For more technical information on Regular Expressions please refer to the "
        + "<a href='http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html' target='_blank'>"
        + "online Java documentation</a>.");
    return returnString;
  }
}
