/*
 * Renders the enterprise-only pages for listing, adding, editing and deleting remoting groups.
 * Group data is read from fhtml's configuration under "remoting.group.<index>.<field>" keys, and
 * form fields use the same keys with double underscores in place of dots. groups and groupModify
 * both build their name and server-checkbox rows with groupForm and post to the fconfigure link.
 * groupDelete instead writes a form that submits itself on load, re-posting every remaining group
 * shifted down to close the gap. In a non-enterprise edition each public method writes only an
 * error page.
 */
package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;
import com.valbevan.fusionreactor.ui.ValidationEntry;

public abstract class FHtmlGroups {

    /**
     * Writes the page with an "add group" form at the top and the table of existing groups with
     * edit and delete links below it.
     */
    public static void groups(FHtml fhtml) {
        if (FusionReactor.isEnterpriseEdition()) {
            // A missing count defaults to 0, so a fresh configuration shows "None Defined" and
            // gives the new group index 0 and id 0.
            int numberOfGroups = fhtml.getConfiguration().getIntValue("remoting.group.count", 0);
            int newId = 0;
            if (numberOfGroups > 0) {
                int currentId = 0;
                // The new id is one more than the largest stored id rather than the count, because
                // deletions compact indexes but keep ids. Stored ids 1, 4, 2 give newId 5.
                for (int i = 0; i < numberOfGroups; i++) {
                    int thisId = fhtml.getConfiguration().getIntValue("remoting.group." + i + ".id");
                    if (thisId > currentId) {
                        currentId = thisId;
                    }
                }
                newId = currentId + 1;
            }

            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Manage Groups");
            layout.setForm("groups", Layout.frLink("fconfigure", "?ignore_mode=groups"));
            // The new group takes the next free index, numberOfGroups, and its hidden fields set
            // that slot's id and raise remoting__group__count to numberOfGroups + 1 when the form
            // is submitted.
            fhtml.write(layout.startLayout() + Layout.statusBar("Group", fhtml.generateErrorMessage()) + FormTableLayout.tableHeader("New Group", false)
                    + FormTableLayout.tableStart() + groupForm(fhtml, numberOfGroups, newId) + FormTableLayout.tableRowCenteredFormSubmit("Add Group", "<input type='hidden' name='remoting__group__" + numberOfGroups + "__id' value='" + newId + "'>"
                    + "<input type='hidden' name='remoting__group__count' value='" + (numberOfGroups + 1) + "'>") + FormTableLayout.tableEnd() + FormTableLayout.tableHeader("Existing Groups"));
            if (numberOfGroups > 0) {
                // clickDelete asks for confirmation, then navigates to groupDelete with the group
                // index appended to the id parameter.
                fhtml.write("<script language='javascript'>"
                        + "function clickDelete(id)"
                        + "{"
                        + "var reply=confirm('Are you sure you want to remove this group?');"
                        + "if(reply)"
                        + "{"
                        + "document.location=\"" + (Layout.frLink("fhtml", "?mode=groupDelete&id=")) + "\"+id;"
                        + "}"
                        + "}\n"
                        + "</script>"
                        + "<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>"
                        + "<tr class='tableHeader'><td width='30'>&nbsp;</td><td width='100%'>Name</td></tr>");
                // Edit and delete links pass the index i, not the stored group id, because
                // groupModify and groupDelete look groups up by index. Odd rows get the tableRow
                // class for striping.
                for (int i = 0; i < fhtml.getConfiguration().getIntValue("remoting.group.count", 0); i++) {
                    fhtml.write("<tr" + (i % 2 == 1 ? " class='tableRow'" : "") + "><td nowrap>" + "<a href='"
                            + (Layout.frLink("fhtml", "?mode=groupModify&id=" + i)) + "'>"
                            + "<img src='" + Layout.frServe("iconEdit.gif") + "' border='0' alt='Edit Group' title='Edit Group'></a>"
                            + "<a href='javascript:clickDelete(\"" + i + "\")'>"
                            + "<img src='" + Layout.frServe("iconDelete.gif") + "' border='0' alt='Delete Group' title='Delete Group'></a><br><td>"
                            + Layout.htmlEscape(fhtml.getConfiguration().getStringValue("remoting.group." + i + ".name", "")) + "</td></tr>");
                }
                fhtml.write("</table><br>");
            }
            else {
                fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr class='tableHeader'><td>None Defined</td></tr></table><br>");
            }
            // The validation targets the name field of the new group's slot, the only editable
            // name on this page.
            fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[]{new ValidationEntry("remoting__group__" + numberOfGroups + "__name", "Name", "stringwithspaces")}));
            fhtml.write(layout.endLayout());
        }
        else {
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Error");
            fhtml.write(layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout());
        }
    }


    public static void groupModify(FHtml fhtml) {
        if (FusionReactor.isEnterpriseEdition()) {
            // The id parameter is a group index. A missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException.
            int id = Integer.valueOf((String) fhtml.getParameters().get("id"));
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Manage Groups");
            layout.setForm("groups", Layout.frLink("fconfigure", "?ignore_mode=groups"));
            layout.setBackUrl(Layout.frHtml("groups"));
            // The form reuses the group's own index in its field names, so submitting overwrites
            // that slot in place. No count field is sent, so the number of groups is unchanged.
            fhtml.write(layout.startLayout() + Layout.statusBar("Group", fhtml.generateErrorMessage()) + FormTableLayout.tableHeader("Modify Group", false)
                    + FormTableLayout.tableStart() + groupForm(fhtml, id,
                    fhtml.getConfiguration().getIntValue("remoting.group." + id + ".id", 0),
                    fhtml.getConfiguration().getStringValue("remoting.group." + id + ".name", "")) + FormTableLayout.tableRowCenteredFormSubmit("Modify Group") + FormTableLayout.tableEnd());
            fhtml.write(Layout.writeJavaScriptValidationBlock(new ValidationEntry[]{new ValidationEntry("remoting__group__" + id + "__name", "Name", "stringwithspaces")}));
            fhtml.write(layout.endLayout());
        }
        else {
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Error");
            fhtml.write(layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout());
        }
    }


    public static void groupDelete(FHtml fhtml) {
        if (FusionReactor.isEnterpriseEdition()) {
            // Parsed the same way as in groupModify, as an index into the group list.
            int id = (new Integer((String) fhtml.getParameters().get("id"))).intValue();
            int newid = 0;
            // The body's onLoad calls auto(), which posts the hidden form straight to fconfigure,
            // so the page never needs user input.
            fhtml.write("<html><head><title>FusionReactor</title><link rel=StyleSheet href='" + Layout.frLink("fcss") + "?version=2' type='text/css'>"
                    + "</head>"
                    + "<body onLoad='auto()'>"
                    + "<script language='javascript'>function auto(){document.forms['auto'].submit()}</script>"
                    + "<form name='auto' method='post' enctype='application/x-www-form-urlencoded' acceptCharset='UTF-8' action='" + Layout.frLink("fconfigure", "?ignore_mode=groups") + "'>");
            // Every group except the deleted index is re-emitted under a contiguous new index
            // while keeping its stored id. With a count of 3 and id 1, group 0 stays at 0 and
            // group 2 is written as 1.
            for (int i = 0; i < fhtml.getConfiguration().getIntValue("remoting.group.count", 0); i++) {
                if (i != id) {
                    fhtml.write("<input type='hidden' name='remoting__group__" + newid + "__name' value='" + Layout.htmlEscape(fhtml.getConfiguration().getStringValue("remoting.group." + i + ".name", "")) + "'>"
                            + "<input type='hidden' name='remoting__group__" + newid + "__servers' value='" + Layout.htmlEscape(fhtml.getConfiguration().getStringValue("remoting.group." + i + ".servers", "")) + "'>"
                            + "<input type='hidden' name='remoting__group__" + newid + "__id' value='" + Layout.htmlEscape(fhtml.getConfiguration().getStringValue("remoting.group." + i + ".id", "")) + "'>");
                    newid++;
                }
            }
            // The last slot, now vacated, is posted with empty name, servers and id, and the count
            // drops by one. With a count of 3, index 2 is blanked and the count becomes 2.
            fhtml.write("<input type='hidden' name='remoting__group__" + newid + "__name'>"
                    + "<input type='hidden' name='remoting__group__" + newid + "__servers'>"
                    + "<input type='hidden' name='remoting__group__" + newid + "__id'>"
                    + "<input type='hidden' name='remoting__group__count' value='" + (fhtml.getConfiguration().getIntValue("remoting.group.count", 0) - 1) + "'>");
            fhtml.write("</form></html>");
        }
        else {
            PageLayoutEngine layout = new PageLayoutEngine();
            layout.setHeaderText("Error");
            fhtml.write(layout.startLayout() + "This version of FusionReactor is not licensed for enterprise use" + layout.endLayout());
        }
    }


    private static String groupForm(FHtml fhtml, int groupIndex, int groupId) {
        // New groups start with an empty name field.
        return groupForm(fhtml, groupIndex, groupId, "");
    }


    /**
     * Returns the name row and, when any servers are configured, a grid of server checkboxes. The
     * checkboxes feed a hidden field holding the group's member server ids as a comma-separated
     * list.
     */
    private static String groupForm(FHtml fhtml, int groupIndex, int groupId, String nameValue) {
        String returnString = "";
        returnString += FormTableLayout.tableTextInputRow("remoting__group__" + groupIndex + "__name", "Name:", "This is the name of your group.", nameValue, "", 30);
        int numberOfServers = fhtml.getConfiguration().getIntValue("remoting.server.count", 0);
        if (numberOfServers > 0) {
            returnString += FormTableLayout.tableLongRowStart("xxx", "Servers:")
                    + "Select which servers you want in this group:<br>"
                    + "<input type='hidden' name='remoting__group__" + groupIndex + "__servers' value='" + Layout.htmlEscape(fhtml.getConfiguration().getStringValue("remoting.group." + groupIndex + ".servers", "")) + "'>"
                    + "<script language='javascript1.2'>"
                    + "var idArr=[";
            // Server ids are written into the JavaScript array literal unquoted and in server
            // index order, so idArr[i] lines up with checkbox ignore_server<i>.
            for (int i = 0; i < numberOfServers; i++) {
                if (i != 0) {
                    returnString += ",";
                }
                returnString += fhtml.getConfiguration().getStringValue("remoting.server." + i + ".id");
            }
            // changeServers rebuilds the hidden list from the checked boxes in index order. If
            // boxes 0 and 2 are checked and the servers have ids 7 and 9, the value becomes "7,9".
            returnString += "];var idCount=" + numberOfServers + ";"
                    + "function changeServers()"
                    + "{"
                    + "var servers='';"
                    + "for(var i=0;i<idCount;i++)"
                    + "{"
                    + "if(document.forms['groups'].elements['ignore_server'+i].checked)"
                    + "{"
                    + "if(servers!='')"
                    + "{"
                    + "servers+=',';"
                    + "}"
                    + "servers+=idArr[i];"
                    + "}"
                    + "}"
                    + "document.forms['groups'].elements['remoting__group__" + groupIndex + "__servers'].value=servers;"
                    + "}"
                    + "</script>"
                    + "<table width='100%' cellspacing='0' cellpadding='0' border='0'>";
            int column = 0;
            final int maxColumn = 4;
            for (int i = 0; i < numberOfServers; i++) {
                // A checkbox starts checked when any entry of the stored list equals that server's
                // id. A stored "7,9" checks the servers whose ids are 7 and 9.
                String[] servers = fhtml.getConfiguration().getStringValue("remoting.group." + groupIndex + ".servers", "").split(",");
                String checkedString = "";
                for (int j = 0; j < servers.length; j++) {
                    if (servers[j].equals(String.valueOf(fhtml.getConfiguration().getStringValue("remoting.server." + i + ".id", "")))) {
                        checkedString = " checked";
                    }
                }
                // Four servers, each using two cells, fill one table row. Reaching maxColumn
                // closes the row and resets column to 0.
                if (column == 0) {
                    returnString += "<tr>";
                }
                returnString += "<td><input type='checkbox' name='ignore_server" + i + "' onclick='changeServers();'" + checkedString + "></td>"
                        + "<td width='25%'>" + Layout.htmlEscape(fhtml.getConfiguration().getStringValue("remoting.server." + i + ".name")) + "</td>";
                column++;
                if (column == maxColumn) {
                    returnString += "</tr>";
                    column = 0;
                }
            }
            // pad the last, partially filled row
            if (column > 0) {
                // The filler spans two cells and 25% of the width for each missing server. With
                // column 1, three are missing, giving width 75% and colspan 6.
                returnString += "<td width='" + ((maxColumn - column) * 25) + "%' colspan='" + ((maxColumn - column) * 2) + "'>&nbsp;</td></tr>";
            }
            returnString += "</table><br><br>" + FormTableLayout.tableLongRowEnd();
        }
        return returnString;
    }
}
