/*
 * Builds the "Active Profiling" page, which lists every profile that profileActive reports as
 * running. doCommand first handles an optional stop request for a thread or a transaction, then
 * always calls showList to rebuild the table. Each row links to the thread trace and, for a
 * profile started on a transaction that still exists, to its application and request details. Each
 * row's buttons link back to this page with op=stop, or on to the thread or request detail pages.
 * The table is sorted by the order_profileActiveTable parameter, or by start time descending when
 * that parameter is absent.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileActive;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileHistory;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.jdbc.JDBCRowRenderer;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.util.Collection;
import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ProfilingPage extends PageContributorImpl {

    /**
     * Stop buttons in showList link to the literal "profileActive", so it must stay equal to this
     * value for those requests to come back to doCommand here.
     */
    public static final String PAGE_URL = "profileActive";
    /**
     * Every reference is mandatory, so the component only activates once all five services are
     * bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileActive profileActive;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileHistory profileHistory;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfiler profiler;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileSamplerConfig config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    @Override
    protected void doCommand() throws Exception {
        // Only "stop" is acted on; a missing or different op just renders the list.
        String op = parameters.get("op");
        if (op != null && op.equals("stop")) {
            // When both txnId and tid are given, only the transaction is stopped. The ids go
            // through Integer.parseInt, so a non-numeric value or one outside int range throws out
            // of doCommand.
            String txnId = parameters.get("txnId");
            if (txnId == null) {
                String tid = parameters.get("tid");
                if (tid == null) {
                    setPageString(ResponsePage.errorResponse("Thread Id (tid) or Transaction Id (txnId) parameter is missing for stop operation.").toJSONString());
                } else {
                    stopThread(Integer.parseInt(tid));
                }
            } else {
                stopTxn(Integer.parseInt(txnId));
            }
        }

        // Runs after every command, so a stop is reflected in the list returned by the same
        // request.
        showList();
    }

    /**
     * HEADERS and WIDTHS are parallel, one entry per column, and the widths add up to 100. The
     * blank last header sits over the column that holds each row's action buttons.
     */
    private static final String[] HEADERS = new String[]{
            "Started",
            "Thread ID / Thread Name",
            "App / Txn",
            "Description",
            "Duration (ms) / Samples",
            ""
    };
    private static final double[] WIDTHS = new double[]{
            10,
            10,
            15,
            40,
            15,
            10
    };

    protected void showList() {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Active Profiling");
        // get the running profiles
        Collection<ProfileSamplerContext> allActiveContext = profileActive.list();

        builder.addSetHomePageButton();
        builder.addRefreshControl(PageBuilder.RefreshValue.None);

        // profile thread table
        TableSectionBuilder runningTable = builder.addTableSection("profileActiveTable", "Running Profiling Thread");
        runningTable.setHeaders(HEADERS, WIDTHS);
        // Header text is hidden, but the headers still define the column count and widths.
        runningTable.setShowHeader(false);

        for (ProfileSamplerContext entry : allActiveContext) {
            // get the context stored
            // set up the rows and table info
            // store the ID to stop it if we need to
            long pid = entry.getProfileId();
            long tid = entry.getThreadId();

            long txnId = entry.getTxnId();

            // The row id carries the profile id, so profile 7 gives "row_id_7".
            RowBuilder bpRow = runningTable.addRow("row_id_" + pid);

            // The start time is shown as a time with the date as the cell's extra line.
            Date d = new Date(entry.getStartTime());
            Cell timeCell = bpRow.addCell(Formatter.formatTime(d));
            timeCell.addExtra(Formatter.formatDate(d));

            // if started on thread
            Cell threadCell = bpRow.addCell(
                    Link.reactorCommandHref("traceThread",
                            "&id=" + entry.getThreadId(),
                            Formatter.nullSafeHTML(entry.getThreadId()),
                            "frNavigate"));
            threadCell.addExtra(Link.reactorCommandHref("traceThread",
                    "&id=" + entry.getThreadId(),
                    Formatter.htmlEscape(Formatter.nullSafeHTML(entry.getThreadName())),
                    "frNavigate"));

            BaseTransaction transaction = null;
            // A txnId of -1 marks a profile started on a thread rather than a transaction.
            if (txnId != -1) {
                // if started on a transaction - link to req page
                transaction = transit.getTransaction(txnId);

                if (transaction != null) {
                    // The link's flavor parameter takes the application name object's string form,
                    // while the label uses getName, HTML-escaped.
                    Cell appCell = bpRow.addCell(
                            Link.reactorCommandHref("_hit_counts",
                                    "&__toc=requests&flavor=" + transaction.getApplicationName(),
                                    Formatter.htmlEscape(transaction.getApplicationName().getName()),
                                    "frNavigate"));
                    appCell.addExtra(transaction.getFlavor());

                    // The cell is built before it is added so that flavor-specific extras can be
                    // appended to it afterwards.
                    Cell descCell = new Cell(Link.reactorCommandHref("reqDetails",
                            "&id=" + transaction.getTransactionId(),
                            Formatter.htmlEscape(Formatter.nullSafeHTML(transaction.getDescription())),
                            "nostylehref"));
                    bpRow.addCell(descCell);

                    // JDBC requests get their first stack frame as an extra line, and web requests
                    // get their escaped query string; empty values add nothing.
                    if (transaction.getFlavor().equals("JDBCRequest")) {
                        String jdbcStack = JDBCRowRenderer.getFirstStackFrame(transaction);
                        if (jdbcStack != null && !jdbcStack.isEmpty()) {
                            descCell.addExtra(jdbcStack);
                        }
                    } else if (transaction.getFlavor().equals("WebRequest")) {
                        String queryString = TransitRendereringHelper.getPropertyFromTransaction(transaction, "QueryString");
                        if (queryString != null && !queryString.isEmpty()) {
                            descCell.addExtra(Formatter.htmlEscape(queryString));
                        }
                    }
                    // Context shorts are appended for every transaction flavor, after any
                    // flavor-specific extra.
                    descCell.addExtra(TransitRendereringHelper.putContextShorts(transaction));
                } else {
                    // These two cells keep five data cells in the row, so it lines up with the
                    // same columns as the other branches.
                    bpRow.addCell("");
                    bpRow.addCell("The transaction is no longer available.");
                }
            } else {
                bpRow.addCell("None");
                String threadName = Formatter.htmlEscape(Formatter.nullSafeHTML(entry.getThreadName()));
                // For thread name "worker", the row reads "Thread worker / worker profile".
                bpRow.addCell("Thread " + threadName + " / " + threadName + " profile");
            }

            // show the duration in ms
            Cell durationCell = bpRow.addCell(Formatter.addCommas(String.valueOf(entry.getDuration() / 1000 / 1000)));
            durationCell.addExtra(Formatter.addCommas(String.valueOf(entry.getSamples())));

            // A profile whose transaction has vanished falls into the else branch and is offered
            // thread stop and view buttons by tid instead.
            if (txnId != -1 && transaction != null) {
                // if started on a transaction - stop the entire txn
                ButtonControl stopButton = new ButtonControl("btn_" + pid, "Stop", Link.reactorCommand("profileActive", "&op=stop&pid=" + pid + "&txnId=" + txnId), IControl.Icon.stop);
                stopButton.setShowLabel(false);
                bpRow.addAction(stopButton);

                // Opens the request details page for this transaction, passing the
                // ProfileSamplerContext class name as the selected parameter.
                ButtonControl details = new ButtonControl("details_button", "Details", Link.reactorCommand("reqDetails", "&selected=com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext&id=" + txnId), IControl.Icon.log);
                details.setShowLabel(false);
                bpRow.addAction(details);
            } else {
                // stop the thread id provided
                ButtonControl stopButton = new ButtonControl("btn_" + pid, "Stop", Link.reactorCommand("profileActive", "&op=stop&pid=" + pid + "&tid=" + tid), IControl.Icon.stop);
                stopButton.setShowLabel(false);
                bpRow.addAction(stopButton);
                // show the trace dump for the thread
                ButtonControl viewButton = new ButtonControl("btn_" + pid, "View", Link.reactorCommand("profileThread", "&view&pid=" + pid + "&tid=" + tid), IControl.Icon.log);
                viewButton.setShowLabel(false);
                bpRow.addAction(viewButton);
            }
        }
        // if no threads show text
        runningTable.setEmptyMessage("No profiling operations are currently running.");
        // Clicking a column header reloads this page with &list and an order parameter, which is
        // read back below.
        runningTable.setOrderable(true, Link.reactorCommand(getPageUrlId(), "&list"));

        // The key is "order_" plus the table id given to addTableSection, so both must change
        // together.
        String order = parameters.get("order_" + "profileActiveTable");
        if (order == null) {
            // default order
            runningTable.setOrderByColumn(0);
            runningTable.setAscending(false);
            // With no order given, the table sorts on column 0 descending.
            runningTable.sortTable(new GenericRowComparator(new int[]{0, 0}, false, 0));
        } else {
            // use the ordering passed in
            int[] indexes = TableSection.decodeIndexes(order);
            runningTable.setOrderByColumn(indexes[0]);
            boolean ascendingP = TableSection.decodeAscending(order);
            runningTable.setAscending(ascendingP);

            runningTable.sortTable(new GenericRowComparator(indexes, ascendingP, 0));
        }
        // send the response
        setPageString(builder.toJSONString());
    }

    @Override
    public void do404(String message) {
        // Builds a standalone page with its heading hidden and a sticky error shown in the message
        // area.
        PageBuilder builder = new PageBuilder("notfound", "System not ready.");
        builder.setShowHeading(false);
        builder.addCustomSection("_404", "404full");

        ResponsePage errorResponse = ResponsePage.errorResponse(message);
        errorResponse.setSticky(true);
        errorResponse.setLocation(ResponsePage.Location.message);
        builder.setResponse(errorResponse);

        setPageString(builder.toJSONString());
    }

    /**
     * Stop a thread by ID, use the ThreadUtils to get the thread by its ID.
     *
     * @param id the id of the thread to get
     */
    private void stopThread(int id) {
        // The lookup can return null once the thread has ended, and then nothing is stopped.
        Thread t = ThreadUtils.getThreadById(id);
        if (t != null) // now stop the profiling for this thread
            profiler.stopProfileThread(t);
    }

    /**
     * Stop a txn by ID, use the ITransit to get the txn by its ID.
     *
     * @param id the id of the txn to get
     */
    private void stopTxn(int id) {
        // A transaction that transit no longer holds is skipped silently.
        BaseTransaction txn = transit.getTransaction(id);
        if (txn != null)
            profiler.stopProfileTransaction(txn);
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    protected void bindProfileActive(IProfileActive profileActive) {
        this.profileActive = profileActive;
    }

    /**
     * Clears the field only when the same instance is unbound, so a replacement bound before the
     * old one is released is kept. The other unbind methods below follow the same rule.
     */
    protected void unbindProfileActive(IProfileActive active) {
        if (profileActive == active) {
            profileActive = null;
        }
    }

    protected void bindProfileHistory(IProfileHistory profileHistory) {
        this.profileHistory = profileHistory;
    }

    protected void unbindProfileHistory(IProfileHistory history) {
        if (profileHistory == history) {
            profileHistory = null;
        }
    }

    protected void bindProfiler(IProfiler profiler) {
        this.profiler = profiler;
    }

    protected void unbindProfiler(IProfiler profiler) {
        if (this.profiler == profiler) {
            this.profiler = null;
        }
    }

    protected void bindConfig(IProfileSamplerConfig config) {
        this.config = config;
    }

    protected void unbindConfig(IProfileSamplerConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

}
