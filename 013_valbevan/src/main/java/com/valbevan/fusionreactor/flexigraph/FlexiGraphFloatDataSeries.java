/*
 * Series over a float array: getDataPoints truncates each value toward zero to decimalPlaces
 * (default 2), while getDataPointsList joins the raw floats with commas. The labels passed to the
 * constructor are given both to the superclass and to setXAxisLabels, which store the same array.
 */
package com.valbevan.fusionreactor.flexigraph;

import java.awt.Color;

public class FlexiGraphFloatDataSeries extends FlexiGraphDataSeries {

    float[] data;
    private int decimalPlaces = 2;

    public FlexiGraphFloatDataSeries(final String name, final Color color, final float[] data,
             final Object[] xAxisLabels, final Color linecolor,final String xAxisUnits,final String yAxisUnits) {
		super(name, color, xAxisLabels, -1, -1, linecolor, -1,xAxisUnits, yAxisUnits);
		this.data = data;
		setXAxisLabels( xAxisLabels );
    }

    public Object[] getDataPoints() {

		final Float[] ret = new Float[data.length];
		// Example with 2 places: 3.14159 × 100 = 314.159, cast to 314, divided by 100 gives 3.14.
		// The int cast truncates toward zero, so -2.567 gives -2.56, and products beyond the int
		// range clamp to Integer.MAX_VALUE or MIN_VALUE.
		for (int i = 0; i < ret.length; i++) {
		    // truncate to the configured number of decimal places
		    ret[i] = new Float(((int) ((data[i]) * Math.pow(10, getDecimalPlaces()))) / ((float)Math.pow(10, getDecimalPlaces())));
	    }
		return ret;
    }
    
    

    public String getDataPointsList() {
		final StringBuffer block = new StringBuffer();
		// Writes the unrounded values, so this list can differ from getDataPoints, e.g. 3.14159
		// here versus 3.14 there.
		for (int i = 0; i < data.length; i++) {
		    block.append(String.valueOf(data[i])).append(",");
		}
		if (block.length() > 0) {
		    block.deleteCharAt(block.length() - 1);
		}
		return block.toString();
    }
    
    public void setData(float[] data){
	this.data = data;
    }

    public void setDecimalPlaces(int decimalPlaces) {
	this.decimalPlaces = decimalPlaces;
    }

    public int getDecimalPlaces() {
	return decimalPlaces;
    }
}
