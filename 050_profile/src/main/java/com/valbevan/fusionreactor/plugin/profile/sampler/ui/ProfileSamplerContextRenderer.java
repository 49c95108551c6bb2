/*
 * Builds the "Profiler" tab for a transaction that carries profile sampler data, as an OSGi
 * component whose services are injected through the bind and unbind method pairs. getDictionary
 * supplies a service filter on the ProfileSamplerContext class name, which ties this renderer to
 * that transaction flavor. getTabPage casts the incoming context and walks each recorded profile.
 * For each one it adds a thread info table, an optional filtered-packages table beside it, notices
 * about incomplete or sparse sampling, and the call tree built by ProfileTreeTable. The optional
 * JVMTI service is only checked for presence and passed to the tree as a flag.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileSampleContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSampleNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;

import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

/**
 * Activated immediately, and Config Admin configuration is ignored, so the component starts
 * without any configuration record.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ProfileSamplerContextRenderer extends BaseContextRenderer {
    /**
     * All five mandatory references must be bound before the component activates.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService                    logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IProfileSamplerConfig         config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IProfiler                     profiler;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit                      transit;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDecompiler                 decompiler;
    /**
     * Optional and dynamic, so this service can appear or vanish while the component runs;
     * volatile so a rendering thread sees the latest bind or unbind.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiFeatures             jvmtiStatus;



    /**
     * The filter matches transit services whose __transit_txn_flavor property equals the
     * ProfileSamplerContext class name. If building the filter throws, the error is logged and the
     * dictionary is returned without that property.
     */
    protected Dictionary<String, Object> getDictionary() {
        Dictionary dictionary = new Properties();
        try {
            dictionary.put("__transit_service_filter", getComponentContext().getBundleContext()
                    .createFilter("(__transit_txn_flavor=" + ProfileSamplerContext.class.getName() + ")"));
        } catch (InvalidSyntaxException e) {
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
        }
        return dictionary;
    }

    public LogService getLogger() {
        return logService;
    }

    @Override
    public ITransactionRenderer.ITransactionPage getTabPage(final Context context, Map settings) {
        // Assumes the service filter only routes profile sampler contexts here; any other Context
        // type would throw ClassCastException.
        IProfileSampleContext iProfileContext = (IProfileSampleContext) context;

        final TabPage tabPage = new TabPage(ProfileSamplerContext.class.getName(), "Profiler");
        final TabPageBuilder tabPageBuilder = new TabPageBuilder(tabPage);

        // One transaction context can hold several profiles, and each adds its own block of
        // sections in iteration order.
        Collection<ProfileSamplerContext> contexts = iProfileContext.list();

        for (ProfileSamplerContext profileContext : contexts) {

            ProfileSampleNode root = profileContext.getRoot();
            // A profile with no root node has no samples to show, so a single text line stands in
            // for its whole block.
            if (root == null) {
                tabPageBuilder.addTextSection("The profiler captured no data for this transaction as it finished too quickly.", "");
                continue;
            }

            final Integer samples = profileContext.getSamples();
            final long start = root.getStart();
            final long threadId = profileContext.getThreadId();
            final String threadName = profileContext.getThreadName();

            TableSectionBuilder profileInfoTable = new TableSectionBuilder(new TableSection("profile_info", "Thread"));
            profileInfoTable.setShowHeader(false);

            // An unfinished profile is still sampling; this flag drives both the "Profiling End"
            // row and the State row.
            final boolean profilingNow = !profileContext.isFinished();
            profileInfoTable.addRow(new String[]{"Profiling Started", Formatter.formatDataTime(new Date(start))}, "thin");

            // -1 means there is no maximum profiling duration
            final long max = config.getProfileMaxDurationForTxn();
            // The projected end is shown only while sampling continues and a cap exists; a
            // finished profile shows no end row. For example, with max 30000 the end shown is 30
            // seconds after the start time.
            if (profilingNow) {
                if (max != -1) {
                    profileInfoTable.addRow(new String[]{"Profiling End", Formatter.formatDataTime(new Date(start + max))}, "thin");
                }
            }

            // The duration is divided by 1,000,000 and truncated before formatting, e.g.
            // 2,345,678,901 becomes 2345, then passes through Formatter.addCommas.
            profileInfoTable.addRow(new String[]{"Duration (ms)", Formatter.addCommas(String.valueOf(profileContext.getDuration() / 1000000))},
                                    "thin");
            profileInfoTable.addRow(new String[]{"State", profilingNow ? "Profiling" : "Finished"}, "thin");
            profileInfoTable.addRow(new String[]{"Samples", String.valueOf(samples)}, "thin");
            // Shows the id in hex and decimal, e.g. id 26 renders as "0x1a (26)".
            profileInfoTable.addRow(new String[]{"Thread Id", "0x" + Long.toHexString(threadId) + " (" + threadId + ")"},
                                    "thin");
            profileInfoTable.addRow(new String[]{"Thread Name", threadName}, "thin");

            // Two-column layout, with the thread info always on the left.
            ColumnSection columSection = new ColumnSection("_left_right_split", "");
            columSection.setShowHeader(false);
            columSection.setRatio(1);

            columSection.addLeftSection(profileInfoTable.getSection());

            // The filter table goes on the right only when filters are configured; the same filter
            // string is passed to the tree below.
            if (!config.getFilters().isEmpty()) {
                columSection.addRightSection(makeFilterTable(config.getFilters()).getSection());
            }

            tabPageBuilder.addSection(columSection);

            // Both limit notices can appear together, since each limit is checked on its own.
            if (profileContext.maxNodesHit()) {
                tabPageBuilder.addTextSection("The profile sample is incomplete as the maximum number of profile entries allowed has been hit.",
                        " alert alert-info left");
            }

            if (profileContext.maxSamplesHit()) {
                tabPageBuilder.addTextSection("The profile sample is incomplete as the maxiumum number samples allowed has been hit.", " alert alert-info left");
            }

            // Fewer than 5 samples adds a notice, e.g. 3 samples gives "The profiler only took 3
            // sample(s)...". Zero samples with a non-null root also lands here.
            if (profileContext.getSamples() < 5) {
                tabPageBuilder.addTextSection(
                        "The profiler only took " + profileContext.getSamples() + " sample(s), the output may be inaccurate due to the small number of samples taken.",
                        " alert alert-info left");
            }

            tabPageBuilder.addSection(ProfileTreeTable.generate(profileContext,
                                                                Boolean.parseBoolean((String) settings.get("showDecompileLinks")),
                                                                jvmtiStatus != null,
                                                                config.getFilters()));

        }

        // The page only wraps the finished TabPage; all sections were added above.
        return new ITransactionRenderer.ITransactionPage() {
            public Object getPage() {
                return tabPage;
            }
        };
    }

    /**
     * Turns a comma-separated filter list into rows; a null or empty string gives a table with no
     * rows. For "com.a,org.b", the first row holds the bold label and "com.a", and the second
     * holds an empty label and "org.b".
     */
    public static TableSectionBuilder makeFilterTable(String filters) {
        TableSectionBuilder filterTable = new TableSectionBuilder(new TableSection("__filter_table", ""));
        filterTable.setShowHeader(false);

        if (filters != null && !filters.isEmpty()) {
            // split drops trailing empty entries and keeps spaces, so "a, b," yields "a" and " b".
            String[] split = filters.split(",");

            // Only the first row carries the label, so the list reads as one labeled group.
            boolean first = true;
            for (String filterString : split) {
                if (first) {
                    filterTable.addRow(new String[]{"<b>Filtered Packages</b>", filterString}, "thin warning");
                } else {
                    filterTable.addRow(new String[]{"", filterString}, "thin warning");
                }
                first = false;
            }
        }

        return filterTable;
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    /**
     * Each unbind clears the field only if it still holds the service being removed, so an unbind
     * that arrives after a replacement does not wipe the new binding.
     */
    @SuppressWarnings("WeakerAccess")
    protected void unbindLogService(LogService service) {
        if (this.logService == service) {
            this.logService = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindConfig(IProfileSamplerConfig config) {
        this.config = config;
    }

    @SuppressWarnings("WeakerAccess")
    protected void unbindConfig(IProfileSamplerConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindProfiler(IProfiler profiler) {
        this.profiler = profiler;
    }

    @SuppressWarnings("WeakerAccess")
    protected void unbindProfiler(IProfiler profiler) {
        if (this.profiler == profiler) {
            this.profiler = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    @SuppressWarnings("WeakerAccess")
    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindDecompiler(IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    @SuppressWarnings("WeakerAccess")
    protected void unbindDecompiler(IDecompiler decompiler) {
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void bindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
        this.jvmtiStatus = jvmtiStatus;
    }

    /**
     * For this dynamic reference, clearing the field makes later renders pass false as the JVMTI
     * flag without restarting the component.
     */
    @SuppressWarnings("WeakerAccess")
    protected void unbindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
        if (this.jvmtiStatus == jvmtiStatus) {
            this.jvmtiStatus = null;
        }
    }
}
