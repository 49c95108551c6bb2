/*
 * Shared rendering helpers for the CPU sampler pages: summary and filter tables, HTML fragments
 * and number formatting for cells, and comparators that order thread rows and method rows. Both
 * filter table builders return null when there is nothing to list, so a caller may receive null
 * instead of a Section. The number formatters turn NaN and infinite values into a zero string and
 * round or clamp before handing off to Formatter. Each comparator holds a direction flag and
 * reverses its natural result when that flag is false.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils;

import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.SampleSnapshot;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ThreadContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilterManager;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFiltering;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class RenderUtils {

    // path to the page css
    public static final String CSS_PATH = "/css/sampler.css";
    // path to the page js
    public static final String JS_PATH = "/js/sampler.js";

    private RenderUtils() {
    }

    /**
     * Start Time is the JVM start held by ThreadMXBeanUtils, not a sampling start, while End Time
     * is the date stored on the result. The CPU total is shown in milliseconds.
     */
    public static Section buildInfoTable(SampleSnapshot snapshot) {
        final CpuSamplerResult result = snapshot.getResult();
        TableSectionBuilder table = new TableSectionBuilder("stats_sec");
        table.setShowHeader(false);
        // Add the line for start time
        table.addRow(new String[]{"Start Time", Formatter.formatDataTime(ThreadMXBeanUtils.getJvmStart())}, "thin");
        // add the line for end time
        table.addRow(new String[]{"End Time", Formatter.formatDataTime(snapshot.getResult().getDate())}, "thin");
        // Add the line for num of threads
        table.addRow(new String[]{"Threads", String.valueOf(result.getThreadCount())}, "thin");
        // Add the row for total CPU time
        table.addRow(new String[]{"Total CPU Time (ms)", Formatter.formatAsRoundedString(result.getTotalCpuTimeMs())}, "thin");
        return table.getSection();
    }

    /**
     * Returns null for a null filter or one with no entries. The bold heading goes only on the
     * first row and later entries get an empty label cell, so ["a", "b"] gives the rows (Filtered
     * Threads, a) and ("", b).
     */
    public static Section buildFilterTable(IFiltering filter) {
        if (filter == null || filter.getFilters().isEmpty()) {
            return null;
        }
        TableSectionBuilder table = new TableSectionBuilder("filter_sec");
        table.setShowHeader(false);
        boolean first = true;
        for (String filterString : filter.getFilters()) {
            if (!first) {
                table.addRow(new String[]{"", filterString}, "thin warning");
            } else {
                table.addRow(new String[]{"<b>Filtered Threads</b>", filterString}, "thin warning");
                first = false;
            }
        }
        return table.getSection();
    }

    /**
     * The percentage goes into the bar's CSS width exactly as given, so 12.5 produces width:12.5%.
     * ContextRenderer computes it as the thread's share of total CPU time. The markup is only
     * three nested divs.
     */
    public static String getLoadingBarWithText(final double percentage) {
        return "<div class=\"progress-container\"><div class=\"progress-back\"></div><div class=\"progress-front\" style=\"width:" + percentage + "%;\"></div></div>";
    }

    /**
     * Rounds to two decimals by scaling by 100, rounding to the nearest long and scaling back. For
     * example, 1234.567 becomes 123456.7, then 123457, then 1234.57, and that string is passed to
     * Formatter.addCommas. NaN or infinite input yields "0.0" instead.
     */
    public static String roundedCommaFormat(double x) {
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            return "0.0";
        }

        // round the result
        x = Math.round(x * 100.0) / 100.0;
        final String s = String.valueOf(x);
        return Formatter.addCommas(s);
    }

    /**
     * Clamps into the range 0 to 100 before formatting, so 130.4 is shown as 100 and -2 as 0. NaN
     * and infinities skip formatting and return "0%".
     */
    public static String formatAsPercentage(double dbl) {
        if (Double.isNaN(dbl) || Double.isInfinite(dbl)) {
            return "0%";
        }

        if (dbl < 0.00) {
            dbl = 0.00;
        } else if (dbl > 100.00) {
            dbl = 100.00;
        }
        return Formatter.formatAsPercentage(dbl);
    }

    /**
     * Only strictly positive deltas gain a "+": 3.456 becomes "+" in front of the formatted 3.46.
     * Negative deltas already carry a minus from the rounded string, and zero stays unsigned.
     */
    public static String formatDelta(final double delta) {
        String value = RenderUtils.roundedCommaFormat(delta);
        if (delta > 0) {
            value = "+" + value;
        }
        return value;
    }

    /**
     * Returns null when the manager is null, reports isMissing, or holds only empty filters. The
     * table is created at the first filter that has entries, and that filter gets no leading
     * spacer. Each later non-empty filter is passed isFirstSection false and so is preceded by a
     * blank row.
     */
    public static Section buildFilterTable(final FilterManager filterManager) {
        if (filterManager == null || filterManager.isMissing()) {
            return null;
        }
        TableSectionBuilder table = null;
        for (IFiltering filter : filterManager.getFilters()) {
            if (filter.getFilters().isEmpty()) {
                continue;
            }
            if (table == null) {
                table = new TableSectionBuilder("filter_sec");
                table.setShowHeader(false);
                addFilterSection(table, filter, true);
            } else {
                addFilterSection(table, filter, false);
            }
        }

        return table == null ? null : table.getSection();
    }

    /**
     * Each filter's first entry carries a heading built from its title plus "Thread Names", and
     * the remaining entries have an empty label cell. All entries use the thin warning row class.
     */
    private static void addFilterSection(final TableSectionBuilder table, final IFiltering filter, final boolean isFirstSection) {
        if (!isFirstSection) {
            // if this is the second filter
            table.addRow(new String[]{"", ""}, "");
        }
        boolean isFirstFilter = true;
        for (String filterString : filter.getFilters()) {
            if (!isFirstFilter) {
                table.addRow(new String[]{"", filterString}, "thin warning");
            } else {
                table.addRow(new String[]{"<b>" + filter.getTitle() + " Thread Names</b>", filterString}, "thin warning");
                isFirstFilter = false;
            }
        }
    }

    /**
     * Each comparator takes its direction at construction and multiplies its natural comparison by
     * -1 for descending. ContextRenderer passes the inverse of the requested direction to
     * ThreadTimeComparator, so an ascending request on either CPU time column lists the busiest
     * threads first.
     */
    public static class Sorters {

        // a comparator class to sort by thread id
        public static class ThreadIdComparator implements Comparator<ThreadContext> {
            private final boolean sortAsc;

            public ThreadIdComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(final ThreadContext o1, final ThreadContext o2) {
                int c = LongUtils.compare(o1.getThreadId(), o2.getThreadId());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by thread info
        public static class ThreadInfoComparator implements Comparator<ThreadContext> {

            private final boolean sortAsc;

            public ThreadInfoComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(final ThreadContext o1, final ThreadContext o2) {
                // Both names are lowercased first, so "Worker" and "worker" tie. The thread group
                // shown beside the name plays no part in the order.
                int c = o1.getThreadName().toLowerCase().compareTo(o2.getThreadName().toLowerCase());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by thread state
        public static class ThreadStateComparator implements Comparator<ThreadContext> {

            private final boolean sortAsc;

            public ThreadStateComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(final ThreadContext o1, final ThreadContext o2) {
                // States are compared by their enum names as strings, not by declaration order, so
                // ascending runs BLOCKED, NEW, RUNNABLE, TERMINATED, TIMED_WAITING, WAITING.
                int c = o1.getThreadState().toString().compareTo(o2.getThreadState().toString());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by thread time
        public static class ThreadTimeComparator implements Comparator<ThreadContext> {
            private final boolean sortAsc;

            public ThreadTimeComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(final ThreadContext o1, final ThreadContext o2) {
                // Compares the raw CPU time from ThreadContext, the same value addRow divides by
                // 1,000,000 to show milliseconds. Threads that look equal after that rounding can
                // therefore still be ordered.
                int c = LongUtils.compare(o1.getCpuTime(), o2.getCpuTime());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by class name
        public static class MethodComparator implements Comparator<MethodCollectionUtils.Method> {

            private final boolean sortAsc;

            public MethodComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(MethodCollectionUtils.Method o1, MethodCollectionUtils.Method o2) {
                // Only the lowercased class name is compared, so two methods of one class tie. A
                // stable sort such as Collections.sort keeps such methods in their input order.
                int c = o1.getCall().getClassname().toLowerCase().compareTo(o2.getCall().getClassname().toLowerCase());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by context self time
        public static class SelfTimeComparator implements Comparator<MethodCollectionUtils.Method> {
            private final boolean sortAsc;
            private final boolean deltaMode;

            public SelfTimeComparator(boolean sortAsc, boolean deltaMode) {
                this.sortAsc = sortAsc;
                this.deltaMode = deltaMode;
            }

            @Override
            public int compare(MethodCollectionUtils.Method o1, MethodCollectionUtils.Method o2) {
                long val1 = o1.getContext().getSelfTime();
                long val2 = o2.getContext().getSelfTime();
                // In delta mode the values read above are replaced by the delta self times, so one
                // comparator orders by either measure.
                if (deltaMode) {
                    val1 = o1.getContext().getDeltaSelfTime();
                    val2 = o2.getContext().getDeltaSelfTime();
                }
                int c = LongUtils.compare(val1, val2);
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by context self cpu time
        public static class SelfTimeCpuComparator implements Comparator<MethodCollectionUtils.Method> {
            private final boolean sortAsc;
            private final boolean deltaMode;

            public SelfTimeCpuComparator(boolean sortAsc, boolean deltaMode) {
                this.sortAsc = sortAsc;
                this.deltaMode = deltaMode;
            }

            @Override
            public int compare(MethodCollectionUtils.Method o1, MethodCollectionUtils.Method o2) {
                long val1 = o1.getContext().getSelfCpuTime();
                long val2 = o2.getContext().getSelfCpuTime();
                // Uses the same switch as SelfTimeComparator, applied to self CPU time.
                if (deltaMode) {
                    val1 = o1.getContext().getDeltaSelfCpuTime();
                    val2 = o2.getContext().getDeltaSelfCpuTime();
                }
                int c = LongUtils.compare(val1, val2);
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by total time
        public static class TotalTimeComparator implements Comparator<MethodCollectionUtils.Method> {
            private final boolean sortAsc;

            public TotalTimeComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(MethodCollectionUtils.Method o1, MethodCollectionUtils.Method o2) {
                // This comparator has no delta flag, so it orders by the total time value only.
                int c = LongUtils.compare(o1.getContext().getTotalTime(), o2.getContext().getTotalTime());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }

        // a comparator class to sort by total cpu time
        public static class TotalTimeCpuComparator implements Comparator<MethodCollectionUtils.Method> {

            private final boolean sortAsc;

            public TotalTimeCpuComparator(boolean sortAsc) {
                this.sortAsc = sortAsc;
            }

            @Override
            public int compare(MethodCollectionUtils.Method o1, MethodCollectionUtils.Method o2) {
                int c = LongUtils.compare(o1.getContext().getTotalCpuTime(), o2.getContext().getTotalCpuTime());
                if (sortAsc) {
                    return c;
                }
                return c * -1;
            }
        }
    }
}
