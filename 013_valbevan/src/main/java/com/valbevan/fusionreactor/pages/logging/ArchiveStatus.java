/*
 * Builds the log archive status page as a JSON page description, in a plain archive-list view or a
 * connector view chosen by the presence of a facStatus request parameter. doCommand stores the
 * archive command link, then buildPage adds the top buttons, the footer, the rotation schedule
 * text, a date picker and table sections. While holding the Archiver instance's monitor it fills
 * the archive table for the requested day and the system size table, plus worker and
 * transfer-queue tables in the connector view. Every button and row action sends a cmd parameter
 * to the stored link, and the row helpers depend on the link and table builder fields that
 * buildPage sets first.
 */
package com.valbevan.fusionreactor.pages.logging;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.processor.ProcessorWorker;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueue;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Started immediately as a component; the configuration arrives through the mandatory reference
 * and the bind and unbind methods at the end of the class.
 */
@Component(immediate = true)
public class ArchiveStatus extends PageContributorImpl {

  /* Denominator for coverting bytes to megabytes */
  private static final float FILE_SIZE_DENOMINATOR = (1024.0F * 1024.0F);

  public static final String SYSTEM = "UI-FArchiveStatus";

  /**
   * Replaced on every buildPage call; buildLoggingArchivePage, genArchiveRow and generateTotalsRow
   * all write to the instance created there, so they only work once buildPage has set it.
   */
  private TableSectionBuilder archiveStatusTableSectionBuilder;
  /**
   * Receives at most one row, from generateSystemStatusTable.
   */
  private TableSectionBuilder archiveSystemStatusTableSectionBuilder;

  /**
   * Connector-view columns: the six shared columns, the two cells added by generateFacColumns, and
   * an unlabelled last column; each header pairs by index with FAC_LOG_STATUS_WIDTHS, so the two
   * arrays must stay the same length.
   */
  private static final String[] FAC_LOG_STATUS_HEADERS =
      {
          "Archive File",
          "Size",
          "Created",
          "Source",
          "Archive Comment",
          "Keep",
          "FusionAnalytics Connector Lifecycle",
          "FusionAnalytics Connector Status",
          " "
      };

  /**
   * Sums to 100, as every width array in this class does; a changed width needs a matching change
   * elsewhere in the same array to keep that total.
   */
  private static final double[] FAC_LOG_STATUS_WIDTHS =
      {
          15.0,
          5.0,
          8.0,
          14.0,
          10.0,
          8.0,
          15.0,
          15.0,
          10.0

      };

  /**
   * Plain-view columns; genArchiveRow adds six cells per row, and the seventh, blank-headed column
   * pairs with the last width.
   */
  private static final String[] LOG_STATUS_HEADERS =
      {
          "Archive File",
          "Size",
          "Created",
          "Source",
          "Archive Comment",
          "Keep",
          ""
      };

  private static final double[] LOG_STATUS_WIDTHS =
      {
          25.0,
          7.0,
          13.0,
          17.0,
          20.0,
          8.0,
          10.0
      };

  /**
   * One column for each of the four cells that generateFacWorkersTable adds to a busy or idle
   * worker row.
   */
  private static final String[] WORKER_STATUS_HEADERS =
      {
        "Worker",
        "Status",
        "Current Archive",
        "Targets"
      };

  private static final double[] WORKER_STATUS_WIDTHS =
     {
       20.0,
       5.0,
       20.0,
       55.0
     };

  private static final String[] TRANSFER_QUEUE_HEADERS =
     {
       "Archive",
       "Targets"
     };

  private static final double[] TRANSFER_QUEUE_WIDTHS =
    {
      30.0,
      70.0
    };

  /**
   * Pairs with the three cells of the single row built by generateSystemStatusTable.
   */
  private static final String[] SYSTEM_STATUS_HEADERS =
      {
          "Archived Files Size",
          "Housekeeping Size",
          "Total Archive Size"
      };

  private static final double[] SYSTEM_STATUS_WIDTHS =
      {
          33.0,
          33.0,
          34.0
      };

