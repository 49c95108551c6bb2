/*
 * Series over an int array: getDataPoints boxes each value as an Integer, and getDataPointsList
 * joins them with commas, e.g. {1, 2, 3} gives "1,2,3".
 */
package com.valbevan.fusionreactor.flexigraph;

import java.awt.Color;

public class FlexiGraphIntegerDataSeries extends FlexiGraphDataSeries {

    int[] data;

    public FlexiGraphIntegerDataSeries(final String name, final Color color, final int[] data,
            final Object[] xAxisLabels, final Color linecolor,final String xAxisUnits,final String yAxisUnits) {
		super(name, color, xAxisLabels, -1, -1, linecolor, -1, xAxisUnits, yAxisUnits);
		this.data = data;
		setXAxisLabels( xAxisLabels );
    }

    public Object[] getDataPoints() {

		final Integer[] ret = new Integer[data.length];
		for (int i = 0; i < ret.length; i++) {
		    ret[i] = new Integer(data[i]);
		}
		return ret;
    }

    public String getDataPointsList() {
		final StringBuffer block = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
		    block.append(String.valueOf(data[i])).append(",");
		}
		// With an empty array nothing is appended, and "" is returned.
		if (block.length() > 0) {
		    block.deleteCharAt(block.length() - 1);
		}
		return block.toString();
    }
    
    /**
     * Labels are left unchanged, so they must be resized to the new length before getData is used.
     */
    public void setData(int[] data){
	this.data = data;
    }
}
