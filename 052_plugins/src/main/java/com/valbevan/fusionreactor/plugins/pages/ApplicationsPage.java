/*
 * Builds the Applications page as a JSON string: a data source selector, a time frame selector,
 * four pie charts and a collapsible table of per-transaction hit statistics for web requests, with
 * administrator-only clear commands. doCommand drives the whole request: it first runs any clear
 * command, then picks the data source from the "flavor" parameter or the first known application,
 * and renders only a message section when there is none. Chart data flows through processData and
 * buildData, table rows through getHitCounts, and both read the "time" parameter via
 * parameterOrDefault, so charts and table share one time window. The hit count and transit
 * services arrive through the OSGi bind and unbind methods and are read through their getters.
 */
package com.valbevan.fusionreactor.plugins.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.IPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.plugins.metrics.api.TransactionShadow;
import com.valbevan.fusionreactor.plugins.metrics.impl.predicate.WebRequestPredicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Activated as soon as its references are satisfied, ignores configuration, and is published as a
 * table of contents contributor.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IUxTocContributor.class)
public class ApplicationsPage extends PageContributorImpl implements IUxTocContributor {

  /**
   * Both references are mandatory, so the component is not active until a hit count service and a
   * transit service are bound.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IHitCountService counts;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private ITransit transit;
  /**
   * Milliseconds, so one hour, and it matches the "1 Hour" key in timeFrameMap; it is a string
   * because it is compared with and passed as a request parameter.
   */
  static final String DEFAULT_TIME_FRAME = "3600000";

  public ApplicationsPage() {
  }

