/*
 * Builds the running-requests HTML page: memory figures, a sortable table of the given requests,
 * any entries waiting in the crash-protection queue, and an admin-only confirmation page for
 * killing every request. doCommand reads its probe and request array from fixed argument
 * positions, checks the Observer role, then either hands off to doKillAllConfirm when mode is
 * killAllConfirm or writes the main page. Both pages write all their output between the layout
 * engine's startLayout and endLayout calls.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.crashprotection.CPQueueEntry;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.FormTableLayout;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

/**
 * Shows a list of the currently executing FusionRequests.
 */
public class FStatus extends AbstractCommand {
    /**
     * Executes the command
     * 
     * arg1: MemoryProbe object, arg2: array of FusionRequest objects
     */
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        // The argument array must hold a MemoryProbe at index 0 and a FusionRequest array at index
        // 1; other types fail the cast and a shorter array fails the index.
        MemoryProbe mp = (MemoryProbe) objects[0];
        FusionRequest requests[] = (FusionRequest[]) objects[1];
        // The role check runs before anything is written, so a refused user gets the exception and
        // no partial page.
        assertRoleAtLeast(Role.Observer, "Running Requests");
        // show the kill-all confirmation page if requested
        if (parameters.get("mode") != null) {
            // The null check comes first because calling equals on a missing mode would throw; any
            // other mode value falls through to the normal page.
            if (parameters.get("mode").equals("killAllConfirm")) {
                // The return keeps the main page from being appended after the confirmation form,
                // which makes its own stricter role check.
                doKillAllConfirm();
                return;
            }
        }
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Requests &nbsp;|&nbsp; Running Requests");
        layout.setHomePageUrl(this, Layout.frLink("fstatus"));
        layout.showAjaxRefresh(parameters);
        layout.includeClipboardCopyFunction();
        write(layout.startLayout());
        // clickKillAll reloads this command with mode=killAllConfirm, which routes to
        // doKillAllConfirm; clickTraceAll opens ftrace with id -1; clickCancel asks for
        // confirmation before sending handle h to fcancel. The output leaves the second cell open
        // for the optional button.
        write("<script language='javascript'>" + Layout.requestTableJavascript(true, Layout.frLink("fstatus")) + "function clickTraceAll()"
                + "{" + "document.location='" + Layout.frLink("ftrace") + "?id=-1&backUrl='+escape('" + Layout.frLink("fstatus") + "');"
                + "}\n" + "function clickKillAll()" + "{" + "document.location='" + Layout.frLink("fstatus")
                + "?mode=killAllConfirm&backUrl='+escape('" + Layout.frLink("fstatus") + "');" + "}\n" + "function clickCancel(h)" + "{"
                + "var reply=confirm('This will cancel this request. Are you sure?');" + "if(reply){" + "document.location='"
                + Layout.frLink("fcancel") + "?h='+h;" + "}" + "}\n" + "</script>"
                + "<table width='100%' cellspacing='0' cellpadding='0' border='0'>" + "<tr>"
                + "<td rowspan='2' nowrap><input type='button' value='Stack Trace ALL"
                + "' onclick='javascript:clickTraceAll();'><br></td>" + "<td rowspan='2' nowrap>");
        // Only InstanceAdministrator or higher sees Kill ALL; the cell is closed by the next write
        // either way, so the table stays well formed.
        if (getUser().getRole().isSufficientToAccess(Role.InstanceAdministrator)) {
            write("<input type='button' value='Kill ALL"
                    + "' onclick='javascript:clickKillAll();'>");
        }
        // The Alloc column shows getTotalMemory, and the used percentage appears in the header
        // cell rather than beside the Used value.
        write("<br></td>" + "<td width='100%' align='right'>" + "<table cellspacing='0' cellpadding='0' border='0' class='currentMemory'>"
                + "<tr>" + "<td rowspan='2' nowrap>&nbsp;" + "Total Memory (KB)" + ":&nbsp;</td>" + "<td>&nbsp;&nbsp;"
                + "Max" + ":</td>" + "<td>&nbsp;&nbsp;" + "Alloc" + ":</td>"
                + "<td>&nbsp;&nbsp;" + "Free" + ":</td>" + "<td nowrap>&nbsp;&nbsp;"
                + "Used" + ": (" + mp.getUsedMemoryPercentageAsString() + ") " + "</td>" + "</tr>" + "<tr>"
                + "<td>&nbsp;&nbsp;" + Layout.numberInK(mp.getMaxMemory()) + "</td>" + "<td>&nbsp;&nbsp;" + Layout.numberInK(mp.getTotalMemory())
                + "</td>" + "<td>&nbsp;&nbsp;" + Layout.numberInK(mp.getTotalFree()) + "</td>" + "<td nowrap>&nbsp;&nbsp;"
                + Layout.numberInK(mp.getUsedMemory()) + "</td>" + "</tr>" + "</table>" + "</td>" + "</tr>" + "</table>" + "<br>");
        boolean foundKilled = false;
        // The link ends in "?field=" so the table can append a column name for sorting.
        String orderUrl = Layout.frLink("fstatus", "?field=");
        // The order and field parameters are passed as they are and are null when the request did
        // not supply them.
        Layout.htmlRequestTable(requests, (String) parameters.get("order"), (String) parameters.get("field"), orderUrl, configuration, this,
                true, true, getUser());
        // The table is still rendered for an empty array, and this message follows it.
        if (requests.length == 0) {
            write("There are no requests currently running." + "<br>");
        }
        // check for queued requests
        CPQueueEntry[] entries;
        // When the queue is not active, an empty array makes the queued section below be skipped
        // entirely.
        if (FusionReactor.queueActive()) {
            entries = FusionReactor.cpq.entries();
        } else {
            entries = new CPQueueEntry[0];
        }
        if (entries.length > 0) {
            write(FormTableLayout.tableHeader("Queued requests"));
            write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
            write("<tr class='tableHeader'><td></td><td>Queued</td><td>IP</td><td>ID</td><td nowrap>URL/Parameters</td><td nowrap align='right'>Reason</td><td nowrap align='right'>Time(ms)</td><td nowrap align='right'>Memory(KB)</td></tr>");
            // Each queued row's raw text is JavaScript-escaped, then HTML-escaped, and joined with
            // a literal backslash-n, so that the script string below decodes to one line per row.
            String rawString = "";
            for (int i = 0; i < entries.length; i++) {
                // The loop index i is passed as the row number, so queued rows are numbered from 0
                // in queue order.
                Layout.htmlQueuedRequestTableRow(configuration, this, i, entries[i].getFusionRequest(), entries[i].getSourceShortName());
                rawString += Layout.htmlEscape(Layout.jsEscape(Layout.rawQueuedRequestRow(configuration, this, i, entries[i].getFusionRequest(),
                        entries[i].getSourceShortName())))
                        + "\\n";
            }
            write("</table>");
            write("<script language='javascript'>rawTableInfo+='" + rawString + "';</script>");
        }
        // display warning note?
        int numberOfrestrictions = getConfiguration().getIntValue("reactor.watchlist.count", 0);
        // A watchlist count that is not configured defaults to 0, so the note shows only when at
        // least one restriction is counted.
        if (numberOfrestrictions > 0) {
            write("<br>Note: There may be ignored requests running. Go to the" + " <a href='" + Layout.frHtml("globalExceptions")
                    + "'>" + "Restrictions" + "</a> " + "page to change your settings.");
        }
        // endLayout must come last to close what startLayout opened.
        write(layout.endLayout());
    }

    /**
     * Generates a confirmation form to kill all requests
     */
    private void doKillAllConfirm() throws InsufficientPrivilegeException {
        // Killing needs InstanceAdministrator, which is stricter than the Observer role that is
        // enough to view the page.
        assertRoleAtLeast(Role.InstanceAdministrator, "Kill All Running Requests");
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText(
                "Requests &nbsp;|&nbsp; Running Requests" + " &nbsp;|&nbsp; " + "Kill All Running Requests");
        layout.setHomePageUrl(this, Layout.frLink("fstatus"));
        layout.includeClipboardCopyFunction();
        write(layout.startLayout());
        // The script reads the exempt checkbox, disables both buttons and relabels Kill as
        // "Wait..." to block a second click, then navigates to fkill with mode=all and exempt set
        // to true or false.
        String jsBlock = "exval=document.getElementById(\"exempt\").checked;" + "document.getElementById(\"killButton\").disabled=true;"
                + "document.getElementById(\"killButton\").value=\"Wait...\";"
                + "document.getElementById(\"cancelButton\").disabled=true;" + "document.location=\"" + Layout.frLink("fkill") + "?mode="
                + "all" + "&exempt=\"+exval+\"" + "&backUrl=" + Layout.frLink("fstatus") + "\"";
        // Cancel returns to fstatus without a mode, so the normal running-requests page is shown.
        String cancelJsBlock = "document.location=\"" + Layout.frLink("fstatus") + "\";";
        write(("<div class='formSection'>" + "Kill All Running Requests" + "</div><br/>"));
        // The exempt checkbox starts checked, so exempt=true is sent unless the user unticks it.
        write(Layout.formBlockStart() + "<div align='left'><br>"
                + "<div align='left'><b>Warning</b>: You are about to kill all currently-running requests."
                + "  If the requests cannot be stopped by truncating their output ('Soft Kill'), the requests in which they run will be killed by forcing thread death.</div><br/>"
                + "<div align='center'><b>" + "Are you sure" + "?" + "</b><br><br/>" + "<input type='checkbox'"
                + " name='exempt' id='exempt' checked>" + "Stop tracking these requests" + "." + "</br></br> "
                + "<input type='button' id='cancelButton' onClick='" + cancelJsBlock + "' value='"
                + "Cancel" + "'>" + "<input type='button' id='killButton' onClick='" + jsBlock
                + "' value='" + "Kill All Running Requests" + "'><br>" + "<br></div>"
                + "Note: When forcing thread death, the process will be killed immediately, but there is a very low chance of your system being left in an inconsistent state. If this occurs then you should restart your application server.  If the box marked 'Stop tracking this request' is checked, FusionReactor will not count this request for request runtime averages, or longest requests etc."
                + "<br><br>" + Layout.formBlockEnd());
        write(layout.endLayout());
    }
}
