/*
 * Serves a UI command page that starts and stops sampling profiles of single threads, lists
 * finished profiles in a table, and shows one profile in detail. doCommand first applies any "op"
 * parameter (start, stop, clearHistory), then renders according to the "view" and "list"
 * parameters: a detail page, the history table, or an empty JSON object. Profile contexts are
 * looked up by profile id or thread id, first among active profiles and then in history. Services
 * are injected as declarative-services references through the bind and unbind methods. Every
 * rendering path ends with setPageString carrying the JSON of a built page or response.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileActive;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileHistory;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSampleNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.jdbc.JDBCRowRenderer;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.util.Collection;
import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * Activated as soon as its mandatory references are satisfied, and any configuration-admin
 * configuration is ignored.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ProfileThreadPage extends PageContributorImpl {

    /**
     * Command id used in every link back to this page and returned by getPageUrlId.
     */
    public static final String PAGE_URL = "profileThread";

    /**
     * In-progress profiles; both lookup methods search here before the history, so a running
     * profile wins over a finished one.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileActive profileActive;

    /**
     * Finished profiles: the source of the list view, the second place lookups search, and what
     * op=clearHistory empties.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileHistory profileHistory;

    /**
     * Starts and stops thread profiling and reports whether a thread is being profiled right now,
     * which decides the detail page's heading, buttons and State row.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfiler profiler;

    /**
     * Supplies the per-thread maximum profiling duration and the filters shown beside, and applied
     * to, the profile tree.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileSamplerConfig config;

    /**
     * Resolves the transaction id stored on a history entry into the transaction shown in the
     * list's App and Description columns.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDecompiler decompiler;

    /**
     * Optional and dynamic, so it can be bound or unbound while requests run; volatile makes the
     * latest binding visible to the request thread that checks it for null in showDetailView.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiFeatures jvmtiStatus;

    @Override
    protected void doCommand() throws Exception {
        // Only the presence of "view" and "list" matters; their values are ignored.
        boolean isDetailView = this.parameters.containsKey("view");
        boolean isListView = this.parameters.containsKey("list");
        String op = this.parameters.get("op");
        // The operation runs before any rendering, so a stop link that also carries view, tid and
        // pid re-renders the same profile in its new state. Unknown op values are ignored and
        // rendering goes on.
        if (op != null) {
            if (op.equals("start")) {
                String tid = this.parameters.get("tid");
                if (tid == null) {
                    // A missing tid ends the request with an error response, and no view is
                    // rendered even if one was asked for.
                    setPageString(ResponsePage
                            .errorResponse("Thread Id (tid) parameter is missing for start operation.")
                            .toJSONString());
                    return;
                }
                // Integer.parseInt throws NumberFormatException for a non-numeric tid, which
                // leaves doCommand as an exception.
                start(Integer.parseInt(tid));
            } else if (op.equals("stop")) {
                String tid = this.parameters.get("tid");
                if (tid == null) {
                    setPageString(ResponsePage
                            .errorResponse("Thread Id (tid) parameter is missing for stop operation.")
                            .toJSONString());
                    return;
                }
                stop(Integer.parseInt(tid));
            } else if (op.equals("clearHistory")) {
                // The Clear History button's link also carries "list", so the emptied table is
                // rendered in the same request.
                this.profileHistory.clear();
            }
        }

        // When both "view" and "list" are present, the detail view takes precedence.
        if (isDetailView) {
            // The profile id is tried first; if it is absent or matches nothing, the thread id is
            // tried.
            String pid = this.parameters.get("pid");
            if (pid != null) {
                ProfileSamplerContext profileContext = getByProfileid(pid);
                if (profileContext != null) {
                    showDetailView(profileContext);
                    return;
                }
            }
            // fallback to thread id
            String tid = this.parameters.get("tid");
            if (tid != null) {
                ProfileSamplerContext profileContext = getByThreadId(tid);
                if (profileContext != null) {
                    showDetailView(profileContext);
                    return;
                }
            }

            // Reached when neither id finds a profile; an absent id appears as "null" in the
            // message.
            do404("Cannot find profile history for profile id = " + pid + " on thread id = " + tid);
        } else if (isListView) {
            showList();
        } else {
            // With an op but no view or list, e.g. op=start&tid=42, the caller gets "{}" with 200
            // OK.
            setPageString("{}", "application/json", "200 OK");
        }
    }

    /**
     * HEADERS and WIDTHS are parallel, with one entry per column; the widths sum to 100, and the
     * blank last header is the column that holds each row's action button.
     */
    private static final String[] HEADERS = {"Started", "Thread ID / Thread Name", "App / Txn", "Description",
            "Duration (ms) / Samples", ""};
    private static final double[] WIDTHS = {10, 10, 15, 40, 15, 10};

    protected void showList() {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Profiled Thread History");

        Collection<ProfileSamplerContext> finished = this.profileHistory.list();

        builder.addTopButton("clearHistory", "Clear History", Link.reactorCommand(PAGE_URL, "&op=clearHistory&list"),
                IControl.Icon.trash);
        builder.addSetHomePageButton();
        builder.addRefreshControl(PageBuilder.RefreshValue.Sixty);

        TableSectionBuilder historyTable = builder.addTableSection("profileThreadHistoryTable",
                "Profiled Thread History");
        historyTable.setShowHeader(false);
        historyTable.setHeaders(HEADERS, WIDTHS);

        // Builds one row per history entry with six cells (time with date, thread id with name,
        // app with flavor, description, duration with samples, action). Row ids embed the profile
        // id, so they are unique per profile.
        for (ProfileSamplerContext entry : finished) {
            long pid = entry.getProfileId();
            long txnId = entry.getTxnId();

            RowBuilder bpRow = historyTable.addRow("row_id_" + pid);

            Date d = new Date(entry.getStartTime());
            Cell timeCell = bpRow.addCell(Formatter.formatTime(d));
            timeCell.addExtra(Formatter.formatDate(d));

            Cell threadCell = bpRow.addCell(Link.reactorCommandHref("traceThread", "&id=" + entry.getThreadId(),
                    Formatter.htmlEscape(Formatter.nullSafeHTML(entry.getThreadId())), "frNavigate"));
            threadCell.addExtra(Link.reactorCommandHref("traceThread", "&id=" + entry.getThreadId(),
                    Formatter.htmlEscape(Formatter.nullSafeHTML(entry.getThreadName())), "frNavigate"));

            BaseTransaction transaction = null;
            // A transaction id of -1 means the profile is not tied to a transaction.
            if (txnId != -1) {
                transaction = this.transit.getTransaction(txnId);
                if (transaction != null) {
                    Cell appCell = bpRow.addCell(
                            Link.reactorCommandHref("_hit_counts", "&__toc=requests&flavor=" + transaction
                                            .getApplicationName(),
                                    Formatter.htmlEscape(Formatter.nullSafeHTML(transaction.getApplicationName().getName())),
                                    "frNavigate"));
                    appCell.addExtra(transaction.getFlavor());

                    Cell descCell = new Cell(Link.reactorCommandHref("reqDetails", "&id=" + transaction
                                    .getTransactionId(),
                            Formatter.htmlEscape(Formatter.nullSafeHTML(transaction.getDescription())),
                            "nostylehref"));
                    bpRow.addCell(descCell);

                    // Adds an extra line by flavor: the first stack frame for JDBC requests, or
                    // the escaped query string for web requests, each only when non-empty.
                    if (transaction.getFlavor().equals("JDBCRequest")) {
                        String jdbcStack = JDBCRowRenderer.getFirstStackFrame(transaction);
                        if (jdbcStack != null && !jdbcStack.isEmpty()) {
                            descCell.addExtra(jdbcStack);
                        }
                    } else if (transaction.getFlavor().equals("WebRequest")) {
                        String queryString = TransitRendereringHelper.getPropertyFromTransaction(transaction,
                                "QueryString");
                        if (queryString != null && !queryString.isEmpty()) {
                            descCell.addExtra(Formatter.htmlEscape(queryString));
                        }
                    }

                    // Context shorts are appended for every resolved transaction, whatever its
                    // flavor.
                    descCell.addExtra(TransitRendereringHelper.putContextShorts(transaction));
                } else {
                    // Two placeholder cells keep the row at six columns when the transaction can
                    // no longer be resolved.
                    bpRow.addCell("");
                    bpRow.addCell("The transaction is no longer available.");
                }
            } else {
                // Without a transaction the description is built from the thread name; a thread
                // named "worker-1" gives "Thread worker-1 / worker-1 profile".
                bpRow.addCell("None");
                String escapedThreadName = Formatter.htmlEscape(Formatter.nullSafeHTML(entry.getThreadName()));
                bpRow.addCell("Thread " + escapedThreadName + " / " + escapedThreadName + " profile");
            }

            // Duration is divided by 1,000,000 to show milliseconds; integer division truncates,
            // so 2,999,999 becomes 2.
            Cell durationCell = bpRow.addCell(Formatter.addCommas(String.valueOf(entry.getDuration() / 1000000L)));
            durationCell.addExtra(Formatter.addCommas(String.valueOf(entry.getSamples())));

            // Rows with a resolved transaction link to that transaction's details page with this
            // profile type selected; every other row, including one whose transaction is gone,
            // gets a View button that opens this page's detail view by profile id.
            if (txnId != -1 && transaction != null) {
                ButtonControl details = new ButtonControl("details_button", "Details", Link.reactorCommand("reqDetails",
                        "&selected=com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext&id="
                                + txnId), IControl.Icon.log);
                details.setShowLabel(false);
                bpRow.addAction(details);
            } else {
                ButtonControl viewButton = new ButtonControl("btn_" + pid, "View", Link
                        .reactorCommand(getPageUrlId(), "&view&pid=" + pid), IControl.Icon.list);
                viewButton.setShowLabel(false);
                bpRow.addAction(viewButton);
            }

        }
        // Ordering links return to this page's list view, which reads the chosen order back from
        // the request on the next render.
        historyTable.setOrderable(true, Link.reactorCommand(getPageUrlId(), "&list"));
        String historyOrder = this.parameters.get("order_profileThreadHistoryTable");
        // With no order parameter, column 0 (Started) in descending order is the default.
        if (historyOrder == null) {
            historyTable.setOrderByColumn(0);
            historyTable.setAscending(false);
            historyTable.sortTable(new GenericRowComparator(new int[] {0, 0}, false, 0));
        } else {

            // The first decoded index becomes the column marked as ordered, and the full index
            // array plus direction drive the comparator.
            int[] indexes = TableSection.decodeIndexes(historyOrder);
            historyTable.setOrderByColumn(indexes[0]);
            boolean ascendingP = TableSection.decodeAscending(historyOrder);
            historyTable.setAscending(ascendingP);
            historyTable.sortTable(new GenericRowComparator(indexes, ascendingP, 0));
        }
        historyTable.setEmptyMessage("No profile results are available.");

        this.setPageString(builder.toJSONString());
    }

    /**
     * Returns the active profile with this id, else the historical one, else null. Long.parseLong
     * throws NumberFormatException for a non-numeric id.
     */
    public ProfileSamplerContext getByProfileid(String pid) {
        long id = Long.parseLong(pid);
        ProfileSamplerContext found = this.profileActive.getById(id);
        if (found != null) {
            return found;
        }
        return this.profileHistory.getById(id);
    }

    /**
     * Scans the active profiles first, then the history, and returns the first profile whose
     * thread id matches. If a thread was profiled several times, the order of the history list
     * decides which entry is returned. Returns null when nothing matches.
     */
    public ProfileSamplerContext getByThreadId(String tid) {
        long id = Long.parseLong(tid);
        ProfileSamplerContext found = null;
        Collection<ProfileSamplerContext> live = this.profileActive.list();
        for (ProfileSamplerContext profileContext : live) {
            if (profileContext.getThreadId() == id) {
                found = profileContext;
                break;
            }
        }
        if (found == null) {
            Collection<ProfileSamplerContext> history = this.profileHistory.list();
            for (ProfileSamplerContext profileContext : history) {
                if (profileContext.getThreadId() == id) {
                    found = profileContext;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Renders a page with its heading hidden, a custom 404 section, and the message as a sticky
     * error shown in the message area.
     */
    public void do404(String message) {
        PageBuilder builder = new PageBuilder("notfound", "System not ready.");
        builder.setShowHeading(false);
        builder.addCustomSection("_404", "404full");
        ResponsePage errorResponse = ResponsePage.errorResponse(message);
        errorResponse.setSticky(true);
        errorResponse.setLocation(ResponsePage.Location.message);
        builder.setResponse(errorResponse);
        this.setPageString(builder.toJSONString());
    }

    public void showDetailView(ProfileSamplerContext profileContext) {
        PageBuilder pageBuilder = new PageBuilder("profile", "Profiler");

        ProfileSampleNode root = profileContext.getRoot();
        Integer samples = profileContext.getSamples();
        // A profile without a root node gets start 0, which later skips the start and end rows.
        long start = root == null ? 0L : root.getStart();
        long pid = profileContext.getProfileId();
        long threadId = profileContext.getThreadId();
        String threadName = profileContext.getThreadName();

        // State is taken live from the profiler rather than from the context, so a profile whose
        // thread is no longer being profiled shows as Finished.
        boolean profilingNow = this.profiler.isProfilingThread(threadId);

        if (profilingNow) {
            pageBuilder.setHeading("Profiling Thread : " + threadId + " / " + threadName);

            // The stop link carries view, tid and pid, so after stopping, the same profile
            // re-renders as Finished.
            ButtonControl stopBtn = pageBuilder.addTopButton("stop_btn", "Stop Profiling Thread",
                    Link.reactorCommand(getPageUrlId(), "&op=stop&view&tid=" + threadId + "&pid=" + pid),
                    IControl.Icon.stop);
            stopBtn.setShowLabel(false);

            pageBuilder.addTopButton("view_btn", "Stack Trace", Link.reactorCommand("traceThread", "&id=" + threadId),
                    IControl.Icon.alignLeft);
        } else {
            pageBuilder.setHeading("Profiled Thread : " + threadId + " / " + threadName + " - " + "Finished");
        }

        TableSectionBuilder profileInfoTable = new TableSectionBuilder(new TableSection("profile_info", "Thread"));
        profileInfoTable.setShowHeader(false);

        if (start > 0L) {
            profileInfoTable.addRow(new String[] {"Profiling Started", Formatter
                    .formatDataTime(new Date(start))}, "thin");
            // A max of -1 means no limit. Otherwise the end time is shown only while profiling;
            // since both values feed a Date, max is in milliseconds, so a max of 300,000 places
            // the end five minutes after the start.
            long max = this.config.getProfileMaxDurationForThread();
            if (profilingNow && max != -1L) {
                profileInfoTable.addRow(new String[] {"Profiling End",
                        Formatter.formatDataTime(new Date(start + max))}, "thin");
            }
        }
        profileInfoTable.addRow(new String[] {"Duration (ms)", Formatter.addCommas(String.valueOf(profileContext
                .getDuration() / 1000000L))}, "thin");
        profileInfoTable.addRow(new String[] {"State", profilingNow ? "Profiling" : "Finished"}, "thin");
        profileInfoTable.addRow(new String[] {"Samples", String.valueOf(samples)}, "thin");
        // Shows the id in hex and decimal; thread 26 appears as "0x1a (26)".
        profileInfoTable.addRow(new String[] {"Thread Id", "0x" + Long.toHexString(threadId) + " (" + threadId + ")"},
                "thin");
        profileInfoTable.addRow(new String[] {"Thread Name", Formatter.htmlEscape(Formatter.nullSafeHTML(threadName))},
                "thin");

        ColumnSection columSection = new ColumnSection("_left_right_split", "");
        columSection.setShowHeader(false);
        columSection.setRatio(1);
        // Thread info goes on the left; the filter table fills the right side only when filters
        // are configured.
        columSection.addLeftSection(profileInfoTable.getSection());

        if (!this.config.getFilters().isEmpty()) {
            columSection.addRightSection(ProfileSamplerContextRenderer.makeFilterTable(this.config.getFilters())
                    .getSection());
        }
        pageBuilder.addSection(columSection);

        // Warnings are independent, so a profile can show all three, including the
        // under-five-samples warning.
        if (profileContext.maxNodesHit()) {
            pageBuilder.addTextSection("The profile sample is incomplete as the maximum number of profile entries "
                    + "allowed has been hit.", " alert alert-info left");
        }

        if (profileContext.maxSamplesHit()) {
            pageBuilder.addTextSection("The profile sample is incomplete as the maxiumum number samples allowed has "
                    + "been hit.", " alert alert-info left");
        }

        if (profileContext.getSamples() < 5) {
            pageBuilder.addTextSection("The profiler only took " + profileContext.getSamples() + " sample(s), the "
                    + "output may be inaccurate due to the small number of samples taken.", " alert alert-info left");
        }

        // The role check and whether the optional JVMTI reference is currently bound are passed as
        // flags to the tree generation.
        boolean showDecompileLink = isUserSufficient(Role.InstanceAdministrator);
        pageBuilder.addSection(ProfileTreeTable.generate(profileContext, showDecompileLink,
                this.jvmtiStatus != null, this.config.getFilters()));

        // Refresh reloads this same detail view by thread id and profile id.
        pageBuilder.addTopButton("profile_refresh", "Refresh", Link
                .reactorCommand(PAGE_URL, "&view&tid=" + threadId + "&pid=" + pid), IControl.Icon.reload);
        this.setPageString(pageBuilder.toJSONString());
    }

    /**
     * Does nothing if no live thread has this id; doCommand still goes on to render.
     */
    private void start(int id) {
        Thread t = ThreadUtils.getThreadById(id);
        if (t != null) {
            this.profiler.startProfileThread(t);
        }
    }

    private void stop(int id) {
        Thread t = ThreadUtils.getThreadById(id);
        if (t != null) {
            this.profiler.stopProfileThread(t);
        }
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    /**
     * Each unbind clears its field only when it holds the same instance, so unbinding an old
     * service after a replacement has been bound does not wipe out the replacement.
     */
    protected void bindProfileActive(IProfileActive profileActive) {
        this.profileActive = profileActive;
    }

    protected void unbindProfileActive(IProfileActive active) {
        if (this.profileActive == active) {
            this.profileActive = null;
        }
    }

    protected void bindProfileHistory(IProfileHistory profileHistory) {
        this.profileHistory = profileHistory;
    }

    protected void unbindProfileHistory(IProfileHistory history) {
        if (this.profileHistory == history) {
            this.profileHistory = null;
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

    protected void bindDecompiler(IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    protected void unbindDecompiler(IDecompiler decompiler) {
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }

    /**
     * Bound and unbound at runtime because the reference is dynamic and optional; a null value
     * means the JVMTI features are not available.
     */
    protected void bindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
        this.jvmtiStatus = jvmtiStatus;
    }

    protected void unbindJvmtiStatus(IJvmtiFeatures features) {
        if (this.jvmtiStatus == features) {
            this.jvmtiStatus = null;
        }
    }

}
