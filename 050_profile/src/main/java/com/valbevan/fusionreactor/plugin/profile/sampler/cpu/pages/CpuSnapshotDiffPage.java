/*
 * Compares two cached CPU snapshots named by the iid parameter, in the form "id12,id34". doCommand
 * loads both from CpuSamplerCache, returns a JSON error if either is missing, and swaps them so
 * the left one is the earlier. buildPage then lays out per-snapshot info, the overall difference,
 * the configured filter table and a sortable per-thread comparison. Sorting follows the
 * order___comparison_table_ parameter and defaults to CPU time delta, descending.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages;

import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerCache;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.SampleSnapshot;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ThreadContextDiff;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFiltering;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.RenderUtils;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuSnapshotDiffPage extends PageContributorImpl {

  public static final String PAGE_URL = "cpuSamplerSnapshotDiff";

  private static final String PRE_TITLE = "CPU Snapshot Diff - ";

  private static final String[] TABLE_HEADERS = new String[]{"Thread Name", "Left CPU Time (ms)",
      "Right CPU Time (ms)", "CPU Time Delta (ms)"};
  private static final double[] TABLE_WIDTHS = new double[]{15, 5, 5, 5};

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ICpuSamplerConfig configFile;

  protected void doCommand() throws Exception {
    String iid = parameters.get("iid");
    if (iid == null) {
      setPageString(ResponsePage.errorResponse("Unable to parse Snapshot ID.").toJSONString());
      return;
    }

    // parse expects at least two comma-separated ids and ignores any beyond the second.
    SampleSnapshot[] snapshots = parse(iid);
    SampleSnapshot left = snapshots[0];
    SampleSnapshot right = snapshots[1];

    // A null here means the cache returned nothing for that id.
    if (left == null) {
      setPageString(ResponsePage.errorResponse("Cannot retrieve left snapshot.").toJSONString());
      return;
    }
    if (right == null) {
      setPageString(ResponsePage.errorResponse("Cannot retrieve right snapshot.").toJSONString());
      return;
    }

    long lt = left.getTime();
    long rt = right.getTime();

    // swap to ensure chronologically correct
    if (lt > rt) {
      SampleSnapshot tmp = left;
      left = right;
      right = tmp;
    }

    buildPage(left, right);
  }

  /**
   * Removes every "id" substring from each part before parsing. "id12,id34" becomes "12" and "34",
   * which are looked up as longs 12 and 34.
   */
  private SampleSnapshot[] parse(String iid) {
    String[] both = iid.split(",");
    for (int i = 0; i < both.length; i++) {
      both[i] = both[i].replace("id", "");
    }

    CpuSamplerCache csc = CpuSamplerCache.getInstance();

    return new SampleSnapshot[]{csc.get(Long.valueOf(both[0])),
        csc.get(Long.valueOf(both[1]))};
  }

  /**
   * Two-column rows with ratio 1 hold the left/right info tables, then the overall difference and
   * filter table. A separate FilteringImpl built from the same configured filters drives the
   * comparison table.
   */
  private void buildPage(SampleSnapshot left, SampleSnapshot right) {
    PageBuilder builder = new PageBuilder("thread-cpu-diff",
        PRE_TITLE + Formatter.formatDataTime(left.getResult().getDate()) + " to "
            + Formatter.formatDataTime(right.getResult().getDate()));
    builder.addCssSource(buildBundleResourceLink("/css/sampler.css"));
    builder.addJsSource(buildBundleResourceLink("/js/sampler.js"));

    ColumnSection infoColumnSection = new ColumnSection("__top_cols", "");
    infoColumnSection.setShowHeader(false);
    infoColumnSection.setRatio(1);
    infoColumnSection.addLeftSection(buildSamplerInfo(left, true));
    infoColumnSection.addRightSection(buildSamplerInfo(right, false));
    builder.addSection(infoColumnSection);

    ColumnSection extraInfoColumnSection = new ColumnSection("__mid_cols", "");
    extraInfoColumnSection.setShowHeader(false);
    extraInfoColumnSection.setRatio(1);
    extraInfoColumnSection.addLeftSection(getOverallDiffSection(left, right));
    Section tsb = RenderUtils
        .buildFilterTable(new FilteringImpl(configFile.getFilters()));
    if (tsb != null) {
      extraInfoColumnSection.addRightSection(tsb);
    }
    builder.addSection(extraInfoColumnSection);

    builder.addSection(
        generateTableComparison(left, right, new FilteringImpl(configFile.getFilters())));

    setPageString(builder.toJSONString());
  }

  /**
   * Rebuilds the iid in the format parse reads. Left id 12 and right id 34 give
   * "&diff&iid=id12,id34". The table uses this as the base for its column ordering links.
   */
  private String getDefaultUrl(SampleSnapshot left, SampleSnapshot right) {
    String ids = left.getId() + ",id" + right.getId();
    return Link
        .reactorCommand(getPageUrlId(), "&diff&iid=id" + ids);
  }

  private TableSection generateTableComparison(SampleSnapshot left, SampleSnapshot right,
      IFiltering filter) {
    List<ThreadContextDiff> contextList = ThreadContextDiff.getDiffs(left.getResult().getContexts(),
        right.getResult().getContexts(), filter);

    // Column indexes follow TABLE_HEADERS: 0 name, 1 left, 2 right, 3 delta. Without an order
    // parameter the table sorts by delta, descending, so the threads whose CPU time grew most come
    // first.
    final int rowSort;
    final boolean isAscending;
    String order = parameters.get("order___comparison_table_");
    if (order != null) {
      // Only the first decoded index is used, so just one sort column applies.
      rowSort = TableSection.decodeIndexes(order)[0];
      isAscending = TableSection.decodeAscending(order);
    } else {
      rowSort = 3;
      isAscending = false;
    }

    // Descending order is produced by negating the comparison. A column index outside 0-3 compares
    // everything as equal, and because Collections.sort is stable the list keeps the order
    // getDiffs returned.
    Collections.sort(contextList, new Comparator<ThreadContextDiff>() {
      @Override
      public int compare(ThreadContextDiff o1, ThreadContextDiff o2) {
        int c;
        if (rowSort == 0) {
          // Names are lowercased first, so "Worker" and "worker" sort together.
          c = o1.getTrueThreadName().toLowerCase().compareTo(o2.getTrueThreadName().toLowerCase());
        } else if (rowSort == 1) {
          c = Long.valueOf(o1.getLeft().getCpuTime()).compareTo(o2.getLeft().getCpuTime());
        } else if (rowSort == 2) {
          c = Long.valueOf(o1.getRight().getCpuTime()).compareTo(o2.getRight().getCpuTime());
        } else if (rowSort == 3) {
          c = Long.valueOf(o1.getCpuTimeDelta()).compareTo(o2.getCpuTimeDelta());
        } else {
          c = 0;
        }
        return isAscending ? c : c * -1;
      }
    });

    TableSectionBuilder table = new TableSectionBuilder("__comparison_table_");
    table.setHeaders(TABLE_HEADERS, TABLE_WIDTHS);
    table.setOrderable(true, getDefaultUrl(left, right));

    int rowCount = 0;
    for (ThreadContextDiff diff : contextList) {
      // CPU times are divided by 1,000,000 to show milliseconds, e.g. 2,500,000 gives 2.5 ms.
      double cpuTimeLeft = diff.getLeft().getCpuTime() / 1000000.0;
      double cpuTimeRight = diff.getRight().getCpuTime() / 1000000.0;
      double cpuTimeDelta = diff.getCpuTimeDelta() / 1000000.0;

      // Row ids are numbered in sorted order (row0, row1, ...), so they follow display position
      // rather than thread identity.
      Row row = new Row("row" + rowCount++);
      row.addCell(new Cell(diff.getTrueThreadName()));
      row.addCell(
          new Cell(RenderUtils.roundedCommaFormat(cpuTimeLeft), "alert-info"));
      row.addCell(
          new Cell(RenderUtils.roundedCommaFormat(cpuTimeRight), "alert-success"));
      row.addCell(new Cell(RenderUtils.formatDelta(cpuTimeDelta), ""));
      table.addRow(row);
    }
    // Records the column and direction already applied by the sort above, so the table's header
    // reflects the current ordering.
    table.setOrderByColumn(rowSort);
    table.setAscending(isAscending);

    return table.getSection();
  }

  /**
   * The header row's "info" or "success" class pairs Left and Right with the alert-info and
   * alert-success cells in the comparison table. The JVM start time is the same for both sides.
   */
  private Section buildSamplerInfo(SampleSnapshot snapshot, boolean isLeft) {
    CpuSamplerResult result = snapshot.getResult();

    String position = isLeft ? "Left" : "Right";

    TableSectionBuilder table = new TableSectionBuilder(new TableSection("__info_table_" + position, ""));
    table.setShowHeader(false);
    table.addRow(new String[]{"<b>" + position + "</b>", ""},
        "thin " + (isLeft ? "info" : "success"));
    table.addRow(
        new String[]{"Start JVM Time", Formatter.formatDataTime(ThreadMXBeanUtils.getJvmStart())},
        "thin");
    table.addRow(new String[]{"Snapshot Time", Formatter.formatDataTime(result.getDate())},
        "thin");
    table.addRow(new String[]{"Threads", String.valueOf(result.getThreadCount())},
        "thin");
    table.addRow(new String[]{"Total CPU Time (ms)",
        Formatter.formatAsRoundedString(result.getTotalCpuTimeMs())}, "thin");
    return table.getSection();
  }

  /**
   * All values are right minus left. Duration is non-negative after the swap in doCommand, but the
   * CPU time and thread differences can be negative, e.g. 5 threads on the left and 3 on the right
   * show -2.
   */
  private Section getOverallDiffSection(SampleSnapshot left, SampleSnapshot right) {
    double cpuTimeDiff = right.getResult().getTotalCpuTimeMs() - left.getResult()
        .getTotalCpuTimeMs();
    long dur = right.getTime() - left.getTime();
    int threadDiff = right.getResult().getThreadCount() - left.getResult().getThreadCount();

    TableSectionBuilder tsb = new TableSectionBuilder(new TableSection("__overall_compare", ""));
    tsb.setShowHeader(false);
    tsb.addRow(new String[]{"<b>Left / Right Diff Overview</b>", ""},
        "thin warning");
    tsb.addRow(new String[]{"Duration", Formatter.formatDurationInMs(dur)}, "thin");
    tsb.addRow(
        new String[]{"Total CPU Time (ms)", Formatter.formatAsRoundedString(cpuTimeDiff)},
        "thin");
    tsb.addRow(new String[]{"Threads", String.valueOf(threadDiff)}, "thin");
    return tsb.getSection();
  }

  @Override
  protected String getPageUrlId() {
    return PAGE_URL;
  }

  /**
   * Unbind clears the field only if it still holds the departing config instance, leaving a newer
   * binding untouched.
   */
  protected void bindConfigFile(ICpuSamplerConfig configFile) {
    this.configFile = configFile;
  }

  protected void unbindConfigFile(ICpuSamplerConfig config) {
    if (configFile == config) {
      configFile = null;
    }
  }
}
