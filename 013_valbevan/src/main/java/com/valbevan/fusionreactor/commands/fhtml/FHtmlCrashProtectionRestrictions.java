/*
 * Shows and edits the crash protection restriction list. The list is stored in configuration as
 * crashprotection.pagelist.count plus per-index keys crashprotection.pagelist.<i>.string, .regex,
 * .prepend_hostname, .append_parameters, .scope and .track_stats. exceptions draws an add form for
 * the next free index above a table of existing rules with edit and delete links. exceptionModify
 * draws the same form bound to one index, and exceptionDelete writes a self-submitting form that
 * reposts the remaining rules renumbered from zero. Every form posts to the configure handler with
 * ignore_mode=exceptions and uses field names where the key's dots become double underscores.
 * restrictionForm supplies the shared fields, and crashprotection.pagelist.meaning switches the
 * labels and columns between protect and exclude mode.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.logging.Level;

/**
 * Provides methods for handling the Crash Protection Restrictions page
 */
public abstract class FHtmlCrashProtectionRestrictions {

    /**
     * Draws the add form and the list of existing rules; an optional exclusionURL parameter
     * prefills the new rule's path and its host and parameter checks.
     */
    public static void exceptions(FHtml fhtml) {

        String exclusionURL = (String) fhtml.getParameters().get("exclusionURL");
        ExclusionConfiguration exclusionConfiguration = null;
        if (exclusionURL != null) {
            try {
                exclusionConfiguration = ExclusionConfiguration.getExclusionConfiguration(exclusionURL);
            } catch (MalformedURLException murle) {
                // On a malformed URL the raw text is still used as the path, but host and
                // parameter checking are turned off rather than taken from the URL.
                LogHandler.log("reactor", Level.WARNING, "Couldn't create Exclsuion URL from " + exclusionURL + ", smart exclusion config is using fallback mode.");
                exclusionConfiguration = new ExclusionConfiguration();
                exclusionConfiguration.useHostname = false;
                exclusionConfiguration.useParams = false;
                exclusionConfiguration.url = exclusionURL;
            }
        }

        // A missing count reads as 0. Because indices run from 0 to count-1, the add form uses
        // count as its index and posts count+1, which appends the new rule to the list.
        int numberOfrestrictions = fhtml.getConfiguration().getIntValue("crashprotection.pagelist.count", 0);
        // Protect mode is chosen only by the exact value INCLUDE; the default and any other value
        // give exclude mode.
        boolean cpMeaningIsProtect = fhtml.getConfiguration().getStringValue("crashprotection.pagelist.meaning", "EXCLUDE").equals("INCLUDE");

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Crash Protection &nbsp;|&nbsp; Crash Protection Restrictions");

        // The back URL is URL-encoded and forwarded as ignore_backUrl, so the page to return to
        // survives the round trip through the form post.
        layout.setForm(
                "exceptions",
                Layout.frLink("fconfigure", "?ignore_mode=exceptions"
                        + (fhtml.getParameters().get("backUrl") != null ? "&ignore_backUrl=" + encodeQueryValue(fhtml.getParameters().get("backUrl")) : "")));

        if (fhtml.getParameters().get("backUrl") != null) {
            layout.setBackUrl((String) fhtml.getParameters().get("backUrl"));
        }

        // The new-rule form starts as Exact Match with track statistics on, and with an empty
        // scope, which matches neither scope option. It uses the example path when exclusionURL is
        // null or empty, and otherwise the parsed path with its host and parameter flags.
        fhtml.write(layout.startLayout()
                + Layout.statusBar("Restriction", fhtml.generateErrorMessage())
                + FormTableLayout.tableHeader("New Crash Protection Restriction : " + (cpMeaningIsProtect ? "Protect requests that match this rule" : "Exclude requests that match this rule"), false)

                + FormTableLayout.tableStart()
                + restrictionForm(cpMeaningIsProtect, numberOfrestrictions,
                "false",
                ((exclusionURL == null) || exclusionURL.equals("")) ? "/myfolder/myfile.cfm" : exclusionConfiguration.url,
                ((exclusionURL != null) && exclusionConfiguration.useHostname) ? "true" : "false",
                ((exclusionURL != null) && exclusionConfiguration.useParams) ? "true" : "false",
                "",
                "true")
                + FormTableLayout.tableRowCenteredFormSubmit("Add Restriction", "<input type='hidden' name='crashprotection__pagelist__count' value='" + (numberOfrestrictions + 1) + "'>")
                + FormTableLayout.tableEnd()

                + FormTableLayout.tableHeader(cpMeaningIsProtect ? "Crash Protection only protects requests that match these rules:" : "Crash Protection Exclusions:"));

        if (numberOfrestrictions > 0) {
            // Carries the back URL onto the delete link, so exceptionDelete can pass it on to the
            // configure handler.
            String backUrl = (fhtml.getParameters().get("backUrl") != null ? "&backUrl=" + encodeQueryValue(fhtml.getParameters().get("backUrl")) : "");


            // clickDelete asks for confirmation and then navigates to exceptionDelete with the row
            // index appended to the link's trailing id=.
            fhtml.write(
                    "<script language='javascript'>function clickDelete(id){var reply=confirm('Are you sure you want to delete this restriction?');if(reply){document.location=\""
                            + Layout.frLink("fhtml", "?mode=exceptionDelete" + backUrl + "&id=")
                            + "\"+id;"
                            + "}"
                            + "}\n"
                            + "</script>"

                            + "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");

            // Exclude mode adds a Statistics column, and the row loop below writes the matching
            // extra cell only in that mode, so header and rows line up.
            if (cpMeaningIsProtect)
                fhtml.write("<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='40%'>Request</td><td width='15%'>Host</td><td width='15%'>Params</td><td width='15%'>Protection Type</td><td width='15%'>RegEx</td></tr>");
            else
                fhtml.write("<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='40%'>Request</td><td width='12%'>Host</td><td width='12%'>Params</td><td width='12%'>Exclude From</td><td width='12%'>RegEx</td><td width='12%'>Statistics</td></tr>");

            String us = "";
            try {

                // The exceptions link, with any back URL, is URL-encoded so it can travel as the
                // backUrl of each edit link and bring the user back here; if encoding fails it
                // stays empty.
                us = URLEncoder.encode(
                        Layout.frLink("fhtml", "?mode=exceptions" + (fhtml.getParameters().get("backUrl") != null ? "&backUrl=" + fhtml.getParameters().get("backUrl") : "")),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Each row is one index; odd indices get the tableRow class for striping, so rows 1
            // and 3 are shaded and rows 0 and 2 are not.
            for (int i = 0; i < numberOfrestrictions; i++) {
                fhtml.write(
                        "<tr" + ((i % 2 == 1) ? " class='tableRow'" : "") + ">"
                                + "<td nowrap><a href='" + Layout.frLink("fhtml", "?mode=exceptionModify&backUrl=" + us + "&id=" + i) + "'>"
                                + "<img src='" + Layout.frServe("iconEdit.gif") + "/' border='0' alt='Edit Restriction' title='Edit Restriction'></a>"
                                + "<a href='javascript:clickDelete(\"" + i + "\")'>"
                                + "<img src='" + Layout.frServe("iconDelete.gif") + " ' border='0' alt='Delete Restriction' title='Delete Restriction'></a>"
                                + "<br>"
                                + "<td>"
                                + HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".string", ""))
                                + "</td>"

                                + "<td>"
                        );
                // Only the exact string true counts as enabled; a missing key or any other value
                // is shown as No.
                if (fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".prepend_hostname", "false").equals("true"))
                    fhtml.write("Yes");
                else
                    fhtml.write("No");
                fhtml.write("</td><td>");
                if (fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".append_parameters", "false").equals("true"))
                    fhtml.write("Yes");
                else
                    fhtml.write("No");
                fhtml.write("</td><td>");
                // ALL, or a missing key, shows All; any other stored value, such as TIMEOUT, is
                // shown as Timeout.
                if (fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".scope", "ALL").equals("ALL"))
                    fhtml.write("All");
                else
                    fhtml.write("Timeout");