  protected void doCommand() throws Exception {

    ResponsePage response = null;
    // Commands run only for instance administrators; for anyone else the "cmd" parameter is
    // ignored and the page renders with no response message.
    if (parameters.containsKey("cmd") && isUserSufficient(Role.InstanceAdministrator)) {
      Object cmd = parameters.get("cmd");
      Object flavour = parameters.get("flavour");
      // For "clear" the flavour is an application name, while "clearall" expects a data source
      // type name that deleteAllHistory turns into an enum.
      if (cmd != null && cmd.equals("clear") && flavour != null) {
        deleteHistory(String.valueOf(flavour));
        //set our response
        response = ResponsePage.successResponse("History deleted.");
      } else if (cmd != null && cmd.equals("clearall") && flavour != null) {
        // EDataSourceType.valueOf throws IllegalArgumentException when the flavour is not exactly
        // the name of a constant.
        deleteAllHistory(String.valueOf(flavour));
        response = ResponsePage.successResponse("All history deleted.");
      }
    }

    // The builder is created after the command so the success message from it can be attached to
    // this page.
    PageBuilder builder = new PageBuilder(getPageUrlId(), getTitle());
    if (response != null) {
      builder.setResponse(response);
    }

    // getDataSource returns null only when no "flavor" parameter was sent and no application has
    // web hits; a flavor value that is not in the list is still used as sent.
    List<String> dataSources = getDataSources();
    String dataSource = getDataSource(dataSources);
    // With no data source the page holds only the optional home button, the refresh control and an
    // info message, and none of the charts or the table below.
    if (dataSource == null) {
      if (IPageBuilder.ADD_SET_HOME_BUTTON) {
        ButtonControl set_home = builder.addTopButton("_set_home", "Set Home Page", "");
        set_home.setEventFunction("backgroundCmd", new String[] {
            Link.reactorCommand("home", "&newp=" + getPageUrlId() + "&flavor=" + parameters.get("flavor"))});
      }
      builder.addRefreshControl();
      CustomSectionBuilder customSectionBuilder = builder
          .addTextSection("No datasources", getNoDataMessage(), " alert alert-info center");
      customSectionBuilder.setShowHeader(false);
      setPageString(builder.toJSONString());
      return;
    }

    // toMap maps each application name to itself, so the value sent back on change equals the
    // label shown.
    SelectField sf = new SelectField("__flavor__selector__", "", toMap(dataSources), dataSource);
    sf.setEventFunction("changeFlavor");
    builder.addTopControl(sf);

    // The options come from a LinkedHashMap in ascending duration order and sorting is turned off
    // for this select, and the current choice falls back to one hour.
    SelectField timeFrame = new SelectField("__time_frame", "", timeFrameMap(),
        parameterOrDefault("time", DEFAULT_TIME_FRAME));
    timeFrame.setEventFunction("changeTime");
    timeFrame.setSort(false);
    builder.addTopControl(timeFrame);

    // Clear History deletes data for the selected application only, while Clear All sends
    // getType() and clears the whole bucket for that type.
    if (isUserSufficient(Role.InstanceAdministrator)) {
      ButtonControl clear_history = new ButtonControl("_clear_history", "Clear History", "");
      clear_history.setEventFunction("backgroundUpdateCmd",
          new String[] {Link.reactorCommand(getPageUrlId(), "&cmd=clear&flavour=" + dataSource)});
      clear_history
          .setConfirmation("This will delete all data for: " + dataSource + ". Are you sure you want to proceed?");
      builder.addTopControl(clear_history);

      ButtonControl clear_all = builder.addTopButton("_clear_all", "Clear All", "");
      clear_all.setEventFunction("backgroundUpdateCmd",
          new String[] {Link.reactorCommand(getPageUrlId(), "&cmd=clearall&flavour=" + getType())});
      clear_all.setConfirmation(
          "This will delete all data gathered for all " + getDisplayType() + ". Are you sure you want to proceed?");
    }

    if (IPageBuilder.ADD_SET_HOME_BUTTON) {
      ButtonControl set_home = builder.addTopButton("_set_home", "Set Home Page", "");
      set_home.setEventFunction("backgroundCmd",
          new String[] {Link.reactorCommand("home", "&newp=" + getPageUrlId() + "&flavor=" + parameters.get("flavor"))});
    }

    builder.addRefreshControl();
    // Fetched here but only used for the table; the charts issue their own queries through
    // processData.
    List<HitCount> hitCounts = getHitCounts(dataSource);

    // Four data sets are built, time and count grouped by Type and by Target, and each processData
    // call runs its own compileAppStats query.
    GraphSection overviewGraph = new GraphSection("pie", "_chart", "Transaction Breakdown");
    overviewGraph.addDataSet("time_graph_data", processData(dataSource, true, IHitCountService.EGroup.Type));
    overviewGraph.addDataSet("count_graph_data", processData(dataSource, false, IHitCountService.EGroup.Type));

    overviewGraph.addDataSet("count_table_graph_data", processData(dataSource, false, IHitCountService.EGroup.Target));
    overviewGraph.addDataSet("time_table_graph_data", processData(dataSource, true, IHitCountService.EGroup.Target));

    overviewGraph.setType(GraphSection.Type.Full);
    overviewGraph.setShowHeader(false);
    // Each graph id equals its data set name without the "_data" suffix; the four graphs are each
    // half width and 250 pixels tall.
    Graph timeGraph = overviewGraph.addGraph("time_graph", Graph.Type.normal);
    Panel timePanel = new Panel("time_panel");
    GraphSeries timeSeries = new GraphSeries("time_series");
    timeSeries.setType(GraphSeries.Type.pie);
    timePanel.addSeries(timeSeries);

    timeGraph.addPanel(timePanel);
    timeGraph.setWidth("50%");
    timeGraph.setHeight("250px");
    timeGraph.setxAxisLabel(getTitleForTimeGraph());
    timeGraph.setToolTipFormatter("timeGraphPieChartToolTip");
    timeSeries.setLegend("Time");

    Graph countGraph = overviewGraph.addGraph("count_graph", Graph.Type.normal);
    Panel countPanel = new Panel("count_panel");
    GraphSeries countSeries = new GraphSeries("count_series");
    countSeries.setType(GraphSeries.Type.pie);
    countPanel.addSeries(countSeries);

    countGraph.addPanel(countPanel);
    countGraph.setWidth("50%");
    countGraph.setHeight("250px");
    countGraph.setxAxisLabel(getTitleForCountGraph());
    countGraph.setToolTipFormatter("countGraphPieChartToolTip");
    countSeries.setLegend("Count");

    Graph timeTableGraph = overviewGraph.addGraph("time_table_graph", Graph.Type.normal);
    // Panel and series ids are reused from the first two graphs rather than made unique.
    Panel timeTablePanel = new Panel("time_panel");
    GraphSeries timeTableSeries = new GraphSeries("time_series");
    timeTableSeries.setType(GraphSeries.Type.pie);
    timeTablePanel.addSeries(timeTableSeries);

    timeTableGraph.addPanel(timeTablePanel);
    timeTableGraph.setWidth("50%");
    timeTableGraph.setHeight("250px");
    timeTableGraph.setxAxisLabel(getTitleForTimeTableGraph());
    timeTableGraph.setToolTipFormatter("timeGraphPieChartToolTip");
    timeTableSeries.setLegend("Time");

    Graph countTableGraph = overviewGraph.addGraph("count_table_graph", Graph.Type.normal);
    Panel countTablePanel = new Panel("count_panel");
    GraphSeries countTableSeries = new GraphSeries("count_series");
    countTableSeries.setType(GraphSeries.Type.pie);
    countTablePanel.addSeries(countTableSeries);

    countTableGraph.addPanel(countTablePanel);
    countTableGraph.setWidth("50%");
    countTableGraph.setHeight("250px");
    countTableGraph.setxAxisLabel(getTitleForCountTableGraph());
    countTableGraph.setToolTipFormatter("countGraphPieChartToolTip");
    countTableSeries.setLegend("Count");

    // These Highcharts tooltip functions are registered under the names passed to
    // setToolTipFormatter, and show the slice name, its percentage to two decimals and its value
    // out of the total.
    builder.addJsSource("func://function countGraphPieChartToolTip() {" + "        return '<span style=\"font-weight: bolder; color:' + this.point.color + ';\">' + this.key + '</span><b> ' + Highcharts.numberFormat(this.percentage, 2) + ' %</b> of total<br/>Performed <b>' + this.y + '</b> / ' + this.total;\n" + "}");
    builder.addJsSource("func://function timeGraphPieChartToolTip() {" + "        return '<span style=\"font-weight: bolder; color:' + this.point.color + ';\">' + this.key + '</span><b> ' + Highcharts.numberFormat(this.percentage, 2) + ' %</b> of total<br/>Duration <b>' + this.y + '</b> / ' + this.total + ' ms';\n" + "}");

    builder.addSection(overviewGraph);

    // The table id "_tbl_hit_" is what makes the sort order arrive in the "order__tbl_hit_"
    // parameter read after the rows are added.
    TableSectionBuilder tsb = builder.addCollapsibleTableSection("_tbl_hit_", dataSource);
    tsb.setEmptyMessage("There is no data for the selected data source and time frame.");
    // The ordering link carries the current time frame and data source, so re-sorting keeps the
    // same selection.
    tsb.setOrderable(true, Link
        .reactorCommand(getPageUrlId(), "&time=" + parameterOrDefault("time", DEFAULT_TIME_FRAME) + "&flavor=" + dataSource));
    //add the headers and widths for the hit count table
    tsb.setHeaders(new String[] {
        "Last Seen", "Description", "Memory / Avg Memory (B)", "Duration / Avg Duration (ms)", "Hits / Errors",
        "CPU / Avg CPU"}, new double[] {10, 50, 10, 10, 10, 10});
    //loop over each row in our data, format the data and add it to the table
    if (hitCounts == null || hitCounts.size() == 0) {
      // No matching hits ends the page here, so it also gets no footer about history limits.
      setPageString(builder.toJSONString());
      return;
    }

    // Each hit becomes a collapsible row of totals, an extra row of per-hit averages, and at most
    // one sub-row for its sample transaction.
    for (HitCount hitCount : hitCounts) {
      long count = hitCount.getCount();
      long mem = hitCount.getMem();
      long errors = hitCount.getErrors();
      long dur = hitCount.getDur();
      long cpu = hitCount.getCPU();
      // getLastSeen is treated as epoch milliseconds; the date shows in the main row and the time
      // of day in the extra row.
      Date lastSeen = new Date(hitCount.getLastSeen());

      CollapsibleRow rowBuilder = new CollapsibleRow(new String[] {
          Formatter.formatDate(lastSeen), hitCount.getHit().toDisplay(), Formatter.addCommas(String.valueOf(mem)),
          Formatter.addCommas(String.valueOf(dur)), Formatter.addCommas(String.valueOf(count)),
          Formatter.addCommas(String.valueOf(cpu))
      });

      // Averages are total divided by hits as doubles, e.g. 3000 bytes over 4 hits gives 750.0
      // before rounding; a zero count yields NaN or Infinity, not an exception.
      rowBuilder.addExtraRow(new String[] {
          Formatter.formatTime(lastSeen), "", Formatter.addCommas(String.valueOf(Formatter.round((double) mem / count))),
          Formatter.addCommas(String.valueOf(Formatter.round((double) dur / count))),
          Formatter.addCommas(String.valueOf(errors)),
          Formatter.addCommas(String.valueOf(Formatter.round((double) cpu / count)))
      });

      //add the rows we create to the table
      tsb.addRow(rowBuilder);

      // When the transit service still holds the sample transaction its rendered row is used,
      // otherwise a row is built from the stored shadow values.
      TransactionShadow itt = hitCount.getITT();
      if (itt != null) {
        BaseTransaction real = getTransit().getTransaction(itt.getId());
        if (real != null) {
          //if the transaction is not null then add the detailed row to the collapsible
          ITransactionRenderer renderer = getTransit().getRenderer(real);
          // The renderer's row is cast to CollapsibleRow, so the renderer must return one for the
          // sub-row to attach.
          ITransactionRenderer.ITransactionListEntry iTransactionListEntry = renderer.asList(real, new HashMap<>());
          Object detailedRow = iTransactionListEntry.getRow();
          rowBuilder.addSubRow((CollapsibleRow) detailedRow);
        } else {
          //if the transaction is null then add the shadow row to the collapsible
          CollapsibleRow collapsibleRow = new CollapsibleRow(new String[] {
              String.valueOf(itt.getId()), String.valueOf(itt.getDuration()), String.valueOf(itt.getErrorQuantity()),
              itt.getDescription(), String.valueOf(itt.getAllocatedBytes()), String.valueOf(itt.getTransactionCPUTime())
          });
          // The shadow row lists id, duration, error count, description, allocated bytes and CPU
          // time, which does not follow the parent table's column order.
          rowBuilder.addSubRow(collapsibleRow);
        }
      }
    }
    //get the current order for the table
    String order = parameters.get("order__tbl_hit_");
    //if no order was given then use the default sort
    if (order != null) {
      //tell the table if we are asc sort or desc sort
      boolean ascendingP = TableSection.decodeAscending(order);
      // The decoded direction goes both to the table, for display, and to the comparator, for the
      // actual sort.
      tsb.setAscending(ascendingP);
      //get the columns to sort by
      int[] indexes = TableSection.decodeIndexes(order);
      // Only the first decoded index is shown as the sort column, but all indexes are passed to
      // the comparator.
      tsb.setOrderByColumn(indexes[0]);
      //sort the table on the requested columns
      tsb.sortTable(new GenericRowComparator(indexes, ascendingP, 0));
    } else {
      // by default sort descending by the Last Seen column (the first column)
      tsb.setAscending(false);
      tsb.setOrderByColumn(0);
      int[] indexes = new int[] {0, 0};
      // The default passes column 0 as both sort indexes, descending.
      tsb.sortTable(new GenericRowComparator(indexes, false, 0));
    }

    //only display the top 100 rows
    tsb.setLimit(100);
    //build a footer explaining any limits on the table or the history
    IHitCountService hitCountService = getHitCountService();
    // The size is for the whole data source type, not the selected application, so the over-100
    // notice can appear even when this table has fewer rows.
    int size = hitCountService.getSize(getType());
    StringBuilder stringBuilder = new StringBuilder();

    if (size > 100) {
      stringBuilder
          .append("There are more than 100 elements in the history so we are limiting the table to display only the top 100.");
    }

    int maxSize = hitCountService.getMaxSize(getType());
    // A size at or above the service maximum means the history is full; both notices are joined
    // with a line break when both apply.
    if (size >= maxSize) {
      if (stringBuilder.length() > 0) {
        stringBuilder.append("<br/>");
      }

      stringBuilder.append(
          "The history limit has been reached. No new unique transaction will be tracked. Any transaction already tracked will continue to be updated.<br/>You can change the size limits in the ")
          .append(Link.reactorCommandHref("pluginConfig", "&id=fr-hitcount-plugin", "Plugin Settings"));
    }
    // The footer is set only when at least one notice was written.
    if (stringBuilder.length() > 0) {
      builder.setFooter(stringBuilder.toString());
    }
    setPageString(builder.toJSONString());
  }

