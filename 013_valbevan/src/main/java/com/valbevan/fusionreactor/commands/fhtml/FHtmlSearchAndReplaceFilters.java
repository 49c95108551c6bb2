/*
 * Builds the pages for managing search-and-replace content filters. Filters are stored in
 * configuration as numbered slots (stringfilter.N.string, .replace, .regex and .match_strategy)
 * plus stringfilter.count. filters lists the existing slots and offers a blank form for slot
 * number count, posting count+1. filterModify reuses the same form builder, filterForm, for one
 * existing slot. filterDelete emits a page that submits itself at once and rewrites the kept
 * filters into consecutive slots. The editing forms post to the configure handler with ignore_mode
 * set to filters, and field names use double underscores where configuration keys use dots.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.HelpTool;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.SelectOption;
import com.valbevan.fusionreactor.ui.ValidationEntry;

public abstract class FHtmlSearchAndReplaceFilters {
    /**
     * Renders the add form followed by the table of existing filters.
     */
    public static void filters(final FHtml fhtml) {
        // The current count is also the first unused slot, so the add form writes its fields under
        // this index; with no filters it is 0.
        final int filterId = fhtml.getConfiguration().getIntValue("stringfilter.count", 0);

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Content Filters &nbsp;|&nbsp; Search and Replace");
        layout.setForm("filters", Layout.frLink("fconfigure",
                new StringBuffer().append("?ignore_mode=").append("filters").toString()));

        // The hidden count field posts count+1, so submitting the add form extends the list by one
        // slot. Example: with three filters the new fields are stringfilter__3__* and the count
        // sent is 4. The find text starts as the placeholder and the regex select gets an empty
        // default.
        fhtml.write(new StringBuffer().append(layout.startLayout())
                .append(Layout.statusBar("Filter", fhtml.generateErrorMessage()))
                .append(FormTableLayout.tableHeader("New Search and Replace Filter", false))
                .append(FormTableLayout.tableStart("70%"))
                .append(filterForm(String.valueOf(filterId), "", "[your text]", "", "ALL"))
                .append(FormTableLayout.tableRowCenteredFormSubmit("Add Search and Replace Filter",
                        new StringBuffer().append("<input type='hidden' name='stringfilter__count' value='")
                                .append(filterId + 1).append("'>").toString()))
                .append(FormTableLayout.tableEnd()).append("<br>")
                .append("<div class='formSection'>Existing Search and Replace Filters</div>").toString());

        // The count is read again here. With zero or a negative count, a single None Defined row
        // is written instead of the table and the delete script.
        if (fhtml.getConfiguration().getIntValue("stringfilter.count", 0) > 0) {
            // clickDelete asks for confirmation, then navigates to filterDelete with the row index
            // as id. The five header cells match the cells written for each row below.
            fhtml.write(new StringBuffer().append(
                    "<script language='javascript'>function clickDelete(id){var reply=confirm('Are you sure you want to delete this filter?');if(reply){document.location=\"")
                    .append(Layout.frLink("fhtml")).append("?mode=filterDelete&id=\"+id;").append("}").append("}\n")
                    .append("</script>")
                    .append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>")
                    .append(
                            "<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='35%'>Find What</td><td width='35%'>Replace With</td><td width='15%'>Replace</td><td width='15%'>RegEx</td></tr>")
                    .toString());

            // Walks slots 0 to count-1, rereading the count on each pass. The loop index is the
            // slot number used by the edit and delete links.
            for (int i = 0; i < fhtml.getConfiguration().getIntValue("stringfilter.count", 0); i++) {
                // Odd rows get the tableRow class for striping. The stored find text goes through
                // the serializer's encode before it is placed in the cell.
                fhtml.write(new StringBuffer().append("<tr").append(i % 2 == 1 ? " class='tableRow'" : "")
                        .append("><td nowrap><a href='")
                        .append(Layout.frLink("fhtml",
                                new StringBuffer().append("?mode=filterModify&id=").append(i).toString()))
                        .append("'>").append("<img src='").append(Layout.frServe("iconEdit.gif"))
                        .append("' border='0' alt='Edit Filter' title='Edit Filter'></a>")
                        .append("<a href='javascript:clickDelete(\"").append(i).append("\")'>").append("<img src='")
                        .append(Layout.frServe("iconDelete.gif"))
                        .append("' border='0' alt='Delete Filter' title='Delete Filter'></a>")
                        .append("<br><td>").append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration()
                                .getStringValue(
                                        new StringBuffer().append("stringfilter.").append(i).append(".string")
                                                .toString(),
                                        ""))).append("</td>").append("<td>").toString());

                // An empty replacement is shown as [empty] so the cell is not blank; the form
                // describes a blank replacement as search and remove.
                if (fhtml.getConfiguration()
                        .getStringValue(new StringBuffer().append("stringfilter.").append(i).append(".replace")
                                .toString(), "").equals("")) {
                    fhtml.write("<i>[empty]</i>");
                } else {
                    fhtml.write(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration()
                            .getStringValue(
                                    new StringBuffer().append("stringfilter.").append(i).append(".replace").toString(),
                                    "")));
                }

                fhtml.write("</td><td>");

                // Any stored strategy other than ALL, including the form's ONCE value, is shown as
                // First. A missing key counts as ALL.
                if (fhtml.getConfiguration()
                        .getStringValue(
                                new StringBuffer().append("stringfilter.").append(i).append(".match_strategy")
                                        .toString(), "ALL")
                        .equals("ALL")) {
                    fhtml.write("All");
                } else {
                    fhtml.write("First");
                }

                fhtml.write("</td><td>");

                // Only the exact string true shows Yes; a missing key defaults to false and shows
                // No.
                if (fhtml.getConfiguration()
                        .getStringValue(new StringBuffer().append("stringfilter.").append(i).append(".regex")
                                .toString(), "false")
                        .equals("true")) {
                    fhtml.write("Yes");
                } else {
                    fhtml.write("No");
                }

                fhtml.write("</td></tr>");
            }

            fhtml.write("</table><br>");
        } else {
            fhtml.write(
                    "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr class='tableHeader'><td>None Defined</td></tr></table><br>");
        }

        // Only the add form's find field is validated, keyed by the new slot index taken at the
        // top of the method.
        fhtml.write(Layout.writeJavaScriptValidationBlock(
                new ValidationEntry[]{new ValidationEntry(new StringBuffer().append("stringfilter__").append(filterId)
                        .append("__string").toString(), "Find What", "stringwithspaces")}));

        fhtml.write(layout.endLayout());
    }

    /**
     * Renders the edit form for one existing slot, filled with its stored values.
     */
    public static void filterModify(final FHtml fhtml) {
        // Parsing and reformatting normalises the id, so 07 becomes 7 and the configuration keys
        // built from it match. A missing or non-numeric id throws NumberFormatException before
        // anything is written.
        final String id = String.valueOf(Integer.parseInt((String) fhtml.getParameters().get("id")));

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Content Filters &nbsp;|&nbsp; Modify Filter");
        // Posts to the same handler as the add form. No count field is sent, so only this slot's
        // fields are submitted.
        layout.setForm("modifyFilter",
                Layout.frLink("fconfigure",
                        new StringBuffer().append("?ignore_mode=").append("filters").toString()));
        // The back link returns to the filter list page.
        layout.setBackUrl(Layout.frHtml("filters"));

        // Stored find and replace text is encoded before it becomes the textarea defaults, while
        // the regex and strategy values go straight to the selects. The page ends with validation
        // of this slot's find field.
        fhtml.write(new StringBuffer().append(layout.startLayout())
                .append(FormTableLayout.tableHeader("Modify a Search and Replace Filter", false))
                .append(FormTableLayout.tableStart())
                .append(filterForm(id, fhtml.getConfiguration()
                        .getStringValue(
                                new StringBuffer().append("stringfilter.").append(id).append(".regex").toString(),
                                "false"),
                        HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(
                                new StringBuffer().append("stringfilter.").append(id).append(".string").toString(), "")),
                        HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(
                                new StringBuffer().append("stringfilter.").append(id).append(".replace").toString(), "")),
                        fhtml.getConfiguration()
                                .getStringValue(
                                        new StringBuffer().append("stringfilter.").append(id).append(".match_strategy")
                                                .toString(),
                                        "ALL")))
                .append(FormTableLayout.tableRowCenteredFormSubmit("Modify Search and Replace Filter"))
                .append(FormTableLayout.tableEnd())
                .append(Layout.writeJavaScriptValidationBlock(
                        new ValidationEntry[]{new ValidationEntry(new StringBuffer().append("stringfilter__").append(id)
                                .append("__string").toString(), "Find What", "stringwithspaces")}))
                .append(layout.endLayout()).toString());
    }

    /**
     * Deletes by rewriting: every kept filter is re-posted under a compacted index, and the
     * browser submits the form on load. Example: with four filters and id 1, slots 0, 2 and 3 are
     * posted as 0, 1 and 2, slot 3 is blanked, and the count becomes 3.
     */
    public static void filterDelete(final FHtml fhtml) {
        // A missing or non-numeric id throws NumberFormatException before any markup is written.
        final int id = new Integer((String) fhtml.getParameters().get("id")).intValue();
        // The next target slot. It advances only for kept filters, so after the loop it equals the
        // number of filters kept.
        int newid = 0;

        // The body's onLoad calls auto(), which submits the hidden form below without any user
        // action.
        fhtml.write(
                new StringBuffer().append("<html><head><title>FusionReactor</title><link rel=StyleSheet href='")
                        .append(Layout.frLink("fcss")).append("?version=2' type='text/css'>").append("</head>")
                        .append("<body onLoad='auto()'>")
                        .append("<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>")
                        .append("<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='")
                        .append(Layout.frLink("fconfigure",
                                new StringBuffer().append("?ignore_mode=").append("filters").toString()))
                        .append("'>").toString());

        // An id outside 0..count-1 matches no row, so every filter is kept and the count stays.
        for (int i = 0; i < fhtml.getConfiguration().getIntValue("stringfilter.count", 0); i++) {
            if (i != id) {
                // Find and replace text are encoded, while the regex and strategy values are
                // copied as stored, with the same defaults the list page uses.
                fhtml.write(new StringBuffer().append("<input type='hidden' name='stringfilter__").append(newid)
                        .append("__string' value='")
                        .append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(
                                new StringBuffer().append("stringfilter.").append(i).append(".string").toString(), "")))
                        .append("'>").append("<input type='hidden' name='stringfilter__").append(newid)
                        .append("__regex' value='")
                        .append(fhtml.getConfiguration().getStringValue(
                                new StringBuffer().append("stringfilter.").append(i).append(".regex").toString(), "false"))
                        .append("'>").append("<input type='hidden' name='stringfilter__").append(newid)
                        .append("__replace' value='")
                        .append(HttpTransactionXmlSerializer.encode(fhtml.getConfiguration().getStringValue(
                                new StringBuffer().append("stringfilter.").append(i).append(".replace").toString(), "")))
                        .append("'>").append("<input type='hidden' name='stringfilter__").append(newid)
                        .append("__match_strategy' value='")
                        .append(fhtml.getConfiguration()
                                .getStringValue(
                                        new StringBuffer().append("stringfilter.").append(i).append(".match_strategy")
                                                .toString(),
                                        "ALL"))
                        .append("'>").toString());

                // Advanced only after writing a kept filter, so the skipped slot leaves no gap in
                // the posted indexes.
                newid++;
            }
        }

        // Empty fields at the slot freed at the end are posted so that the old last index is
        // overwritten with blank values; the count becomes the number of filters kept.
        fhtml.write(
                new StringBuffer().append("<input type='hidden' name='stringfilter__").append(newid).append("__string'>")
                        .append("<input type='hidden' name='stringfilter__").append(newid).append("__replace'>")
                        .append("<input type='hidden' name='stringfilter__").append(newid).append("__regex'>")
                        .append("<input type='hidden' name='stringfilter__").append(newid).append("__match_strategy'>")
                        .append("<input type='hidden' name='stringfilter__count' value='")
                        .append(newid)
                        .append("'>").toString());

        // Closes the auto-submitting form, which the browser posts as soon as the page has loaded.
        fhtml.write("</form></html>");
    }

    /**
     * Renders the global content filter settings: the on/off switch and whether the page list
     * rules include or exclude requests.
     */
    public static void filterSettings(final FHtml fhtml) {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Filters &nbsp;|&nbsp; Content Filter Settings");
        layout.setForm("contentFilters",
                Layout.frLink("fconfigure",
                        new StringBuffer().append("?ignore_mode=").append("filterSettings").toString()));

        // Filtering defaults to disabled and the rule meaning to EXCLUDE. The submit button
        // appears both above and below the tables.
        fhtml.write(new StringBuffer().append(layout.startLayout())
                .append(Layout.submitButton("Content Filter Settings", fhtml.generateErrorMessage()))
                .append(FormTableLayout.tableHeader("Content Filters")).append(FormTableLayout.tableStart())
                .append(FormTableLayout.tableSelectRow("stringfilter__active", "Search and Replace:",
                        "Should FusionReactor filter returned pages.",
                        new SelectOption[]{new SelectOption("true", "Enabled"), new SelectOption("false", "Disabled")},
                        fhtml.getConfiguration().getStringValue("stringfilter.active", "false")))
                .append(FormTableLayout.tableEnd()).append(FormTableLayout.tableHeader("Content Filter Restrictions"))
                .append(FormTableLayout.tableStart())
                .append(FormTableLayout.tableSelectRow("stringfilter__pagelist__meaning", "Filter Restrictions:",
                        "Use this option to determine whether FusionReactor should ignore requests that match the processing rules, or whether it should Monitor requests that match the rules.",
                        new SelectOption[]{
                                new SelectOption("INCLUDE", "Filter requests that match the rules"),
                                new SelectOption("EXCLUDE", "Ignore requests that match the rules")},
                        fhtml.getConfiguration().getStringValue("stringfilter.pagelist.meaning", "EXCLUDE")))
                .append(FormTableLayout.tableEnd()).append("<br>")
                .append(Layout.submitButton("Content Filter Settings", fhtml.generateErrorMessage())).toString());

        fhtml.write(layout.endLayout());
    }

    /**
     * Builds the field rows for one slot: find text with a choice of exact text or regex,
     * replacement text, and a choice of first or all matches. Every field is named
     * stringfilter__id__suffix, so each submitted field maps to that slot's configuration key.
     * filterModify passes encoded text defaults, while filters passes literal placeholders.
     */
    private static String filterForm(final String filterId, final String regexDefault, final String stringDefault,
                                     final String replaceDefault, final String matchDefault) {
        // Each row label is tied to the field of the same name. The closing description adds a
        // help link from HelpTool and a link to the Java regular expression documentation.
        return new StringBuffer()
                .append(FormTableLayout.tableLongRowStart(
                        new StringBuffer().append("stringfilter__").append(filterId).append("__string").toString(),
                        "Find What:"))
                .append("Find this ").append(FormTableLayout.undecoratedSelect(
                        new StringBuffer().append("stringfilter__").append(filterId).append("__regex").toString(),
                        new SelectOption[]{new SelectOption("false", "Exact Text"),
                                new SelectOption("true", "Regular Expression")},
                        regexDefault))
                .append("<br>")
                .append(FormTableLayout.undecoratedTextarea(
                        new StringBuffer().append("stringfilter__").append(filterId).append("__string").toString(), 3,
                        75, stringDefault, true))
                .append(FormTableLayout.tableLongRowEnd())
                .append(FormTableLayout.tableLongRowStart(
                        new StringBuffer().append("stringfilter__").append(filterId).append("__replace").toString(),
                        "Replace With:"))
                .append("<br>")
                .append(
                        FormTableLayout.undecoratedTextarea(
                                new StringBuffer().append("stringfilter__").append(filterId).append("__replace").toString(),
                                3, 75, replaceDefault, true))
                .append("<br>(leave blank to Search and Remove)<br><br>")
                .append(FormTableLayout.tableLongRowEnd())
                .append(FormTableLayout.tableLongRowStart(new StringBuffer().append("stringfilter__").append(filterId)
                        .append("__match_strategy").toString(), "Replace:"))
                .append(FormTableLayout.undecoratedSelect(
                        new StringBuffer().append("stringfilter__").append(filterId).append("__match_strategy").toString(),
                        new SelectOption[]{new SelectOption("ONCE", "First"), new SelectOption("ALL", "All")},
                        matchDefault))
                .append(FormTableLayout.tableLongRowEnd())
                .append(FormTableLayout.tableRowDescription(new StringBuffer()
                        .append("Make temporary changes to your website without having to modify source code. Fix broken links, spelling mistakes or html problems. Search and Replace filters enable you to change the content sent to the web browser by replacing or removing text on the fly. <br><a href='")
                        .append(HelpTool.getHelp().getURL("filters.search.replace").toString())
                        .append("' target='_blank'>")
                        .append(HelpTool.getHelp().getDisplayText("filters.search.replace")).append("</a>")
                        .append(" For more technical information on Regular Expressions please refer to the ")
                        .append("<a href='http://java.sun.com/j2se/1.4.2/docs/api/java/util/regex/Pattern.html' target='_blank'>online Java documentation</a>.")
                        .toString(), true))
                .toString();
    }
}