  /**
   * Read for the "loggers.new", "fac.processor.enable" and "archive.downloadable" flags while the
   * page is built.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  /**
   * Base of every cmd action on the page; reset by doCommand on each request.
   */
  private String link;

  @Override
  protected String getPageId() {
    // Also forms the base of the page command that generateScheduleString uses for its Restart
    // link.
    return "archiveStatus";
  }

  @Override
  protected String getRequiredUserLevel() {
    // Minimum level to view the page; the Rotate Now button additionally requires administrator.
    return "manager";
  }

  @Override
  public void doCommand() throws Exception {

    // Must run before buildPage, because every button and row action built there appends its cmd
    // to this value.
    link = Link.reactorCommand("archiveCommand");

    buildPage();
  }

  /**
   * The first two links open the same settings tab, showing the retention strategy name and value
   * and whether automatic purge is on; the connector view adds a third link showing whether
   * "fac.processor.enable" is set.
   */
  private void buildFooter(final PageBuilder pageBuilder, final boolean facStatus) {
    StringBuilder footer = new StringBuilder();
    footer.append("<a href='").append(Link.reactorCommand("logSettings", "&__selected=Log Archive Settings")).append("'>")
        .append("<b>").append(Archiver.instance().getRetentionStrategy().getName()).append("</b>")
        .append("</a> (").append(Archiver.instance().getRetentionStrategy().getValue()).append(") | ");

    footer.append("<a href='").append(Link.reactorCommand("logSettings", "&__selected=Log Archive Settings")).append( "'>")
        .append(Archiver.instance().isPurgeEnabled() ? "<b>Automatic Purge Enabled</b>" : "<b>Automatic Purge Disabled</b>")
        .append("</a>");

    if (facStatus) {
      footer.append(" |<a href='").append(Link.reactorCommand("analyticsSettings")).append("'>")
          .append(configuration.getBooleanValue("fac.processor.enable") ? " <b>FusionAnalytics Connector Enabled</b>" : " <b>FusionAnalytics Connector Disabled</b>")
          .append("</a>");
    }
    pageBuilder.setFooter(footer.toString());
  }

  /**
   * With "loggers.new" on, the text reports the next rotation date ("Unknown" when the scheduler
   * returns null), the rotation mode and a Rotating or Idle state, and gives a Restart link;
   * otherwise it returns a notice pointing to log settings.
   */
  private String generateScheduleString(final String command) {
    // Turning the boolean into a string and comparing it with "true" gives the same result as
    // testing the boolean directly.
    final String logEngine = String.valueOf(configuration.getBooleanValue("loggers.new"));
    if (logEngine.equalsIgnoreCase("true")) {
      // Goes to the page command, not the archive command link, so a connector-view command keeps
      // its facStatus parameter ahead of "&cmd=restart".
      String restart = command + "&cmd=restart";
      Date nrd = Scheduler.instance().getNextRotationDate();
      return new StringBuilder()
          .append("Next scheduled rotation: <b>")
          .append((nrd != null ? nrd.toString() : "Unknown"))
          .append("</b> ")
          .append("(")
          .append(Scheduler.instance().getRotationMode())
          .append(").")
          .append("<br>Rotation Status: <b>")
          .append(Scheduler.instance().taskActive() ? "Rotating" : "Idle")
          .append("</b> [<a class='useHistory' href=")
          .append(restart)
          .append(">Restart</a>]")
          .toString();
    } else {
      // Local variable that shadows the link field; the field keeps its value.
      String link = Link.reactorCommand("logSettings");
      return "Archiving and ad-hoc rotation is not available when the logging system is in traditional (non-archiving) mode.\n" + "Go to <a href=" + link + ">Log Settings</a> to enable it.";
    }
  }