  /**
   * Clears the whole bucket for the named type, across every application.
   */
  private void deleteAllHistory(String type) {
    IHitCountService hitCountService = getHitCountService();
    hitCountService.clearBucket(EDataSourceType.valueOf(type));
  }

  public String getDisplayType() {
    return "Applications";
  }

  protected String getNoDataMessage() {
    return "There are no tracked Applications.";
  }

  /**
   * Used for the Clear All link and for the size queries behind the footer; getDataSources filters
   * on EDataSourceType.web directly instead.
   */
  protected EDataSourceType getType() {
    return EDataSourceType.web;
  }

  /**
   * Deletes only the history kept for the given application name.
   */
  protected void deleteHistory(String appname) {
    getHitCountService().deleteByApplicationName(appname);
  }

  /**
   * Any non-null parameter is turned into a string with String.valueOf; only a missing or null
   * value gets the default.
   */
  protected String parameterOrDefault(String key, String def) {
    Object o = parameters.get(key);
    if (o == null) {
      return def;
    }
    return String.valueOf(o);
  }

  /**
   * Keys are window lengths in milliseconds; "-1" means since start and is handled separately in
   * buildData and getHitCounts.
   */
  private Map<String, String> timeFrameMap() {
    LinkedHashMap<String, String> timeFrames = new LinkedHashMap<String, String>();
    timeFrames.put("60000", "1 Minute");
    timeFrames.put("600000", "10 Minutes");
    timeFrames.put("1800000", "30 Minutes");
    timeFrames.put("3600000", "1 Hour");
    timeFrames.put("-1", "Since Start");
    return timeFrames;
  }

