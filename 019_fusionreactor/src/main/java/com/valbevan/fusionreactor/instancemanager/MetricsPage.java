/*
 * Renders the HTML request-metrics pages, choosing a view from the "mode" parameter: "count"
 * (summary table), "longest" (longest requests), "slow" (slow and protected running requests) and
 * "longestjdbc" (longest JDBC statements). When "metrics.active" is off, a short disabled notice
 * is written instead. The count view is built twice over: a full page whose script reloads the
 * inner table every refresh by requesting the same URL with ajax=true, and the bare table fragment
 * returned for that request. The longest and longestjdbc views accept reset=true, clear their
 * list, then redirect by script to the same view without the flag. Figures come from the passed
 * RequestStatistics and from static ReactorState and RequestLimiter state, and the longest,
 * running and protected request collections are read while holding their locks.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JdbcEntry;
import com.valbevan.fusionreactor.core.JdbcStatement;
import com.valbevan.fusionreactor.core.ReactorState;
import com.valbevan.fusionreactor.core.RequestLimiter;
import com.valbevan.fusionreactor.core.ResponseCounter;
import com.valbevan.fusionreactor.core.security.AccessLevel;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.html.HtmlPage;
import com.valbevan.fusionreactor.html.HtmlUtil;
import com.valbevan.fusionreactor.metrics.RequestStatistics;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A page command whose whole output is produced by render, through the inherited write method,
 * config, params and beginPage.
 */
public class MetricsPage extends AbstractPage {
    public MetricsPage() {
    }