  private void buildPage() {
    // Only presence is tested, so "facStatus=false" still selects the connector view.
    final boolean facStatus = (parameters.containsKey("facStatus"));

    final String command = Link.reactorCommand(getPageId()) + (facStatus ? "&facStatus=true" : "");
    final String pageDate = getPageDate();

    PageBuilder pageBuilder = facStatus ? new PageBuilder("connectorstatus", "Connector Status") : new PageBuilder("logarchive", "Log Archive");
    pageBuilder.addSetHomePageButton();
    pageBuilder.addHiddenRefreshTimer(PageBuilder.RefreshValue.Five);

    ButtonControl bc;
    // Rotate Now is added only for administrators, and it is disabled while the scheduler task is
    // active or when "loggers.new" is off.
    if (isUserSufficient(UserLevel.administrator)) {
      bc = pageBuilder.addTopButton("rotate_now", "Rotate Now", link + "&cmd=rotate", !configuration.getBooleanValue("loggers.new"));
      bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=rotate"});
      if (Scheduler.instance().taskActive()) {
        bc.setDisabled(true);
      }
      if (!configuration.getBooleanValue("loggers.new")) {
        bc.setDisabled(true);
      }
    }
    // Purge Now and Clear All are added for every user who can see the page; each asks for
    // confirmation and runs its cmd as a background command.
    bc = pageBuilder.addTopButton("purge_now", "Purge Now", link + "&cmd=purge");
    bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=purge"});
    bc.setConfirmation("Are you sure? The entire archival system will be purged - not just those archives currently displayed.\n" + "Purge will not remove any archives set to 'Keep', or those archives generated today.");
    bc = pageBuilder.addTopButton("clear_all", "Clear All Archives", link + "&cmd=clear");
    bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=clear"});
    bc.setConfirmation("Are you sure? The entire archival system will be cleared - not just those archives currently displayed.\n" + "If the FusionAnalytics Connector is active, any unprocessed archives will not be transferred to FusionAnalytics.");
    pageBuilder.addJavaScriptSource("js/functions.js");
    
    buildFooter(pageBuilder, facStatus);

    CustomSectionBuilder text = pageBuilder.addTextSection(generateScheduleString(command), " alert alert-info center");
    text.setAsUpdatable(true);
    text.addClass("noPad");

    // Seeded with today's date in yyyy-MM-dd form, whatever the date parameter asks for.
    CustomSectionBuilder csb = pageBuilder.addCustomSection("fac_status", "", "datepicker");
    Date now = new Date();
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    csb.addValue("date", format.format(now));
    csb.addValue("datepicker", "center");
    csb.setAsUpdatable(false);
    csb.addClass("noPad");

    archiveStatusTableSectionBuilder = pageBuilder.addTableSection("archive_status", "Archive Status");
    archiveStatusTableSectionBuilder.setEmptyMessage("There are no log files for the selected day");

    // A total size of -1 means sizing has never been computed; the title then reads "Last updated:
    // Never " instead of the refresh date.
    String update = "Last updated: " + (Archiver.instance().getTotalArchiveSize() == -1 ? "Never " : Archiver.instance().getSizingRefreshDate().toString());

    archiveSystemStatusTableSectionBuilder = pageBuilder.addTableSection("system_status", "Archival System Status - " + update);
    archiveSystemStatusTableSectionBuilder.setEmptyMessage("Not updated, click refresh to retrieve values");
    archiveSystemStatusTableSectionBuilder.setHeaders(SYSTEM_STATUS_HEADERS, SYSTEM_STATUS_WIDTHS);

    // Sends cmd=systemrefresh as a background command; until that produces a size, the table shows
    // its empty message.
    IControl cont = archiveSystemStatusTableSectionBuilder.addTopButton("fa_system_refresh", "Refresh", link + "&cmd=systemrefresh");
    cont.setEventFunction("backgroundCmd", new String[]{link + "&cmd=systemrefresh"});

    // Locks the Archiver singleton so the archive list, sizes and worker and queue snapshots are
    // read while other code synchronized on the same instance cannot run.
    synchronized (Archiver.instance()) {

      buildLoggingArchivePage(pageDate, facStatus);

      generateSystemStatusTable();
      if (facStatus) {
        generateFacWorkersTable(pageBuilder);
        generateFacQueueTable(pageBuilder);
      }
    }
    // Serialized only after every section is filled, so this runs last.
    setPageString(pageBuilder.toJSONString());
  }