  /**
   * A time of "-1" selects the compileAppStats overload with no window; any other value is parsed
   * as a millisecond window, and a non-numeric value throws NumberFormatException. The time flag
   * picks ordering by duration or by count.
   */
  public Map<String, HitCount> buildData(String dataSource, boolean time, IHitCountService.EGroup group) {
    String timeFrame = parameterOrDefault("time", DEFAULT_TIME_FRAME);
    if (timeFrame.equals("-1")) {
      return getHitCountService()
          .compileAppStats(dataSource, time ? IHitCountService.EOrdinal.Dur : IHitCountService.EOrdinal.Count, group);
    } else {
      return getHitCountService()
          .compileAppStats(dataSource, time ? IHitCountService.EOrdinal.Dur : IHitCountService.EOrdinal.Count, group,
              Long.valueOf(timeFrame));
    }
  }

  /**
   * Turns the stats map into pie slices: the first ten entries in map order each get a slice, and
   * every later entry is summed into one "other" slice, so 13 entries give 10 slices plus "other"
   * with the last three totals. The largest slice, "other" included, is marked sliced and
   * selected.
   */
  private List<Map<String, Object>> processData(String dataSource, boolean time, IHitCountService.EGroup group) {
    Map<String, HitCount> stringHitCountMap = buildData(dataSource, time, group);

    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    Map<String, Object> otherDataSet = new HashMap<String, Object>();
    otherDataSet.put("name", "other");
    // Starts as the Integer 0 and becomes a Double once the first overflow value is added, which
    // is why it is read through Number.
    otherDataSet.put("y", 0);

    Map<String, Object> selected = null;

    int maxSlices = 10;
    for (Map.Entry<String, HitCount> entry : stringHitCountMap.entrySet()) {
      HitCount value = entry.getValue();

      // Once ten slices exist the list stops growing, so the result holds at most eleven entries.
      if (data.size() == maxSlices) {
        double currentOtherY = ((Number) otherDataSet.get("y")).doubleValue();
        long newPointY = time ? value.getDur() : value.getCount();
        otherDataSet.put("y", currentOtherY + newPointY);

        selected = setSelected(selected, otherDataSet);
      } else {
        Map<String, Object> dataSet = new HashMap<String, Object>();
        dataSet.put("name", entry.getKey());

        if (time) {
          dataSet.put("y", value.getDur());
        } else {
          dataSet.put("y", value.getCount());
        }

        data.add(dataSet);

        selected = setSelected(selected, dataSet);
      }

    }

    // "other" is added only when the overflow total is non-zero, so ten or fewer entries give no
    // "other" slice.
    if (((Number) otherDataSet.get("y")).longValue() != 0) {
      data.add(otherDataSet);
    }

    // Selected stays null only when the stats map is empty, in which case no slice is highlighted.
    if (selected != null) {
      selected.put("sliced", true);
      selected.put("selected", true);
    }
    return data;
  }

