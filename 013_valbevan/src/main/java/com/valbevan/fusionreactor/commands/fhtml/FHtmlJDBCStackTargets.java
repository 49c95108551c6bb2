/*
 * Renders the admin pages that add, edit and delete JDBC Java stack trace filter patterns, which
 * configuration stores as a count key plus one indexed pattern key per entry. stackTargets lists
 * the existing patterns and offers a new-pattern form at index count. stackTargetModify re-renders
 * that form for one index, and stackTargetDelete emits a self-submitting form that renumbers the
 * remaining patterns. All three post to the fconfigure link with ignore_mode=stackTargets, using
 * form field names that mirror the configuration keys with double underscores in place of dots.
 * targetForm builds the shared input row and help text.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.ValidationEntry;

/***********************************************************************************
 *
 * Java Stack Targets for JDBC
 *
 **********************************************************************************/
public abstract class FHtmlJDBCStackTargets {
    @SuppressWarnings("deprecation")
    public static void stackTargets(FHtml fhtml) {
        // Stored patterns occupy indexes 0 to count-1, and a missing count reads as 0, so a new
        // entry always goes at index count.
        int numberOfPatterns = fhtml.getConfiguration().getIntValue("jdbc.stack_recorder.target.count", 0);

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("JDBC &nbsp;|&nbsp; Java Stack Trace Filters");
        layout.setForm("stackTraceFilters", Layout.frLink("fconfigure", "?ignore_mode=stackTargets"));

        fhtml.write(layout.startLayout());

        fhtml.write(Layout.statusBar("Filter", fhtml.generateErrorMessage()));

        // JDBC Stack Trace Filters Form
        fhtml.write(FormTableLayout.tableHeader("New JDBC Java Stack Trace Filter", false));
        fhtml.write(FormTableLayout.tableStart());
        // The new field is named for index numberOfPatterns and prefilled with ".cfm". With 3
        // stored patterns it is jdbc__stack_recorder__target__3__pattern, and the hidden count
        // field below posts 4 so the submitted pattern becomes the last entry.
        fhtml.write(FHtmlJDBCStackTargets.targetForm(numberOfPatterns, ".cfm"));
        fhtml.write(FormTableLayout.tableRowCenteredFormSubmit("Add Filter Pattern", "<input type='hidden' name='jdbc__stack_recorder__target__count' value='" + (numberOfPatterns + 1) + "'>"));
        fhtml.write(FormTableLayout.tableEnd());

        // List of Filters
        fhtml.write(FormTableLayout.tableHeader("Existing JDBC Java Stack Trace Filters"));
        if (numberOfPatterns > 0) {
            // clickDelete asks for confirmation, then navigates to stackTargetDelete with the
            // clicked index appended as the id parameter.
            fhtml.write("<script language='javascript'>function clickDelete(id){var reply=confirm('Are you sure you want to delete this filter pattern?');if(reply){document.location=\"" + Layout.frLink("fhtml", "?mode=stackTargetDelete&id=") + "\"+id;" +
                    "}}\n" +
                    "</script>" +
                    "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" +
                    "<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='100%'>Request</td></tr>");

            for (int i = 0; i < numberOfPatterns; i++) {
                // Odd rows get the tableRow class for alternating shading. Each row's edit and
                // delete links carry the loop index as the pattern id, and the stored pattern is
                // passed through the encoder before it is written into the cell.
                fhtml.write("<tr" + (i % 2 == 1 ? " class='tableRow'" : "") + "><td nowrap><a href='" + Layout.frLink("fhtml", "?mode=stackTargetModify&id=" + i) + "'>" +
                        "<img src='" + Layout.frServe("iconEdit.gif") +
                        "/' border='0' alt='Edit Pattern' title='Edit Pattern'></a>" +
                        "<a href='javascript:clickDelete(\"" + i + "\")'>" +
                        "<img src='" + Layout.frServe("iconDelete.gif") +
                        " ' border='0' alt='Delete Pattern' title='Delete Pattern'></a><br><td>" +
                        HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue("jdbc.stack_recorder.target." + i + ".pattern", "")) + "</td>" +
                        "</tr>");
            }
            fhtml.write("</table><br>");
        }
        else {
            fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>" +
                    "<tr class='tableHeader'><td>None Defined</td></tr>" +
                    "</table><br>");
        }

        // The validation entry targets the field at index numberOfPatterns, which must match the
        // name targetForm was given above or the check would miss the input.
        fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[] {
                new ValidationEntry("jdbc__stack_recorder__target__" + numberOfPatterns + "__pattern", "Find What", "stringwithspaces")
        } ));

        fhtml.write(layout.endLayout());
    }

    @SuppressWarnings("deprecation")
    public static void stackTargetModify(FHtml fhtml) {
        // id comes straight from the request, so a missing or non-numeric value makes
        // Integer.valueOf throw NumberFormatException before anything is written.
        int id = Integer.valueOf((String) fhtml.getParameters().get("id"));

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("JDBC &nbsp;|&nbsp; Modify JDBC Stack Trace Filter");
        layout.setForm("patterns", Layout.frLink("fconfigure", "?ignore_mode=stackTargets"));
        layout.setBackUrl(Layout.frHtml("stackTargets"));

        fhtml.write(layout.startLayout());

        // Modify JDBC Stack Trace Filter Form
        fhtml.write(FormTableLayout.tableHeader("Modify JDBC Java Stack Trace Filter", false));
        fhtml.write(FormTableLayout.tableStart());
        // The form reuses index id as the field name, so submitting overwrites that slot, and
        // unlike the add form it posts no count field.
        fhtml.write(FHtmlJDBCStackTargets.targetForm(id, fhtml.getConfiguration().getStringValue("jdbc.stack_recorder.target." + id + ".pattern", "")));
        fhtml.write(FormTableLayout.tableRowCenteredFormSubmit("Modify Filter Pattern"));
        fhtml.write(FormTableLayout.tableEnd());
        fhtml.write("<br>");

        fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[] {
                new ValidationEntry("jdbc__stack_recorder__target__" + id + "__pattern", "Find What", "stringwithspaces"),
        } ));

        fhtml.write(layout.endLayout());

    }

    public static void stackTargetDelete(FHtml fhtml) {
        // As in stackTargetModify, a missing or non-numeric id throws NumberFormatException.
        int id = new Integer((String) fhtml.getParameters().get("id"));
        // newid is the next compacted index, advanced only for patterns that are kept.
        int newid = 0;

        // The page submits itself on load through auto(), so the browser posts the rebuilt list to
        // fconfigure without the user clicking anything.
        fhtml.write("<html><head><title>FusionReactor</title><link rel=StyleSheet href='" + Layout.frLink("fcss") + "?version=2' type='text/css'>" +
                "</head>" +
                "<body onLoad='auto()'>" +
                "<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>" +
                "<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='" + Layout.frLink("fconfigure", "?ignore_mode=stackTargets") + "'>");

        // Copies each pattern except the deleted one into hidden fields renumbered from 0.
        // Deleting id 1 from [a, b, c] posts a at 0 and c at 1, shifting later entries down.
        for (int i = 0; i < fhtml.getConfiguration().getIntValue("jdbc.stack_recorder.target.count", 0); i++) {
            if (i != id) {
                fhtml.write("<input type='hidden' name='jdbc__stack_recorder__target__" + newid + "__pattern' value='" + HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue("jdbc.stack_recorder.target." + i + ".pattern", "")) + "'>");
                newid++;
            }
        }

        // After the loop, newid points at the old last slot, which is posted with no value, and
        // count is posted as one less. With count 3 and id 1, field __2__pattern goes out empty
        // and count becomes 2.
        fhtml.write("<input type='hidden' name='jdbc__stack_recorder__target__" + newid + "__pattern'>" +
                "<input type='hidden' name='jdbc__stack_recorder__target__count' value='" + (fhtml.getConfiguration().getIntValue("jdbc.stack_recorder.target.count", 0) - 1) + "'>");
        fhtml.write("</form></html>");
    }

    /**
     * Returns the label row, a 75-wide text input named for patternIndex and prefilled with
     * patternValue, and the help description. Callers wrap it in tableStart and tableEnd.
     */
    private static String targetForm(int patternIndex, String patternValue) {
        String returnString = "";

        returnString += FormTableLayout.tableLongRowStart("jdbc__stack_recorder__target__" + patternIndex + "__pattern", "Filter Pattern:");
        returnString += FormTableLayout.undecoratedInput("jdbc__stack_recorder__target__" + patternIndex + "__pattern", patternValue, true, 75);
        returnString += FormTableLayout.tableLongRowEnd();

        returnString += FormTableLayout.tableRowDescription(
                "These filter patterns control which sections of the Java stack are stored on each JDBC request, enabling you to pinpoint where the queries occur." +
                        "Enable JDBC Java Stack Trace Recording on the JDBC Settings page to enable this feature. The stack trace will be " +
                        "filtered to only store lines that include the filter patterns that you define, making them easier to read." +
                        "To record the entire Java stack trace, simply remove all of the filter patterns." +
                        "<br><br>Note: Only data sources using the FusionReactor JDBC driver wrapper (jdbc:fusionreactor:wrapper) are monitored by FusionReactor." +
                        "Please refer to the FusionReactor JDBC Driver Wrapper User Guide for details on how to wrap JDBC drivers."
                , true);

        return returnString;
    }
}