  /**
   * An absent or unparseable date parameter falls back to today; parsing and then reformatting
   * gives the same ISO form whatever the input spelling, and buildLoggingArchivePage passes it to
   * Archiver.getAll.
   */
  private String getPageDate() {
    String dateStr = parameters.get("date");
    DateFormat df = Formatter.getIsoDateFormat();
    Date date = new Date();
    if (dateStr != null) {
      try {
        date = df.parse(dateStr);
      } catch (ParseException parseException) {
        /* Ignore */
      }
    }
    return df.format(date);
  }

  /**
   * Builds the query part of a download link; used only when "archive.downloadable" is set. If URL
   * encoding fails it returns the bare source file name instead.
   */
  private String serveLink(final Archive a) {
    try {
      String sourceFile = a.getSourceFile().getName();
      // Looked up by the source file's name through the JDK file name map; a name it does not
      // recognise gives null and falls back to application/octet-stream.
      String mt = getMimeType(sourceFile);
      if (mt == null) {
        mt = "application/octet-stream";
      }

      // fname is encoded twice because getArchiveWithDate already encodes it: "logs/a b.zip"
      // becomes "logs%2Fa+b.zip" and then "logs%252Fa%2Bb.zip".
      return Link.reactorCommand("archiveCommand", "&cmd=serve&ext=zip&mime=" + java.net.URLEncoder.encode(mt, "UTF-8") + "&fname=" + java.net.URLEncoder.encode(getArchiveWithDate(a.getArchive()), "UTF-8") + "&file=" + a
          .getSourceFile().getName());
    } catch (UnsupportedEncodingException e) {
      //Ignore
    }
    return a.getSourceFile().getName();
  }

  private static String getMimeType(final String filename) {
    FileNameMap fileNameMap = URLConnection.getFileNameMap();
    return fileNameMap.getContentTypeFor(filename);
  }

  /**
   * Lists a snapshot of the processor's persistent queue taken with peekAll; each row is keyed by
   * the entry's archive file name and offers Delete (carrying the entry's hashCode and name),
   * History and To Head actions.
   */
  private void generateFacQueueTable(final PageBuilder pageBuilder) {
    TableSectionBuilder facConnectorTransferQueue = pageBuilder.addTableSection("fac_transfer_queue", "FusionAnalytics Connector Transfer Queue");
    facConnectorTransferQueue.setHeaders(TRANSFER_QUEUE_HEADERS, TRANSFER_QUEUE_WIDTHS);
    facConnectorTransferQueue.setEmptyMessage("Transfer Queue is Empty");
    IControl bc = facConnectorTransferQueue.addTopButton("fac_queue_clear", "Clear Queue", link + "&cmd=qclear");
    bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=qclear"});
    
    RowBuilder row;
    PersistentQueue pq = Processor.instance().getQueue();
    String targets, archive;
    ButtonControl action;
    Object[] entries = pq.peekAll();
    // The table and its Clear Queue button already exist, so returning early leaves the "Transfer
    // Queue is Empty" message showing.
    if (entries == null || entries.length <= 0) {
      return;
    }
    for (final Object o : entries) {
      ProcessorQueueEntry processorQueueEntry = (ProcessorQueueEntry)o;
      row = facConnectorTransferQueue.addRow(processorQueueEntry.getArchiveFileName());
      archive = "";
      targets = "";
      if (processorQueueEntry.getArchive() != null) {
        archive = processorQueueEntry.getArchive().getSourceFile().getName();
      }
      List targetsList = processorQueueEntry.getTargets();
      // Every target must be a URL or the cast fails; each one becomes a display line ending in a
      // line break.
      for (final Object target : targetsList) {
        URL url = (URL) target;
        targets += URLUtils.getUrlForDisplay(url).toString() + "<br/>";
      }
      row.addCell(archive);
      row.addCell(targets);
      row.setRowClass("thin");
      action =
          new ButtonControl("faq_delete", "Delete", link + "&cmd=faqdelete&q=" + processorQueueEntry.hashCode() + "&id=" + processorQueueEntry.getArchiveFileName(), IControl.Icon.trash,
              "backgroundCmd");
      action.setConfirmation("Are you sure, you want to delete this archive?");
      row.addAction(action);
      action = new ButtonControl("faq_history", "History", Link.reactorCommand("archiveDetails", "&id=" + processorQueueEntry.getArchiveFileName()), IControl.Icon.log);
      row.addAction(action);
      action = new ButtonControl("faq_toHead", "To Head", link + "&cmd=qtohead&id=" + processorQueueEntry.getArchiveFileName(), IControl.Icon.arrowUp, "backgroundCmd");
      row.addAction(action);
    }
  }

