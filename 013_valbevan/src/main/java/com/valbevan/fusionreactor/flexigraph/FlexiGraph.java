package com.valbevan.fusionreactor.flexigraph;

import java.util.HashMap;

/**
 * Data carrier class used to hold all information pertaining to a single 
 * FlexiGraph operation. FlexiGraphs are initialized with a maximum value, 
 * a minimum value, an update interval hint, axis titles, and optional unit
 * specifications. FlexiGraphDataSeries may be optionally passed into the
 * constructor here.
 */
public class FlexiGraph {
  /**
   * The maximum value of the FlexiGraph. 
   */
  private long max = -1;

  /**
   * The minimum value of the FlexiGraph.
   */
  private long min = -1;

  /**
   * The title fields are optional; getConfiguration omits null ones rather than writing empty
   * values.
   */
  private String xAxisTitle;
  private String yAxisTitle;
  /**
   * Defaults to 1000 ms, but both constructors overwrite it with their argument.
   */
  private long updateTimeHintMs = 1000;

  /**
   * May be null; the shorter constructor always passes null here.
   */
  private FlexiGraphDataSeries[] dataSeries;

  private String xAxisUnits;
  private String yAxisUnits;
  private String xAxisMinLabel;
  private String xAxisMaxLabel;
  private String yAxisMinLabel;
  private String yAxisMaxLabel;
  private boolean stackedGraphs = false;
  private String linkUrl;

  /**
   * Marker for an unset bound, matching the -1 that max and min start with.
   */
  public static final long UNSET = -1;

  /**
   * Constructs a FlexiGraph, passing in values and arguments for the parameters.
   * Users may optionally pass in unit specifiers. Axis labels are optional as well. 
   * 
   * @param max The max value of the FlexiGraph. 
   * @param min The minimum value of the FlexiGraph. 
   * @param xAxisTitle The title of the x Axis, plus units.
   * @param yAxisTitle The title of the y Axis, plus units.
   * @param updateTimeHintMs The amount of time between updates.
   * @param dataSeries An Array of DataSet objects.
   * @param xAxisUnits The units used along the x axis.
   * @param yAxisUnits The units used along the y axis.
   * @param xAxisMaxLabel The label to place next to the maximum value on the x axis.
   * @param xAxisMinLabel The label to place next to the minimum value on the x axis.
   * @param yAxisMaxLabel The label to place next to the maximum value on the y axis.
   * @param yAxisMinLabel The label to place next to the minimum value on the y axis.
   * @param stackedGraphs Whether or not the graphs are stacked.
   * @param linkUrl A URL the graph links to.
   */
  public FlexiGraph(long max, long min, String xAxisTitle, String yAxisTitle,
      long updateTimeHintMs, FlexiGraphDataSeries[] dataSeries, String xAxisUnits,
      String yAxisUnits, String xAxisMaxLabel, String xAxisMinLabel, 
      String yAxisMaxLabel, String yAxisMinLabel, boolean stackedGraphs, 
      String linkUrl) {
    this.max = max;
    this.min = min;
    this.xAxisTitle = xAxisTitle;
    this.yAxisTitle = yAxisTitle;
    this.updateTimeHintMs = updateTimeHintMs;
    this.dataSeries = dataSeries;
    this.xAxisUnits = xAxisUnits;
    this.yAxisUnits = yAxisUnits;
    this.xAxisMaxLabel = xAxisMaxLabel;
    this.xAxisMinLabel = xAxisMinLabel;
    this.yAxisMaxLabel = yAxisMaxLabel;
    this.yAxisMinLabel = yAxisMinLabel;
    // Set through the setters rather than by direct assignment, but the result is the same since
    // the setters only assign.
    this.setStackedGraphs(stackedGraphs);
    this.setLinkUrl(linkUrl);
  }

  /**
   * Same as the full constructor with no data series.
   */
  public FlexiGraph(long max, long min, String xAxisTitle, String yAxisTitle,
      long updateTimeHintMs, String xAxisUnits, String yAxisUnits, String xAxisMaxLabel,
      String xAxisMinLabel, String yAxisMaxLabel, String yAxisMinLabel, 
      boolean stackedGraphs, String linkUrl) {
    this(max, min, xAxisTitle, yAxisTitle, updateTimeHintMs, null, xAxisUnits, yAxisUnits,
        xAxisMaxLabel, xAxisMinLabel, yAxisMaxLabel, yAxisMinLabel, 
        stackedGraphs, linkUrl);
  }

  public long getMax() {
    return this.max;
  }

  public long getMin() {
    return this.min;
  }

  public String getXAxisTitle() {
    return this.xAxisTitle;
  }

  public String getYAxisTitle() {
    return this.yAxisTitle;
  }

  public long getUpdateTimeHintMs() {
    return this.updateTimeHintMs;
  }

  public FlexiGraphDataSeries[] getDataSeries() {
    return this.dataSeries;
  }

  /**
   * Builds a fresh map on each call. UpdateInterval is always present, "stacked" is only added
   * when true, and other entries only when non-null. The min/max labels and bounds are never
   * included.
   */
  public HashMap getConfiguration() {
    HashMap config = new HashMap();
    if (this.getXAxisTitle() != null)
      config.put("XAxisTitle", this.getXAxisTitle());
    if (this.getYAxisTitle() != null)
      config.put("YAxisTitle", this.getYAxisTitle());
    // Stored as a Long object because raw maps only hold objects.
    config.put("UpdateInterval", new Long(this.getUpdateTimeHintMs()));
    if (this.getXAxisUnits() != null)
      config.put("XAxisUnits", this.getXAxisUnits());
    if (this.getYAxisUnits() != null)
      config.put("YAxisUnits", this.getYAxisUnits());

    if (this.getStackedGraphs())
      config.put("stacked", "true");

    if (this.getLinkUrl() != null)
      config.put("LinkUrl", this.getLinkUrl());

    return config;
  }

  public String getXAxisUnits() {
    return this.xAxisUnits;
  }

  public String getYAxisUnits() {
    return this.yAxisUnits;
  }

  public String getXAxisMinLabel() {
    return this.xAxisMinLabel;
  }
  
  public void setXAxisMinLabel(String axisMinLabel) {
	  this.xAxisMinLabel = axisMinLabel;
  }
  
  public String getXAxisMaxLabel() {
    return this.xAxisMaxLabel;
  }
  
  public void setXAxisMaxLabel(String axisMaxLabel) {
	  this.xAxisMaxLabel = axisMaxLabel;
  }

  public String getYAxisMinLabel() {
    return this.yAxisMinLabel;
  }
  
  public void setYAxisMinLabel(String axisMinLabel) {
	  this.yAxisMinLabel = axisMinLabel;
  }

  public String getYAxisMaxLabel()
  {
    return this.yAxisMaxLabel;
  }
  
  public void setYAxisMaxLabel(String axisMaxLabel) {
	  this.yAxisMaxLabel = axisMaxLabel;
  }

  public void setUpdateTimeHintMs(long updateTimeHintMs) {
    this.updateTimeHintMs = updateTimeHintMs;
  }

  public void setStackedGraphs(boolean stackedGraphs) {
    this.stackedGraphs = stackedGraphs;
  }

  public boolean getStackedGraphs() {
    return this.stackedGraphs;
  }

  public void setLinkUrl(String linkUrl) {
    this.linkUrl = linkUrl;
  }

  public String getLinkUrl() {
    return this.linkUrl;
  }
}