                fhtml.write("</td>"
                        + "<td>");
                if (fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".regex", "false").equals("true"))
                    fhtml.write("Yes");
                else
                    fhtml.write("No");
                fhtml.write("</td>");

                // This cell exists only in exclude mode. A missing track_stats key reads as true
                // and shows Tracked.
                if (!cpMeaningIsProtect) {
                    fhtml.write("<td>");
                    if (fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".track_stats", "true").equals("true"))
                        fhtml.write("Tracked");
                    else
                        fhtml.write("Excluded");
                    fhtml.write("</td>");
                }
                fhtml.write("</tr>");

            }
            fhtml.write("</table>"
                    + "<br>");

        } else {
            // With a count of zero or less, a single None Defined row replaces the table and the
            // delete script.
            fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>"
                    + "<tr class='tableHeader'><td>None Defined</td></tr>"
                    + "</table>"
                    + "<br>"
            );
        }

        // Validation targets only the new rule's path field, whose index is the current count. For
        // example, a count of 3 checks crashprotection__pagelist__3__string under the label Find
        // What.
        fhtml.write(Layout.writeJavaScriptValidationBlock(
                new ValidationEntry[]{new ValidationEntry("crashprotection__pagelist__" + numberOfrestrictions + "__string", "Find What", "stringwithspaces")})

                + layout.endLayout());
    }

    /**
     * Edits one existing rule. The form reuses that rule's index and posts no count field, so
     * submitting overwrites that index's keys in place.
     */
    public static void exceptionModify(FHtml fhtml) {

        // Integer.valueOf throws NumberFormatException when id is not a decimal integer, so
        // nothing is written in that case.
        int id = Integer.valueOf((String) fhtml.getParameters().get("id")).intValue();
        boolean cpMeaningIsProtect = fhtml.getConfiguration().getStringValue("crashprotection.pagelist.meaning", "EXCLUDE").equals("INCLUDE");

        String backUrl = "";
        try {
            String realBackUrl = (String) fhtml.getParameters().get("backUrl");
            // Expects the back URL to be a link that itself carries backUrl=. It keeps the text
            // after that marker, where 8 is the length of backUrl=. For example,
            // ...mode=exceptions&backUrl=/home yields /home, which is then encoded as
            // ignore_backUrl.
            if (realBackUrl.indexOf("backUrl") >= 0) {
                realBackUrl = realBackUrl.substring(realBackUrl.indexOf("backUrl") + 8);
                backUrl = "&ignore_backUrl=" + URLEncoder.encode(realBackUrl, "UTF-8");
            } else {
                backUrl = "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Crash Protection &nbsp;|&nbsp; Modify Crash Protection Restriction");

        layout.setForm("exceptions",
                Layout.frLink("fconfigure", "?ignore_mode=exceptions"
                        + backUrl));

        // The layout's back link uses the raw parameter, which is the encoded exceptions link
        // built for each edit link.
        layout.setBackUrl((String) fhtml.getParameters().get("backUrl"));

        fhtml.write(layout.startLayout()
                + FormTableLayout.tableHeader("Modify Crash Protection Restriction", false)
            
            + FormTableLayout.tableStart()
            + restrictionForm(cpMeaningIsProtect, id,
                fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + id + ".regex", "false"),
                fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + id + ".string", ""),
                fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + id + ".prepend_hostname", "false"),
                fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + id + ".append_parameters", "false"),
                fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + id + ".scope", ""),
                fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + id + ".track_stats", "true"))
                + FormTableLayout.tableRowCenteredFormSubmit("Modify Crash Protection Restriction")
                + FormTableLayout.tableEnd()
                + "<br>");

        fhtml.write(layout.endLayout());
    }

    /**
     * Deletes a rule by reposting the whole list without it, with indices closed up. For example,
     * with a count of 4, deleting id 1 reposts old entries 0, 2 and 3 as 0, 1 and 2.
     */
    public static void exceptionDelete(FHtml fhtml) {

        // The id is parsed with the Integer constructor; a non-numeric id throws before any output
        // is written.
        int id = new Integer((String) fhtml.getParameters().get("id")).intValue();
        int newid = 0;
        String backUrl = (fhtml.getParameters().get("backUrl") != null ? "&ignore_backUrl=" + encodeQueryValue(fhtml.getParameters().get("backUrl")) : "");
        fhtml.write(
                "<html>"
                        + "<head>"
                        + "<title>FusionReactor</title>"
                        + "<link rel=StyleSheet href='" + Layout.frLink("fcss") + "?version=2' type='text/css'>"
                        + "</head>"
                        + "<body onLoad='auto()'>"
                        + "<script language='javascript'>"
                        + "function auto(){document.forms['auto'].submit()}"
                        + "</script>"

                        + "<form name='auto' method='POST' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='" + Layout.frLink("fconfigure",
                        "?ignore_mode=exceptions" + backUrl) + "'>\n");
        // The count is re-read from configuration on each pass; an id outside 0 to count-1 skips
        // nothing, so all entries are reposted unchanged.
        for (int i = 0; i < fhtml.getConfiguration().getIntValue("crashprotection.pagelist.count", 0); i++) {
            if (i != id) {

                // Only the free-text path is escaped, since it can contain quotes or markup. The
                // other fields are written exactly as stored, with the same defaults the list view
                // uses.
                fhtml.write("<input type='hidden' name='crashprotection__pagelist__"
                        + newid + "__string' value='"
                        + escapeAttribute(fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".string", ""))
                        + "'>\n"
                        + "<input type='hidden' name='crashprotection__pagelist__"
                        + newid + "__regex' value='"
                        + fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".regex", "false")
                        + "'>\n"
                        + "<input type='hidden' name='crashprotection__pagelist__"
                        + newid + "__prepend_hostname' value='"
                        + fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".prepend_hostname", "false")
                        + "'>\n"
                        + "<input type='hidden' name='crashprotection__pagelist__"
                        + newid + "__append_parameters' value='"
                        + fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".append_parameters", "false")
                        + "'>"
                        + "<input type='hidden' name='crashprotection__pagelist__"
                        + newid + "__track_stats' value='"
                        + fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".track_stats", "true")
                        + "'>\n"
                        + "<input type='hidden' name='crashprotection__pagelist__"
                        + newid + "__scope' value='"
                        + fhtml.getConfiguration().getStringValue("crashprotection.pagelist." + i + ".scope", "ALL")
                        + "'>"

                );

                newid++;
            }
        }
        // Blank fields are posted at newid, the slot left over after renumbering, so its keys are
        // cleared. The posted count is the old count minus one: in the example of 4 entries, index
        // 3 is blanked and the count becomes 3.
        fhtml.write("<input type='hidden' name='crashprotection__pagelist__" + newid + "__string'>"
                + "<input type='hidden' name='crashprotection__pagelist__" + newid + "__regex'>"
                + "<input type='hidden' name='crashprotection__pagelist__" + newid + "__scope'>"
                + "<input type='hidden' name='crashprotection__pagelist__" + newid + "__prepend_hostname'>"
                + "<input type='hidden' name='crashprotection__pagelist__" + newid + "__append_parameters'>"
                + "<input type='hidden' name='crashprotection__pagelist__" + newid + "__track_stats'>"
                + "<input type='hidden' name='crashprotection__pagelist__count' value='"
                + (fhtml.getConfiguration().getIntValue("crashprotection.pagelist.count", 0) - 1)
                + "'>");

        // The body's onLoad calls auto(), which submits the form as soon as the page loads, so the
        // user never interacts with this page.
        fhtml.write("</form></html>");
    }

    /**
     * The ampersand is replaced first so the entities made by later replacements are not escaped
     * again; for example, a'b becomes a&#39;b.
     */
    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns an empty string if UTF-8 is reported unsupported. Callers check for null before
     * calling, since String.valueOf would turn null into the text null.
     */
    private static String encodeQueryValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the table rows for one rule, with every field name built from exceptionIndex, so the
     * same markup serves both adding and editing. The caller wraps the result in tableStart and
     * tableEnd, and the given values preselect each control.
     */
    private static String restrictionForm(boolean cpMeaningIsProtect, int exceptionIndex, String regexValue, String stringValue, String propendHostnameValue, String appendParamsValue, String scopeValue, String trackStatsValue) {

        String returnString = "";
        returnString += FormTableLayout.tableLongRowStart(
                "crashprotection__pagelist__" + exceptionIndex + "__string",
                "Request:")
                + FormTableLayout.undecoratedSelect("crashprotection__pagelist__" + exceptionIndex + "__regex",
                new SelectOption[]{new SelectOption("false", "Exact Match"), new SelectOption("true", "Regular Expression")},
                regexValue)
                + "<br>"

                + FormTableLayout.undecoratedInput("crashprotection__pagelist__" + exceptionIndex + "__string", stringValue, true, 75)
                + "<br>"
                + "eg. '/myfile.cfm' &nbsp; '/folder/myfile.cfm' &nbsp; 'server.com/myfile.cfm' &nbsp; '/myfile?param=value'"
                + "<br><br>"

                + FormTableLayout.tableLongRowEnd()
                + FormTableLayout.tableSelectRow("crashprotection__pagelist__" + exceptionIndex + "__prepend_hostname",
                "Hostname:",
                "If you enable Host Checking then the above path should include the host that a page is running on. eg. mymachine/main.cfm",
                new SelectOption[]{new SelectOption("false", "Ignore"), new SelectOption("true", "Check")},
                propendHostnameValue)
                + FormTableLayout.tableSelectRow("crashprotection__pagelist__" + exceptionIndex + "__append_parameters",
                "Parameters:",
                "If Parameter Checking is enabled then you should include the parameters of your page in the path above. eg. /main.cfm?mode=batch",
                new SelectOption[]{new SelectOption("false", "Ignore"), new SelectOption("true", "Check")},
                appendParamsValue)
                + FormTableLayout.tableSelectRow("crashprotection__pagelist__" + exceptionIndex + "__scope",
                (!cpMeaningIsProtect ? "Exclude From:" : "Protection Type"),
                "This option lets you decide if a page should be restricted from timeout protection or all crash protection.",
                new SelectOption[]{new SelectOption("TIMEOUT", "Timeout Protection"), new SelectOption("ALL", "All Crash Protection")},
                scopeValue);

        // In protect mode the statistics choice is not shown, but it is still posted through a
        // hidden field, so its stored value is kept when the form is saved.
        if (cpMeaningIsProtect)
            returnString += "<input type='hidden' name='crashprotection__pagelist__" + exceptionIndex + "__track_stats' value='" + trackStatsValue + "'>";
        else
            returnString += FormTableLayout.tableSelectRow("crashprotection__pagelist__" + exceptionIndex + "__track_stats",
                    "Statistics:",
                    "If you are excluding a request from Crash Protection because you know it will run for a long time, you can also exclude it from the general server statistics.",
                    new SelectOption[]{new SelectOption("true", "Track Statistics"), new SelectOption("false", "Exclude from Statistics")},
                    trackStatsValue);

        // Every form ends with the same explanation row, which links to the crash protection
        // settings page and to the help topic on regular expressions.
        returnString += FormTableLayout.tableRowDescription("These restrictions control which requests FusionReactor will protect. "
                + "You can change the behavior of the rules (Ignore or Protect) on the <a href=\""
                + Layout.frHtml("crashProtectionSettings") + "\" target=\"content\">CP Settings</a> page. "
                + "To protect or ignore requests of a certain type, simply add a pattern that matches the request name. "
                + "Please Note: You can use Regular Expressions as your filter rule. "
                + "<br><a href='" + HelpTool.getHelp().getURL("general.regular.expressions").toString() + "' target='_blank'>" + HelpTool.getHelp().getDisplayText("general.regular.expressions") + "</a>"
                + " For more technical information on Regular Expressions please refer to the <a href='http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html' target='_blank'>online Java documentation</a>.");

        return returnString;
    }
}