  /**
   * Adds one row per processor worker, giving its name, Busy or Idle state, current archive and
   * per-target progress.
   */
  private void generateFacWorkersTable(final PageBuilder pageBuilder) {
    RowBuilder row;
    TableSectionBuilder facWorkerStatusTableSectionBuilder = pageBuilder.addTableSection("fac_worker_status", "FusionAnalytics Connector Worker Status");
    facWorkerStatusTableSectionBuilder.setHeaders(WORKER_STATUS_HEADERS, WORKER_STATUS_WIDTHS);
    facWorkerStatusTableSectionBuilder.setEmptyMessage("The FusionAnalytics Connector is disabled.");

    // When the connector is disabled, or the processor reports no workers, no rows are added and
    // the empty message shows.
    if (!configuration.getBooleanValue("fac.processor.enable")) {
      return;
    }
    ProcessorWorker[] workers = Processor.instance().getWorkers();
    if (workers == null) {
      return;
    }
    for (final ProcessorWorker worker : workers) {
      row = facWorkerStatusTableSectionBuilder.addRow();
      row.addCell(worker.getName());
      ProcessorQueueEntry currentWorkItem = worker.getCurrentWorkItem();
      row.addCell((currentWorkItem != null ? "Busy" : "Idle"));
      if (currentWorkItem == null) {
        row.addCell("");
        row.addCell("");
      } else {
        // Shows the archive's source file name; with no archive but disposals set, the disposal
        // count, e.g. two lists of 2 and 1 logs give "Single File Send or Offload of 3 logs.";
        // otherwise "None".
        row.addCell(currentWorkItem.getArchive() != null
            ? currentWorkItem.getArchive().getSourceFile().getName()
            : (currentWorkItem.getDisposals() != null
            ? "Single File Send or Offload of " + countDisposals(worker.getCurrentWorkItem().getDisposals()) + " logs."
            : "None"));
        String targets = "";
        for (final Object workerTarget : currentWorkItem.getTargets()) {
          // Progress is looked up with the target's string form and shown before its display URL,
          // e.g. "(40%) " followed by the URL.
          targets += "(" + worker.getCurrentWorkItem().getProgress(workerTarget.toString()) + "%) " + URLUtils.getUrlForDisplay((URL) workerTarget) + "<br/>";
        }
        row.addCell(targets);
        // Only busy rows get the thin row class; idle rows keep the default.
        row.setRowClass("thin");
      }
    }
  }

  /**
   * Sums the sizes of the table's values, each of which must be a List; an empty table gives 0.
   */
  private int countDisposals(final Hashtable disposals) {
    int count = 0;
    for (Object o : disposals.values()) {
      count += ((List) o).size();
    }
    return count;
  }

  /**
   * Fetches the archives for the page date, sorts them newest first, picks the plain or connector
   * column set, adds one row per archive and then the totals footer.
   */
  private void buildLoggingArchivePage(final String pageDate, final boolean facStatus) {
    final List archives;
    try {
      archives = Archiver.instance().getAll(pageDate);
    } catch (ArchiveException ae) {
      // On a lookup failure the page becomes an exception response and no headers or rows are
      // added.
      setPageString(ResponsePage.exceptionResponse(ae).toJSONString());
      return;
    }
    // Compares o2 with o1, so later creation times sort first.
    Collections.sort(archives, new Comparator<Archive>() {
      @Override
      public int compare(final Archive o1, final Archive o2) {
        return o2.getCreated().compareTo(o1.getCreated());
      }
    });
    String[] headers = LOG_STATUS_HEADERS;
    double[] widths = LOG_STATUS_WIDTHS;
    if (facStatus) {
      headers = FAC_LOG_STATUS_HEADERS;
      widths = FAC_LOG_STATUS_WIDTHS;
      IControl bc = archiveStatusTableSectionBuilder.addTopButton("fa_transfer_all", "Transfer All", link + "&cmd=transferAll");
      // The registered link has no date, but the background call adds the date from getPageDate,
      // which equals pageDate for the same request.
      bc.setEventFunction("backgroundCmd", new String[]{link + "&cmd=transferAll&date=" + getPageDate()});
      bc.setConfirmation("This will transfer all archives on this page.\n" + "\nAre you sure you want to continue?");
    }
    archiveStatusTableSectionBuilder.setHeaders(headers, widths);

    // Shared by every genArchiveRow call in the loop below and read once by generateTotalsRow.
    TotalsHolder holder = new TotalsHolder();
    for (final Object archive : archives) {
      genArchiveRow((Archive) archive, holder, facStatus);
    }
    generateTotalsRow(holder);
  }

