package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFiltering;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.MethodContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.MethodCollectionUtils;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.RenderUtils;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuHotSpotPage extends PageContributorImpl {

  public static final String PAGE_URL = "cpuHotSpots";
  public static final String TITLE = "Method Hotspotter";

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IHotSpotHunter hotSpotter;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ICpuSamplerConfig configFile;

  private static final String[] TABLE_HEADERS = {
      "Method",
      "Self Time (%)", "Self Time (ms)", "Self Time CPU (ms)", "Total Time (ms)", "Total Time CPU (ms)"};
  /**
   * One width per entry in TABLE_HEADERS; both arrays must stay the same length and order, which
   * buildRow's cell order also follows.
   */
  private static final double[] TABLE_WIDTHS = new double[]{15.0, 10.0, 5.0, 5.0, 5.0, 5.0};

  @Override
  protected void doCommand() throws Exception {

    // First, we check to see if the THREAD METRIC is supported. If it isn't, then we redirect to the error page.
    // ...this check is done periodically in case a VM has an "oh nohs!" moment.
    String supported = ThreadMXBeanUtils.errorCheckAndRedirect();
    // A non-null result is the complete error page; nothing else is built.
    if (supported != null) {
      setPageString(supported);
      return;
    }

    String needsDelta = parameters.get("delta");
    boolean deltaMode = false;
    if (needsDelta != null) {
      // Any value other than "true" (case-insensitive) leaves delta mode off.
      deltaMode = Boolean.valueOf(needsDelta);
    }

    String op = parameters.get("op");
    if (op != null) {
      if (op.equals("clear")) {
        hotSpotter.clear();
        // After clearing, the redirect uses toggleArguments, which flips the delta flag, so a
        // clear also switches delta mode.
        setPageString(Link.redirectCommand(Link.reactorCommand(getPageUrlId(), toggleArguments(deltaMode))));
      } else {
        setPageString(ResponsePage.errorResponse("op param is invalid").toJSONString());
      }
      // Any op request returns here without updating or rendering the table.
      return;
    }

    // If the filter is set, then filter!
    String threadFilter = parameters.get("find");
    // -1 means no thread filter; buildPage relies on this sentinel to choose all methods.
    long findThreadId = -1L;
    if (threadFilter != null) {
      // A non-numeric "find" value throws NumberFormatException out of doCommand.
      findThreadId = Long.parseLong(threadFilter);
    }

    // Update the hotspot numbers
    hotSpotter.update();

    IFiltering filtering = new FilteringImpl(configFile.getFilters());

    buildPage(findThreadId, deltaMode, filtering);
  }

  private String toggleArguments(boolean deltaMode) {
    // Produces the link arguments for the opposite delta state, keeping any current table ordering
    // so toggling does not reset the sort.
    String toggle = "&delta=" + !deltaMode;

    String order = parameters.get("order_hotspotTable");
    if (order == null) {
      return toggle;
    }

    return "&order_hotspotTable=" + order + toggle;
  }

  /**
   * Render out the Method Hotspotter page. Depending on the options and filters, you can filter the call stacks
   * used to populate the hotspot method table.
   *
   * @param findThreadId Only show stacks from THIS DARN THREAD!
   * @param filtering    Don't show stacks from threads that have these naughty names!
   */
  private void buildPage(long findThreadId, boolean deltaMode, IFiltering filtering) {
    PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), TITLE);
    pageBuilder.addCssSource(this.buildBundleResourceLink("/css/sampler.css"));
    pageBuilder.addJsSource(this.buildBundleResourceLink("/js/sampler.js"));

    ButtonControl deltaButtonControl = new ButtonControl(
        "delta-mode-btn",
        "Deltas",
        Link.reactorCommand(getPageUrlId(), toggleArguments(deltaMode)));
    if (deltaMode) {
      deltaButtonControl.setClassNames(" active");
    }

    pageBuilder.addTopControl(deltaButtonControl);

    pageBuilder.addTopButton("traceAll", "Dump Threads", Link.reactorCommand("traceThread"), IControl.Icon.alignLeft);
    pageBuilder.addTopButton("clear-btn", "Clear", Link.reactorCommand(getPageUrlId(), "&op=clear"), IControl.Icon.trash);
    pageBuilder.addRefreshControl(PageBuilder.RefreshValue.One);
    pageBuilder.addSetHomePageButton();

    // We always show the information portion of the page, this includes some stats and the filter listing for the profiler.
    pageBuilder.addSection(getUpperSection(filtering, deltaMode));

    Map<MethodCall, MethodContext> methods;
    // If we are not filtering then we just render out ALL THE METHODS!
    if (findThreadId == -1L) {
      methods = hotSpotter.getMethods();
      // If we ARE filtering by Thread Id, then this is easy, lets update our method instances...
    } else {
      methods = hotSpotter.getMethodsByThreadId(findThreadId);
    }


    TableSectionBuilder table = pageBuilder.addTableSection("hotspotTable", "Hot Spots", TABLE_HEADERS, TABLE_WIDTHS);
    // Header row hidden; column indexes from order_hotspotTable still map to TABLE_HEADERS
    // positions.
    table.setShowHeader(false);

    List<MethodCollectionUtils.Method> data = MethodCollectionUtils.getList(methods);
    int rowLimit = configFile.getUIRowLimit();

    buildTable(table, data, rowLimit, deltaMode, filtering);

    this.setPageString(pageBuilder.toJSONString());
  }

  private void buildTable(final TableSectionBuilder table, final List<MethodCollectionUtils.Method> data, final int rowLimit, final boolean deltaMode,
                          IFiltering filtering) {
    String order = parameters.get("order_hotspotTable");
    // Default sort is column 2 (self time ms). Every column except 0 passes the negated flag, so
    // an "ascending" request on a numeric column orders largest first.
    int sortCol = 2;
    boolean sortAsc = true;
    if (order != null) {
      sortCol = TableSection.decodeIndexes(order)[0];
      sortAsc = TableSection.decodeAscending(order);
    }

    // An order index outside 0..5 leaves the list in the order returned by getList.
    if (sortCol == 0) {
      // Sorting on the methods
      Collections.sort(data, new RenderUtils.Sorters.MethodComparator(sortAsc));
    } else if (sortCol == 1 || sortCol == 2) {
      // Sorting on the self time
      Collections.sort(data, new RenderUtils.Sorters.SelfTimeComparator(!sortAsc, deltaMode));
    } else if (sortCol == 3) {
      // Sorting on the self time CPU
      Collections.sort(data, new RenderUtils.Sorters.SelfTimeCpuComparator(!sortAsc, deltaMode));
    } else if (sortCol == 4) {
      // Sorting on the total time
      Collections.sort(data, new RenderUtils.Sorters.TotalTimeComparator(!sortAsc));
    } else if (sortCol == 5) {
      // Sorting on the total time CPU
      Collections.sort(data, new RenderUtils.Sorters.TotalTimeCpuComparator(!sortAsc));
    }

    // Do these ahead of time. Slightly faster b/c we don't have to make this call for each row.
    double totalSelfTimeInMillis = hotSpotter.getTotalSelfTimeInMillis();
    double totalDeltaSelfTimeInMillis = hotSpotter.getTotalDeltaSelfTimeInMillis();
    double totalSelfCpuTimeInMillis = hotSpotter.getTotalSelfCpuTimeInMillis();
    double totalDeltaSelfCpuTimeInMillis = hotSpotter.getTotalDeltaSelfCpuTimeInMillis();

    // For each method reference, we render out the row!
    // We are actually processing / ordering a list instead of the original map in case 'deltaMode' gets toggled.
    for (int rowIndex = 0; rowIndex < data.size() && rowIndex < rowLimit; rowIndex++) {
      MethodCollectionUtils.Method method = data.get(rowIndex);
      // Filtering happens after sorting and truncation, so the sort order is unaffected by which
      // methods are hidden.
      if (!filtering.isFilterable(method.getContext())) {
        buildRow(sortCol == 3, table.addRow(), method.getCall(), method.getContext(), deltaMode, totalSelfTimeInMillis, totalDeltaSelfTimeInMillis, totalSelfCpuTimeInMillis, totalDeltaSelfCpuTimeInMillis);
      }
    }

    // The ordering link keeps the current delta flag so re-sorting does not leave delta mode.
    table.setOrderable(true, Link.reactorCommand(getPageUrlId(), "&delta=" + deltaMode));
    table.setOrderByColumn(sortCol);
    table.setAscending(sortAsc);
    // Numeric columns are sorted with the flag inverted, so the caret is flipped to match what the
    // user sees.
    if (sortCol != 0) {
      table.invertCaret(true);
    }
  }

  private void buildRow(boolean isSelfTimeCpu, RowBuilder rowBuilder, MethodCall methodCall,
                        MethodContext methodContext, boolean deltaMode, double totalSelfTimeInMillis,
                        double totalDeltaSelfTimeInMillis, double totalSelfCpuTimeInMillis, double totalDeltaSelfCpuTimeInMillis) {
    double selfTimeInMillis, selfTimeCpuInMillis, selfTimePercentage;

    if (!deltaMode) {
      // Context times are in nanoseconds; dividing by 1,000,000 gives milliseconds, e.g. 2,500,000
      // ns becomes 2.5 ms.
      selfTimeCpuInMillis = (((double) methodContext.getSelfCpuTime()) / 1000000D);
      selfTimeInMillis = (((double) methodContext.getSelfTime()) / 1000000D);
      double nt = isSelfTimeCpu ? selfTimeCpuInMillis : selfTimeInMillis;
      double dt = isSelfTimeCpu ? totalSelfCpuTimeInMillis : totalSelfTimeInMillis;
      // Percentage denominator follows the sort column: CPU self time when sorting on column 3,
      // wall self time otherwise. E.g. 250 ms of a 1,000 ms total gives 25.0. A zero total yields
      // NaN or Infinity, not an exception, because this is double division.
      selfTimePercentage = (nt / dt) * 100.0;

    } else {
      selfTimeCpuInMillis = (((double) methodContext.getDeltaSelfCpuTime()) / 1000000D);
      selfTimeInMillis = (((double) methodContext.getDeltaSelfTime()) / 1000000D);
      double nt = isSelfTimeCpu ? selfTimeCpuInMillis : selfTimeInMillis;
      double dt = isSelfTimeCpu ? totalDeltaSelfCpuTimeInMillis : totalDeltaSelfTimeInMillis;
      // Same split as the cumulative branch, but against delta totals, so the percentage is
      // relative to the latest sampling interval only.
      selfTimePercentage = (nt / dt) * 100.0;
    }

    // Total times always use the cumulative values, even in delta mode; only self time and its
    // percentage switch.
    double totalTimeInMillis = (((double) methodContext.getTotalTime()) / 1000000D);
    double totalTimeCpuInMillis = (((double) methodContext.getTotalCpuTime()) / 1000000D);

    rowBuilder.addCell(getMethod(methodCall)).setClassName("monospace");
    rowBuilder.addCell(RenderUtils.getLoadingBarWithText(selfTimePercentage));
    rowBuilder.addCell(RenderUtils.roundedCommaFormat(selfTimeInMillis)).addExtra(RenderUtils.formatAsPercentage(selfTimePercentage));
    rowBuilder.addCell(RenderUtils.roundedCommaFormat(selfTimeCpuInMillis));
    rowBuilder.addCell(RenderUtils.roundedCommaFormat(totalTimeInMillis));
    rowBuilder.addCell(RenderUtils.roundedCommaFormat(totalTimeCpuInMillis));
  }

  /**
   * Render out the method signature to the page. Depending on the state of the MethodCall object, we can decide if we
   * need to display a 'decompile link', whether we need to draw it as 'single method trace', or just not care.
   *
   * @param methodCall The method call to render as a row element.
   * @return A <code>String</code> containing the raw output for a method.
   */
  private String getMethod(MethodCall methodCall) {
    // We'll build quite a complex string, and pre-allocating memory will help us out a ton.
    StringBuilder buffer = new StringBuilder(500);

    String classname = methodCall.getClassname();
    String methodName = methodCall.getMethodName();
    boolean showDecompileLinks = this.isUserSufficient(Role.InstanceAdministrator);

    // Set up the class section of the method reference
    buffer.append("<span class='profile'><span class='traceClass'>");
    if (showDecompileLinks) {
      buffer.append("<a class='decompileLink' href='");
      buffer.append(Link.reactorCommand("decompile", "&classname=" + classname));
      buffer.append("'>");
      buffer.append(classname);
      buffer.append("</a>");
    } else {
      buffer.append(classname);
    }
    buffer.append("</span>.");

    // Set up the method reference
    buffer.append("<span class='traceMethod'>");
    if (showDecompileLinks) {
      buffer.append("<a class='decompileLink' href='");
      buffer.append(Link.reactorCommand("decompile", "&classname=" + classname + "&method=" + methodName));
      buffer.append("'>");
      // The method name is HTML-escaped; the classname and filename are appended as they are.
      buffer.append(Formatter.htmlEscape(methodName));
      buffer.append("</a>");
    } else {
      buffer.append(Formatter.htmlEscape(methodName));
    }
    buffer.append("</span>(");

    // Now, it time to add the filename and lineno details
    if (methodCall.isNative()) {
      buffer.append("<span class='traceFile'>Native Method</span>");
    } else {

      String filename = methodCall.getSourceFile();
      int ln = methodCall.getLineNumber();

      //
      // Try and avoid the pain of trying to scan for a line number by having a simple link that is clickable. If the
      // link requires more information than what we have provided, that is fine, it will promote!
      //
      boolean addedLink = false;
      // A trigger link needs a known file, a positive line number and admin rights; otherwise the
      // file label is plain.
      if (filename != null && ln > 0 && showDecompileLinks) {
        addedLink = true;

        // A non-null result selects the CF trigger type and adds the CF filename and function
        // parameters.
        String cfFunction = JvmtiHelper.getCFFunctionFromClassname(classname);
        String url = Link.reactorCommand("debugNewTrigger",
            "&trigger=" + (cfFunction != null ? "cf_method_entry" : "method_entry")
                + "&line_file=" + filename
                + "&line_no=" + ln
                + "&method_name=" + classname + "." + methodName
                + (cfFunction != null ? "&cf_filename=" + filename + "&cf_function_name=" + cfFunction : "")
        );

        String linkClass = "useHistory";

        buffer.append("<a class='").append(linkClass).append("' href='").append(url).append("'>");
      }

      if (filename != null) {
        buffer.append("<span class='traceFile'>").append(filename).append("</span>");
      } else {
        buffer.append("<span class='traceFile'>Unknown Source</span>");
      }

      // Closes the anchor only if one was opened above, keeping the markup balanced.
      if (addedLink) {
        buffer.append("</a>");
      }
    }
    buffer.append(")</span>");

    return buffer.toString();
  }

  private Section getUpperSection(IFiltering filtering, boolean deltaMode) {
    ColumnSection columnSection = new ColumnSection("overview_hotspotter_col", "Running Hotspotter");
    columnSection.setShowHeader(false);

    columnSection.addLeftSection(getInfoSection(deltaMode));

    // The filter table is optional; with no result only the info column is shown.
    Section tsb = RenderUtils.buildFilterTable(filtering);
    if (tsb != null) {
      columnSection.addRightSection(tsb);
    }

    return columnSection;
  }

  private Section getInfoSection(boolean deltaMode) {
    Date nowDate = new Date(System.currentTimeMillis());

    TableSectionBuilder table = new TableSectionBuilder("stats_sec");
    table.setShowHeader(false);

    table.addRow(new String[]{"Status", (deltaMode ? "Sampling (Deltas)" : "Sampling")}, "thin");
    table.addRow(new String[]{"Date", Formatter.formatDate(nowDate)}, "thin");
    table.addRow(new String[]{"Time", Formatter.formatTime(nowDate)}, "thin");
    // Thread count is the number of sampled stacks held by the hunter.
    table.addRow(new String[]{"Threads", String.valueOf(hotSpotter.getStacks().size())}, "thin");
    table.addRow(new String[]{"Methods/Frames", "" + hotSpotter.getMethods().size() + "/" + hotSpotter.getTotalFrameCount()}, "thin");

    return table.getSection();
  }

  /**
   * This method should return what you want your page links to link to. For example, if you
   * have yourplug-in/page/myPage then <code>getPageUrl()</code> should return <code>myPage</code>
   */
  @Override
  protected String getPageUrlId() {
    return PAGE_URL;
  }

  /**
   * Bind to an <code>IHotSpotHunter</code> instance.
   *
   * @param hotSpotter The object to bind too.
   */
  protected void bindHotSpotter(IHotSpotHunter hotSpotter) {
    this.hotSpotter = hotSpotter;
  }

  /**
   * This method is invoked by the OSGi DS framework, when the mandatory Method Hunter instance is removed.
   */
  protected void unbindHotSpotter(IHotSpotHunter hunter) {
    // Only clears the field if the departing service is the one bound, so an unbind arriving after
    // a rebind does not drop the replacement.
    if (this.hotSpotter == hunter) {
      this.hotSpotter = null;
    }
  }

  /**
   * Bind to an <code>ICpuSamplerConfig</code> instance.
   *
   * @param configFile The object to bind too.
   */
  protected void bindConfigFile(ICpuSamplerConfig configFile) {
    this.configFile = configFile;
  }

  /**
   * This method is invoked by the OSGi DS framework, when the mandatory CPU Sampler config instance is removed.
   */
  protected void unbindConfigFile(ICpuSamplerConfig config) {
    // Same guard as unbindHotSpotter, for the config service.
    if (this.configFile == config) {
      this.configFile = null;
    }
  }
}