    @Override
    public void render(Object[] args) throws InsufficientPrivilegeException {
        beginPage(AccessLevel.METRICS, "Request Metrics");
        RequestStatistics statistics = (RequestStatistics) args[0];
        // The setting defaults to false, so a missing key shows the disabled notice in the else
        // branch at the bottom.
        if (config.getBoolean("metrics.active", false)) {
            String mode = (String) params.get("mode");
            String ajax = (String) params.get("ajax");
            // A null or unrecognised mode matches none of the four branches, so nothing is written
            // after beginPage.
            if (mode != null && mode.equals("count")) {
                HtmlPage page = new HtmlPage();
                // Any value other than exactly "true", including a missing one, produces the full
                // page: header, scripts, graph and the opening of the content div. The refresh
                // script asks for ajax=true and gets only the table fragment below.
                if (ajax == null || !ajax.equals("true")) {
                    page.setHeader("Metrics &nbsp;|&nbsp; System Metrics");
                    page.setHomeContext(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=count"));
                    page.enableScripts();
                    // The callback name given here must match the refreshMetricsContent function
                    // defined in the script written just below.
                    page.setParamsWithCallback(params, "refreshMetricsContent");
                    page.setRefreshInterval(5000);
                    // refreshMetricsContent advances the graph and reloads metricsContentArea with
                    // the ajax=true URL. ajaxLoadFailed uses lastUpdateWasGood to add the
                    // connect-error banner once per run of failures: on the first failure the flag
                    // is true, so the banner is prepended and the flag cleared, and later failures
                    // skip it. A success sets the flag again, so the next failure adds a new
                    // banner.
                    write(new StringBuffer().append(page.render())
                            .append("<script language='javascript'>")
                            .append("var lastUpdateWasGood=true;")
                            .append("function refreshMetricsContent()")
                            .append("{")
                            .append("getGraphSwf().doTick();")
                            .append("$('#metricsContentArea').load('")
                            .append(HtmlUtil.buildCommandUrl("fmetrics", "?mode=count&ajax=true"))
                            .append("',null,function (responseText, textStatus, XMLHttpRequest)")
                            .append("{ajaxLoadFailed(textStatus);});")
                            .append("}\n")
                            .append("function ajaxLoadFailed(textStatus)")
                            .append("{")
                            .append("if(textStatus=='success')")
                            .append("{")
                            .append("lastUpdateWasGood=true;")
                            .append("}")
                            .append("else")
                            .append("{")
                            .append("if(lastUpdateWasGood)")
                            .append("{")
                            .append("lastUpdateWasGood=false;")
                            .append("$('#metricsContentArea').prepend( '<div class=\"connectError\">CONNECT ERROR: Could not contact server. The information you are looking at may be out of date.</div>' );")
                            .append("}")
                            .append("}")
                            .append("}\n")
                            .append("</script>")
                            .toString());
                    write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'><tr><td colspan='2'>");
                    // Embeds the graph with a baseUrl pointing at the "fg" application URL. Its id
                    // and name, multiFlexiGraph, are what getGraphSwf looks up.
                    write(HtmlUtil.buildFlashEmbed("multiFlexiGraph", "multiFlexiGraph", "100%", "280", "baseUrl=" + HtmlUtil.buildAppUrl("fg")));
                    write("<script language='javascript'>");
                    // Browsers whose appName contains "Microsoft" reach the embedded object
                    // through document.all, and all others through document. refreshMetricsContent
                    // calls doTick on the result.
                    write("function getGraphSwf(){if(navigator.appName.indexOf('Microsoft')!=-1){return document.all['multiFlexiGraph'];}else{return document['multiFlexiGraph'];}}\n");
                    write("</script>");
                    write("</td></tr></table>");
                    // This div is closed in the matching non-ajax block after the table.
                    // Everything written between the two is exactly what an ajax=true request
                    // returns.
                    write("<div id='metricsContentArea'>");
                }

                // Opens the metrics table, which is closed after the response-code rows. The
                // queued count reads requestQueue only when the queue is active and prints 0
                // otherwise. The average request time is rounded to a whole number, and used
                // memory is prefixed by its percentage in parentheses.
                write(new StringBuffer()
                        .append("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>")
                        .append("<tr class='tableRow'><td>Server Started</td><td align='right'>")
                        .append(statistics.getServerStarted())
                        .append("</td></tr>")
                        .append("<tr><td>Server Up-Time</td><td align='right'>").append(statistics.getUpTime())
                        .append("</td></tr>")
                        .append("<tr class='tableRow'><td>Current Request Count</td><td align='right'>")
                        .append(statistics.getCurrentRequestCount())
                        .append("</td></tr>")
                        .append("<tr><td>Queued Request Count (Due to Crash Protection)</td><td align='right'>")
                        .append(ReactorState.isRequestQueueActive() ? ("" + ReactorState.requestQueue.getQueueLength()) : "0")
                        .append("</td></tr>")
                        .append("<tr class='tableRow'><td>Total Request Count</td><td align='right'>").append(statistics.getTotalRequestCount())
                        .append("</td></tr>")
                        .append("<tr><td>Average Request Time (ms)</td><td align='right'>").append(Math.round(statistics.getAverageRequestTime()))
                        .append("</td></tr>")
                        .append("<tr class='tableRow'><td>Used Memory (KB)</td><td align='right'>(")
                        .append(statistics.getMemory().getUsedPercentage())
                        .append(") ")
                        .append(HtmlUtil.formatKilobytes(statistics.getMemory().getUsed()))
                        .append("</td></tr>")
                        .append("<tr><td>Allocated Memory (KB)</td><td align='right'>")
                        .append(HtmlUtil.formatKilobytes(statistics.getMemory().getAllocated()))
                        .append("</td></tr>")
                        .append("<tr class='tableRow'><td>Maximum memory (KB)</td><td align='right'>")
                        .append(HtmlUtil.formatKilobytes(statistics.getMemory().getMax()))
                        .append("</td></tr>")
                        .append("<tr><td>Free memory (KB)</td><td align='right'>")
                        .append(HtmlUtil.formatKilobytes(statistics.getMemory().getFree()))
                        .append("</td></tr>")
                        .append("<tr class='tableRow'><td>Total JDBC Queries</td><td align='right'>")
                        .append(ReactorState.jdbcStatistics.getQueryCount())
                        .append("</td></tr>")
                        .append("<tr><td>Average JDBC Time (ms)</td><td align='right'>")
                        .append(ReactorState.jdbcStatistics.getAverageTime())
                        .append("</td></tr>")

                        .append("<tr class='tableHeader'><td colspan='2'>Recent<br></td></tr>").toString());

                // Slow Count
                int iSlowCount = statistics.getRecentSlowCount();
                // The row is drawn in the warning style as soon as one recent slow page exists. A
                // count of 0 keeps the normal row style.
                String sRowClass = "tableRow";
                if (iSlowCount > 0) {
                    sRowClass = "warningTableRow";
                }
                // Links to the slow view, carrying the URL-encoded count-view URL as backUrl so
                // the slow page can offer a way back.
                write(new StringBuffer()
                        .append("<tr class='")
                        .append(sRowClass)
                        .append("'><td class='metricsTableRow'><a href=\"")
                        .append(HtmlUtil.buildCommandUrl("fmetrics", "?mode=slow&backUrl="))
                        .append(URLEncoder.encode(HtmlUtil.buildCommandUrl("fmetrics", "?mode=count")))
                        .append("\">Recent Slow Pages (within 60s)</a></td><td align='right'>")
                        .append(iSlowCount)
                        .append("</td></tr>").toString());

                // Slow Performance
                write(new StringBuffer()
                        .append("<tr class='metricsTableRow'><td>")
                        .append("Recent Page Performance (within 60s) (ms)")
                        .append("</td><td align='right'>").append(Math.round(statistics.getRecentAverageTime()))
                        .append("</td></tr>").toString());

                // The JDBC average is requested over a 60-second window. The row is written only
                // when the result is zero or more, so a negative value leaves the row out.
                float fpJDBCPerf = ReactorState.jdbcStatistics.getRecentAverageTime(60);
                if (fpJDBCPerf >= 0) {
                    write(new StringBuffer()
                            .append("<tr class='tableRow'><td>")
                            .append("Recent JDBC Performance (within 60s) (ms)")
                            .append("</td><td align='right'>").append(Math.round(fpJDBCPerf))
                            .append("</td></tr>").toString());
                }

                // One row per abort type (quantity, timeout, memory), each linking to the
                // crash-stats command with the matching type parameter.
                write(new StringBuffer()
                        .append("<tr class='tableHeader'><td>Crash Protection (Page Aborts)<br></td>")
                        .append("<td align='right'>Count</td></tr>")
                        .append("<tr class='tableRow'><td nowrap class='metricsTableRow'><a href=\"")
                        .append(HtmlUtil.buildCommandUrl("fcrashstats", "?type=quantity"))
                        .append("\">Request Quantity</a></td><td align='right'>")
                        .append(statistics.getQuantityAborts().getCount())
                        .append("</td></tr>")
                        .append("<tr><td nowrap class='metricsTableRow'>")
                        .append("<a href=\"")
                        .append(HtmlUtil.buildCommandUrl("fcrashstats", "?type=timeout"))
                        .append("\">Runtime Timeout</a></td><td align='right'>")
                        .append(statistics.getTimeoutAborts().getCount())
                        .append("</td></tr>")
                        .append("<tr class='tableRow'><td nowrap class='metricsTableRow'>")
                        .append("<a href=\"")
                        .append(HtmlUtil.buildCommandUrl("fcrashstats", "?type=memory"))
                        .append("\">Low Memory</a></td><td align='right'>")
                        .append(statistics.getMemoryAborts().getCount())
                        .append("</td></tr>").toString());

                // Response Codes
                Map<Integer, ResponseCounter> lResponses = statistics.getResponseCodeCounts();
                // The header row is written only when at least one response code has been counted,
                // so an empty map adds no header and no rows.
                Iterator<Integer> it = lResponses.keySet().iterator();
                // Row counter used only for striping. Rows with an odd index get tableRow, so the
                // first code (i=0) is plain, the second (i=1) is striped, and so on.
                int i = 0;
                if (it.hasNext()) {
                    write("<tr class='tableHeader'><td nowrap>Return Code</td><td align='right'>Count</td></tr>");
                }
                while (it.hasNext()) {
                    Integer iResponseCode = it.next();
                    // Unboxes the key for the URL and the status text. A null key in the map would
                    // throw a NullPointerException here.
                    int j = iResponseCode;

                    // Each code links to the history command filtered by that return code. For
                    // example, 404 gives "?returnCode=404", with the text from
                    // httpStatusText(404).
                    String sUrl = "<a href=\""
                            + HtmlUtil.buildCommandUrl("fhistory", "?returnCode=" + j)
                            + "\">";
                    sUrl += HtmlUtil.httpStatusText(j);
                    sUrl += "</a>";

                    // Reads the count field of the ResponseCounter stored under the same key just
                    // taken from the key set.
                    int k = (lResponses.get(iResponseCode)).count;
                    write(new StringBuffer()
                            .append("<tr").append(((i++ % 2) == 1) ? " class='tableRow'" : "")
                            .append("><td nowrap class='metricsTableRow'>").append(sUrl)
                            .append("</td><td align='right'>").append(k)
                            .append("</td></tr>").toString());
                }

                // Closes the table opened above; both the full page and the ajax fragment need
                // this.
                write("</table>");

                // Only the full page closes the content div and adds the prompt and footer, which
                // keeps the ajax fragment to the table alone.
                if (ajax == null || !ajax.equals("true")) {
                    write("</div>"
                            + "<br>"
                            + "<div align='center' class='metricsPrompt'>"
                            + "Click on a return code or a crash protection method to see requests of that type from the current request history."
                            + "</div>"
                            + "<br>");
                    write(page.renderFooter());
                }
            } else if (mode != null && mode.equals("longest")) {
                // Was a reset requested?
                String reset = (String) params.get("reset");
                // Matches "true" in any letter case. The list is cleared with the configured size
                // (default 100) while holding longestLock, the same lock the listing below takes.
                if (reset != null && reset.equalsIgnoreCase("true")) {
                    synchronized (RequestLimiter.longestLock) {
                        RequestLimiter.resetLongest(ReactorState.configuration.getInt("metrics.longest_queue_size", 100));
                    }
                    // Redirects to the view without reset=true, so reloading the page afterwards
                    // shows the list and does not clear it again.
                    write("<script language='javascript'>document.location='" + HtmlUtil.buildCommandUrl("fmetrics", "?mode=longest") + "'</script>");
                } else {
                    HtmlPage page = new HtmlPage();

                    page.setHeader("Metrics &nbsp;|&nbsp; Longest Requests");
                    page.setHomeContext(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=longest"));
                    page.setParams(params);
                    page.enableClipboard();
                    // A supplied backUrl is handed to the page unchanged, for example the
                    // count-view URL set by the Recent Slow Pages link.
                    if (params.containsKey("backUrl")) page.setBackUrl((String) params.get("backUrl"));

                    // resetLongest asks for confirmation and only then navigates to the reset URL.
                    // The button written below calls it.
                    String sScript = "<script language='javascript'>"
                            + "function resetLongest()"
                            + "{"
                            + "var reply=confirm('Are you sure you want to reset the longest request list?');"
                            + "if(reply){"
                            + "document.location='"
                            + HtmlUtil.buildCommandUrl("fmetrics", "?mode=longest&reset=true")
                            + "';"
                            + "}"
                            + "}\n";
                    // Trace scripts for the request table, with false as the first argument and
                    // the longest view's URL, are placed inside the same script element.
                    sScript += HtmlUtil.buildTraceScripts(false, HtmlUtil.buildCommandUrl("fmetrics", "?mode=longest"));
                    sScript += "</script>";

                    // Reset Longest button
                    sScript += "<input type='button' value='Reset Longest' onclick='javascript:resetLongest();'><br><br>";

                    write(new StringBuffer().append(page.render()).append(sScript).toString());
                    // Collects the non-null entries of the longest-request array. bFields records
                    // whether any were found.
                    ArrayList v = new ArrayList();
                    FusionRequest r;
                    boolean bFields = false;

                    // Write longest requests
                    synchronized (RequestLimiter.longestLock) {
                        // The size is read again from configuration, so longestRequests must have
                        // at least this many slots or indexing it throws. The walk runs from the
                        // highest index down to 0. For a size of 3 it visits slots 2, 1 and 0 in
                        // that order, and empty slots are skipped.
                        int qSize = ReactorState.configuration.getInt("metrics.longest_queue_size", 100);
                        for (int i = qSize - 1; i >= 0; i--) {
                            r = RequestLimiter.longestRequests[i];
                            if (r != null) {
                                bFields = true;
                                v.add(r);
                            }
                        }
                    }

                    String sFieldUrl = HtmlUtil.buildCommandUrl("fmetrics", "?mode=longest&field=");
                    // The order and field parameters drive sorting, and sFieldUrl is the base for
                    // the column links that choose the sort field. The table is written even when
                    // the list is empty.
                    HtmlUtil.writeRequestTable(
                            (FusionRequest[]) v.toArray(new FusionRequest[0]),
                            (String) params.get("order"),
                            (String) params.get("field"),
                            sFieldUrl,
                            config,
                            this,
                            false, // Don't Highlight Slow Requests
                            true, // Highlight Longest Requests
                            getSortContext()
                    );

                    write("<br>");

                    // When no slots were filled, a message is added under the (empty) table.
                    if (!bFields) {
                        write("There are no requests in the request history.<br>");
                    }

                    // The restrictions note appears whenever the watchlist count setting is above
                    // zero. The same check closes the other list views.
                    if (getConfiguration().getInt("reactor.watchlist.count", 0) > 0) {
                        write(new StringBuffer()
                                .append("<br>Note: Some requests may have been ignored. Go to the <a href='")
                                .append(HtmlUtil.buildHtmlUrl("globalExceptions"))
                                .append("'>Restrictions</a> page to change your settings.")
                                .toString());
                    }

                    write(new StringBuffer().append("<br>").append(page.renderFooter()).toString());
                }
            } else if (mode != null && mode.equals("slow")) {
                HtmlPage page = new HtmlPage();

                page.setHeader("Metrics &nbsp;|&nbsp; Slow Requests");
                page.setHomeContext(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=slow"));
                page.setParams(params);
                page.enableClipboard();
                if (params.containsKey("backUrl")) page.setBackUrl((String) params.get("backUrl"));

                write(page.render());

                write("<script language='javascript'>");
                {
                    write(HtmlUtil.buildTraceScripts(true, HtmlUtil.buildCommandUrl("fmetrics", "?mode=slow")));
                }
                write("</script>");

                write("<table width='100%' cellspacing='0' cellpadding='2' border='0' class='tableContent'>");

                // The threshold is set in seconds and turned into milliseconds. The default of 8
                // gives 8000 ms.
                long lSlowTime = config.getInt("metrics.slow_threshold", 8) * 1000;
                ArrayList v = new ArrayList();
                FusionRequest r;
                boolean bFields = false;

                // Slow requests
                Iterator<FusionRequest> it2 = ReactorState.runningRequests.values().iterator();
                // The loop walks runningRequests while holding its monitor.
                synchronized (ReactorState.runningRequests) {
                    while (it2.hasNext()) {
                        r = (FusionRequest) it2.next();

                        // The comparison is inclusive, so a request that has run for exactly 8000
                        // ms with the default threshold is counted as slow.
                        if (r.getExecutionTimeAsLong() >= lSlowTime) {
                            bFields = true;
                            v.add(r);
                        }
                    }
                }

                String sFieldUrl = HtmlUtil.buildCommandUrl("fmetrics", "?mode=slow&field=");

                // The slow table is written only when a slow request was found. The
                // protected-request table below is written in every case.
                if (bFields) {
                    // Only writing this if there are slow requests
                    HtmlUtil.writeRequestTable(
                            (FusionRequest[]) v.toArray(new FusionRequest[0]),
                            (String) params.get("order"),
                            (String) params.get("field"),
                            sFieldUrl,
                            config,
                            this,
                            true,  // Highlight Slow Requests
                            false, // Don't Highlight Longest Requests
                            getSortContext()
                    );
                }

                // Protected requests
                ArrayList v2 = new ArrayList();

                // protectedRequests is read by index while holding its lock, and null entries are
                // skipped. bFields is shared with the slow list, so a protected request alone is
                // enough to suppress the empty message.
                synchronized (ReactorState.protectedRequests) {
                    for (int i = 0; i < ReactorState.protectedRequests.size(); i++) {
                        r = ReactorState.protectedRequests.get(i);

                        if (r != null) {
                            bFields = true;
                            v2.add(r);
                        }
                    }
                }

                // Uses the same sort parameters and field URL as the slow table, with neither kind
                // of highlighting.
                HtmlUtil.writeRequestTable(
                        (FusionRequest[]) v2.toArray(new FusionRequest[0]),
                        (String) params.get("order"),
                        (String) params.get("field"),
                        sFieldUrl,
                        config,
                        this,
                        false, // Don't Highlight Slow Requests
                        false, // Don't Highlight Longest Requests
                        getSortContext()
                );

                write("</table><br>");

                // Shown only when both the slow list and the protected list came up empty.
                if (!bFields) {
                    write("There are no slow requests currently running.<br>");
                }

                if (getConfiguration().getInt("reactor.watchlist.count", 0) > 0) {
                    write(new StringBuffer()
                            .append("<br>Note: Some requests may have been ignored. Go to the <a href='")
                            .append(HtmlUtil.buildHtmlUrl("globalExceptions"))
                            .append("'>Restrictions</a> page to change your settings.")
                            .toString());
                }

                write(new StringBuffer().append("<br>").append(page.renderFooter()).toString());
            } else if (mode != null && mode.equals("longestjdbc")) {
                // Was a reset requested?
                String sReset = (String) params.get("reset");

                // Like the longest view, any letter case of "true" clears the list, then a script
                // redirect drops the reset flag.
                if (sReset != null && sReset.equalsIgnoreCase("true")) {
                    RequestLimiter.resetLongestJdbc();
                    write("<script language='javascript'>document.location='" + HtmlUtil.buildCommandUrl("fmetrics", "?mode=longestjdbc") + "'</script>");
                } else {
                    HtmlPage page = new HtmlPage();

                    page.setHeader("Metrics &nbsp;|&nbsp; Longest JDBC Requests");
                    page.setHomeContext(this, HtmlUtil.buildCommandUrl("fmetrics", "?mode=longestjdbc"));
                    page.setParams(params);
                    if (params.containsKey("backUrl")) page.setBackUrl((String) params.get("backUrl"));

                    // resetLongest confirms and then loads the reset URL. clickDetails opens the
                    // request-detail page for an id, passing this view as an escaped backUrl. The
                    // folded and unfolded icons are preloaded, and fold(name) toggles the display
                    // of the element with that id through document.all and swaps the image named
                    // name-icon to match.
                    String sScript = "<script language='javascript'>"
                            + "function resetLongest()"
                            + "{"
                            + "var reply=confirm('Are you sure you want to reset the longest JDBC request list?');"
                            + "if(reply){"
                            + "document.location='"
                            + HtmlUtil.buildCommandUrl("fmetrics", "?mode=longestjdbc&reset=true")
                            + "';"
                            + "}"
                            + "}\n"
                            + "function clickDetails(id)"
                            + "{"
                            + "document.location='"
                            + HtmlUtil.buildAppUrl("frequestdetail")
                            + "?id='+id+'&backUrl='+escape('"
                            + HtmlUtil.buildCommandUrl("fmetrics", "?mode=longestjdbc") + "');"
                            + "}\n"
                            + "folded=new Image(15,11);"
                            + "folded.src='" + HtmlUtil.buildServeUrl("folded.gif") + "';"
                            + "unfolded=new Image(15,11);"
                            + "unfolded.src='" + HtmlUtil.buildServeUrl("unfolded.gif") + "';"
                            + "function fold(name)"
                            + "{"
                            + "if(eval('document.all.'+name)!=null)"
                            + "{"
                            + "var current=eval('document.all.'+name+'.style.display');"
                            + "if(current=='none')"
                            + "{"
                            + "eval('document.all.'+name+'.style.display=\"block\"');"
                            + "document.images[name+'-icon'].src = unfolded.src;"
                            + "}"
                            + "else"
                            + "{"
                            + "eval('document.all.'+name+'.style.display=\"none\"');"
                            + "document.images[name+'-icon'].src = folded.src;"
                            + "}"
                            + "}"
                            + "}"
                            + "</script>";

                    // Reset Longest button
                    sScript += "<input type='button' value='Reset Longest' onclick='javascript:resetLongest();'><br><br>";

                    write(new StringBuffer().append(page.render()).append(sScript).toString());

                    // An empty array leads to the "no JDBC requests" message in place of the
                    // table.
                    JdbcEntry[] reqs = RequestLimiter.getLongestJdbc();

                    boolean bFields = false;

                    if (reqs.length > 0) {
                        // Writes the header row. Its seven columns match the cells each statement
                        // row writes below: marker, SQL, data source, start time, total time, DB
                        // time and row count.
                        write("<table width='100%' cellspacing='1' cellpadding='3' border='0' class='jdbcTable'>"
                                + "<tr>"
                                + "<td class='dataTableHeader'>&nbsp;</td>"
                                + "<td width='100%' class='dataTableHeader'>SQL");

                        write("</td>"
                                + "<td class='dataTableHeader'>Data Source</td>"
                                + "<td class='dataTableHeader'>Start Time</td>"
                                + "<td class='dataTableHeader'>Total Time(ms)</td>"
                                + "<td class='dataTableHeader'>DB Time(ms)</td>"
                                + "<td class='dataTableHeader'>Row Count</td>"
                                + "</tr>");

                        String sDsn = "";
                        // Start times show only the time of day, with the S field holding
                        // milliseconds, so entries from different days are not told apart.
                        DateFormat df = new SimpleDateFormat("HH:mm:ss.S");
                        Date dt = null;
                        JdbcStatement q = null;

                        for (int i = 0; i < reqs.length; i++) {
                            q = reqs[i].getStatement();
                            dt = new Date(q.getStartTime());

                            String sStyle = "";
                            // Rows with an even index are highlighted, so the first statement
                            // (i=0) is shaded. This is the reverse of the response-code striping
                            // in the count view.
                            if ((i % 2) == 0) sStyle = " class='dataTableHilight'";

                            write(new StringBuffer().append("<tr>").toString());

                            // With request details, the first cell is an icon calling clickDetails
                            // with the request id, and the formatted SQL is written as returned.
                            // Without details, the first cell shows the 1-based position and the
                            // raw SQL is escaped inside a pre. In both cases "[[" is removed and
                            // "]]" becomes a line break, so "a]]b" is written as "a<br>b".
                            if (q.hasRequestDetails()) {
                                write(new StringBuffer().append("<td nowrap valign='top' align='right'").append(sStyle).append(">").toString());

                                write(new StringBuffer()
                                        .append("<a href='javascript:clickDetails(\"")
                                        .append(reqs[i].getRequest().getRequestId())
                                        .append("\")'><img src='")
                                        .append(HtmlUtil.buildServeUrl("iconDetails.gif"))
                                        .append("' border='0' alt='Request Details' title='Request Details' width='17' height='17'></a>")
                                        .toString());

                                write("</td>");

                                write(new StringBuffer().append("<td").append(sStyle).append(">").toString());
                                write(q.getFormattedSql().replaceAll("\\[\\[", "").replaceAll("\\]\\]", "<br>"));
                            } else {
                                write(new StringBuffer().append("<td nowrap valign='top' align='right'").append(sStyle).append(">").toString());
                                write("" + (i + 1)); // No details
                                write("</td>");

                                write(new StringBuffer().append("<td").append(sStyle).append("><pre>").toString());
                                write(escapeHtml(q.getSql()).replaceAll("\\[\\[", "").replaceAll("\\]\\]", "<br>"));
                                write("</pre>");
                            }

                            // The stack-trace block is placed inside the SQL cell. An empty vector
                            // adds nothing, more than one frame gives a foldable list, and exactly
                            // one frame is shown inline next to a spacer image.
                            Vector v = q.getStackTrace();
                            if (v.size() > 0) {
                                if (v.size() > 1) {
                                    // The name is unique per row, for example statement3 for i=2.
                                    // It serves as the hidden div's id and, with "-icon", as the
                                    // image name that fold() looks up.
                                    String folder = "statement" + (i + 1);

                                    write(new StringBuffer()
                                            .append("<table width='100%' cellspacing='1' cellpadding='3' border='0'>" + "<tr>")
                                            .append("<td valign='top' width='15'").append(sStyle).append(">")

                                            .append("<a href='javascript:fold(\"")
                                            .append(folder)
                                            .append("\");'><img src='")
                                            .append(HtmlUtil.buildServeUrl("folded.gif"))
                                            .append("' name='")
                                            .append(folder)
                                            .append("-icon' width='15' height='20' alt='fold/unfold' title='fold/unfold' border='0'><br>")

                                            .append("</td>")

                                            .append("<td").append(sStyle).append(">")
                                            .append("<span class='stackTrace'>")
                                            .append("<a href='javascript:fold(\"")
                                            .append(folder)
                                            .append("\");'>")
                                            .append(v.elementAt(0))
                                            .append("</a><br>")

                                            .append("<div id='")
                                            .append(folder)
                                            .append("' style='display:none'>")
                                            .append("<a href='javascript:fold(\"").append(folder).append("\");'>")
                                            .toString());

                                    // Frames from index 1 onward go into the hidden div. Frame 0
                                    // is already shown as the visible link.
                                    for (int j = 1; j < v.size(); j++) {
                                        write(new StringBuffer().append(v.elementAt(j)).append("<br>").toString());
                                    }

                                    write(new StringBuffer()
                                            .append("</a></div></span>")
                                            .append("<span class='stackTraceUrl'>")
                                            .append(escapeHtml(reqs[i].getRequest().getUrlOrScriptName()))
                                            .toString());

                                    // The query string is appended after a "?" only when it is
                                    // present and non-empty, so a bare URL gets no trailing "?".
                                    if (reqs[i].getRequest().getServletRequest().getQueryString() != null
                                            && !reqs[i].getRequest().getServletRequest().getQueryString().equals("")) {
                                        write(new StringBuffer()
                                                .append("?").append(escapeHtml(reqs[i].getRequest().getServletRequest().getQueryString()))
                                                .toString());
                                    }

                                    write("<br>"
                                            + "</span>"
                                            + "</td>"
                                            + "</tr>"
                                            + "</table>");
                                } else {
                                    // With a single frame, the transparent image fills the
                                    // 15-pixel column where the fold icon would be, keeping the
                                    // layout of the two kinds of row aligned.
                                    write(new StringBuffer()
                                            .append("<table width='100%' cellspacing='1' cellpadding='3' border='0'>" + "<tr>")
                                            .append("<td valign='top' width='15'").append(sStyle).append(">")

                                            .append("<img src='")
                                            .append(HtmlUtil.buildServeUrl("transparent.gif"))
                                            .append("' width='15' height='11' border='0'><br>")

                                            .append("</td>")

                                            .append("<td").append(sStyle).append(">")
                                            .append("<span class='stackTrace'>")
                                            .append(v.elementAt(0))

                                            .append("<br><span class='stackTraceUrl'>")
                                            .append(escapeHtml(reqs[i].getRequest().getUrlOrScriptName()))
                                            .toString());

                                    if (reqs[i].getRequest().getServletRequest().getQueryString() != null
                                            && !reqs[i].getRequest().getServletRequest().getQueryString().equals("")) {
                                        write(new StringBuffer()
                                                .append("?").append(escapeHtml(reqs[i].getRequest().getServletRequest().getQueryString()))
                                                .toString());
                                    }

                                    write("<br>"
                                            + "</span>"
                                            + "</span>"
                                            + "</td>"
                                            + "</tr>"
                                            + "</table>");
                                }
                            }

                            // Values greater than -1 are printed as numbers, and -1 or less prints
                            // "Incomplete". For example, 0 shows as "0" and -1 as "Incomplete".
                            long lTotalTime = q.getTotalTime();
                            long lDBTime = q.getDbTime();

                            // Data Source
                            write(new StringBuffer().append("</td>").append("<td nowrap valign='top'").append(sStyle).append(">").toString());
                            // A null or empty data source leaves the cell empty but still written,
                            // which keeps the row's columns aligned.
                            if (q.getDataSource() != null && !q.getDataSource().equals("")) {
                                write(q.getDataSource());
                            }

                            // Start Time
                            write(new StringBuffer()
                                    .append("</td>")
                                    .append("<td nowrap valign='top'").append(sStyle).append(">").append(df.format(dt)).append("</td>")

                                    // Total Time
                                    .append("<td align='right' valign='top'").append(sStyle).append(">")
                                    .append(lTotalTime > -1 ? String.valueOf(lTotalTime) : "Incomplete")
                                    .append("</td>")

                                    // DB Time
                                    .append("<td align='right' valign='top'").append(sStyle).append(">")
                                    .append(lDBTime > -1 ? String.valueOf(lDBTime) : "Incomplete")
                                    .append("</td>")

                                    // Row Count
                                    .append("<td align='right' valign='top'").append(sStyle).append(">").append(q.getRowCount()).append("</td>")

                                    .append("</tr>").toString());
                        }

                        write("</table>");
                        write("</div>");
                    } else {
                        write("There are no JDBC requests in the list.<br>");
                    }

                    if (getConfiguration().getInt("reactor.watchlist.count", 0) > 0) {
                        write(new StringBuffer()
                                .append("<br>Note: Some requests may have been ignored. Go to the <a href='")
                                .append(HtmlUtil.buildHtmlUrl("globalExceptions"))
                                .append("'>Restrictions</a> page to change your settings.")
                                .toString());
                    }

                    write(new StringBuffer().append("<br>").append(page.renderFooter()).toString());
                }
            }
        } else {
            // Written in place of every mode when metrics are turned off; the mode parameter is
            // not consulted.
            HtmlPage page = new HtmlPage();
            page.setHeader("Metrics");
            write(new StringBuffer()
                    .append(page.render())
                    .append("Metrics are currently disabled.")
                    .append("<br><br>")
                    .append(page.renderFooter())
                    .toString());
        }
    }

    /**
     * Returns null for null input. Otherwise each of the five characters & < > " and ' is replaced
     * by its entity, so "a<b" becomes "a&lt;b". The builder starts at the input length and grows
     * as replacements lengthen the text.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
}