  /**
   * Adds nothing while the total size is -1, leaving the "click refresh" empty message showing.
   */
  private void generateSystemStatusTable() {
    final boolean noData = Archiver.instance().getTotalArchiveSize() == -1;
    if (noData) {
      return;
    }

    final long totalSize = Archiver.instance().getTotalArchiveSize();
    final long houseKeeping = Archiver.instance().getHousekeepingArchiveSize();
    // Each cell shows megabytes, with the exact byte count as its extra value.
    final long overallTotal = totalSize + houseKeeping;

    RowBuilder row = archiveSystemStatusTableSectionBuilder.addRow();
    Cell cell = row.addCell(Formatter.formatMB(totalSize));
    cell.addExtra(Formatter.formatBytes(totalSize));
    cell = row.addCell(Formatter.formatMB(houseKeeping));
    cell.addExtra(Formatter.formatBytes(houseKeeping));
    cell = row.addCell(Formatter.formatMB(overallTotal));
    cell.addExtra(Formatter.formatBytes(overallTotal));
    row.setRowClass("thin");
  }

  /**
   * Built on its own RowBuilder and set as the table footer, not as a data row; e.g. 1.5 MB of
   * archives and 0.25 MB of housekeeping give a total of 1.75 in the MB formatter's format.
   */
  private void generateTotalsRow(final TotalsHolder holder) {
    RowBuilder r = new RowBuilder();
    r.addCell("Total", holder.archiveCount + " Archives");
    String archived = Formatter.getMbFormatter().format(holder.archives) + "MB (Archived Files)";
    String houseKeeping = Formatter.getMbFormatter().format(holder.housekeeping) + "MB (Housekeeping)";
    String total = Formatter.getMbFormatter().format(holder.archives + holder.housekeeping) + "MB Total";

    r.addCell(total, new String[]{houseKeeping + "<br/>" + archived});
    archiveStatusTableSectionBuilder.setTableFooter(r.getRow());
  }

