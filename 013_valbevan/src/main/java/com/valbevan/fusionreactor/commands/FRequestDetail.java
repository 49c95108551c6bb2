/*
 * Renders the HTML detail page for one monitored request, chosen by the "id" parameter, after
 * requiring at least the Observer role. doCommand looks the request up in order: the live request
 * map, the finished-request history, the longest-requests array, and finally
 * PageMetrics.jdbcFindRequest. If none of these finds it, a "no longer available" notice is
 * written. Otherwise, while holding the request's lock, it writes a summary row, a strip of tabs
 * (built-in ones plus one per plugin decoration from getDecorations) and the body of the selected
 * section. The private helpers outputMap, doStreamData, outputJDBCConfig, outputHeader and cell
 * return or write HTML fragments for those sections, and jsEscape prepares values that go inside
 * generated JavaScript string literals. An "exempt=true" request instead clears the live request's
 * crash-protection tracking flags and redirects to backUrl without rendering anything.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.FRUtils;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCMetricHolder;
import com.valbevan.fusionreactor.core.JDBCPageMetrics;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.crashprotection.CrashProtection;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.marker.UserTraceMarker;
import com.valbevan.fusionreactor.plugin.HeaderString;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.IDecorationDescriptor;
import com.valbevan.fusionreactor.plugin.caps.PayloadList;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.servlet.caps.IRequestDecorator;
import com.valbevan.fusionreactor.trackedstream.StreamData;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the details of a single request in FusionReactor.
 * 
 */
public class FRequestDetail extends AbstractCommand
{

  /**
   * Shared formatter used by doStreamData for byte counts, rates and millisecond offsets. It
   * groups digits in thousands and keeps at most two decimals, so 1234567 prints as "1,234,567"
   * and 12.345 prints as "12.35".
   */
  private static NumberFormat formatter = new DecimalFormat("###,###,###.##"); //$NON-NLS-1$

  /**
   * Appended by doStreamData to "Time To Last Byte" while the request has not finished, and shown
   * alone for "Stream Closed" when no close time is recorded (-1).
   */
  private static String dataIncompleteWarning = "<i>[Note: Data is still streaming]</i>"; //$NON-NLS-1$
  /**
   * Shown by doStreamData when the first-byte or last-byte timestamp is still -1.
   */
  private static String noDataYetWarning = "<i>[No data has been streamed]</i>"; //$NON-NLS-1$
  /**
   * Shown by doStreamData as the only stream row when the request has no StreamData object.
   */
  private static String noDataWarning = "<i>[No stream data available]</i>"; //$NON-NLS-1$
  /**
   * Shown by doStreamData when the stream's open timestamp is -1.
   */
  private static String streamNotOpenYetWarning = "<i>[Stream not yet open]</i>"; //$NON-NLS-1$