  /**
   * Returns whichever map has the larger "y"; on a tie the candidate wins, so among equal slices
   * the last one seen is highlighted.
   */
  private Map<String, Object> setSelected(Map<String, Object> selected, Map<String, Object> candidate) {
    if (selected == null) {
      return candidate;
    }

    Number selectedY = (Number) selected.get("y");
    Number candidateY = (Number) candidate.get("y");

    if (selectedY.doubleValue() > candidateY.doubleValue()) {
      return selected;
    }
    return candidate;
  }

  /**
   * The raw Map return type lets the result be passed straight to the SelectField constructor.
   */
  private Map toMap(List<String> dataSourceList) {
    HashMap<String, String> map = new HashMap<String, String>();
    for (String dataSource : dataSourceList) {
      map.put(dataSource, dataSource);
    }
    return map;
  }

  /**
   * Groups every hit by application and keeps only web data source hits, so the returned names are
   * the applications with web traffic, in the service map's key order.
   */
  protected List<String> getDataSources() {
    Map<String, List<HitCount>> hitCounts = getHitCountService()
        .getHitCounts(null, IHitCountService.EGroup.App, new IHitCountPredicate() {
          @Override
          public boolean allowed(HitCount hitCount) {
            return hitCount.getHit().getDataSourceType() == EDataSourceType.web;
          }
        });
    return new ArrayList<String>(hitCounts.keySet());
  }