  /**
   * Counts the archive, adds its sizes to the totals, and adds a row keyed by its encoded,
   * date-qualified path, which also serves as the id for the Transfer, Details and Delete actions.
   */
  private void genArchiveRow(final Archive archive, final TotalsHolder holder, final boolean facStatus) {
    holder.archiveCount++;
    Cell source = new Cell(archive.getSource());
    String id = getArchiveWithDate(archive.getArchive());
    RowBuilder row = archiveStatusTableSectionBuilder.addRow(id);
    // Any non-null "recovery" property swaps the source cell for a bold "Post-Crash Rotation"
    // warning cell.
    if (archive.customProperties().get("recovery") != null) {
      String sourceString = "<b><i>Post-Crash Rotation</b></i>";
      source = new Cell(sourceString, "warning");
    }

    // Purgable archives are labelled "Don't Keep", others "Keep"; the link sends togglepurge with
    // the current date parameter encoded, fac=true in the connector view, and the file id, so the
    // same view reloads.
    String keep = archive.isPurgable() ? "Don't Keep" : "Keep";

    keep =
        "<a class='useHistory' href='" + link + (parameters.containsKey("date") ? ("&date=" + encodeParameter(parameters.get("date"))) : "") + "&cmd=togglepurge" + (facStatus ? "&fac=true" : "") + "&file=" + getArchiveWithDate(archive
            .getArchive()) + "'>" + keep + "</a>";

    // Converted to megabytes, e.g. 3,145,728 bytes add 3.0; a missing properties file has length 0
    // and adds nothing to housekeeping.
    holder.archives += (archive.getArchiveLength() / FILE_SIZE_DENOMINATOR);
    holder.housekeeping += (new File(archive.getPropertiesFile()).length() / FILE_SIZE_DENOMINATOR);

    // Starts with a "Was:" line when a remote file name is set, then gives either a download link
    // or the plain name, depending on "archive.downloadable".
    String filename = "";
    if (archive.getRemoteFile() != null) {
      filename += "Was: " + archive.getRemoteFile() + "<br/>";
    }
    if (configuration.getBooleanValue("archive.downloadable")) {
      filename += "<a href='reactor.htm" + serveLink(archive) + "'>" + archive.getSourceFile().getName() + "</a>";
    } else {
      filename += archive.getSourceFile().getName();
    }
    row.addCell(filename);
    row.addCell(archive.getLengthMb(), archive.getLengthBytes());
    row.addCell(Formatter.formatDate(archive.getCreated()), Formatter.formatTime(archive.getCreated()));
    row.addCell(source);
    row.addCell(archive.getComment());
    row.addCell(keep);
    ButtonControl action;
    // The connector view adds the two lifecycle and status cells and a Transfer action; both views
    // send cmd=fadelete for Delete.
    if (facStatus) {
      generateFacColumns(archive, row);
      action = new ButtonControl("fa_transfer", "Transfer", link + "&cmd=fatransfer&id=" + id, IControl.Icon.fork, "backgroundCmd");
      action.setShowLabel(false);
      row.addAction(action);

      action = new ButtonControl("fa_details", "Details", Link.reactorCommand("archiveDetails", "&id=" + id), IControl.Icon.log);
      action.setShowLabel(false);
      row.addAction(action);

      action = new ButtonControl("fa_delete", "Delete", link + "&cmd=fadelete&id=" + id, IControl.Icon.remove, "backgroundCmd");
      action.setShowLabel(false);
      row.addAction(action);
    }
    else {
      action = new ButtonControl("log_details", "Details", Link.reactorCommand("archiveDetails", "&id=" + id), IControl.Icon.log);
      action.setShowLabel(false);
      row.addAction(action);

      action = new ButtonControl("log_delete", "Delete", link + "&cmd=fadelete&id=" + id, IControl.Icon.remove, "backgroundCmd");
      action.setShowLabel(false);
      row.addAction(action);

    }
  }

  /**
   * The lifecycle cell starts with the decoded mode; if workers are handling this archive, each
   * worker's thread name and total progress are appended and the cell is marked transferring. The
   * targets go into the same cell as its extra value.
   */
  private void generateFacColumns(final Archive archive, final RowBuilder r) {
    ProcessorWorker[] pw = findProcessor(archive);
    Cell lifeCycle = new Cell("<b>Source:</b>" + archive.decodeMode());
    Cell exception = new Cell("No Exception");
    if (pw.length > 0) {
      String cycleString = lifeCycle.getValue();
      for (final ProcessorWorker worker : pw) {
        cycleString += worker.thread().getName() + " (" + worker.getCurrentWorkItem().getTotalProgress() + ")<br/>";
      }
      cycleString += "<br/>";
      lifeCycle = new Cell(cycleString);
      lifeCycle.setClassName("transferring");
    }
    boolean localTE = archive.getTransferException();
    boolean framTE = checkRemoteTransferException(archive);

    if (localTE || framTE) {
      // Both flags give "Local & FRAM", only the local one gives "Local", only the remote one
      // gives "FRAM"; the text opens the archive details in a 600 by 1000 popup.
      String teText = localTE ? (framTE ? "Transfer Exception (Local & FRAM)" : "Transfer Exception (Local)") : "Transfer Exception (FRAM)";
      String exceptionString = "<a href='javascript:pop(\"" + Link.reactorCommand("archiveDetails", "&toc=false&id=" + getArchiveWithDate(archive.getArchive())) + "\",600,1000);'>";
      exceptionString += "<b>" + teText + "</b>";
      exceptionString += "</a>";
      exception = new Cell(exceptionString, "warning");
    }
    String targets = "";
    // Targets are numbered from 1, e.g. two targets give "1: …<br/>2: …"; an empty list shows "No
    // FADC Targets".
    if (archive.getTargets().size() == 0) {
      targets += "No FADC Targets";
    }
    else {
      for (int i = 0; i < archive.getTargets().size(); i++) {
        if (i > 0) {
          targets += "<br/>";
        }
        URL target = (URL) archive.getTargets().get(i);
        targets += (i + 1) + ": " + URLUtils.getUrlForDisplay(target);
      }
    }
    lifeCycle.addExtra(targets);

    r.addCell(lifeCycle);
    r.addCell(exception);

  }

