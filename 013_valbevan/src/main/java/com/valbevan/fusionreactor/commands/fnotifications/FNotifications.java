/*
 * Builds the notifications page as HTML, and handles the AJAX calls that refresh that page and
 * edit notifications. doCommand writes the page frame and puts the notification table inside a div
 * with id ajaxPluginNotifications. displayPluginNotifications builds that table from the
 * NotificationManager singleton: bulk-action buttons first, then the notifications sorted newest
 * first, one row each. Each row carries the notification's hashCode in its links and element ids.
 * AJAXEdits parses that number back to find the notification, and AJAXUpdateNotificationTable
 * re-renders the same table markup. On AJAXEdits, setParameters must be called before process,
 * since process reads the stored map.
 */
package com.valbevan.fusionreactor.commands.fnotifications;

import com.valbevan.fusionreactor.commands.AbstractCommand;
import com.valbevan.fusionreactor.commands.ajax.IAjaxProcessor;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class FNotifications extends AbstractCommand {
    FHtml fhtml;

    Object[] objects;

    /**
     * Constructor for Notifications command
     *
     * @param fHtml Reference to FusionReactor HTML layout object
     */
    public FNotifications(FHtml fHtml) {
        this.fhtml = fHtml;
    }

    /**
     * Leaves fhtml null. This is enough for AJAXUpdateNotificationTable, because the
     * table-building methods never read fhtml.
     */
    public FNotifications() {
    }

    /**
     * Writes in this order: the layout start, a hidden ajaxroot input holding the fajax link, the
     * table inside its div, then the layout end. The table must sit between startLayout and
     * endLayout to land inside the page frame.
     */
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException, LicenseException {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("FusionReactor &nbsp;|&nbsp; Notifications");
        layout.setHomePageUrl(this, Layout.frHtml("notifications"));
        layout.includeAjax();
        layout.addCustomScript("fplugin-status-utils.js");
        write(layout.startLayout());
        write("<input id='ajaxroot' name='ajaxroot' type='hidden' value='" + Layout.frLink("fajax") + "'/>");
        // The div's contents are exactly what AJAXUpdateNotificationTable.process returns, so a
        // refresh can swap them in without reloading the page.
        write("<div id='ajaxPluginNotifications'>");
        write(displayPluginNotifications());
        write("</div>");
        write(layout.endLayout());

    }

    /**
     * Each bulk button gets disabled='true' when its check finds no qualifying notification. For
     * example, when every notification is seen, areThereUnread returns false and Mark All Read is
     * rendered disabled.
     */
    private String displayDismissAll() {
        StringBuffer returnBuffer = new StringBuffer();
        returnBuffer.append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");

        returnBuffer.append("<tr><td align='right'>");

        returnBuffer.append("<button onclick='javascript:markAllRead();' id='markAllReadButton'"
                + (areThereUnread() ? "" : "disabled='true'") + ">Mark All Read</button>");

        returnBuffer.append("<button onclick='javascript:markAllUnread();' id='markAllUnreadButton'"
                + (areAnyRead() ? "" : "disabled='true'") + ">Mark All Unread</button>");

        returnBuffer.append("<button onclick='javascript:dismissAll();' id='dismissAllButton'"
                + (areThereDismissables() ? "" : "disabled='true'") + ">Remove All</button>");
        returnBuffer.append("</td></tr>");

        returnBuffer.append("</table>");

        returnBuffer.append("<br/>");

        return returnBuffer.toString();
    }

    /**
     * The three scans fetch the list separately and stop at the first match. On an empty list each
     * returns false, which disables all three bulk buttons.
     */
    private boolean areThereDismissables() {
        INotification[] notifications = NotificationManager.instance().getNoifications();
        for (int i = 0; i < notifications.length; i++) {
            if (notifications[i].isDismissable())
                return true;
        }
        return false;
    }

    private boolean areThereUnread() {
        INotification[] notifications = NotificationManager.instance().getNoifications();
        for (int i = 0; i < notifications.length; i++) {
            if (!notifications[i].isSeen())
                return true;
        }
        return false;
    }

    private boolean areAnyRead() {
        INotification[] notifications = NotificationManager.instance().getNoifications();
        for (int i = 0; i < notifications.length; i++) {
            if (notifications[i].isSeen())
                return true;
        }
        return false;
    }

    private String displayPluginNotifications() {
        StringBuffer returnBuffer = new StringBuffer();
        returnBuffer.append(displayDismissAll());

        returnBuffer.append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");

        // The six widths add up to 100 (10+10+10+20+35+15). They pair one-to-one with the six
        // column names and match the colspan=6 used by the empty-table row.
        genTableHeaderWithTD(
                new String[]{"Origin", "Time", "Severity", "Title", "Message", "Actions"},
                new int[]{10, 10, 10, 20, 35, 15},
                returnBuffer);

        INotification[] notifications = NotificationManager.instance().getNoifications();
        // Sorts by creation time, descending, because d1 is compared to d0. Created values 2000
        // and 1000 therefore list 2000 first. Any element that is not an INotification makes the
        // comparator throw.
        Arrays.sort(notifications, new Comparator() {
            public int compare(Object first, Object second) {
                if (first instanceof INotification &&
                        second instanceof INotification) {
                    Date d0 = new Date(((INotification) first).getCreated());
                    Date d1 = new Date(((INotification) second).getCreated());
                    return d1.compareTo(d0);
                }
                else {
                    throw new RuntimeException(
                            "This comparator can only compare dates.");
                }
            }
        });

        // An empty list still yields a valid table: a single row spanning all six columns.
        if (notifications.length == 0) {
            returnBuffer.append("<tr><td colspan=6 class='tableEmpty'>No Notifications</td></tr>");
        }
        else {
            for (int i = 0; i < notifications.length; i++) {
                // The loop index goes to the row builder only to pick the stripe class.
                genNotificationRow(notifications[i], returnBuffer, i);
            }
        }

        returnBuffer.append("</table>");

        return returnBuffer.toString();
    }

    /**
     * Shared by every row and every caller. SimpleDateFormat is not thread-safe, so each format
     * call locks on this instance. The pattern gives the day, abbreviated month, two-digit year
     * and 24-hour time with milliseconds.
     */
    private static SimpleDateFormat generationTimeFormatter = new SimpleDateFormat("d/MMM/yy HH:mm:ss.SSS");

    private void genNotificationRow(INotification notification, StringBuffer buffer, int rowNumber) {

        /* Zebra Stripes */
        String cssClass = (rowNumber % 2 == 0) ? "" : "tableRow";

        if (notification.isSeen()) {
            buffer.append("<tr class='" + cssClass + " gray'>");
        }
        else {
            buffer.append("<tr class='" + cssClass + "'>");
        }

        buffer.append("<td class='notificationPlugin'>" + notification.getSource().getName() + "</td>");
        String createdTime;
        synchronized (generationTimeFormatter) {
            createdTime = generationTimeFormatter.format(new Date(notification.getCreated()));
        }
        buffer.append("<td class='notificationTime'>" + createdTime + "</td>");
        buffer.append("<td class='notificationSeverity'>" + DefaultNotification.decodeSeverity(notification.getSeverity()) + "</td>");
        buffer.append("<td class='notificationTitle'>" + notification.getTitle() + "</td>");
        buffer.append("<td class='notificationMessage'>" + notification.getMessage() + "</td>");

        buffer.append("<td>");

        // The notification's hashCode is its id on the client. It appears in the links, in the
        // del-/read- element ids that doLink receives as "#del-<n>" style selectors, and in a
        // hidden span. AJAXEdits parses it back with Integer.parseInt, so negative values such as
        // -7 round-trip unchanged.
        String lnDel = "fajax.cfm?fn=fPluginStatus_Edits&cmd=dismiss&id=" + notification.hashCode();
        String tagDel = "del-" + notification.hashCode();

        String lnMarkRead = "fajax.cfm?fn=fPluginStatus_Edits&cmd=markread&id=" + notification.hashCode();
        String lnMarkUnread = "fajax.cfm?fn=fPluginStatus_Edits&cmd=markunread&id=" + notification.hashCode();
        String tagRead = "read-" + notification.hashCode();

        // Remove is rendered disabled for notifications that are not dismissable, but it keeps the
        // same id and link.
        buffer.append("<button type='button' id='" + tagDel + "' onclick='javascript:doLink(\"" + lnDel + "\", \"#" + tagDel + "\");'"
                + (notification.isDismissable() ? "" : "disabled='true'") + ">Remove</button>");

        // Only one toggle is rendered per row, chosen by the seen flag. Both variants share the
        // read-<n> id, so the client addresses the button the same way whichever state it is in.
        if (notification.isSeen()) {
            buffer.append("<span class='notgray'><button type='button' id='" + tagRead + "' onclick='javascript:doLink(\"" + lnMarkUnread + "\", \"#" + tagRead + "\");'>Mark Unread</button></span>");
        }
        else {
            buffer.append("<button type='button' id='" + tagRead + "' onclick='javascript:doLink(\"" + lnMarkRead + "\", \"#" + tagRead + "\");'>Mark Read</button>");
        }

        // Exposes the id as plain decimal text in a hidden span of class notificationId. This is
        // the same form the id and idlist parameters of AJAXEdits parse.
        buffer.append("<span style='display: none' class='notificationId'>" + notification.hashCode() + "</span>");
        buffer.append("</td>");

        buffer.append("</tr>");

    }

    /**
     * Ignores its parameters and returns a fresh table from a throwaway FNotifications, which
     * matches the markup doCommand placed inside the div.
     */
    public static class AJAXUpdateNotificationTable implements IAjaxProcessor {
        public void setParameters(Map parameters) {
        }

        public String process() {
            return new FNotifications().displayPluginNotifications();
        }
    }

    /**
     * Dispatches on the cmd parameter. Single-item commands read id, and the all-items commands
     * read idlist. An unrecognised cmd changes nothing, and process returns an empty string
     * whenever it completes.
     */
    public static class AJAXEdits implements IAjaxProcessor {

        Map parameters;

        public void setParameters(Map parameters) {
            this.parameters = parameters;
        }

        public String process() {
            // The map must contain cmd, otherwise cmd.equals throws NullPointerException.
            // Non-numeric ids make Integer.parseInt throw NumberFormatException.
            String cmd = (String) parameters.get("cmd");

            if (cmd.equals("dismiss")) {
                int id = Integer.parseInt((String) parameters.get("id"));

                NotificationManager.instance().deleteByHashcode(id, true);
            }
            else if (cmd.equals("dismissall")) {
                // idlist is comma-separated, so "12,-7" removes ids 12 and -7 in turn. An empty
                // idlist splits to a single empty string, which parseInt rejects.
                String[] idlist = ((String) parameters.get("idlist")).split(",");

                for (int i = 0; i < idlist.length; i++) {
                    NotificationManager.instance().deleteByHashcode(Integer.parseInt(idlist[i]), true);

                }
            }
            else if (cmd.equals("markread")) {
                int id = Integer.parseInt((String) parameters.get("id"));

                // The object found by hashCode is passed straight into setSeen, so a lookup and
                // the flag change go through the same manager instance.
                NotificationManager.instance().setSeen(NotificationManager.instance().findByHashcode(id), true);
            }
            else if (cmd.equals("markunread")) {
                int id = Integer.parseInt((String) parameters.get("id"));

                NotificationManager.instance().setSeen(NotificationManager.instance().findByHashcode(id), false);
            }

            else if (cmd.equals("markallread")) {
                String[] idlist = ((String) parameters.get("idlist")).split(",");

                for (int i = 0; i < idlist.length; i++) {
                    NotificationManager.instance().setSeen(
                            NotificationManager.instance().findByHashcode(Integer.parseInt(idlist[i])), true);

                }
            }
            else if (cmd.equals("markallunread")) {
                String[] idlist = ((String) parameters.get("idlist")).split(",");

                for (int i = 0; i < idlist.length; i++) {
                    NotificationManager.instance().setSeen(
                            NotificationManager.instance().findByHashcode(Integer.parseInt(idlist[i])), false);

                }
            }


            return "";
        }
    }

}