  /**
   * Returns null when the application has no hits in the window, which doCommand treats the same
   * as an empty list.
   */
  protected List<HitCount> getHitCounts(String dataSource) {
    Long timeframe = Long.valueOf(parameterOrDefault("time", DEFAULT_TIME_FRAME));

    // The Long is unboxed for this comparison, so -1 means since start, matching timeFrameMap.
    if (timeframe == -1) {
      // since start
      Map<String, List<HitCount>> hitCounts = getHitCountService()
          .getHitCounts(null, IHitCountService.EGroup.App, new WebRequestPredicate());
      return hitCounts.get(dataSource);
    } else {
      Map<String, List<HitCount>> hitCounts = getHitCountService()
          .getHitCounts(IHitCountService.EGroup.App, new WebRequestPredicate(), timeframe);
      return hitCounts.get(dataSource);
    }

  }

  protected String getTitle() {
    return "Applications";
  }

  protected String getRequiredLicenceLevel() {
    return "activeLicense";
  }

  protected String getPageUrlId() {
    return "_hit_counts";
  }

  /**
   * Adds one Applications entry pointing at this page, placed by the position name "Response
   * Codes" and ordinal 1.
   */
  public List<TOCElement> getTocContributions() {
    ArrayList<TOCElement> elements = new ArrayList<TOCElement>();
    TOCItem requests = new TOCItem("Applications", false, Link.reactorTocCommand(getPageUrlId(), "requests"), false);
    requests.setPositionName("Response Codes");
    requests.setPositionOrdinal(1);
    elements.add(requests);
    return elements;
  }

  public ITransit getTransit() {
    return transit;
  }

  public IHitCountService getHitCountService() {
    return counts;
  }

  /**
   * An explicit "flavor" parameter always wins; without it the first application listed is used.
   */
  private String getDataSource(List<String> dataSources) {
    Object ds = parameters.get("flavor");

    if (ds == null) {
      if (dataSources.size() == 0) {
        return null;
      }

      return dataSources.get(0);
    }

    return String.valueOf(ds);
  }

  protected String getTitleForTimeGraph() {
    return "Method Time Breakdown";
  }

  protected String getTitleForCountGraph() {
    return "Method Count Breakdown";
  }

  protected String getTitleForTimeTableGraph() {
    return "Transaction Time Breakdown";
  }

  protected String getTitleForCountTableGraph() {
    return "Transaction Count Breakdown";
  }

  //<editor-fold desc="OSGI Things">
  protected void bindCounts(IHitCountService counts) {
    // Called by the OSGi runtime to inject the hit count service into the counts field.
    this.counts = counts;
  }

  /**
   * Clears the field only when the departing service is the bound one, so a replacement bound
   * before the old one leaves is kept.
   */
  protected void unbindCounts(IHitCountService service) {
    if (counts == service) {
      counts = null;
    }
  }

  /**
   * Called by the OSGi runtime to inject the transit service.
   */
  protected void bindTransit(ITransit transit) {
    this.transit = transit;
  }

  /**
   * Same identity check as unbindCounts, so unbinding a stale transit instance keeps the current
   * one.
   */
  protected void unbindTransit(ITransit transit) {
    if (this.transit == transit) {
      this.transit = null;
    }
  }
  //</editor-fold>

}
