package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages;

import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerCache;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ICpuSampler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.SampleSnapshot;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * This extends the {@link PageContributorImpl} to build a list of sampler snapshot to display in the main page.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuSnapshotListPage extends PageContributorImpl {
    public static final String PAGE_URL = "cpuSamplerSnapshots";
    public static final String TITLE = "CPU Snapshots";

    private static final String[] TABLE_HEADERS = { "Snapshot Time", "Duration / Total CPU Time (ms)", "Threads", "" };
    private static final double[] TABLE_WIDTHS = { 5, 5, 5, 5 };

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICpuSampler cpuSampler;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICpuSamplerConfig configFile;

    /**
     * This handles the FusionReactor command call: deletes, clears or adds sampler snapshots, otherwise builds the page.
     *
     * @see CpuSamplerCache
     * @see SampleSnapshot
     */
    @Override
    protected void doCommand() throws Exception {
        // A non-null result is a ready-made redirect page for a JVM without usable thread CPU
        // timing; it is returned as-is so nothing below touches the sampler or cache.
        String supported = ThreadMXBeanUtils.errorCheckAndRedirect();
        if (supported != null) {
            this.setPageString(supported);
            return;
        }

        CpuSamplerCache cpuSamplerCache = CpuSamplerCache.getInstance();
        String deletedId = this.parameters.get("delete");
        if (deletedId != null) {
            // A non-numeric id makes Long.parseLong throw NumberFormatException out of doCommand.
            // Each command redirects back to this page without parameters, so a refresh does not
            // repeat the delete, clear or snapshot.
            cpuSamplerCache.remove(Long.parseLong(deletedId));
            this.setPageString(Link.redirectCommand(Link.reactorCommand(getPageUrlId(), null)));
            return;
        }

        // Any op other than "clear" or "snapshot" falls through and just renders the list.
        String op = this.parameters.get("op");
        if (op != null) {
            if (op.equals("clear")) {
                cpuSamplerCache.clear();
                this.setPageString(Link.redirectCommand(Link.reactorCommand(getPageUrlId(), null)));
                return;
            }
            if (op.equals("snapshot")) {
                cpuSamplerCache.add(cpuSampler.createSnapshot());
                this.setPageString(Link.redirectCommand(Link.reactorCommand(getPageUrlId(), null)));
                return;
            }
        }

        // ensure we always use the latest size from the config
        CpuSamplerCache.getInstance().setMax(configFile.getMaxHistorySize());

        // build the page.
        buildPage(cpuSamplerCache);
    }

    /**
     * Builds the page UI used to render the list of sampler snapshots.
     *
     * @param cpuSamplerCache the current cache
     */
    private void buildPage(CpuSamplerCache cpuSamplerCache) {
        PageBuilder pageBuilder = new PageBuilder(PAGE_URL, TITLE);
        pageBuilder.addCssSource(buildBundleResourceLink("/css/sampler.css"));
        pageBuilder.addJsSource(buildBundleResourceLink("/js/sampler.js"));

        // add the diff button
        ButtonControl diff = pageBuilder.addTopButton("diff", "Diff Selected", "");
        // The leading space matters because the value is appended to existing class names.
        diff.setClassNames(" btn-info");
        diff.setEventFunction("threadSamplerDiff", new String[] { Link.reactorCommand("cpuSamplerSnapshotDiff", "&diff") });

        // add the clear button
        pageBuilder.addTopButton("clear-all-btn", "Clear", Link.reactorCommand(getPageUrlId(), "&op=clear"), IControl.Icon.trash);

        // add a new snapshot button
        String cmd = Link.reactorCommand(getPageUrlId(), "&op=snapshot");
        ButtonControl snapshotBc = pageBuilder.addTopButton("take-snap-btn", "New Snapshot", cmd);
        // The snapshot runs as a background command, so the page is not replaced by the redirect.
        snapshotBc.setEventFunction("backgroundCmd", new String[] { cmd });

        // add the set home page button
        pageBuilder.addSetHomePageButton();

        // add the refresh button
        pageBuilder.addRefreshButton();

        // check if we have any snapshots
        if (cpuSamplerCache.isEmpty()) {
            pageBuilder.addTextSection(
                "No CPU Sampler snapshots have been created. Click " + Link.reactorCommandHref("cpuSamplerSnapshots", "&op=snapshot", "here")
                    + " to generate a new snapshot.",
                " left alert alert-info");
        } else {

            // create a new table section to show the snapshots
            TableSectionBuilder snapshotTable = pageBuilder.addTableSection("samplerSnapshotTable", "");
            // Headers are still set for ordering and column widths, but they are hidden.
            snapshotTable.setShowHeader(false);
            snapshotTable.setHeaders(TABLE_HEADERS, TABLE_WIDTHS);
            // Ordering clicks re-request this page, and the chosen order arrives as
            // "order_samplerSnapshotTable".
            snapshotTable.setOrderable(true, Link.reactorCommand(getPageUrlId(), ""));

            for (SampleSnapshot snapshot : cpuSamplerCache.get()) {
                CpuSamplerResult snapshotResult = snapshot.getResult();
                long snapshotId = snapshot.getId();

                // build the strings to render in the row
                Date startTime = ThreadMXBeanUtils.getJvmStart();
                Date snapshotTime = snapshotResult.getDate();
                // This is the time from JVM start to the snapshot, not a sampling length; e.g. a
                // snapshot taken at 10:05:00 in a JVM started at 10:00:00 shows 300000 ms.
                long durationMs = snapshotTime.getTime() - startTime.getTime();
                // The fractional part of the total CPU time is truncated before it is shown with
                // commas.
                long sampleDuration = (long) snapshotResult.getTotalCpuTimeMs();

                // Row ids are "id" plus the snapshot id, so the view, delete and diff commands can
                // map a row back to the cache entry.
                RowBuilder rowBuilder = snapshotTable.addRow("id" + String.valueOf(snapshotId), new String[] { Formatter.formatTime(snapshotTime), Formatter.formatDurationInMs(durationMs), String.valueOf(snapshotResult.getThreadCount()) });
                Row row = rowBuilder.getRow();

                // add the snapshot date and total CPU time as extras to the cells
                row.getCell(0).addExtra(Formatter.formatDate(snapshotTime));
                row.getCell(1).addExtra(Formatter.addCommas(sampleDuration));

                // add the buttons for each row
                this.addActions(row, getViewButton(snapshotId), getDeleteButton(snapshotId));
            }

            // handle ordering on the table
            String order = this.parameters.get("order_samplerSnapshotTable");
            // With no order requested, rows sort ascending by the snapshot time column.
            if (order == null) {
                snapshotTable.setOrderByColumn(0);
                snapshotTable.setAscending(true);
                snapshotTable.sortTable(new GenericRowComparator(new int[] { 0, 0 }, true, 0));
            } else {
                // Only the first decoded index drives the highlighted column; all indexes go to
                // the comparator.
                int[] indexes = TableSection.decodeIndexes(order);
                boolean ascendingP = TableSection.decodeAscending(order);
                snapshotTable.setOrderByColumn(indexes[0]);
                snapshotTable.setAscending(ascendingP);
                snapshotTable.sortTable(new GenericRowComparator(indexes, ascendingP, 0));
            }

        }

        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Add controls to a row
     *
     * @param row     the row
     * @param buttons button to add to the row
     */
    private void addActions(Row row, ButtonControl... buttons) {
        for (ButtonControl button : buttons) {
            row.addAction(button);
        }
        // Rows are checkable so that the Diff Selected button can collect the chosen snapshots.
        row.setCheckable(true);
    }

    /**
     * Builds a button to view the sampler details.
     *
     * @param snapshotId the ID of the snapshot to view
     * @return the created button control
     */
    private ButtonControl getViewButton(long snapshotId) {
        ButtonControl result = new ButtonControl("view-details-btn", "View Details", Link.reactorCommand("cpuSampleFor", "&hid=" + snapshotId), IControl.Icon.read);
        result.setShowLabel(false);
        return result;
    }

    /**
     * Builds a button to delete this sampler.
     *
     * @param snapshotId the ID of the snapshot to delete
     * @return the created button control
     */
    private ButtonControl getDeleteButton(long snapshotId) {
        ButtonControl result = new ButtonControl("delete-record-btn", "Delete Record", Link.reactorCommand(getPageUrlId(), "&delete=" + snapshotId), IControl.Icon.trash);
        result.setShowLabel(false);
        return result;
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @SuppressWarnings("unused")
    protected void bindCpuSampler(ICpuSampler cpuSampler) {
        this.cpuSampler = cpuSampler;
    }

    @SuppressWarnings("unused")
    protected void unbindCpuSampler(ICpuSampler sampler) {
        // Only clear the field if the sampler being unbound is the one held, so a late unbind
        // cannot wipe a newer binding.
        if (cpuSampler == sampler) {
            this.cpuSampler = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindConfigFile(ICpuSamplerConfig configFile) {
        this.configFile = configFile;
    }

    @SuppressWarnings("unused")
    protected void unbindConfigFile(ICpuSamplerConfig config) {
        // Same guard as for the sampler: a stale unbind must not null a newer config.
        if (configFile == config) {
            this.configFile = null;
        }
    }

}