  /**
   * String.valueOf turns null into "null" before UTF-8 URL encoding; an encoding failure gives an
   * empty string.
   */
  private static String encodeParameter(final Object value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  /**
   * Joins the parent directory name and file name with a forward slash and URL-encodes the result,
   * e.g. ".../day1/a.zip" gives "day1%2Fa.zip"; the file must have a parent, and an encoding
   * failure gives null.
   */
  private String getArchiveWithDate(final File archive) {
    try {
      String path = new File(archive.getParentFile().getName(), archive.getName()).toString();
      String newpath = path.replace('\\', '/');
      return (URLEncoder.encode(newpath, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Drops the path from its last ".__PROPS" onward, e.g. "/p/x.zip.__PROPS" gives "/p/x.zip", and
   * loads that archive without the cache; a load failure prints the stack trace and gives null.
   * The path must contain the suffix, otherwise substring throws.
   */
  private Archive getArchiveFromFram(final Archive archive) {
    String framArchiveFile = archive.getFramArchiveProperties().substring(0, archive.getFramArchiveProperties().lastIndexOf(".__PROPS"));
    Archive framArchive = null;
    try {
      framArchive = Archiver.instance().getArchiveNoCache(framArchiveFile);
    } catch (ArchiveException e) {
      e.printStackTrace();
    }
    return framArchive;
  }

  /**
   * True only when the properties path is set, the archive it names loads, and that archive has
   * its transfer exception flag set.
   */
  private boolean checkRemoteTransferException(final Archive archive) {
    if (archive.getFramArchiveProperties() != null) {
      Archive framArchive = getArchiveFromFram(archive);
      if (framArchive != null && framArchive.getTransferException()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects every worker whose current work item holds an archive equal to the given one; no
   * workers, or no match, gives an empty array, never null.
   */
  private ProcessorWorker[] findProcessor(final Archive archive) {
    ProcessorQueueEntry pqe;
    Vector<ProcessorWorker> ret = new Vector<>();
    ProcessorWorker workers[] = Processor.instance().getWorkers();
    if (workers == null) {
      return new ProcessorWorker[0];
    }
    for (final ProcessorWorker worker : workers) {
      pqe = worker.getCurrentWorkItem();
      if (pqe != null) {
        if (pqe.getArchive() != null && pqe.getArchive().equals(archive)) {
          ret.add(worker);
        }
      }
    }
    return ret.toArray(new ProcessorWorker[ret.size()]);
  }

  /**
   * Running per-page totals: archive and housekeeping sizes in megabytes, plus the number of rows
   * added.
   */
  private static class TotalsHolder {
    float archives = 0;
    float housekeeping = 0;
    int archiveCount = 0;
  }

  /**
   * Same parent-and-name path as getArchiveWithDate, but not URL-encoded and public, so it can be
   * used outside this page.
   */
  public static String getArchiveWithDatePlain(final File archive) {
    String path = new File(archive.getParentFile().getName(), archive.getName()).toString();
    String newpath = path.replace('\\', '/');
    return (newpath);
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Clears the field only if it still holds the service being unbound, so a late unbind of an old
   * service cannot remove a newer binding.
   */
  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }
}
