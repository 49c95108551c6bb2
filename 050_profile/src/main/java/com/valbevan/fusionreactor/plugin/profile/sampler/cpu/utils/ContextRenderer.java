package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils;

import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ThreadContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilterManager;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.Collections;
import java.util.List;

/**
 * Static helpers that turn a CpuSamplerResult into the thread table; each headers array must be
 * the same length as its widths array.
 */
public class ContextRenderer {

    // the id for the table used by the context renderer
    public static final String TABLE_ID = "sampleActiveTable";
    // the headers for tables with action buttons
    private static final String[] TABLE_HEADERS = {"Thread Id", "Thread Info", "Thread State", "Thread CPU Time (%)", "Thread CPU Time (ms)", ""};
    // the column widths for tables with action buttons
    private static final double[] TABLE_WIDTHS = {10.0, 30.0, 15.0, 20.0, 15.0, 10.0};
    // the headers for tables without action buttons
    private static final String[] TABLE_HEADERS_NO_OPS = {"Thread Id", "Thread Info", "Thread State", "Thread CPU Time (%)", "Thread CPU Time (ms)"};
    // the column widths for tables without action buttons
    private static final double[] TABLE_WIDTHS_NO_OPS = {10.0, 30.0, 15.0, 30.0, 15.0};

    private ContextRenderer() {
    }

    /**
     * Sorts the result's own context list in place, then renders at most rowLimit rows that are
     * not filtered out. A null orderUrl keeps the default sort.
     */
    public static Section createSection(CpuSamplerResult current, FilterManager filterManager, String orderUrl, String baseUrl, int rowLimit, boolean isManager, IProfiler profiler, IJvmtiThreadStatus debugThreadStatus, IJvmtiFeatures debugFeatures, boolean showButtons) {
        // create the table
        TableSectionBuilder tsb = new TableSectionBuilder(TABLE_ID);

        // hide the table header
        tsb.setShowHeader(false);

        // set the headers depending on whether buttons are shown
        if (showButtons) {
            tsb.setHeaders(TABLE_HEADERS, TABLE_WIDTHS);
        } else {
            tsb.setHeaders(TABLE_HEADERS_NO_OPS, TABLE_WIDTHS_NO_OPS);
        }

        // the total elapsed cpu time for all threads
        double totalCpuTimeMs = current.getTotalCpuTimeMs();

        // the sampled thread contexts
        List<ThreadContext> list = current.getContexts();

        // default ordering is by cpu time, overridden by the order url
        int sortCol = 3;
        // Starts true, but the time sort passes its inverse to the comparator, so the default view
        // shows the busiest threads first.
        boolean sortAsc = true;
        if (orderUrl != null) {
            // Only the first decoded index is used. A column outside 0 to 4 leaves the list in its
            // current order.
            sortCol = TableSection.decodeIndexes(orderUrl)[0];
            sortAsc = TableSection.decodeAscending(orderUrl);
        }

        if (sortCol == 0) {
            Collections.sort(list, new RenderUtils.Sorters.ThreadIdComparator(sortAsc));
        } else if (sortCol == 1) {
            Collections.sort(list, new RenderUtils.Sorters.ThreadInfoComparator(sortAsc));
        } else if (sortCol == 2) {
            Collections.sort(list, new RenderUtils.Sorters.ThreadStateComparator(sortAsc));
        } else if (sortCol == 3 || sortCol == 4) {
            // Columns 3 and 4 both sort on raw CPU nanoseconds. The flag is inverted so that
            // "ascending" on a time column puts the largest time first.
            Collections.sort(list, new RenderUtils.Sorters.ThreadTimeComparator(!sortAsc));
        }

        // total rendered rows
        boolean hasLimited = false;
        int rowIndex = 0;

        // iterate over every row
        for (ThreadContext context : list) {
            // if config does not allow the row to be rendered, skip it
            if (filterManager.areFilterable(context)) {
                // Filtered threads take up no row index, so they never count toward rowLimit.
                continue;
            }

            // add row to the table
            addRow(tsb, "row" + rowIndex++, context, totalCpuTimeMs, isManager, profiler, debugThreadStatus, debugFeatures, showButtons);

            // if we have hit the limit, break
            if (rowIndex >= rowLimit) {
                // The limit is tested after the add, so a rowLimit of 0 or less still renders one
                // row before stopping.
                hasLimited = true;
                break;
            }
        }

        // is the limit reached
        if (hasLimited) {
            // The footer reports list.size(), which still counts filtered threads, not only the
            // rendered ones.
            tsb.setTableFooter(ContextRendererUtils.getLimitedString(rowLimit, list.size()));
        }

        // add the ordering information
        tsb.setOrderable(true, baseUrl);
        tsb.setOrderByColumn(sortCol);
        tsb.setAscending(sortAsc);
        if (sortCol > 2) {
            // Time columns sort in inverted order, so the caret is flipped to match what the user
            // sees.
            tsb.invertCaret(true);
        }

        return tsb.getSection();
    }

    private static void addRow(TableSectionBuilder tsb, String rowId, ThreadContext context, double totalCpuTimeMs, boolean isManager, IProfiler profiler, IJvmtiThreadStatus debugThreadStatus, IJvmtiFeatures debugFeatures, boolean showButtons) {
        // fetch the core info for the row
        long threadId = context.getThreadId();
        long currentCpuTime = context.getCpuTime();
        String threadName = context.getThreadName();
        Thread.State threadState = context.getThreadState();
        String threadGroup = context.getThreadGroup();

        // Converts CPU nanoseconds to milliseconds. For example, 2,500,000 ns becomes 2.5 ms.
        double currentCpuTimeMs = currentCpuTime / 1000000.0;
        // Share of the total CPU time. 2.5 ms out of 10 ms gives 25.0. A zero total gives NaN or
        // Infinity, which the formatters below replace.
        double percentage = (currentCpuTimeMs / totalCpuTimeMs) * 100.0;

        // add the row to the table and add the first TD
        RowBuilder rowBuilder = tsb.addRow(rowId);
        rowBuilder.addCell(Long.toString(threadId));

        Cell threadCell = rowBuilder.addCell(threadName);
        threadCell.addExtra(threadGroup);

        // The profiler link sits under the thread name and appears only with buttons and while
        // this thread is being profiled.
        if (showButtons && profiler.isProfilingThread(threadId)) {
            threadCell.addExtra(Link.reactorCommandHref("profileThread", "&view&tid=" + threadId, "Profiler", "frNavigate"));
        }

        // add the state
        ContextRendererUtils.addState(threadState, rowBuilder);
        // percent
        rowBuilder.addCell(RenderUtils.getLoadingBarWithText(percentage));
        // time
        rowBuilder.addCell(RenderUtils.roundedCommaFormat(currentCpuTimeMs)).addExtra(RenderUtils.formatAsPercentage(percentage));

        // add the action buttons if allowed
        if (showButtons) {
            // add stack trace
            rowBuilder.addAction(ContextRendererUtils.getStackTraceButton(threadId));
            // kill button
            if (isManager) {
                rowBuilder.addAction(ContextRendererUtils.getKillThreadButton(threadId));
            }
            // profiler toggle
            rowBuilder.addAction(ContextRendererUtils.getProfilerButton(profiler, threadId));
            // pause / debug button
            if (isManager) {
                rowBuilder.addAction(ContextRendererUtils.getPauseThreadButton(debugThreadStatus, debugFeatures, isManager, threadId));
            }
        } else {
            // The no-buttons header set has five columns, yet this adds a sixth, empty cell.
            rowBuilder.addCell("");
        }
    }
}