  /**
   * {@inheritDoc}
   */
  public void doCommand(Object[] args) throws InsufficientPrivilegeException
  {
    // The role check runs before any parameter is read, so a user below Observer gets the
    // exception and no output is written.
    this.assertRoleAtLeast(Role.Observer, "Request Details");
    String id = (String) this.parameters.get("id");
    final String section = (String) this.parameters.get("section");
    // The exemption path runs only for an "exempt" value equal to "true" ignoring case. A missing
    // value or any other value renders the page normally.
    final boolean doExemption = this.parameters.get("exempt") != null && ((String) this.parameters.get("exempt")).equalsIgnoreCase("true");
    FusionRequest fr = null;
    // The lookup and the exemption handling run while holding the request map's monitor. The
    // request found here therefore cannot be removed from the map, by code that also synchronizes
    // on it, before its flags are cleared.
    synchronized (FusionReactor.requestMap)
    {
      // A null id skips the live-map lookup, leaving the request null.
      fr = (id != null ? (FusionRequest) FusionReactor.requestMap.get(id) : null);
      if (doExemption)
      {
        if (fr != null)
        {
          // Clearing every crash-protection tracking flag takes effect on the still-running
          // request. The page then redirects straight back, so no detail view is rendered for an
          // exemption.
          fr.getCrashProtectionTrackingFlags().allFalse();
          String backUrl = (String) this.parameters.get("backUrl");
          // backUrl sits inside a double-quoted JavaScript string, so it goes through jsEscape. A
          // null backUrl becomes the literal text "null".
          this.write("<script type='text/javascript'>document.location=\"" + jsEscape(backUrl) + "\"</script>");
          return;
        }
        else
        {
          // Here the id is not in the live map, so the request is treated as completed. The user
          // sees an alert and is then sent back to backUrl.
          String backUrl = (String) this.parameters.get("backUrl");
          this
              .write("<script type='text/javascript'>alert('This tracked status of this request can no longer be changed because it has "
                     + "already completed.'); document.location=\""
                     + jsEscape(backUrl)
                     + "\"</script>");
          return;
        }
      }
    }
    // The first fallback scans the finished-request history in list order under that list's own
    // lock. The first entry with an equal request id wins.
    if (fr == null)
    {
      synchronized (FusionReactor.finishedRequests)
      {
        for (int i = 0; i < FusionReactor.finishedRequests.size(); i++)
        {
          if (id.equals(FusionReactor.finishedRequests.get(i).getRequestId()))
          {
            fr = FusionReactor.finishedRequests.get(i);
            break;
          }
        }
      }
    }
    // The second fallback searches the longest-requests array kept by PageMetrics, under its
    // mutex.
    if (fr == null)
    {
      // Could be one of the longest requests, check that
      synchronized (PageMetrics.highestPageCountsMutex)
      {
        // The number of slots checked comes from "metrics.longest_queue_size", falling back to
        // ConfigurationDefaults.Q_METRICS_QUEUESIZE. Slots are scanned from the highest index
        // down, and the first match ends the scan.
        int metricsQ = FusionReactor.configuration.getIntValue("metrics.longest_queue_size", ConfigurationDefaults.Q_METRICS_QUEUESIZE);
        for (int i = metricsQ - 1; i >= 0; i--)
        {
          // Slots that have never been filled are null and are skipped.
          if (PageMetrics.highestPageCounts[i] != null) //May be unset
            if (id.equals(PageMetrics.highestPageCounts[i].getRequestId()))
            {
              fr = PageMetrics.highestPageCounts[i];
              break;
            }
        }
      }
    }
    // The last fallback parses the id as an int. Integer.parseInt throws NumberFormatException for
    // a non-numeric id, and that exception propagates out of doCommand.
    if (fr == null)
    {
      // Could still be in memory, so try that too
      fr = PageMetrics.jdbcFindRequest(Integer.parseInt(id));

    }
    // Every lookup failed, so only a notice page is written, with a link to the Request Settings
    // page where the history size is configured.
    if (fr == null)
    {
      PageLayoutEngine layout = new PageLayoutEngine();
      layout.setHeaderText("Requests &nbsp;|&nbsp; Request Detail");
      layout.setBackUrl((String) this.parameters.get("backUrl"));
      this
          .write(layout.startLayout()
                 + "The request you selected is no longer available. "
                 + "This is most likely because it has been removed from the Request History in order to make room for newer requests. "
                 + "If you want requests to be available for a longer time then you can change the History Size on the <a href='"
                 + Layout.frHtml("requestSettings") + "'>Request Settings</a> page." + layout.endLayout());
    }
    else
    // We've got a request
    {
      // Decorations are fetched before taking the request's lock. The tab strip and the decoration
      // section below both use this same array.
      IDecorationDescriptor[] allDecorations = getDecorations(fr);

      // All rendering below holds the request's monitor. Values read from the request stay
      // consistent with each other with respect to other code that also synchronizes on it.
      synchronized (fr)
      {
        JDBCPageMetrics jdbcMetrics = fr.getJdbcPageMetrics();
        HttpServletRequest thisRequest = fr.getServletRequest();
        HttpServletResponse thisResponse = fr.getServletResponse();
        // The manual-refresh link calls refresh(), which re-invokes clickTab with the current
        // section, defaulting to "main". A refresh therefore keeps the user on the same tab. The
        // section value is jsEscaped because it is embedded in a single-quoted JS string.
        String refreshFunction = "<script language='javascript'>function refresh(){";
        if (section != null)
        {
          refreshFunction += "clickTab('" + jsEscape(section) + "')";
        }
        else
        {
          refreshFunction += "clickTab('main')";
        }
        refreshFunction += "}\n</script>";
        Layout.frLink("frequestdetail", "?id=" + id);
        // This layout provides the page header, the back link and the manual-refresh link.
        // endLayout at the end of the method closes it.
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setHeaderText("Requests &nbsp;|&nbsp; Request Detail");
        layout.setBackUrl((String) this.parameters.get("backUrl"));
        layout.setManualRefreshUrl("javascript:refresh();");
        // clickTab(section, extras) navigates to frequestdetail with the same id, the chosen
        // section and the original backUrl. Any extras string is appended verbatim, so
        // clickTab("jdbc","&showUTM=true") adds "&showUTM=true" to the URL.
        this
            .write(layout.startLayout() + "<script language='javascript'>" + "function clickTab(section,extras)" + "{" + "var newLocation=\""
                   + Layout.frLink("frequestdetail") + "?id=" + jsEscape(id) + "&section=\"+section" + "+\"&backUrl=\"+escape('"
                   + jsEscape((String) this.parameters.get("backUrl")) + "');" + "if(extras!=null){newLocation+=extras}" + "document.location=newLocation;"
                   + "}\n" + "</script>" + refreshFunction);
        this.write("<table width='100%' cellspacing='0' cellpadding='2' border='0' " + "class='tableContent'>");
        // Finished requests label the first columns "Finished" and "Ret.Code/IP", running ones
        // "Started" and "IP". The data row below fills the matching columns.
        if (fr.hasFinished())
        {
          this.write("<tr class='tableHeader'><td nowrap>Finished</td><td>Ret.Code/IP</td>" + "<td>ID</td><td>URL/Parameters</td>"
                     + "<td align='right'>Time(ms)</td><td align='right'>Memory(KB)</td></tr>");
        }
        else
        {
          this.write("<tr class='tableHeader'><td nowrap>Started</td><td>IP</td>" + "<td>ID</td><td>URL/Parameters</td>"
                     + "<td align='right'>Time(ms)</td><td align='right'>Memory(KB)</td></tr>");
        }
        // Layout.htmlRequestTableRow writes the single summary row for this request at row index
        // 0.
        Layout.htmlRequestTableRow(this.configuration, this, 0, fr, false, this.getUser());
        this.write("</table>");
        // Now for the tab bit
        boolean showCookies = false;
        boolean showHeaders = false;
        boolean showJDBC = false;
        boolean showUTMarkers = false;
        // At most one of these flags ends up true. An unrecognised section sets none of them, and
        // that case is later treated as a plugin decoration tab title.
        boolean showMain = false;
        // The section names are compared case-sensitively. A null section selects the main tab,
        // which is why the decoration branch below can call section.equals without a null check.
        if (section != null)
        {
          // get the section title which was specified
          if (section.equals("cookies"))
            showCookies = true;
          else if (section.equals("headers"))
            showHeaders = true;
          else if (section.equals("jdbc"))
            showJDBC = true;
          else if (section.equals("usertrace"))
            showUTMarkers = true;
          else if (section.equals("main"))
            showMain = true;
        }
        else
          showMain = true;
        // Each built-in tab is a nested table whose border and title CSS classes get the "Hi"
        // suffix when that tab is selected, for example "tabBorderHi" and "tabTitleHi". Each tab
        // link calls clickTab with the section key that the flags above test for.
        this.write("<br><table cellspacing='4' cellpadding='0 border='0'><tr><td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabBorder"
                   + (showMain ? "Hi" : "")
                   + "'><tr><td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabTitle"
                   + (showMain ? "Hi" : "")
                   + "'><tr><td>"
                   + "<a href='javascript:clickTab(\"main\")'>Main</a><br>" + "</td></tr></table>"
                   + "</td></tr></table>"
                   + "</td>"
                   + "<td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabBorder"
                   + (showHeaders ? "Hi" : "")
                   + "'><tr><td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabTitle"
                   + (showHeaders ? "Hi" : "")
                   + "'><tr><td>"
                   + "<a href='javascript:clickTab(\"headers\")'>Headers</a><br>" + "</td></tr></table>" + "</td></tr></table>" + "</td>" + "<td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabBorder" + (showCookies ? "Hi" : "")
                   + "'><tr><td>" + "<table cellspacing='0' cellpadding='1' border='0' class='tabTitle" + (showCookies ? "Hi" : "") + "'><tr><td>"
                   + "<a href='javascript:clickTab(\"cookies\")'>Cookies</a><br>" + "</td></tr></table>" + "</td></tr></table>" + "</td>" + "<td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabBorder" + (showJDBC ? "Hi" : "")
                   + "'><tr><td>" + "<table cellspacing='0' cellpadding='1' border='0' class='tabTitle" + (showJDBC ? "Hi" : "") + "'><tr><td>"
                   + "<a href='javascript:clickTab(\"jdbc\")'>JDBC</a><br>" + "</td></tr></table>" + "</td></tr></table>" + "</td>" + "<td>"
                   + "<table cellspacing='0' cellpadding='1' border='0' class='tabBorder" + (showUTMarkers ? "Hi" : "")
                   + "'><tr><td>" + "<table cellspacing='0' cellpadding='1' border='0' class='tabTitle" + (showUTMarkers ? "Hi" : "")
                   + "'><tr><td>"
                   + "<a href='javascript:clickTab(\"usertrace\")'>Markers</a><br>" + "</td></tr></table></td></tr></table>" + "</td>");

        // Each decoration adds one tab titled by getUxTabTitle. That title is also the section key
        // passed to clickTab, and the tab is highlighted only when the section equals it exactly.
        if (allDecorations != null && allDecorations.length > 0)
        {
          for (int i = 0; i < allDecorations.length; i++)
          {
            IDecorationDescriptor desc = allDecorations[i];
            boolean highlight = (section != null && section.equals(desc.getUxTabTitle()));
            this.write("<td>"
                       + "<table cellspacing='0' cellpadding='1' border='0' class='tabBorder"
                       + (highlight ? "Hi" : "")
                       + "'><tr><td>"
                       + "<table cellspacing='0' cellpadding='1' border='0' class='tabTitle"
                       + (highlight ? "Hi" : "")
                       + "'><tr><td>"
                       + "<a href='javascript:clickTab(\"" + desc.getUxTabTitle() + "\")'>" + desc.getUxTabTitle() + "</a><br>"
                       + "</td></tr></table>" + "</td></tr></table>" + "</td>");
          }
        }

        this.write("</tr></table>");
        // Opens the form block that holds the selected section's body. Layout.formBlockEnd at the
        // end of the method closes it for every branch.
        this.write(Layout.formBlockStart() + "<br>");
        if (showMain)
        {
          this
              .write("<table width='100%' cellspacing='1' cellpadding='1' border='0' class='dataTable'>"
                     + "<tr><td class='dataTableHeader' colspan='2'>Request</td></tr>"
                     + "<tr><td>Status:</td><td width='100%'>");
          // Status is "Running" until the request has finished. A finished request that was
          // aborted shows "Finished (Aborted)".
          if (fr.hasFinished())
          {
            this.write("Finished");
            if (fr.isAborted())
              this.write(" (Aborted)");
          }
          else
            this.write("Running");
          this.write("</td></tr>");
          // The pattern prints hours, minutes, seconds and milliseconds, followed by the day,
          // abbreviated month name and year. The same formatter is passed to doStreamData so every
          // time in this tab looks alike.
          DateFormat flatFormatter = new SimpleDateFormat("HH:mm:ss.S dd-MMM-yyyy");
          // The abort-action row appears only for crash-protection statuses. It shows the numeric
          // code, its short decoding and the longer request-specific decoding from
          // CrashProtection.
          int status = fr.lcGetStatus();
          if (FusionRequest.lcIsCrashProtectionStatus(status))
          {
            this.write("<tr><td>Abort Action Type:</td><td>" + status + " " + CrashProtection.decodeActionShort(status) + "<br>"
                       + CrashProtection.decodeActionLong(status, fr) + "</td></tr>");
          }
          this.write("<tr><td>Status Code:</td><td>" + Layout.resultCodeToEnglish(fr.getStatusCode()) + "</td></tr>");
          this.write("<tr><td>Request Id:</td><td>" + Layout.nullSafe(fr.getRequestIdStr()) + "</td></tr>");
          this.write("<tr><td>Date:</td><td>" + flatFormatter.format(new Date(fr.getDateMillis())) + "</td></tr>");
          this.write("<tr><td>Client Address:</td><td>" + Layout.nullSafe(fr.getClientAddress()) + "</td></tr>");
          this.write("<tr><td>Script Name:</td><td>" + Layout.htmlEscape(Layout.nullSafe(fr.getScriptName())) + "</td></tr>");
          this.write("<tr><td>Servlet Path:</td><td>" + Layout.htmlEscape(Layout.nullSafe(fr.getServletPath())) + "</td></tr>");
          this.write("<tr><td>URL:</td><td>" + Layout.htmlEscape(Layout.nullSafe(fr.getUrl())));
          // The query string is appended after a "?" only when it is non-null and non-empty, so a
          // plain URL shows no trailing "?".
          if (fr.getQueryString() != null && !fr.getQueryString().equals(""))
          {
            this.write("?" + Layout.htmlEscape(fr.getQueryString()));
          }
          this.write("</td></tr>");
          this.write("<tr><td>Content Type:</td><td>" + Layout.nullSafe(fr.getContentType()) + "</td></tr>");
          this.write("<tr><td class='dataTableHeader' colspan='2'>Execution Time</td></tr>");
          this.write("<tr><td>Execution Time:</td><td>" + Layout.addCommas(fr.getExecutionTime()) + "ms" + "</td></tr>");
          this.write("<tr><td>Started Time:</td><td>" + flatFormatter.format(new Date(fr.getStartedMillis())) + "</td></tr>");
          // Time of death is shown only for aborted requests that recorded a non-zero time.
          if (fr.isAborted() && fr.getTimeOfDeath() != 0L)
          {
            this.write("<tr><td>Time Of Death:</td><td>" + flatFormatter.format(new Date(fr.getTimeOfDeath())) + "</td></tr>");
          }
          this.write("<tr><td>Finished Time:</td><td>");
          // A finished time of 0 means none was recorded yet, so "Unknown" is shown instead of a
          // formatted epoch-zero date.
          if (fr.getFinishedMillis() != 0L)
          {
            this.write(flatFormatter.format(new Date(fr.getFinishedMillis())));
          }
          else
          {
            this.write("Unknown");
          }
          this.write("</td></tr>");
          // doStreamData returns whole table rows, including its own section header, so they slot
          // into this same data table.
          this.write(doStreamData(fr, flatFormatter));
          this.write("<tr><td class='dataTableHeader' colspan='2'>Flags</td></tr>");
          this.write("<tr><td>Is Aborted:</td><td>" + Boolean.toString(fr.isAborted()) + "</td></tr>");
          this.write("<tr><td>Stopped:</td><td>" + Boolean.toString(fr.getStopped()) + "</td></tr>");
          this.write("<tr><td>Soft Kill Active:</td><td>" + fr.getSoftKillActive() + "</td></tr>");
          this.write("<tr><td>CP Exclusion:</td><td>" + fr.isImmortal() + "</td></tr>");
          this.write("<tr><td>Compressed:</td><td>" + fr.getWasCompressed() + "</td></tr>");
          this.write("<tr><td class='dataTableHeader' colspan='2'>Memory</td></tr>");
          // Used memory is shown in bytes with thousands separators, alongside the percentage
          // reported by the request.
          this.write("<tr><td>Used Memory:</td><td>" + Layout.addCommas(Long.toString(fr.getUsedMemory())) + " bytes (" + fr.getUsedMemoryPercentage()
                     + "%)" + "</td></tr>");
          this.write("<tr><td>Max Memory:</td><td>" + Layout.addCommas(Long.toString(fr.getMaxMemory())) + " bytes" + "</td></tr>");
          this.write("<tr><td>Total Free:</td><td>" + Layout.addCommas(Long.toString(fr.getTotalFree())) + " bytes" + "</td></tr>");
          this.write("<tr><td>Allocated Memory:</td><td>" + Layout.addCommas(Long.toString(fr.getTotalMemory())) + " bytes" + "</td></tr>");
          this.write("<tr><td>Free Memory:</td><td>" + Layout.addCommas(Long.toString(fr.getFreeMemory())) + " bytes" + "</td></tr>");
          this.write("<tr><td class='dataTableHeader' colspan='2'>JDBC</td></tr>");
          jdbcMetrics.getJdbcTotalExecutionTime();
          this.write("<tr><td nowrap>Number of Queries:</td><td>" + jdbcMetrics.getJdbcQueriesRun() + "</td></tr>");
          // The average and total rows are written only when at least one query ran, so a request
          // without JDBC activity shows just "Number of Queries: 0".
          if (jdbcMetrics.getJdbcQueriesRun() > 0)
          {
            this.write("<tr><td nowrap>Average Query Time:</td><td>" + Layout.addCommas(jdbcMetrics.getJdbcAverageTotalTime() + "") + "ms"
                       + "</td></tr>");
            this.write("<tr><td nowrap>Total JDBC Execution Time:</td><td>" + Layout.addCommas(jdbcMetrics.getJdbcTotalTime() + "") + "ms"
                       + "</td></tr>");
          }
          this.write("<tr><td class='dataTableHeader' colspan='2'>Thread</td></tr>");
          // Thread CPU time is held as a string. Exactly "0" hides the row, and any other value
          // gets commas and "ms".
          if (!fr.getThreadCpuTime().equals("0"))
          {
            this.write("<tr><td>Thread CPU Time:</td><td>" + Layout.addCommas(fr.getThreadCpuTime()) + "ms" + "</td></tr>");
          }
          this.write("<tr><td>Thread Name:</td><td>" + Layout.htmlEscape(Layout.nullSafe(fr.getThreadName())) + "</td></tr>");
          this.write("</table>");
          // A note is shown when stream metrics are switched off. A missing
          // "stream_metrics.active" key counts as enabled.
          if (FusionReactor.configuration.getBooleanValue("stream_metrics.active", true) == false)
          {
            this.write("<br>Stream metrics are currently disabled. To enable them go to the " + "<a href='"
                       + Layout.frHtml("requestSettings") + "'>Request Settings</a> page.");
          }
        }
        else if (showCookies)
        {
          // Without a stored servlet request, "not available" is written and cookies stays null,
          // so no cookie table follows.
          if (thisRequest == null)
            this.write("<i>not available</i><br>");
          Cookie[] cookies = thisRequest != null ? thisRequest.getCookies() : null;
          if (cookies != null)
          {
            this.write("<table width='100%' cellspacing='1' cellpadding='3' border='0' class='dataTable'>");
            for (int i = 0; i < cookies.length; i++)
            {
              this.write("<tr><td valign='top' colspan='2' class='dataTableHeader'>" + Layout.htmlEscape(cookies[i].getName()) + "</td></tr>");
              // outputHeader returns an empty string for a null value, so unset Comment, Domain,
              // Path or Value rows are left out. MaxAge, Version and Secure are primitives and are
              // always shown.
              this.write(this.outputHeader("Comment", Layout.htmlEscape(cookies[i].getComment())));
              this.write(this.outputHeader("Domain", Layout.htmlEscape(cookies[i].getDomain())));
              this.write("<tr><td>MaxAge: </td><td>" + cookies[i].getMaxAge() + "</td></tr>");
              this.write(this.outputHeader("Path", Layout.htmlEscape(cookies[i].getPath())));
              this.write(this.outputHeader("Value", Layout.htmlEscape(cookies[i].getValue())));
              this.write("<tr><td>Version: </td><td>" + cookies[i].getVersion() + "</td></tr>");
              this.write("<tr><td>Secure: </td><td>" + cookies[i].getSecure() + "</td></tr>");
            }
            this.write("</table>");
          }
        }
        else if (showHeaders)
        {
          // Request Headers
          this
              .write("<table width='100%' cellspacing='1' cellpadding='1' border='0' class='dataTable'>"
                     + "<tr><td valign='top' colspan='2' class='dataTableHeader'>Request</td></tr>");
          // The request section is filled only when a servlet request was kept. Otherwise a single
          // "not available" row stands in for all of it.
          if (thisRequest != null)
          {
            // AuthType and RequestedSessionId go through Layout.runMethodNullProtected by method
            // name, while the other properties call the servlet API directly.
            this.write(this.outputHeader("AuthType", Layout.htmlEscape(Layout.runMethodNullProtected(thisRequest, "getAuthType"))));
            this.write(this.outputHeader("CharacterEncoding", Layout.htmlEscape(thisRequest.getCharacterEncoding())));
            // ContentLength is taken from the raw Content-Length header, so it is omitted when the
            // client sent no such header.
            this.write(this.outputHeader("ContentLength", Layout.htmlEscape(thisRequest.getHeader("Content-Length"))));
            this.write(this.outputHeader("ContextPath", Layout.htmlEscape(thisRequest.getContextPath())));
            this.write(this.outputHeader("Method", Layout.htmlEscape(thisRequest.getMethod())));
            this.write(this.outputHeader("PathInfo", Layout.htmlEscape(thisRequest.getPathInfo())));
            this.write(this.outputHeader("PathTranslated", Layout.htmlEscape(thisRequest.getPathTranslated())));
            this.write(this.outputHeader("Protocol", Layout.htmlEscape(thisRequest.getProtocol())));
            this.write(this.outputHeader("QueryString", Layout.htmlEscape(thisRequest.getQueryString())));
            this.write(this.outputHeader("RequestedSessionId", Layout.htmlEscape(Layout.runMethodNullProtected(thisRequest, "getRequestedSessionId"))));
            this.write(this.outputHeader("RequestURI", Layout.htmlEscape(thisRequest.getRequestURI())));
            this.write(this.outputHeader("Scheme", Layout.htmlEscape(thisRequest.getScheme())));
            this.write(this.outputHeader("ServletPath", Layout.htmlEscape(thisRequest.getServletPath())));
            this.write("<tr><td>isSecure: </td><td>" + thisRequest.isSecure() + "</td></tr>");
            // The locale rows, with their own sub-header, are written only when the request
            // reports a locale.
            if (thisRequest.getLocale() != null)
            {
              this.write("<tr><td valign='top' class='dataTableHeader' colspan='2'>Request: Locale</td></tr>");
              this.write("<tr><td>DisplayCountry: </td><td width='100%'>" + Layout.htmlEscape(thisRequest.getLocale().getDisplayCountry())
                         + "</td></tr>");
              this.write("<tr><td>DisplayLanguage: </td><td>" + Layout.htmlEscape(thisRequest.getLocale().getDisplayLanguage()) + "</td></tr>");
              this.write("<tr><td>DisplayName: </td><td>" + Layout.htmlEscape(thisRequest.getLocale().getDisplayName()) + "</td></tr>");
              this.write("<tr><td>DisplayVariant: </td><td>" + Layout.htmlEscape(thisRequest.getLocale().getDisplayVariant()) + "</td></tr>");
            }
            // The attributes sub-header appears only when there is at least one attribute. Values
            // go through String.valueOf, so a null attribute value prints as "null".
            Enumeration attributes = thisRequest.getAttributeNames();
            if (attributes.hasMoreElements())
            {
              this.write("<tr><td valign='top' class='dataTableHeader' colspan='2'>Request: Attributes</td></tr>");
              while (attributes.hasMoreElements())
              {
                String thisAttribute = (String) attributes.nextElement();
                this.write("<tr><td>" + Layout.htmlEscape(thisAttribute) + ": </td><td width='100%'>"
                           + Layout.htmlEscape(String.valueOf(thisRequest.getAttribute(thisAttribute))) + "</td></tr>");
              }
            }
            // The header enumeration is null-checked before use, and the sub-header is written
            // only when at least one header name exists.
            Enumeration headers = thisRequest.getHeaderNames();
            if (headers != null && headers.hasMoreElements())
            {
              this.write("<tr><td valign='top' class='dataTableHeader' colspan='2'>Request: Headers</td></tr>");
              while (headers.hasMoreElements())
              {
                String thisHeader = (String) headers.nextElement();
                this.write("<tr><td>" + Layout.htmlEscape(thisHeader) + ": </td><td width='100%'>" + Layout.htmlEscape(thisRequest.getHeader(thisHeader))
                           + "</td></tr>");
              }
            }
            // Each value of a multi-valued parameter gets its own row. A query of "a=1&a=2"
            // produces the rows "a: 1" and "a: 2".
            Enumeration parameters = thisRequest.getParameterNames();
            if (parameters.hasMoreElements())
            {
              this.write("<tr><td valign='top' class='dataTableHeader' colspan='2'>Request: Parameters</td></tr>");
              while (parameters.hasMoreElements())
              {
                String thisParam = (String) parameters.nextElement();
                String[] thisValues = thisRequest.getParameterValues(thisParam);
                for (int i = 0; i < thisValues.length; i++)
                {
                  this.write("<tr><td>" + Layout.htmlEscape(thisParam) + ": </td><td width='100%'>" + Layout.htmlEscape(thisValues[i]) + "</td></tr>");
                }
              }
            }
          }
          else
          {
            this.write("<tr><td colspan='2'><i>not available</i><br></td></tr>");
          }
          // The response part always follows in the same table, even when the request part was not
          // available.
          this.write("</td></tr>" + "<tr><td valign='top' colspan='2' class='dataTableHeader'>Response</td></tr>");
          // Any exception while reading the response replaces the remaining response rows with
          // "not available". This includes a null response, or one that is not a
          // FusionReactorServletReponseProxy and so fails the casts. Rows already written before
          // the failure stay on the page.
          try
          {
            this.write("<tr><td>BufferSize: </td><td width='100%'>" + thisResponse.getBufferSize() + "</td></tr>");
            this.write("<tr><td>CharacterEncoding: </td><td>" + Layout.htmlEscape(thisResponse.getCharacterEncoding()) + "</td></tr>");
            // A negative content length from the proxy is shown as "Not Set" rather than as the
            // number.
            this.write("<tr><td>ContentLength: </td><td>"
                       + (((FusionReactorServletReponseProxy) thisResponse).getContentLength() < 0 ? "Not Set" : ((FusionReactorServletReponseProxy) thisResponse)
                           .getContentLength()
                                                                                                                 + "")
                       + "</td></tr>");
            this.write("<tr><td>ContentType:</td><td>"
                       + Layout.htmlEscape(Layout.nullSafe(((FusionReactorServletReponseProxy) thisResponse).getContentType())) + "</td></tr>");
            this.write("<tr><td>isCommitted: </td><td>" + thisResponse.isCommitted() + "</td></tr>");
          }
          catch (Exception ex)
          {
            this.write("<tr><td colspan='2'><i>not available</i><br></td></tr>");
          }
          this.write("</table>");
        }
        else if (showUTMarkers)
        {
          // The markers tab lists every user trace marker in stored order, each with its timestamp
          // in the same pattern as the main tab.
          DateFormat flatFormatter = new SimpleDateFormat("HH:mm:ss.S dd-MMM-yyyy");
          Vector traceMarkers = fr.getUserTraceMarkers();
          // An empty marker vector shows "None" instead of a table.
          if (traceMarkers.size() > 0)
          {
            this.write("<table width='100%' cellspacing='1' cellpadding='3' border='0' class='dataTable'>");
            // Holds the previous marker's generation time. For markers at 1000 and 1250 ms, the
            // second header reads "250ms since last marker".
            long lastMarkerTime = 0;
            for (int i = 0; i < traceMarkers.size(); i++)
            {
              UserTraceMarker thisMarker = (UserTraceMarker) traceMarkers.elementAt(i);
              this.write("<tr><td valign='top' colspan='2' class='dataTableHeader'>");
              // The first marker has no predecessor, so its header shows only its index and
              // escaped name, without a time delta.
              if (i == 0)
              {
                // first marker
                this.write(i + ": " + Layout.htmlEscape(thisMarker.getName()));
              }
              else
              {
                // not first marker - need to show time since last marker
                this
                    .write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>"
                           + "<tr><td class='dataTableHeader'>"
                           + i
                           + ": "
                           + thisMarker.getName()
                           + "</td>"
                           + "<td align='right' class='dataTableHeader'>"
                           + (thisMarker.getGenerationTime() - lastMarkerTime)
                           + "ms since last marker.</td>"
                           + "</tr></table>");
              }
              this.write("</td></tr>");
              this.write("<tr><td>GenerationTime: </td><td width='100%'>"
                         + flatFormatter.format(new Date(thisMarker.getGenerationTime()))
                         + "</td></tr>");
              this.write("<tr><td>Message: </td><td>" + thisMarker.getMessage() + "</td></tr>");
              // Updated after the marker's rows are written, so the next marker's delta is
              // measured from this one.
              lastMarkerTime = thisMarker.getGenerationTime();
            }
            this.write("</table>");
          }
          else
          {
            this.write("<i>None</i><br>");
          }
        }
        else if (!showJDBC)
        {
          // Must be a decorator - find it.
          for (int i = 0; i < allDecorations.length; i++)
          {
            IDecorationDescriptor desc = allDecorations[i];
            if (section.equals(desc.getUxTabTitle()))
            {
              this.write("<div style='padding-left:20px;padding-right:20px'>");
              // The main title and description HTML are each written only when non-null. Both are
              // written as given by the descriptor.
              if (desc.getUxMainTitle() != null)
                this.write("<h3>" + desc.getUxMainTitle() + "</h3>");
              if (desc.getUxDescriptionHtml() != null)
                this.write(desc.getUxDescriptionHtml());
              this.write("</div><br/>");
              // The descriptor's payload list is rendered by outputMap as one or more nested
              // tables.
              PayloadList initialMap = desc.getDecorations();
              outputMap(initialMap);
              break;
            }
          }
        }
        else
        { //This must be a jdbc tab
          // Any non-empty showUTM parameter turns marker interleaving on. Absent or empty leaves
          // it off, matching the "Include Markers" and "Hide Markers" links below.
          String showUTMParam = (String) this.parameters.get("showUTM");
          boolean showUTM = true;
          if (showUTMParam == null || showUTMParam.equals(""))
            showUTM = false;
          boolean showSlowMode = false;
          // Store levels 2 and 3 count as slow mode on this page. In slow mode the SQL header says
          // "(Slowest First)" and trace markers are never interleaved with statements.
          if (jdbcMetrics.getStoreLevel() == 2 || jdbcMetrics.getStoreLevel() == 3)
            showSlowMode = true;
          Vector traceMarkers = fr.getUserTraceMarkers();
          int markerCount = 0;
          // fold(name) toggles an element's display between none and block through document.all,
          // and swaps its "-icon" image between the preloaded folded and unfolded pictures. The
          // stack-frame blocks below use it.
          this
              .write("<script language='javascript'>"
                     + "folded=new Image(15,11);"
                     + "folded.src='"
                     + Layout.frServe("folded.gif")
                     + "';"
                     + "unfolded=new Image(15,11);"
                     + "unfolded.src='"
                     + Layout.frServe("unfolded.gif")
                     + "';"
                     + "function fold(name)"
                     + "{"
                     + "if(eval('document.all.'+name)!=null)"
                     + "{"
                     + // Check that it's there...
                     "var current=eval('document.all.'+name+'.style.display');" + "if(current=='none')" + "{" + "eval('document.all.'+name+'.style.display=\"block\"');"
                     + "document.images[name+'-icon'].src = unfolded.src;" + "}" + "else" + "{" + "eval('document.all.'+name+'.style.display=\"none\"');"
                     + "document.images[name+'-icon'].src = folded.src;" + "}" + "}" + "}" + "</script>");

          // The include/hide markers toggle appears only outside slow mode, when the store level
          // is not 1 and the request has markers. Each link reloads the JDBC tab with or without
          // "&showUTM=true".
          if (!showSlowMode && jdbcMetrics.getStoreLevel() != 1 && traceMarkers.size() > 0)
          {
            if (showUTM)
            {
              this.write("<div align='right'><a href='javascript:clickTab(\"jdbc\")'>Hide Markers</a></div>");
            }
            else
            {
              this.write("<div align='right'><a href='javascript:clickTab(\"jdbc\",\"&showUTM=true\")'>Include Markers</a></div>");
            }
          }
          // Holding the metrics list's monitor keeps code that also synchronizes on it from
          // changing the list while the running statement is read and the list iterator below
          // walks it.
          synchronized (jdbcMetrics.getMetrics())
          {
            // The "Currently Running Statement" table appears only while a statement is in
            // progress.
            if (fr.jdbcGetRunningStatement() != null)
            {
              this.write("<table width='100%' cellspacing='1' cellpadding='3' border='0' class='dataTable'>"
                         + "<tr><td width='100%' class='dataTableHeader'>Currently Running Statement</td>"
                         + "<td class='dataTableHeader'>Status</td>"
                         + "<td class='dataTableHeader'>Data Source</td>"
                         + "<td nowrap class='dataTableHeader'>Start Time</td>"
                         + "<td nowrap class='dataTableHeader'>Total Time(ms)</td>"
                         + "</tr>");
              String stmt = fr.jdbcGetRunningStatement();
              String dsn = fr.jdbcGetRunningDatasource();
              String status = fr.jdbcGetStatus();

              long startTime = fr.jdbcGetRunningStatementStartTimeMillis();
              // Elapsed time of the running statement so far, in milliseconds, shown in the Total
              // Time column.
              long interval = System.currentTimeMillis() - startTime;
              // The English form of the interval is not shown here
              FRUtils.getIntervalAsEnglishString(interval);
              Date thisDate = new Date(startTime);
              DateFormat flatFormatter = new SimpleDateFormat("HH:mm:ss.S");
              DateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
              // "[[" and "]]" markers are removed from the running statement before escaping. In
              // the stored-statement rows, "]]" becomes a line break instead.
              this.write("<tr>" + "<td nowrap class='dataTableHilight'>"
                         + "<table width='100%' class='dataTableWrapped'><tr><td class='dataTableHilight'>"
                         + Layout.htmlEscape(stmt.replaceAll("\\[\\[", "").replaceAll("\\]\\]", "")) + "</td></tr></table>"
                         + "<td nowrap class='dataTableHilight'>" + status + "</td>" + "<td nowrap class='dataTableHilight'>");
              // The data source cell stays empty when no data source name is known.
              if (dsn != null && !dsn.equals(""))
                this.write(dsn);
              this.write("</td>"
                         + "<td nowrap class='dataTableHilight'>"
                         + flatFormatter.format(thisDate)
                         + "<br><span class='requestDate'>"
                         + dateFormatter.format(thisDate)
                         + "</span></td>"
                         + "<td align='right' class='dataTableHilight'>"
                         + interval
                         + "</td>"
                         + "</tr>");
              this.write("</table>");
              this.write("<br>");
            }
            // The stored-statement table needs at least one query run and a store level above 1.
            // At level 1 only the summary statistics further down appear.
            if (jdbcMetrics.getJdbcQueriesRun() > 0 && jdbcMetrics.getStoreLevel() > 1)
            {
              // write column names
              this
                  .write("<table width='100%' cellspacing='1' cellpadding='3' border='0' class='dataTable'>"
                         + "<tr>"
                         + "<td class='dataTableHeader'>&nbsp;</td>"
                         + "<td width='100%' class='dataTableHeader'>SQL");
              if (showSlowMode)
              {
                this.write(" (Slowest First)");
              }
              this
                  .write("</td>"
                         + "<td class='dataTableHeader'>Data Source</td>"
                         + "<td class='dataTableHeader'>Start Time</td>"
                         + "<td class='dataTableHeader'>Total Time(ms)</td>"
                         + "<td class='dataTableHeader'>DB Time(ms)</td>"
                         + "<td class='dataTableHeader'>Row Count</td>"
                         + "</tr>");
              // go over and print all rows
              String classString = "";
              // to mark every second row
              DateFormat flatFormatter = new SimpleDateFormat("HH:mm:ss.S");
              DateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
              // Statements are visited in stored order. The counter i numbers the rows from 1 and
              // drives the alternating highlight.
              ListIterator metrics = jdbcMetrics.getMetrics().listIterator();
              int i = 0;
              while (metrics.hasNext())
              {
                JDBCMetricHolder thisMetric = (JDBCMetricHolder) metrics.next();
                Date thisDate = new Date(thisMetric.getStartTime());
                // Before each statement, every not-yet-shown marker generated at or before its
                // start time is written. markerCount carries across statements, so each marker
                // appears once. With markers at 100 and 300 and statements starting at 200 and
                // 400, marker 0 precedes the first statement and marker 1 the second.
                if (!showSlowMode && showUTM && traceMarkers.size() > 0)
                {
                  // Then output all preceeding trace markers - because this is an in-order output, this should work :-)
                  UserTraceMarker thisMarker = null;
                  if (markerCount < traceMarkers.size())
                    thisMarker = (UserTraceMarker) traceMarkers.elementAt(markerCount);
                  while (thisMarker != null && thisMarker.getGenerationTime() <= thisMetric.getStartTime() && markerCount < traceMarkers.size())
                  {
                    this
                        .write("<tr><td class='dataTableMarker'></td><td class='dataTableMarker'>Marker " + markerCount + ": "
                               + thisMarker.getMessage());
                    this.write("</td><td nowrap colspan='4' valign='top' class='dataTableMarker'>"
                               + flatFormatter.format(new Date(thisMarker.getGenerationTime()))
                               + "</td></tr>");
                    markerCount++;
                    if (markerCount < traceMarkers.size())
                      thisMarker = (UserTraceMarker) traceMarkers.elementAt(markerCount);
                  }

                }
                // row background color
                classString = "";
                // Even counters, starting with the first row at i = 0, get the highlight class,
                // giving alternating row shading.
                if (i % 2 == 0)
                  classString = " class='dataTableHilight'";

                // Statements marked okay to reformat show their printable form. Others show the
                // raw statement text in a monospace cell.
                if (thisMetric.isOkToReformat())
                {
                  this
                      .write("<tr>"
                             + "<td nowrap valign='top' align='right'"
                             + classString
                             + ">"
                             + (i + 1)
                             + "</td>"
                             + "<td"
                             + classString
                             + ">"
                             + "<table width='100%' class='dataTableWrapped'><tr><td"
                             + classString
                             + ">"
                             + "" + Layout.htmlEscape(thisMetric.getPrintableStatement())
                                 .replaceAll("\\[\\[", "")
                                 .replaceAll("\\]\\]", "<br>") + "</td></tr></table>");
                }
                else
                {
                  // somehow the query string was unparseable - just print it as-is
                  this
                      .write("<tr>"
                             + "<td nowrap valign='top' align='right'"
                             + classString
                             + ">"
                             + (i + 1)
                             + "</td>"
                             + "<td"
                             + classString
                             + ">"
                             + "<table width='100%' class='dataTableWrapped'><tr><td "
                             + classString
                             + ""
                             + "style='font-family:monospace;'>"
                             + Layout.htmlEscape(thisMetric.getStatement()).replaceAll("\\[\\[", "").replaceAll("\\]\\]", "<br>")
                             + "</pre></td></tr></table>");
                }
                // Statements with more than one stack frame show the first frame as a fold link,
                // with the rest inside a hidden div named "statement" plus the row number. A
                // single frame is shown with a transparent spacer in place of the fold icon.
                Vector frames = thisMetric.getStackFrames();
                if (frames.size() > 0)
                {
                  if (frames.size() > 1)
                  {
                    // Multiple frames, so need folding icon
                    String foldName = "statement" + (i + 1);
                    this
                        .write("<table width='100%' class='dataTableWrapped' cellspacing='1' cellpadding='3' border='0'>" + "<tr>"
                               + "<td valign='top' width='15'"
                               + classString
                               + ">"
                               + "<a href='javascript:fold(\""
                               + foldName
                               + "\");'><img src='"
                               + Layout.frServe("folded.gif")
                               + "' name='"
                               + foldName
                               + "-icon' width='15' height='20' alt='fold/unfold' title='fold/unfold' border='0'><br>"
                               + "</td>"
                               + "<td" + classString + ">" + "<span class='stackTrace'>" + "<a href='javascript:fold(\"" + foldName + "\");'>"
                               + frames.elementAt(0) + "</a><br>" + "<div id='" + foldName + "' style='display:none'>" + "<a href='javascript:fold(\""
                               + foldName + "\");'>");
                    // Frames from index 1 onwards fill the hidden div, one escaped frame per line.
                    for (int j = 1; j < frames.size(); j++)
                    {
                      this.write(Layout.htmlEscape((String) frames.elementAt(j)) + "<br>");
                    }
                    this.write("</a></div></span></td></tr></table>");
                  }
                  else
                  {
                    // No folding icon required
                    this.write("<table width='100%' class='dataTableWrapped' cellspacing='1' cellpadding='3' border='0'>" + "<tr>"
                               + "<td valign='top' width='15'" + classString + ">" + "<img src='" + Layout.frServe("transparent.gif")
                               + "' width='15' height='11' border='0'><br>" + "</td>"
                               + "<td" + classString + ">" + "<span class='stackTrace'>" + Layout.htmlEscape((String) frames.elementAt(0)) + "<br>"
                               + "</div></span></td></tr></table>");
                  }
                }
                // A negative total or execution time is shown as "Incomplete", meaning that timing
                // has not been recorded.
                long qTotal = thisMetric.getTotalResultSetElapsedTime();
                long qExe = thisMetric.getExecutionElapsedTime();
                this.write("</td>" + "<td nowrap valign='top'" + classString + ">");
                // The data source cell is left empty when the statement has no name.
                if (thisMetric.getName() != null && !thisMetric.getName().equals(""))
                {
                  this.write(Layout.htmlEscape(thisMetric.getName()));
                }
                this.write("</td>"
                           + "<td nowrap valign='top'"
                           + classString
                           + ">"
                           + flatFormatter.format(thisDate)
                           + "<br><span class='requestDate'>"
                           + dateFormatter.format(thisDate)
                           + "</span>"
                           + "</td>"
                           + "<td align='right' valign='top'"
                           + classString
                           + ">"
                           + ((qTotal > -1) ? (String.valueOf(qTotal)) : "Incomplete")
                           + "</td>"
                           + "<td align='right' valign='top'" + classString + ">" + ((qExe > -1) ? (String.valueOf(qExe)) : "Incomplete") + "</td>"
                           + "<td align='right' valign='top'" + classString + ">" + thisMetric.getRowHighWatermark() + "</td>" + "</tr>");
                // The counter advances only after a full row is written, so numbering and shading
                // stay in step.
                i++;
              }
              // if there are more markers, output them now in our tidy format
              if (!showSlowMode && showUTM && traceMarkers.size() > 0)
              {
                // Markers generated after the last statement's start time have not been written
                // yet, so they are appended here in the same row format.
                while (markerCount < traceMarkers.size())
                {
                  UserTraceMarker thisMarker = (UserTraceMarker) traceMarkers.elementAt(markerCount);
                  this
                      .write("<tr><td class='dataTableMarker'></td><td class='dataTableMarker'>Marker " + markerCount + ": "
                             + thisMarker.getMessage());
                  this.write("</td><td nowrap colspan='4' valign='top' class='dataTableMarker'>"
                             + flatFormatter.format(new Date(thisMarker.getGenerationTime()))
                             + "</td></tr>");
                  markerCount++;
                  if (markerCount < traceMarkers.size())
                    thisMarker = (UserTraceMarker) traceMarkers.elementAt(markerCount);
                }
              }
              // When more queries ran than were stored, one row accounts for the rest as totals
              // minus stored totals. With 40 run and 30 stored, and total time 900 against a
              // stored 700, it reads "10 queries not stored" with 200 in the time column.
              if (jdbcMetrics.getJdbcQueriesRun() > jdbcMetrics.getNumberOfStoredMetrics())
              {
                long deltaTotalTime = jdbcMetrics.getJdbcTotalTime() - jdbcMetrics.getJdbcStoredQueryTotalTime();
                long deltaExecTime = jdbcMetrics.getJdbcTotalExecutionTime() - jdbcMetrics.getJdbcStoredQueryTotalExecTime();
                long deltaRowCount = jdbcMetrics.getJdbcTotalRowCount() - jdbcMetrics.getJdbcStoredQueryTotalRowCount();
                classString = "";
                // The row's highlight class is chosen from the parity of the stored queries' total
                // row count.
                if (jdbcMetrics.getJdbcStoredQueryTotalRowCount() % 2 == 0)
                  classString = " class='dataTableHilight'";
                long missing = jdbcMetrics.getJdbcQueriesRun() - jdbcMetrics.getNumberOfStoredMetrics();
                // A difference of one uses the singular wording; any other difference uses the
                // plural.
                if (missing == 1)
                {

                  this.write("<tr><td colspan='4' " + classString + ">" + missing
                             + " query not stored.  See below." + "</td><td "
                             + classString + " align='right'>" + deltaTotalTime
                             + "</td><td " + classString + " align='right'>"
                             + deltaExecTime + "</td><td " + classString
                             + " align='right'>" + deltaRowCount + "</td></tr>");
                }
                else
                {
                  this.write("<tr><td colspan='4' " + classString + ">" + missing
                             + " queries not stored. See below." + "</td><td "
                             + classString + " align='right'>" + deltaTotalTime
                             + "</td><td " + classString + " align='right'>"
                             + deltaExecTime + "</td><td " + classString
                             + " align='right'>" + deltaRowCount + "</td></tr>");
                }
              }
              // The totals row repeats the overall query count, time, execution time and row count
              // for all queries run, stored or not.
              if (jdbcMetrics.getJdbcQueriesRun() > 0)
              {
                this.write("<tr><td class='dataTableHeader' align='right'>" + jdbcMetrics.getJdbcQueriesRun() + "</td>"
                           + "<td class='dataTableHeader'>Totals</td>"
                           + "<td class='dataTableHeader'>&nbsp;</td>"
                           + "<td class='dataTableHeader'>&nbsp;</td>"
                           + "<td class='dataTableHeader' align='right'>" + jdbcMetrics.getJdbcTotalTime() + "</td>"
                           + "<td class='dataTableHeader' align='right'>" + jdbcMetrics.getJdbcTotalExecutionTime() + "</td>"
                           + "<td class='dataTableHeader' align='right'>"
                           + jdbcMetrics.getJdbcTotalRowCount() + "</td>" + "</tr>");
              }
              this.write("</table>");
            }
            // "None" is shown when no query ran and no result is being processed, or when the
            // metrics report themselves unset. Otherwise the statistics block follows.
            if ((jdbcMetrics.getJdbcQueriesRun() == 0 && !fr.isProcessingJdbcResult()) || jdbcMetrics.unset())
            {
              this.write("<i>None</i><br>");
            }
            else
            {
              this.write("<br><div align='center'>");
              // In mode 1, the configuration text comes after the statistics table, which then
              // also gets a "Queries Run" row. In other modes the configuration text and
              // data-source guide link come before the table.
              if (jdbcMetrics.getModeId() != 1)
              {
                this
                    .write(outputJDBCConfig(jdbcMetrics.getModeId(), jdbcMetrics.getStoreQuantity(),
                                            jdbcMetrics.getRuntimeLimit(), this.configuration.getIntValue("jdbc.store.level", 3), this.configuration.getIntValue("jdbc.store.quantity", 30),
                                            this.configuration.getIntValue("jdbc.runtime.limit", -1))
                           + "For information on naming data sources, please refer to page 14 of the <a href='"
                           + "http://docs.example/helpDocs/JDBCDriverWrapperUserGuide.pdf' target='_blank'>"
                           + "FusionReactor JDBC Driver Wrapper: User Guide</a> (pdf).<br><br>");
              }
              this.write("<table cellspacing='1' cellpadding='3' border='0' class='dataTable'>" + "<tr>"
                         + "<td class='dataTableHeader'>Statistics</td>" + "<td class='dataTableHeader'>Total</td>"
                         + "<td class='dataTableHeader'>Minimum</td>" + "<td class='dataTableHeader'>Maximum</td>"
                         + "<td class='dataTableHeader'>Average</td>" + "</tr>");
              if (jdbcMetrics.getModeId() == 1)
              {
                this.write("<tr><td>Queries Run</td><td align='right'>" + jdbcMetrics.getJdbcQueriesRun() + "</td>"
                           + "<td  colspan='3'></td>" + "</tr>");
              }
              this.write("<tr><td>Total Time</td><td align='right'>" + jdbcMetrics.getJdbcTotalTime() + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcMinTotalTime() + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcMaxTotalTime() + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcAverageTotalTime() + "</td>"
                         + "</tr>"
                         + "<tr>" + "<td>Execution Time</td>" + "<td align='right'>" + jdbcMetrics.getJdbcTotalExecutionTime() + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcMinExecutionTime() + "</td>" + "<td align='right'>"
                         + jdbcMetrics.getJdbcMaxExecutionTime() + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcAverageExecutionTime() + "</td>"
                         + "</tr>"
                         + "<tr>" + "<td>Row Count</td>" + "<td align='right'>" + jdbcMetrics.getJdbcTotalRowCount() + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcMinRowCount() + "</td>" + "<td align='right'>" + jdbcMetrics.getJdbcMaxRowCount()
                         + "</td>"
                         + "<td align='right'>" + jdbcMetrics.getJdbcAverageRowCount() + "</td>"
                         + "</tr>" + "</table>");
              if (jdbcMetrics.getModeId() == 1)
              {
                this
                    .write("<br>"
                           + outputJDBCConfig(jdbcMetrics.getModeId(), jdbcMetrics.getStoreQuantity(), jdbcMetrics.getRuntimeLimit(),
                                              this.configuration.getIntValue("jdbc.store.level", 3),
                                              this.configuration.getIntValue("jdbc.store.quantity", 30),
                                              this.configuration.getIntValue("jdbc.runtime.limit", -1)));
              }
            }
          }
        }
        // Every section branch ends here, closing the form block and the page layout opened
        // earlier.
        this.write("<br>" + Layout.formBlockEnd() + layout.endLayout());
      }
    }
  }

  /**
   * Renders a PayloadList recursively as HTML tables, one row per entry. HeaderString keys use the
   * header style, and entries with a null value span both columns. A PayloadList value is rendered
   * as a nested table inside its value cell. Any other value is written through toString as given.
   */
  private void outputMap(PayloadList map)
  {
    // A null list writes nothing, not even an empty table.
    if (map == null)
      return;
    String tStart = "<table width='100%' cellspacing='1' cellpadding='1' border='0' class='dataTable'>";
    this.write(tStart);
    Iterator iter = map.iterator();
    boolean first = true;
    while (iter.hasNext())
    {
      PayloadList.Entry entry = (PayloadList.Entry) iter.next();
      Object key = entry.getKey();
      Object value = entry.getValue();
      // The style follows the key's type, and the colspan follows whether a value exists. A
      // HeaderString with a null value becomes a full-width section header.
      String css = (key instanceof HeaderString ? "'dataTableHeader'" : "'dataTableKey'");
      String colspan = value == null ? "colspan=2" : "";
      // if we are not on the first run so far - construct a 'new table' - they are new headers
      if (key instanceof HeaderString && value == null && !first)
      {
        // A header-only entry after the first closes the current table and opens a new one. Each
        // such header after the first therefore starts its own table, separated by a line break.
        this.write("</table><br/>" + tStart);
      }

      // Spaces in the key become non-breaking spaces so the key column does not wrap.
      this.write("<tr>" + "<td valign=top " + colspan + " class=" + css + ">" + key.toString().replaceAll(" ", "&nbsp;") + "</td>");
      // Nested lists recurse, producing a table inside this row's value cell.
      if (value instanceof PayloadList)
      {
        this.write("<td valign=top width=100%>");
        outputMap((PayloadList) value);
        this.write("</td>");
      }
      else
      {
        if (value != null)
        {
          this.write("<td valign=top width=100% >");
          this.write(value.toString());
          this.write("</td>");
        }
      }
      this.write("</tr>");
      // Cleared after the first entry, so the first header never closes a table that has no rows
      // yet.
      first = false;
    }
    this.write("</table>");
  }

  /**
   * Holds the IRequestDecorator class, loaded by getDecorations on its first call that needs it
   * and reused afterwards.
   */
  private static Class iRequestDecoratorClass = null;

  /**
   * Loads the named class, turning a ClassNotFoundException into a NoClassDefFoundError.
   * @param cName class name
   * @return the Class definition
   */
  static Class classForName(String cName)
  {
    try
    {
      // Loads the class through Class.forName with the caller's class loader.
      return Class.forName(cName);
    }
    catch (ClassNotFoundException e)
    {
      // initCause keeps the original ClassNotFoundException as the cause. Because
      // NoClassDefFoundError is an Error, callers do not have to declare or catch anything.
      NoClassDefFoundError err = new NoClassDefFoundError();
      err.initCause(e);
      throw err;
    }
  }

  /**
   * Return the list of decorations for the given request. If the request has no cached decorations, they are collected from the
   * request decorator plugins.
   * @param fr the request
   * @return the decorators of the request
   */
  public static IDecorationDescriptor[] getDecorations(FusionRequest fr)
  {
    // Decorations already held by the request are returned as-is. Only an empty array triggers
    // collection from the plugins. The collected array is not stored on the request here, so each
    // later call with an empty array asks the plugins again.
    if (fr.getDecorations().length == 0)
    {
      // The assignment inside the conditional both loads the class on first use and caches it in
      // the static field. Later calls pass the cached class straight to PluginManager.getAll.
      IPlugin[] decorators = PluginManager.instance().getAll(iRequestDecoratorClass == null ? iRequestDecoratorClass = classForName("com.valbevan.fusionreactor.plugin.servlet.caps.IRequestDecorator")
                                                                                            : iRequestDecoratorClass);
      Vector decorations = new Vector();
      for (int i = 0; i < decorators.length; i++)
      {
        // Each plugin is cast to IRequestDecorator and contributes exactly one descriptor, built
        // from the request's stream track. The order follows the array from getAll.
        decorations.add(((IRequestDecorator) decorators[i]).getDecorations(fr.getStreamTrack()));
      }
      // An empty plugin array yields an empty descriptor array, which leaves the tab strip with
      // only the built-in tabs.
      return (IDecorationDescriptor[]) decorations.toArray(new IDecorationDescriptor[decorations.size()]);
    }
    else
    {
      return fr.getDecorations();
    }
  }

  /**
   * Builds the "Stream Metrics" rows for the main tab as one string. With no StreamData there is a
   * single warning row. Otherwise it adds bytes sent, data rate, first and last byte times, stream
   * open and close times, and the flush count. Each timestamp shows its offset from the request's
   * start and the absolute time in the given format.
   */
  private String doStreamData(FusionRequest fr, DateFormat flatFormatter)
  {
    StringBuffer sb = new StringBuffer(2048);
    StreamData sd = fr.getStreamData();
    sb.append("<tr><td class='dataTableHeader' colspan='2'>Stream Metrics</td></tr>");
    if (sd == null)
    {
      sb.append(cell("", noDataWarning));
    }
    else
    {
      long datum;
      // Bytes sent uses the shared grouping formatter, so a count of 1048576 prints as
      // "1,048,576".
      sb.append(cell("Bytes Sent:", formatter.format(sd.getBytesTransffered())));

      // A rate of -1 is shown as an infinity sign instead of a number.
      double bytesPerMs = sd.getBytesPerMillisecond();
      if (bytesPerMs == -1)
      {
        sb.append(cell("Data Rate:", "&#x221E; KBytes/s"));
      }
      else
      {
        datum = sd.getBytesTransffered();
        double rate;
        // The rate arrives in bytes per millisecond and is converted to megabytes per second
        // first. For 2000 bytes/ms this gives about 1.9, shown as "1 MBytes/s" because the cast to
        // long truncates.
        rate = (bytesPerMs / 1024.0) * 1000.0 / 1024.0;
        if (rate > 1.0)
        {
          sb.append(cell("Data Rate:", formatter.format((long) rate) + " MBytes/s"));
        }
        else
        {
          // Below one megabyte per second the rate is tried in kilobytes per second. For 500
          // bytes/ms this gives about 488.3, shown as "488 KBytes/s".
          rate = (bytesPerMs / 1024.0) * 1000.0;
          if (rate >= 1.0)
          {
            sb.append(cell("Data Rate:", formatter.format((long) rate) + " KBytes/s"));
          }
          else
          {
            // Below one kilobyte per second the plain byte rate is used. 0.5 bytes/ms gives "500
            // Bytes/s".
            rate = bytesPerMs * 1000.0;
            sb.append(cell("Data Rate:", formatter.format((long) rate) + " Bytes/s"));
          }
        }
      }

      // A first-byte time of -1 means nothing has been written yet.
      if (sd.getDtsFirstByte() == -1)
        sb.append(cell("Time To First Byte:", noDataYetWarning));
      else
      {
        String txt;

        // The offset is measured from the request's start time. A first byte 125 ms after the
        // start shows "+125ms" followed by the absolute time in parentheses.
        txt =
            "+" + formatter.format(sd.getDtsFirstByte() - fr.getStartedMillis())
                + "ms ("
                + flatFormatter.format(new Date(sd.getDtsFirstByte()))
                + ")";

        sb.append(cell("Time To First Byte:", txt));
      }

      // A last-byte time of -1 likewise means no data has been written yet.
      if (sd.getDtsLastByte() == -1)
        sb.append(cell("Time To Last Byte:", noDataYetWarning));
      else
      {
        String txt;

        txt =
            "+" + formatter.format(sd.getDtsLastByte() - fr.getStartedMillis())
                + "ms ("
                + flatFormatter.format(new Date(sd.getDtsLastByte()))
                + ")";

        // While the request is still running, more bytes may follow, so the last-byte time carries
        // the still-streaming note.
        if (!fr.hasFinished())
        {
          txt += " " + dataIncompleteWarning;
        }
        sb.append(cell("Time To Last Byte:", txt));
      }

      // An open time of -1 means the output stream has not been opened yet.
      if (sd.getDtsOpenTime() == -1)
        sb.append(cell("Stream Opened:", streamNotOpenYetWarning));
      else
      {
        String txt;

        txt =
            "+" + formatter.format(sd.getDtsOpenTime() - fr.getStartedMillis())
                + "ms ("
                + flatFormatter.format(new Date(sd.getDtsOpenTime()))
                + ")";

        sb.append(cell("Stream Opened:", txt));
      }

      // A close time of -1 shows the still-streaming note instead of a time.
      if (sd.getDtsCloseTime() == -1)
        sb.append(cell("Stream Closed:", dataIncompleteWarning));
      else
      {
        String txt;

        txt =
            "+" + formatter.format(sd.getDtsCloseTime() - fr.getStartedMillis())
                + "ms ("
                + flatFormatter.format(new Date(sd.getDtsCloseTime()))
                + ")";

        sb.append(cell("Stream Closed:", txt));
      }

      // The flush count is printed as a plain number without grouping.
      sb.append(cell("Flushes:", sd.getFlushCount() + ""));
    }

    return sb.toString();
  }

  /**
   * Builds one two-column table row. Both parts are inserted exactly as given, so callers pass
   * already formatted HTML.
   */
  private final static String cell(String left, String right)
  {
    return "<tr><td>" + left + "</td><td>" + right + "</td></tr>";
  }

  /**
   * Describes the JDBC mode recorded for this request using JDBCPageMetrics.decode. It always ends
   * with a link to the JDBC Settings page.
   */
  private static String outputJDBCConfig(int storeMode, int storeMax, int storeThreshold, int currentMode, int currentMax, int currentThreshold)
  {
    String jdbcOutput = "";
    jdbcOutput = jdbcOutput + "JDBC Mode for this request: <b>" + JDBCPageMetrics.decode(storeMode, storeMax, storeThreshold) + "</b>.<br>";
    // The current configured mode is listed only when any of mode, quantity or runtime limit
    // differs from the values recorded for this request.
    if (storeMode != currentMode || storeMax != currentMax || storeThreshold != currentThreshold)
    {
      jdbcOutput = jdbcOutput + "Current JDBC Mode: <b>" + JDBCPageMetrics.decode(currentMode, currentMax, currentThreshold) + "</b>.<br>";
    }
    jdbcOutput =
        jdbcOutput
            + "To change the JDBC Metric Collection mode, please go to the "
            + "<a href='"
            + Layout.frHtml("jdbcSettings")
            + "'>"
            + "JDBC Settings</a> Page.<br>";
    return (jdbcOutput);
  }

  /**
   * Returns a label/value row, using the object's string form through concatenation. A null object
   * yields an empty string, so the row is left out.
   */
  private static String outputHeader(String label, Object object)
  {
    if (object != null)
    {
      return "<tr><td>" + label + ": </td><td>" + object + "</td></tr>";
    }
    else
    {
      return "";
    }
  }

  /**
   * Makes a value safe to place inside a quoted JavaScript string within a script block.
   * @param value the value, may be null
   * @return the escaped text ("null" for a null value)
   */
  private static String jsEscape(String value)
  {
    // String.valueOf turns a null value into the text "null", so null never reaches the loop
    // below.
    String text = String.valueOf(value);
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20)
      {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int pad = hex.length(); pad < 4; pad++)
          sb.append('0');
        sb.append(hex);
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
