/*
 * Holds a named graph series' display settings (fill and line color, min, max, line width, axis
 * units) and its x-axis labels, while subclasses supply the values through getDataPoints and
 * getDataPointsList. A min, max or width of -1 and a null color or unit mean unset, and the
 * provider omits them from its output. Labels are stored apart from the data and must match
 * getDataPoints in length: the provider's getData checks this, and getDataPointLabelsAsList
 * indexes labels by data position.
 */
package com.valbevan.fusionreactor.flexigraph;

import java.awt.Color;

public abstract class FlexiGraphDataSeries {

    private String name;
    private Color colorHint;
    private Object[] xAxisLabels;// match the data size!
    /**
     * The provider tests for -1 as the unset marker, so a real value of -1 is also left out of its
     * output.
     */
    private long min = -1;
    private long max = -1;
    private int lineWidth = -1;
    private Color lineColor;
    private String yAxisUnits;
    private String xAxisUnits;

    public FlexiGraphDataSeries(final String name, final Color colorHint, 
            final Object[] xAxisLabels, final long min, final long max, final Color linecolor,final int lineWidth,final String xAxisUnits,final String yAxisUnits) {
		this.name = name;
		this.colorHint = colorHint;
		this.xAxisLabels = xAxisLabels;
		this.min = min;
		this.max = max;
		lineColor = linecolor;
		this.lineWidth = lineWidth;
		this.setXAxisUnits(xAxisUnits);
		this.setYAxisUnits(yAxisUnits);
    }

    abstract public Object[] getDataPoints();

    abstract public String getDataPointsList();
    
    /**
     * Calls the subclass's getDataPoints, which builds a new array on each call in the two
     * subclasses shown.
     */
    public int getNumberOfDataPoints() {
		return getDataPoints().length;
    }

    public String getName() {
		return name;
    }

    public Color getColorHint() {
	return colorHint;
    }

    public Object[] getXAxisLabels() {
	return xAxisLabels;
    }
    
    public void setXAxisLabels(final Object[] axisLabels){
	this.xAxisLabels = axisLabels;
    }

    public void setName(final String name) {
		this.name = name;
	    }

    public void setColorHint(final Color colorHint) {
		this.colorHint = colorHint;
	    }

/**
     * Get data point labels as a comma delineated list
     * 
     * @return the list of labels
     */
    public String getDataPointLabelsAsList() {
		final StringBuffer block = new StringBuffer();
		final Object[] labels = getXAxisLabels();
		// Loops over the data point count, so a shorter labels array throws
		// ArrayIndexOutOfBoundsException. Null labels keep their slot empty, e.g. labels {"a",
		// null, "c"} give "a,,c".
		for (int i = 0; i < getDataPoints().length; i++) {
		    // need to output something, even for null labels
		    if (labels[i] == null) {
				block.append(",");
		    } else {
		    	block.append(labels[i].toString()).append(",");
			}
		}
		// With no data points the buffer is empty and "" is returned.
		if (block.length() > 0) {
		    block.deleteCharAt(block.length() - 1);
		}
		return block.toString();
    }

    public long getMin() {
         return min;
    }

    public long getMax() {
         return max;
    }

    
    public Color getLineColor() {
         return lineColor;
    }

    public int getLineWidth() {
         return lineWidth;
    }

    public void setMin(long min) {
         this.min = min;
    }

    public void setMax(long max) {
         this.max = max;
    }

    public void setLineWidth(int lineWidth) {
         this.lineWidth = lineWidth;
    }

    public void setLineColor(Color lineColor) {
         this.lineColor = lineColor;
    }

	public void setYAxisUnits(String yAxisUnits) {
		this.yAxisUnits = yAxisUnits;
	}

	public String getYAxisUnits() {
		return yAxisUnits;
	}

	public void setXAxisUnits(String xAxisUnits) {
		this.xAxisUnits = xAxisUnits;
	}

	public String getXAxisUnits() {
		return xAxisUnits;
	}
    
}
