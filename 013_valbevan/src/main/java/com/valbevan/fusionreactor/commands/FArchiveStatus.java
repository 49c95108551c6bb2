/*
 * Renders the log archive status page and, in connector mode, the FusionAnalytics connector
 * status, and carries out archive and transfer-queue actions that the page sends back as query
 * parameters. doCommand checks the caller's role, sets the per-request fields pageDate and
 * facStatus, and dispatches any "action" parameter. AJAX and file actions put their result
 * straight into the Response and return. Every other path falls through to page(), which writes a
 * layout shell with placeholder divs and hidden inputs that the page scripts read. Every rendering
 * helper reads pageDate and facStatus, so both must be set before any helper runs. archiveHistory
 * is a separate public entry that writes one archive's details through an FHtml; the history links
 * built here point at fhtml with mode=archiveHistory.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.processor.ProcessorWorker;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueue;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.nanohttpd.Response;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FArchiveStatus extends AbstractCommand {

    /**
     * Formats whole byte counts with thousands grouping. It is static and shared by all instances,
     * and genSizeBlock locks on it while formatting.
     */
    private static final DecimalFormat bFormatter = new DecimalFormat("###,###,###,##0");
    /**
     * Formats megabyte values to two decimals: 1572864 bytes divided by 1048576 gives 1.5, printed
     * as "1.50".
     */
    private static final DecimalFormat mbFormatter = new DecimalFormat("###,###,##0.00");
    /**
     * Chooses connector mode (extra FusionAnalytics columns, tables and links) or plain archive
     * mode. doCommand overwrites it on every request, and some AJAX branches force it before
     * rendering.
     */
    private boolean facStatus = false;
    /**
     * Either "ffacstatus" or "farchivestatus", fixed by the constructor. Most action URLs are
     * built on it, so buttons post back to the command name that drew them.
     */
    private final String command;
    /**
     * Day whose archives are listed, in the yyyy-MM-dd form of isoDateFormat. It comes from the
     * "date" parameter or defaults to today.
     */
    public String pageDate;
    private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat folderDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Configuration key read by serveLink. The default is false, so archive names are shown as
     * plain text unless downloads are enabled.
     */
    private static final String CK_DOWNLOADABLE = "archive.downloadable";

    /**
     * The flag picks the command name. doCommand re-derives facStatus on each request, so the
     * value given here only lasts until the first request.
     */
    public FArchiveStatus(boolean fac) {
        facStatus = fac;
        command = fac ? "ffacstatus" : "farchivestatus";
    }

    @Override
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException, LicenseException {
        // Runs before any action is dispatched, so a caller below InstanceAdministrator can
        // neither change archives nor receive a fragment.
        assertRoleAtLeast(Role.InstanceAdministrator, "Log Archive");

        // The first argument must be the Response; the file and AJAX branches assign response.data
        // directly.
        Response response = (Response) objects[ 0];
        // An unchecked request string is kept as the date. It is later written into URLs and
        // passed to the archiver as given; only calControl escapes it.
        if (getParameters().containsKey("date")) {
            pageDate = (String) parameters.get("date");
        } else {
            pageDate = isoDateFormat.format(new Date());
        }
        // Connector mode is on when fac=true is passed or the command is ffacstatus. A
        // farchivestatus request without fac=true always gets plain mode.
        if ((getParameters().containsKey("fac") && ((String) getParameters().get("fac")).equals("true")) ||
                command.equals("ffacstatus")) {
            facStatus = true;
        } else {
            facStatus = false;
        }
        // A request with refreshMode=contentOnly skips every action and only re-renders, so a
        // content refresh never repeats the last action. Requests without "action" also go
        // straight to rendering.
        if (((!getParameters().containsKey("refreshMode") || !getParameters().get("refreshMode").equals("contentOnly")) &&
                getParameters().containsKey("action"))) {
            String action = (String) getParameters().get("action");
            // Streams the archive file itself and returns without drawing a page. If decoding
            // fails, file stays null and the archiver lookup gets null.
            if (action.equals("serve")) {
                String file = null;
                try {
                    file = URLDecoder.decode((String) getParameters().get("file"), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                }
                String fname = (String) getParameters().get("fname");
                try {
                    response.data = new FileInputStream(Archiver.instance().getArchiveFile(file));
                    response.header.setProperty("Content-Disposition", "inline;" + "filename=" + fname);
                    // The MIME type arrives URL-encoded (serveLink encodes it) and is decoded once
                    // more here.
                    setMimeType(URLDecoder.decode((String) getParameters().get("mime"), "UTF-8"));
                    return;
                } catch (Exception e) {
                    write("<pre>Archive Exception serving file.</pre><br/><br/>");
                    write("<pre>");
                    write(e);
                    write("</pre>");
                }
            } else if (action.equals("ajaxArchiveTable")) {
                facStatus = false;
                response.data = new ByteArrayInputStream(ajaxArchiveStatusTable().getBytes());
                return;
            } else if (action.equals("ajaxArchiveTable-fac")) {
                facStatus = true;
                response.data = new ByteArrayInputStream(ajaxArchiveStatusTable().getBytes());
                return;
            } else if (action.equals("ajaxConnectStatus")) {
                facStatus = true;
                response.data = new ByteArrayInputStream(ajaxConnectTables().getBytes());
                return;
            } else if (action.equals("ajaxSerial")) {
                response.data = new ByteArrayInputStream(String.valueOf(Archiver.getUpdateSerial()).getBytes());
                return;
            } else if (action.equals("ajaxArchiveSizes")) {
                response.data = new ByteArrayInputStream(ajaxArchiverSizes().getBytes());
                return;
            } else if (action.equals("ajaxUpdateArchiveSizes")) {
                try {
                    Archiver.instance().computeArchiveSizes();
                } catch (ArchiveException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("togglepurge")) {
                String file = (String) getParameters().get("file");

                try {
                    Archive archive = Archiver.instance().getArchive(file);
                    archive.addHistoryEntry(FArchiveStatus.SYSTEM, archive.isInhibitPurge() ? "Clearing purge inhibit." : "Setting purge inhibit.");
                    archive.setInhibitPurge(!archive.isInhibitPurge());
                } catch (ArchiveException e) {
                    e.printStackTrace();
                }
                // Runs even when the archive lookup failed, so the serial changes on every
                // togglepurge request.
                Archiver.updateSerial();
            } else if (action.equals("clear")) {
                // Clears both the archiver and the processor's persistent queue, so no queued
                // transfer survives a clear-all.
                Archiver.instance().clear();
                Processor.instance().getQueue().clear();
            } else if (action.equals("rotate")) {
                Scheduler.instance().rotateNow();
            } else if (action.equals("del")) {
                // The raw file parameter is used as the path to delete and is also compared, as a
                // plain string, against each queued entry's archive file name.
                String file = (String) getParameters().get("file");
                Archiver.instance().delete(new File(file));
                // peekAll gives an array of entries. Matching entries are removed by their hash
                // code, so every queued transfer for the deleted archive is dropped.
                Object[] queue = Processor.instance().getQueue().peekAll();
                if (queue != null && queue.length > 0) {
                    for (int i = 0; i < queue.length; i++) {
                        ProcessorQueueEntry qe = (ProcessorQueueEntry) queue[i];
                        if (qe.getArchiveFileName().equals(file)) {
                            Processor.instance().getQueue().deleteByHashCode(qe.hashCode());
                        }
                    }
                }
            } else if (action.equals("restart")) {
                // After the restart the thread waits one second, so the button bar reads the task
                // status a second after the restart.
                Scheduler.instance().restartTask();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("purge")) {
                try {
                    Archiver.instance().purgeImmediate();
                } catch (ArchiveException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("send")) {
                try {
                    // The "a" parameter names the archive in the form accepted by
                    // Archiver.getArchive.
                    enqueueArchive((String) getParameters().get("a"));
                } catch (ArchiveException e) {
                    e.printStackTrace();
                }
            } else if (action.equals("qdel")) {
                // The history note is best effort: an unknown archive is ignored, and the queue
                // entry is still removed.
                try {
                    Archive a = Archiver.instance().getArchive((String) getParameters().get("a"));
                    a.addHistoryEntry(FArchiveStatus.SYSTEM, "Archive deleted from transfer queue.");
                } catch (ArchiveException e) {
                }
                // "q" is the entry's hashCode as printed by drawFacQueue. A missing or non-numeric
                // value makes Integer.parseInt throw NumberFormatException.
                Processor.instance().getQueue().deleteByHashCode(Integer.parseInt((String) getParameters().get("q")));
            } else if (action.equals("qtohead")) {
                try {
                    Archive a = Archiver.instance().getArchive((String) getParameters().get("a"));
                    a.addHistoryEntry(FArchiveStatus.SYSTEM, "Archive was promoted to the head of the transfer queue.");
                } catch (ArchiveException e) {
                }
                // Moves the entry whose hash code matches "q" to the head of the queue, using the
                // same identifier as qdel.
                Processor.instance().getQueue().promoteByHashCode(Integer.parseInt((String) getParameters().get("q")));
            } else if (action.equals("qclear")) {
                Processor.instance().clearQueue();
            } else if (action.equals("qday")) {
                try {
                    // Queues every archive of the selected day. An ArchiveException stops the
                    // loop, and archives queued before it stay queued.
                    List archives = Archiver.instance().getAll(pageDate);
                    for (int i = 0; i < archives.size(); i++) {
                        enqueueArchive(getArchiveWithDatePlain(((Archive) archives.get(i)).getArchive()));
                    }
                } catch (ArchiveException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached by every request that did not return, including a failed serve, so each of those
        // ends with the full page.
        parameters.remove("action"); // Un-cache the action.
        page(objects);
    }

    /**
     * Prepares an archive for transfer and queues it. It records a history entry, inhibits
     * purging, clears the transfer-exception flag, then enqueues an entry holding the instance
     * name, the folder/name path from getArchiveWithDatePlain and a zero short. An unknown archive
     * throws ArchiveException before any state changes.
     */
    private void enqueueArchive(String filename) throws ArchiveException {
        Archive a = Archiver.instance().getArchive(filename);
        a.addHistoryEntry(FArchiveStatus.SYSTEM, "Archive is being queued for transfer; purge inhibited, exception state cleared.");
        a.setInhibitPurge(true);
        a.setTransferException(false);
        ProcessorQueueEntry qe = new ProcessorQueueEntry(FusionReactor.getInstanceName(), getArchiveWithDatePlain(a.getArchive()),
                (short) 0);
        Processor.instance().enqueue(qe);
    }

    /**
     * Returns the archive's source name, as a link to the serve action when downloads are enabled.
     * The path is encoded twice, once in getArchiveWithDate and once here, which matches the extra
     * URLDecoder.decode in the serve branch. An unknown MIME type falls back to
     * application/octet-stream.
     */
    private String serveLink(Archive archive) {
        if (FusionReactor.configuration.getBooleanValue(FArchiveStatus.CK_DOWNLOADABLE, false)) {
            try {
                String mt = getMimeType(archive.getSourceFile().getName());
                if (mt == null) {
                    mt = "application/octet-stream";
                }
                return "<a href='" + command + ".cfm?action=serve&file=" + URLEncoder.encode((getArchiveWithDate(archive.getArchive())), "UTF-8") + "&mime=" + URLEncoder.encode(mt, "UTF-8") + "&fname=" + URLEncoder.encode(archive.getSourceFile().getName(), "UTF-8") + "'>" + archive.getSourceFile().getName() + "</a>";
            } catch (UnsupportedEncodingException e) {
                return archive.getSourceFile().getName();
            }
        } else {
            return archive.getSourceFile().getName();
        }
    }

    /**
     * Writes a standalone page saying the connector status needs at least one DataCollector
     * target, with a link to the targets page. It uses the same scripts and header text as page().
     */
    private void doNoTargetsPage() {
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.includeAjax();
        String headerText = "Logging & Analytics &nbsp;|&nbsp; Connector Status";
        layout.setHeaderText(headerText);
        layout.setHomePageUrl(this, Layout.frLink(command));
        layout.addCustomScript("farchive-utils.js");
        layout.addCustomScript("jquery-ui-1.8.5.custom.css");
        write(layout.startLayout());
        write("<div class='formSection'>FusionAnalytics Connector Status Unavailable</div><br/>");
        write("At least one FusionAnalytics DataCollector target must be configured in order to view the FusionAnalytics Connector status page.<br/><br/>");
        write("DataCollector targets can be configured using the <a href=" + Layout.frLink("fhtml", "?mode=facTargets") + ">FusionAnalytics Targets</a> page.");
        write(layout.endLayout());
    }

    /**
     * Writes the page shell. The date picker, the archive table placeholder, the sizes container,
     * the optional connector placeholder and the status line are all produced inside the layout's
     * start and end markup.
     */
    private void page(Object[] objects) throws InsufficientPrivilegeException, LicenseException {
        assertRoleAtLeast(Role.InstanceAdministrator, "Log Archive");

        PageLayoutEngine layout = new PageLayoutEngine();
        layout.includeAjax();
        String headerText = facStatus ? "Logging & Analytics &nbsp;|&nbsp; Connector Status" : "Logging & Analytics &nbsp;|&nbsp; Log Archive";
        layout.setHeaderText(headerText);
        layout.setHomePageUrl(this, Layout.frLink(command));
        layout.addCustomScript("farchive-utils.js");
        layout.addCustomScript("jquery-ui-1.8.5.custom.css");
        write(layout.startLayout());

        // The hidden serial div and the ajaxroot input give the page scripts the current update
        // serial and the farchivestatus link.
        write("<div style='visibility:hidden' id='ajaxSerial'>" + Archiver.getUpdateSerial() + "</div>");
        write("<input id='ajaxroot' name='ajaxroot' type='hidden' value='" + Layout.frLink("farchivestatus") +
                "'/>");

        // Holds the Archiver singleton's monitor while the body is written, so other code that
        // synchronizes on the same instance waits until these sections are out.
        synchronized (Archiver.instance()) {
            drawButtonBar();
            drawArchiveStatusDiv();
            write(drawArchiverStatusTable());
            if (facStatus) {
                drawConnectStatusDiv();
            }
            drawStatusStrings();
        }

        write(layout.endLayout());
    }

    /**
     * Draws the date picker and the archive table container. The AJAX target depends on the mode:
     * ajaxArchiveTable-fac gets the connector columns. The spinner image sits in the div until the
     * table fragment replaces it.
     */
    private void drawArchiveStatusDiv() {
        String dte;
        // pageDate is always set by doCommand. This fallback only matters if the method is reached
        // another way.
        if (pageDate == null) {
            dte = isoDateFormat.format(new Date());
        } else {
            dte = pageDate;
        }
        String target = null;
        if (facStatus) {
            target = Layout.frLink("farchivestatus", "?action=ajaxArchiveTable-fac");
        } else {
            target = Layout.frLink("farchivestatus", "?action=ajaxArchiveTable");
        }

        calControl(dte, target);

        write("<div id='archiveStatusTable'>");
        write("<br/><div align='center'><img src='" + Layout.frServe("ajax-loader.gif") +
                "'/></div><br/>");
        write("</div>");
    }

    /**
     * Only a spinner placeholder with id connectStatus; the ajaxConnectStatus fragment holds the
     * worker and queue tables.
     */
    private void drawConnectStatusDiv() {
        write("<br/>");
        write("<div id='connectStatus'>");
        write("<br/><div align='center'><img src='" + Layout.frServe("ajax-loader.gif") +
                "'/></div><br/>");
        write("</div>");
    }

    /**
     * Builds the date picker with previous and next links. The hidden "stem" input carries the
     * command and mode, and "dp-target" carries the fragment URL. The last script fires a change
     * on the picker right after attachCalendar, so the table for the initial date is requested as
     * soon as the page loads.
     */
    private void calControl(String date, String target) {
        write("<div align='center' class='nounderline'>");
        write("<a href='javascript:advanceOrRetardDay(\"retard\");'>&lt;</a>&nbsp;");
        // The date comes from the request, so it is escaped before going into the value attribute.
        write("<input id='dp' name='dp' type='text' value='" + escapeHtml(date) + "'/>");
        write("<input id='stem' name='stem' type='hidden' value='" + command + ".cfm?fac=" + facStatus +
                "'/>");
        write("<input id='dp-target' name='dp' type='hidden' value='" + target + "'/>");
        write("&nbsp;<a href='javascript:advanceOrRetardDay(\"advance\");'>&gt;</a>");
        write("</div>");
        write("<script type='text/javascript'>attachCalendar($('#dp'));</script>");
        write("<script type='text/javascript'>$('#dp').change();</script>");
    }

    /**
     * Replaces the five HTML-special characters with entities, for example "a<b'c" becomes
     * "a&lt;b&#39;c". Null input returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Draws a three-cell bar: Rotate and Purge buttons on the left, the rotation schedule and
     * status in the middle, and Clear All on the right. The URLs carry the literal text __date as
     * their date value; this class passes it unchanged to fireWrapper, locate and confirmAndFire.
     */
    private void drawButtonBar() {
        write("<form>");

        write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>");

        write("<tr>");
        write("<td width='10%'>");
        String fac = facStatus ? "&fac=true" : "&fac=false";
        String date = fac + "&date=__date";

        // Rotate Now is shown only with the new loggers; without them rotation is unavailable and
        // the middle cell says so.
        if (LogHandler.useNewLoggers()) {
            String location = command + ".cfm?action=rotate" + date;
            write("<input type='button' id='rotateNow' value='Rotate Now' onclick='fireWrapper(\"" + location +
                    "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>");
        }

        String location = command + ".cfm?action=purge" + date;

        write("<input type='button' id='purgeNow' value='Purge Now' onclick='fireWrapper(\"" + location +
                "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>");
        write("</td>");

        write("<td width='80%'");
        // This URL has no fac parameter, so the request after a restart takes its mode from the
        // command name alone.
        String restart = command + ".cfm?action=restart&date=__date";
        if (LogHandler.useNewLoggers()) {
            // With a healthy task, shows the next rotation date, the rotation mode and whether a
            // rotation is running. Otherwise it offers only the restart link.
            if (Scheduler.instance().isTaskOk()) {
                write("<div align='center' class='rotationSchedule'>Next scheduled rotation: <b>" +
                        Scheduler.instance().getNextRotationDate() + "</b> " + "(" +
                        Scheduler.instance().getRotationMode() + ").");

                write("<br>Rotation Status: <b>" + (Scheduler.instance().taskActive() ?
                        "Rotating" : "Idle") + "</b> ");

                write("[<a href='javascript:locate(\"" + restart + "\");'>Restart</a>]");

                write("</div>");
            } else {
                write("<div align='center' class='rotationSchedule'>Rotation task is not active." +
                        " <a href='javascript:locate(\"" + restart + "\");'>Click here</a> to restart it.</b><br/>" +
                        "</div>");
            }
        } else {
            write("<div align='center' class='rotationSchedule'>" +
                    "Archiving and ad-hoc rotation is not available when the logging " +
                    "system is in traditional (non-archiving) mode.<br/>");
            String link = Layout.frHtml("logSettings");
            write("Go to <a href='" + link + "'>Log Settings</a> to enable it." + "</div>");
        }

        write("</td>");
        write("<td width='10%'>");
        write("<div align='right'>");

        // Clears every archive and the transfer queue after a confirmation dialog. clearMessage
        // explains that the clear reaches beyond the day shown.
        String clear = command + ".cfm?action=clear&date=__date";
        write("<input type='button' id ='clearAll' value='Clear All Archives' onclick='confirmAndFire(\"" + clearMessage + "\", \"" + clear + "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>");

        write("</div>");
        write("</td>");

        write("</tr>");

        write("</table>");
        write("</form>");
    }

    /**
     * Writes the footer line: the retention strategy's name and value, whether automatic purge is
     * on, and, in connector mode, whether transfers are enabled. Each part has an edit icon
     * linking to its settings page.
     */
    private void drawStatusStrings() {
        write("<br/><div align='center'><hr height=1 noshade/>");
        String lsLink = "<a href='" + Layout.frHtml("logSettings") + "'>" +
                "<img style='vertical-align:-20%;  border: 0pt;'  " + "src='" + Layout.frServe("iconEdit.gif") +
                "'></a>";
        String facLink = "<a href='" + Layout.frHtml("facSettings") + "'>" +
                "<img style='vertical-align:-20%; border: 0pt;' " + "src='" + Layout.frServe("iconEdit.gif") +
                "'</a>";

        write("<b>" + Archiver.instance().getRetentionStrategy().getName() + "</b> (");
        write(Archiver.instance().getRetentionStrategy().getValue() + ") " +
                lsLink + " | ");

        write(Archiver.instance().isPurgeEnabled() ?
                "<b>Automatic Purge Enabled</b>" :
                "<b>Automatic Purge Disabled</b>");
        write(lsLink);

        if (facStatus) {
            if (FRAMDescriptor.instance().isTransferEnabled()) {
                write(" | <b>FusionAnalytics Connector Enabled</b>");
            } else {
                write(" | <b>FusionAnalytics Connector Disabled</b>");
            }
            write(" " + facLink);
        }

        write("</div>");
    }

    /**
     * Both helpers append to the same buffer, and their own return values are not used.
     */
    private String ajaxConnectTables() {
        StringBuffer buffer = new StringBuffer();

        drawFacWorkers(buffer);
        drawFacQueue(buffer);

        return buffer.toString();
    }

    /**
     * Builds the archive table fragment for pageDate. Archives are sorted newest first; the
     * comparator compares o2's creation date to o1's. If the archive list cannot be read, only the
     * error text is returned. Connector mode widens the header from 7 to 10 columns, and each row
     * adds its own size to the totals holder.
     */
    private String ajaxArchiveStatusTable() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<div class='formSection'>Archive Status</div>");

        List archives;
        Archive[] arr;

        try {
            archives = Archiver.instance().getAll(pageDate);
            arr = (Archive[]) archives.toArray(new Archive[archives.size()]);
            Arrays.sort(arr, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return ((Archive) o2).getCreated().compareTo(((Archive) o1).getCreated());
                }
            });
        } catch (ArchiveException ae) {
            buffer.append("<pre>Archive Exception obtaining list of archives.</pre><br/><br/>");
            buffer.append("<pre>");
            buffer.append(ae);
            buffer.append("</pre>");
            return buffer.toString();
        }

        buffer.append("<span class='archiveStatusTable'>");
        buffer.append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
        String[] headers = null;

        // The two header lists must match the cells written by genArchiveRow and
        // generateFaConnectColumns, or the columns shift.
        if (facStatus) {
            headers = new String[]{"", "Archive File", "Size", "Created", "Source", "Archive Comment", "Keep",
            "FusionAnalytics Connector Lifecycle", "FusionAnalytics Connector Status", "FusionAnalytics Connector Actions"};
        } else {
            headers = new String[]{"", "Archive File", "Size", "Created", "Source", "Archive Comment", "Keep"};
        }

        genTableHeader(headers, buffer);

        TotalsHolder holder = new TotalsHolder();

        // The counter sets row striping: even indexes get the tableRow class.
        for (int counter = 0; counter < arr.length; counter++) {
            genArchiveRow(arr[counter], counter, buffer, holder);
        }

        genTotalsRow(holder, buffer);

        // Transfer All goes in the tenth column after nine empty cells. It is disabled when the
        // day has no archives. It shows an alert instead of queueing when this is not an
        // enterprise monitor and there is neither a FRAM target nor any DataCollector target.
        if (facStatus) {
            IFRAMDescriptor descriptor = FRAMDescriptor.instance();
            buffer.append("<td/><td/><td/><td/><td/><td/><td/><td/><td/>");
            buffer.append("<td>");
            String qday = command + ".cfm?action=qday" + "&date=__date&fac=" + facStatus;
            buffer.append("<input type='button' " +
                    (archives == null || archives.size() < 1 ? "disabled='disabled'" : "") +
                    " value='Transfer All' onclick='" +
                    (!FusionReactor.isEnterpriseMonitor() && descriptor.getFRAMTarget() == null &&
                            (descriptor.getTargets() == null ||
                                    descriptor.getTargets().length <= 0) ?
                            "alert(\"Transfer Failed:  at least one FRAM or FusionAnalytics DataCollector target must be defined.\")'>" :
                            "fireWrapper(\"" + qday + "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>") + "");
            buffer.append("</td>");
        }

        buffer.append("</table>");
        buffer.append("</span>");

        // Singular only for exactly one: 1 gives "1 archive.", while 0 and 3 give "0 archives."
        // and "3 archives.".
        buffer.append("<P>" + arr.length + (arr.length == 1 ? " archive." : " archives."));

        return buffer.toString();
    }

    /**
     * Running megabyte totals for the archive table: archive file lengths and property-file
     * lengths, summed as floats.
     */
    private static class TotalsHolder {
        float archives = 0.0f;
        float housekeeping = 0.0f;
    }

    /**
     * Writes a heading and an empty archiveStatusDiv; this method adds nothing inside the div.
     */
    private String drawArchiverStatusTable() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div class='formSection'>Archival System Status</div>");
        buffer.append("<div id='archiveStatusDiv'>");
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Builds the sizes fragment. A total of -1 from the archiver means sizes were never computed,
     * so "Never" and a prompt to update are shown instead of numbers. Otherwise it shows the last
     * refresh time and three size cells. The update links call computeArchiveSizes on the client.
     */
    private String ajaxArchiverSizes() {
        StringBuffer buffer = new StringBuffer();

        String updateLink = "javascript:computeArchiveSizes(\".updateLinks\", \"Wait...\");";

        boolean noData = Archiver.instance().getTotalArchiveSize() == -1;

        buffer.append("<div align='left'>");

        if (noData) {
            buffer.append("<div class='sizeRefresh'>Last updated: Never <span class='sizeSmaller'>" +
                    "<a class='updateLinks' href='" + updateLink + "'>Update now</a></span></div>");
        } else {
            buffer.append("<div class='sizeRefresh'>Last updated: " + Archiver.instance().getSizingRefreshDate().toString() + ". " +
                    "<span class='sizeSmaller'>" +
                    "<a class='updateLinks' href='" + updateLink + "'>Update now</a></span></div>");
        }


        buffer.append("<table cellspacing='1' cellpadding='3' border='0' class='tableContent'>");

        if (noData) {
            buffer.append("<div align='left'> <table cellspacing='1' cellpadding='3' border='0' class='tableContent'>");
            genTableHeader(new String[]{"Archived Files Size", "Housekeeping Size", "Total Archive Size"}, buffer);
            buffer.append("<tr><td colspan=3 class='tableEmpty'>Sizes have not yet been computed.<br>" +
                    "Click <a class='updateLinks' href='" + updateLink + "'>here</a> to update them now.</td></tr>");
        } else {
            buffer.append("<div align='left'> <table cellspacing='1' cellpadding='3' border='0' class='tableContent'>");
            genTableHeader(new String[]{"Archived Files Size", "Housekeeping Size", "Total Archive Size"}, buffer);
            buffer.append("<tr class='tableRow'>");

            // Archived file size and housekeeping size come from the archiver's last computation,
            // not from the archives listed for the current day.
            long totalSize = Archiver.instance().getTotalArchiveSize();
            genSizeBlock(totalSize, buffer);

            long houseKeeping = Archiver.instance().getHousekeepingArchiveSize();
            genSizeBlock(houseKeeping, buffer);

            // Sum of the two cells, for example 3145728 + 1048576 = 4194304 bytes, shown as 4.00
            // MB.
            long overallTotal = totalSize + houseKeeping;
            genSizeBlock(overallTotal, buffer);
        }

        buffer.append("</tr>");
        buffer.append("</table>");
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Writes one cell with two lines: megabytes to two decimals and exact bytes in grouped form.
     * 1572864 gives "1.50 MB" and "(1,572,864 B)". Each shared formatter is locked while in use.
     */
    private void genSizeBlock(long totalSize, StringBuffer buffer) {
        buffer.append("<td>");

        synchronized (mbFormatter) {
            buffer.append(mbFormatter.format(totalSize / (1024f * 1024f)) + " MB<br/>");
        }

        buffer.append("<span class='requestDate'>");

        synchronized (bFormatter) {
            buffer.append("(" + bFormatter.format(totalSize) + " B)<br/>");
        }

        buffer.append("</span>");
        buffer.append("</td>");
    }

    /**
     * Builds the folder/name path used to identify an archive in URLs, then URL-encodes it.
     * ".../day1/app.zip" becomes "day1/app.zip" and then "day1%2Fapp.zip". Backslashes become
     * slashes first, so Windows paths give the same form. UTF-8 is a charset every JVM must
     * support, so the null return is not reached in practice.
     */
    private String getArchiveWithDate(File archive) {
        try {
            String path = new File(archive.getParentFile().getName(), archive.getName()).toString();
            String newpath = path.replace('\\', '/');
            return URLEncoder.encode(newpath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Same folder/name form without encoding, for example "day1/app.zip". Queue entries and the
     * qday loop use it to name archives.
     */
    public static String getArchiveWithDatePlain(File archive) {
        return new File(archive.getParentFile().getName(), archive.getName()).toString().replace('\\', '/');
    }

    /**
     * Writes the totals row. colspan 5 spans Size through Keep, and connector mode adds three
     * empty cells so the row stays 10 columns wide. Totals of 1.5 and 0.25 print as "1.50MB
     * (Archived Files)", "0.25MB (Housekeeping)" and "1.75MB Total".
     */
    private void genTotalsRow(TotalsHolder holder, StringBuffer buffer) {
        buffer.append("<tr class='tableRow'>");
        String formattedSize = mbFormatter.format(holder.archives) + "MB (Archived Files)" + "<br/>" +
                mbFormatter.format(holder.housekeeping) + "MB (Housekeeping)" + "<br/>" + "<b>" +
                mbFormatter.format(holder.archives + holder.housekeeping) + "MB Total</b>";

        buffer.append("<td/><td><b>Total</b></td>");
        buffer.append("<td colspan=5>" + formattedSize + "</td>");
        if (facStatus) {
            buffer.append("<td/><td/><td/>");
        }
        buffer.append("</tr>");
    }

    /**
     * Writes one archive row. The cells are: delete and history icons, name with any earlier
     * remote name, size, created time, source with a post-crash marker, comment, and a keep
     * toggle. The row also adds the archive's sizes to the totals holder.
     */
    private void genArchiveRow(Archive archive, int n, StringBuffer buffer, TotalsHolder holder) {
        if (n % 2 == 1) {
            buffer.append("<tr>");
        } else {
            buffer.append("<tr class='tableRow'>");
        }

        buffer.append("<td valign='middle'>");
        String fac = facStatus ? "&fac=true" : "&fac=false";
        // Delete URLs carry __date and the current mode; the confirm dialog shows delMessage
        // before the request is sent.
        String del = command + ".cfm?action=del&date=__date&file=" + getArchiveWithDate(archive.getArchive()) + fac;
        String href = "javascript:confirmAndFire(\"" + delMessage + "\", \"" + del + "\", \"" + Layout.frServe("ajax-loader.gif") + "\")';";
        buffer.append("<a href='" + href + "'><img src='" + Layout.frServe("iconDelete.gif") + "' border='0' " +
                "alt='Delete Archive' title='Delete Archive' width='17' height='17'></a>");
        buffer.append("<a href='javascript:pop(\"" + Layout.frLink("fhtml", "?mode=archiveHistory&a=" + getArchiveWithDate(archive.getArchive())) + "\");'>");
        buffer.append("<img src='" + Layout.frServe("archive-history.gif") + "' border='0' " +
                "alt='Show History' title='Show History' width='17' height='17'></a>");
        buffer.append("</td>");

        buffer.append("<td><b>");
        if (archive.getRemoteFile() != null) {
            buffer.append("Was: <b>" + archive.getRemoteFile() + "</b><br/>");
        }

        buffer.append(serveLink(archive));
        buffer.append("</b></td>");

        buffer.append("<td>");
        buffer.append(archive.getLengthMb() + "<br/><span class='requestDate'>(" + archive.getLengthBytes() + ")</span>");
        buffer.append("</td>");

        // 524288 bytes adds 0.5 MB. The cast to float happens before dividing, so small files
        // still add a fraction rather than zero.
        holder.archives += ((float) archive.getArchiveLength() / (1024f * 1024f));
        // File.length returns 0 for a properties file that does not exist, so such an archive adds
        // nothing to housekeeping.
        holder.housekeeping += ((float) new File(archive.getPropertiesFile()).length() / (1024f * 1024f));

        buffer.append("<td>");
        buffer.append(archive.getCreated().toString());
        buffer.append("</td>");

        buffer.append("<td>");
        buffer.append(archive.getSource());
        // A "recovery" custom property marks an archive rotated after a crash; only its presence
        // is checked, not its value.
        if (archive.customProperties().get("recovery") != null) {
            buffer.append("<br/><span class='warning'><b><i>");
            buffer.append("Post-Crash Rotation");
            buffer.append("</b></i></span>");
        }
        buffer.append("</td>");

        buffer.append("<td>");
        buffer.append(archive.getComment());
        buffer.append("</td>");

        buffer.append("<td>");
        // Unlike the other row links, this URL carries the real pageDate instead of __date.
        String action = "replaceAndFire(this, \"Wait...\", \"" + command + ".cfm?action=togglepurge&file=" + getArchiveWithDate(archive.getArchive()) +
                "&date=" + pageDate + fac + "\", \"" + Layout.frServe("ajax-loader.gif") + "\");return false;";
        // The label shows the action a click performs: a purgeable archive offers "Don't Keep", an
        // inhibited one offers "Keep".
        buffer.append("<a href='#' onclick='" + action + "'>" + (archive.isPurgable() ? "Don't Keep" : "Keep") + "</a>");
        buffer.append("</td>");

        if (facStatus) {
            // The connector columns open a second table row; passing the stripe class keeps both
            // rows of one archive the same colour.
            generateFaConnectColumns(archive, buffer, (n % 2 == 0) ? "tableRow" : null);
        }

        buffer.append("</tr>");
    }


    /**
     * Format for history timestamps, giving day/month-abbreviation/two-digit-year with
     * milliseconds.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("d/MMM/yy HH:mm:ss.SSS");

    /**
     * System name that this page writes into every archive history entry it adds.
     */
    public static final String SYSTEM = "UI-FArchiveStatus";

    private static final int NO_WORKER = -1;

    private static NumberFormat nf = new DecimalFormat("###,###,###,###,###");

    /**
     * The doubled backslash leaves \n in the generated JavaScript string, so the confirm dialog
     * shows line breaks.
     */
    private static final String clearMessage = "Are you sure?  The entire archival system will be cleared - not just those archives currently displayed.\\n\\n" +
            "If the FusionAnalytics Connector is active, any unprocessed archives will not be transferred to FusionAnalytics.";

    private static final String delMessage = "Are you sure? This log archive will be immediately deleted.\\n\\n" +
            "If it is scheduled to be transferred to FusionAnalytics, this will not occur.";

    /**
     * Writes the three connector cells: the lifecycle cell with the decoded mode, the status cell,
     * and the actions cell. It then closes the row and opens a continuation row with seven empty
     * cells and a three-column cell listing the archive's targets. The caller's closing </tr> ends
     * that second row.
     */
    private void generateFaConnectColumns(Archive archive, StringBuffer buffer, String cssClass) {
        IFRAMDescriptor descriptor = FRAMDescriptor.instance();
        buffer.append("<td>");

        buffer.append("<table cellpadding=0 cellspacing='1px'>");
        buffer.append("<tr><td><b>Source:</b></td><td>" + archive.decodeMode() + "</td></tr>");
        buffer.append("</table>");

        buffer.append("</td>");

        buffer.append("<td>");
        // Lists every worker whose current item is this archive, with its thread name and total
        // progress, above the exception state.
        ProcessorWorker[] pw = findProcessor(archive);
        if (pw.length > 0) {
            for (int i = 0; i < pw.length; i++) {
                buffer.append("<span class='transferring'>" + pw[i].thread().getName() + " (" + pw[i].getCurrentWorkItem().getTotalProgress() + ")</span><br/>");
            }
            buffer.append("<br/>");
        }

        boolean localTE = archive.getTransferException();
        boolean framTE = checkRemoteTransferException(archive);
        // The local flag and the FRAM copy's flag give three labels: both set gives "Local &
        // FRAM", only local gives "Local", only FRAM gives "FRAM". Any of them links to the
        // history popup.
        if (localTE || framTE) {
            String teText;

            if (localTE) {
                teText = framTE ? "Transfer Exception (Local & FRAM)" : "Transfer Exception (Local)";
            } else {
                teText = "Transfer Exception (FRAM)";
            }
            buffer.append("<a class='warning' href='javascript:pop(\"" +
                    Layout.frLink("fhtml", "?mode=archiveHistory&a=" + getArchiveWithDate(archive.getArchive())) + "\");'>");
            buffer.append("<b>" + teText + "</b>");
            buffer.append("</a>");
        } else {
            buffer.append("No Exception");
        }
        buffer.append("</td>");

        buffer.append("<td>");
        buffer.append("<form>");
        // The Transfer button uses the same target check as Transfer All. It posts action=send
        // with the real pageDate and the encoded archive path.
        buffer.append("<input type='button' value='Transfer' onclick='" +
                (!FusionReactor.isEnterpriseMonitor() && descriptor.getFRAMTarget() == null &&
                        (descriptor.getTargets() == null || descriptor.getTargets().length <= 0) ?
                        "alert(\"Transfer Failed:  at least one FRAM or FusionAnalytics DataCollector target must be " +
                                "defined.\")'>" :
                        "fireWrapper(\"" + command + ".cfm?action=send&fac=true&date=" + pageDate + "&a=" + getArchiveWithDate(archive.getArchive()) +
                                "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>") + "");
        buffer.append("</form>");
        buffer.append("</td>");

        if (cssClass == null) {
            buffer.append("</tr><tr><td/><td/><td/><td/><td/><td/><td/>");
        } else {
            buffer.append("</tr><tr class='" + cssClass + "'><td/><td/><td/><td/><td/><td/><td/>");
        }

        buffer.append("<td colspan='3'><span class='requestDate'>");
        // Targets are numbered from 1, so a list of two prints "1: ..." and "2: ..." on separate
        // lines.
        if (archive.getTargets().size() == 0) {
            buffer.append("No FADC Targets");
        } else {
            for (int i = 0; i < archive.getTargets().size(); i++) {
                if (i > 0) {
                    buffer.append("<br/>");
                }
                URL target = (URL) archive.getTargets().get(i);
                buffer.append((i + 1) + ": " + URLUtils.getUrlForDisplay(target));
            }
        }
        buffer.append("</span></td>");
    }

    /**
     * Reports the FRAM-side exception flag. This applies only when the archive records a FRAM
     * properties path; an unreadable FRAM archive counts as no exception.
     */
    private boolean checkRemoteTransferException(Archive archive) {
        if (archive.getFramArchiveProperties() != null) {
            Archive framArchive = getArchiveFromFram(archive);
            return framArchive != null && framArchive.getTransferException();
        } else {
            return false;
        }
    }

    /**
     * Uses the JDK's file-name map, which looks only at the extension and returns null for unknown
     * types.
     */
    private static String getMimeType(String filename) {
        return URLConnection.getFileNameMap().getContentTypeFor(filename);
    }

    /**
     * Writes an archive's extended information page through the given FHtml. The "a" parameter is
     * decoded and looked up; if the archiver cannot find it, only a notice is written inside the
     * layout. Otherwise it writes the paths, timezone, targets and local history, plus the FRAM
     * history when the archive records a FRAM properties path.
     */
    public void archiveHistory(FHtml fhtml) {
        PageLayoutEngine layout = new PageLayoutEngine();
        String headerText = "FusionReactor &nbsp;|&nbsp; Archive Extended Information";
        layout.setHeaderText(headerText);
        fhtml.write(layout.startLayout());

        Archive archive = null;
        try {
            archive = Archiver.instance().getArchive((URLDecoder.decode((String) fhtml.getParameters().get("a"), "UTF-8")));
        } catch (ArchiveException e) {
            e.printStackTrace();
            fhtml.write("Could not retrieve this archive - it may have been deleted already.");
            fhtml.write(layout.endLayout());
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        fhtml.write("<table cellpadding=0 cellspacing='1px' width='100%'>");
        fhtml.write("<tr><td width='30%' valign=top><b>Archive Filename:</b></td><td><tt>" + archive.getArchive().getPath() + "</tt></td></tr>");
        fhtml.write("<tr><td valign=top><b>Original File:</b></td><td><tt>" + archive.getSourceFile() + "</tt></td></tr>");
        fhtml.write("<tr><td valign=top><b>Timezone:</b></td><td><tt>" + archive.getTimezone() + "</tt></td></tr>");

        fhtml.write("<tr><td valign=top><b>FusionAnalytics Targets:</b></td><td>");

        // A null or empty target list both print "None".
        if (archive.getTargets() == null || archive.getTargets().size() == 0) {
            fhtml.write("None");
        } else {
            for (int i = 0; i < archive.getTargets().size(); i++) {
                URL target = (URL) archive.getTargets().get(i);
                fhtml.write("&bull; <tt>" + URLUtils.getUrlForDisplay(target) + "</tt><br/>");
            }
        }

        fhtml.write("</td>");

        fhtml.write("</table><br/><br/>");

        fhtml.write("<div class='formSection'>Local History</div><br/>");

        genHistoryTable(fhtml, archive);

        // If the FRAM properties is not null then this archive is the local
        // FRAM archive and so we should put up the FRAM history table.

        if (archive.getFramArchiveProperties() != null) {
            fhtml.write("<br/><div class='formSection'>FRAM History</div><br/>");
            Archive framArchive = getArchiveFromFram(archive);
            if (framArchive != null) {
                genHistoryTable(fhtml, framArchive);
            } else {
                fhtml.write("<i>FRAM history is not available.</i><br/>");
            }
        }

        fhtml.write(layout.endLayout());
    }

    /**
     * Derives the FRAM archive's name by cutting the properties path at its last ".__PROPS":
     * "day1/app.zip.__PROPS" gives "day1/app.zip". The path must contain that suffix, since
     * lastIndexOf returning -1 makes substring throw. The uncached lookup re-reads current FRAM
     * state; a lookup failure returns null.
     */
    private Archive getArchiveFromFram(Archive archive) {
        String framArchiveFile = archive.getFramArchiveProperties().substring(0,
                archive.getFramArchiveProperties().lastIndexOf(".__PROPS"));
        Archive framArchive = null;
        try {
            framArchive = Archiver.instance().getArchiveNoCache(framArchiveFile);
        } catch (ArchiveException e) {
            e.printStackTrace();
        }
        return framArchive;
    }

    /**
     * Writes one history table. Each entry's value is split on "_,_" and needs at least three
     * fields: "A_,_B_,_C" gives system A, subsystem B and message C. Fewer fields make the array
     * access throw. Rows alternate stripes starting unstriped, in the map's iteration order, and
     * the message colour comes from getColour.
     */
    private void genHistoryTable(FHtml fhtml, Archive archive) {
        fhtml.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");
        fhtml.write("<tr class='tableHeader'>" + "<td width='15%'>Date</td>" + "<td width='10%'>Source System</td>"
                + "<td width='10%'>Subsystem</td>" + "<td>Message</td>" + "</tr>");

        if (archive.getHistoryEntries().size() == 0) {
            fhtml.write("<tr><td colspan=4><i>No history entries available.</i></td></tr>");
        } else {
            boolean flip = false;

            for (Iterator entries = archive.getHistoryEntries().entrySet().iterator(); entries.hasNext();) {
                Map.Entry entry = (Map.Entry) entries.next();
                Date dts = (Date) entry.getKey();

                String[] messages = ((String) entry.getValue()).split("_,_");
                String sysname = messages[0];
                String subsystem = messages[1];
                String message = messages[2];
                String colour = getColour(message);

                fhtml.write("<tr " + (flip ? "class='tableRow'" : "") + "><td>" + sdf.format(dts) + "</td><td>" + sysname + "</td><td>" + subsystem +
                        "</td><td><font " + colour + ">" + message + "</font></td></tr>");
                flip = !flip;
            }
        }

        fhtml.write("</table>");
    }

    /**
     * Case-sensitive substrings that make a history message red.
     */
    private static final String[] ERR_STRINGS = {"EXCEPTION", "WARNING", "FAILURE"};

    /**
     * Case-sensitive substring that makes a history message green.
     */
    private static final String[] OK_STRINGS = {"SUCCESS"};

    /**
     * Error words are checked first, so a message containing both "FAILURE" and "SUCCESS" is red.
     * No match returns an empty attribute, leaving the font tag uncoloured.
     */
    private static final String getColour(String message) {
        for (int i = 0; i < ERR_STRINGS.length; i++) {
            if (message.indexOf(ERR_STRINGS[i]) > -1) {
                return "color='red'";
            }
        }
        for (int i = 0; i < OK_STRINGS.length; i++) {
            if (message.indexOf(OK_STRINGS[i]) > -1) {
                return "color='green'";
            }
        }

        return "";
    }

    /**
     * Collects the workers whose current work item refers to an archive equal to the given one.
     * Idle workers and items without an archive are skipped. A null worker array gives an empty
     * array, so callers can always test length.
     */
    private ProcessorWorker[] findProcessor(Archive archive) {
        Vector ret = new Vector();

        ProcessorWorker[] workers = Processor.instance().getWorkers();
        if (workers != null) {
            for (int i = 0; i < workers.length; i++) {
                ProcessorQueueEntry pqe = workers[ i].getCurrentWorkItem();
                if (pqe != null && pqe.getArchive() != null && pqe.getArchive().equals(archive)) {
                    ret.add(workers[ i]);
                }
            }
            return (ProcessorWorker[]) ret.toArray(new ProcessorWorker[ret.size()]);
        } else {
            return new ProcessorWorker[0];
        }
    }

    /**
     * Writes the worker table. When transfers are disabled it shows a single notice row. Otherwise
     * each worker gets a row with its thread name, Busy or Idle, its current item (an archive
     * name, a disposal count, or None) and, for busy workers, per-target progress as a percentage.
     */
    private String drawFacWorkers(StringBuffer buffer) {
        buffer.append("<div class='formSection'>FusionAnalytics Connector Worker Status</div>");

        buffer.append("<table cellspacing='0' cellpadding='3' border='0' class='tableContent' width='100%'>");

        genTableHeaderWithTD(new String[]{"FusionAnalytics Connector Worker", "Status", "Current Archive", "Targets"}, new int[]{20, 5, 20, 55},
                buffer);

        boolean flip = true;
        if (!FRAMDescriptor.instance().isTransferEnabled()) {
            buffer.append("<tr><td colspan=4><i>The FusionAnalytics Connector is disabled.</i></td></tr>");
        } else {
            ProcessorWorker[] pw = Processor.instance().getWorkers();
            if (pw != null) {
                for (int i = 0; i < pw.length; i++) {
                    ProcessorQueueEntry pqe = pw[ i].getCurrentWorkItem();
                    buffer.append("<tr " + (flip ? "class='tableRow'" : "") + ">");

                    buffer.append("<td><b>" + pw[ i].thread().getName() + "</b></td>");
                    if (pqe != null) {
                        buffer.append("<td>" + "Busy" + "</td>");
                        if (pqe.getArchive() != null) {
                            buffer.append("<td>" + pqe.getArchive().getSourceFile().getName() + "</td>");
                        } else if (pqe.getDisposals() != null) {
                            buffer.append("<td>" + "Single File Send or Offload of " + countDisposals(pw[ i].getCurrentWorkItem().getDisposals()) + " logs." + "</td>");
                        } else {
                            buffer.append("<td>" + "None" + "</td>");
                        }
                    } else {
                        // The Idle cell spans the three remaining columns, which is why the
                        // targets cell below is written only for busy workers.
                        buffer.append("<td colspan=3>" + "Idle</td>");
                    }

                    if (pqe != null) {
                        buffer.append("<td>");
                        List targets = pqe.getTargets();
                        Iterator iter = targets.iterator();
                        while (iter.hasNext()) {
                            URL url = (URL) iter.next();
                            String surl = url.toString();
                            // Progress is looked up by the target URL's string form, so it must
                            // match the key the work item uses.
                            buffer.append("(" + pw[ i].getCurrentWorkItem().getProgress(surl) + "%) " + URLUtils.getUrlForDisplay(url) + "<br/>");
                        }
                        buffer.append("</td>");
                    }
                    buffer.append("</tr>");
                }
            } else {
                buffer.append("<tr><td colspan=4><i>The FusionAnalytics connector is disabled.</i></td></tr>");
            }
        }
        buffer.append("</table>");

        return buffer.toString();
    }


    /**
     * Adds up the sizes of every list in the disposals table: lists of 3 and 4 give 7.
     */
    private int countDisposals(Hashtable disposals) {
        int t = 0;
        for (Iterator lists = disposals.values().iterator(); lists.hasNext();) {
            t += ((List) lists.next()).size();
        }
        return t;
    }

    /**
     * Writes the transfer-queue table from a peekAll snapshot. Each entry gets delete and history
     * icons, its source name, its targets and a To Head button, followed by one Clear Queue row.
     * An empty queue shows a single "Queue Empty" row. Entries are identified by the hashCode
     * printed here, which qdel and qtohead in doCommand pass to the queue.
     */
    private String drawFacQueue(StringBuffer buffer) {
        buffer.append("<br/><div class='formSection'>FusionAnalytics Connector Transfer Queue</div>");
        String clear = command + ".cfm?action=qclear" + "&date=__date&fac=" + facStatus;
        buffer.append("<table cellspacing='0' cellpadding='3' border='0' class='tableContent' width='100%'>");
        genTableHeaderWithTD(new String[]{"", "Archive", "Targets", "Actions"}, new int[]{5, 15, 70, 10}, buffer);

        PersistentQueue pq = Processor.instance().getQueue();
        Object[] queueEntries = pq.peekAll();

        boolean flip = true;
        if (queueEntries.length > 0) {
            for (int i = 0; i < queueEntries.length; i++) {
                ProcessorQueueEntry qe = (ProcessorQueueEntry) queueEntries[ i];
                buffer.append("<tr " + (flip ? "class='tableRow'" : "") + ">");

                String location = command + ".cfm?action=qdel&a=" + qe.getArchiveFileName() + "&q=" + qe.hashCode() + "&date=__date&fac=" + facStatus;
                buffer.append("<td valign='middle'>");

                buffer.append("<a href='javascript: fireWrapper(\"" + location + "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>" +
                        "<img src='" + Layout.frServe("iconDelete.gif") + "' border='0' " +
                        "alt='Delete Queue Entry' title='Delete Queue Entry' width='17' height='17'></a>");

                buffer.append("<a href='javascript:pop(\"" +
                        Layout.frLink("fhtml", "?mode=archiveHistory&a=" + qe.getArchiveFileName()) + "\");'>");

                buffer.append("<img src='" + Layout.frServe("archive-history.gif") + "' border='0' " +
                        "alt='Show History' title='Show History' width='17' height='17'></a>");

                buffer.append("</td>");

                buffer.append("<td>");
                // Entries without an archive leave the name cell empty, but their targets and
                // actions are still listed.
                if (qe.getArchive() != null) {
                    buffer.append(qe.getArchive().getSourceFile().getName());
                }
                buffer.append("</td>");

                buffer.append("<td>");
                List targets = qe.getTargets();
                Iterator iter = targets.iterator();
                while (iter.hasNext()) {
                    URL url = (URL) iter.next();
                    buffer.append(URLUtils.getUrlForDisplay(url).toString() + "<br/>");
                }
                buffer.append("</td>");

                buffer.append("<td>");
                buffer.append("<form>");
                location = command + ".cfm?action=qtohead&a=" + qe.getArchiveFileName() + "&q=" + qe.hashCode() + "&date=__date&fac=" + facStatus;
                buffer.append("<input type='button' value='To Head' onclick='fireWrapper(\"" + location +
                        "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>");

                buffer.append("</form>");
                buffer.append("</td>");
            }
            buffer.append("<tr><td/><td/><td/><td>");
            buffer.append("<input type='button' value='Clear Queue' onclick='fireWrapper(\"" + clear +
                    "\", \"" + Layout.frServe("ajax-loader.gif") + "\")'>");
            buffer.append("</td></tr>");
        } else {
            buffer.append("<tr class='tableRow'><td></td><td colspan=4><i>Queue Empty</i></td></tr>");
        }
        buffer.append("</table>");

        return buffer.toString();
    }
}
