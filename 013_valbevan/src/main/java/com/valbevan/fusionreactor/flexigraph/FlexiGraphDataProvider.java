/*
 * Base class for graph sources: a subclass supplies the graph through getFlexiGraph, and the
 * shared methods turn that graph's configuration map and data series into text for a client.
 * getConfigurationAsParameterBlock builds a URL query string, getConfigurationAsXML builds an XML
 * document whose series elements are self-closing, and getData builds XML that also carries each
 * series' data points. Each of these asks getFlexiGraph for the graph more than once, so a
 * subclass that builds a new graph per call is asked repeatedly. In all output, -1 and null mark a
 * series setting as unset and leave it out.
 */
package com.valbevan.fusionreactor.flexigraph;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract  class FlexiGraphDataProvider  {

    protected Configuration configuration;
    protected String key;
    protected FlexiGraph flexiGraph;
    /**
     * Stays null until setParameters is called, so getParameter throws NullPointerException before
     * then.
     */
    protected Map parameters;

    public FlexiGraphDataProvider(final String key) {
	this.key = key;

    }

    public void log(final String message) {
	LogHandler.log("reactor", getClass().getName() + ": " + message);
    }

    abstract public FlexiGraph getFlexiGraph() throws FlexiGraphException;

    public String getGraphKey() {
	return key;
    }

    public void shutdown() {

    }
 
    /**
     * Returns a parameter block suitable to send in the query string of a
     * flash request
     * 
     * We encode the configuration values to facilitate inclusion in URLs
     * 
     * @return the parameter block
     */
    public String getConfigurationAsParameterBlock() throws FlexiGraphException{
	StringBuffer block = new StringBuffer();
	// Each entry becomes key=value followed by '&'; only the value is URL-encoded, and HashMap
	// iteration order is unspecified, so pair order can vary between calls.
	HashMap config = getFlexiGraph().getConfiguration();
	Iterator iterator = config.entrySet().iterator();
	while (iterator.hasNext()) {
	    Entry entry = (Map.Entry) iterator.next();
	    try{
		    block.append(entry.getKey().toString() + "=").append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
	    }catch(final UnsupportedEncodingException ee){
	    
	    }
	    block.append("&");
	}
	
	FlexiGraphDataSeries[] series = getFlexiGraph().getDataSeries();
	// Each series adds pairs prefixed with its name, such as ds.cpu.fillcolor=#ff0000. Alpha is
	// written only when below 255, as a fraction: alpha 128 gives 128/255, about 0.50196.
	for(int i=0; i<series.length; i++){
	    if(series[i].getColorHint()!= null){
		block.append("ds.").append(series[i].getName()).append(".fillcolor=#")
		.append(colorToHexString(series[i].getColorHint())).append("&");
			
	    }
	    if(series[i].getColorHint() != null && series[i].getColorHint().getAlpha() != 255){
	    	block.append("ds.").append(series[i].getName()).append(".alpha=#")
		.append(((float)series[i].getColorHint().getAlpha()/255F)).append("&");
	    }
	    if(series[i].getLineColor() != null){
		block.append("ds.").append(series[i].getName()).append(".linecolor=#")
		.append(colorToHexString(series[i].getLineColor())).append("&");
			
	    }
	    if(series[i].getLineColor() != null && series[i].getLineColor().getAlpha() != 255){
	    	block.append("ds.").append(series[i].getName()).append(".linealpha=#")
		.append(((float)series[i].getLineColor().getAlpha()/255F)).append("&");
	    }
	    if(series[i].getMin() != -1){
		block.append("ds.").append(series[i].getName()).append(".min=")
		.append(series[i].getMin()).append("&");
		
		
	    }
	    if(series[i].getMax() != -1){
		block.append("ds.").append(series[i].getName()).append(".max=#")
		.append(series[i].getMax()).append("&");
		
		
	    }
	    if(series[i].getLineWidth() != -1){
		block.append("ds.").append(series[i].getName()).append(".linewidth=#")
		.append(series[i].getLineWidth()).append("&");
		
		
	    }
	    if(series[i].getXAxisUnits() != null){
		block.append("ds.").append(series[i].getName()).append(".XAxisUnits=#")
		.append(series[i].getXAxisUnits()).append("&");
		
		
	    }
	    if(series[i].getYAxisUnits() != null){
		block.append("ds.").append(series[i].getName()).append(".YAxisUnits=#")
		.append(series[i].getYAxisUnits()).append("&");
		
		
	    }
	}
	// Drops the trailing '&'. An empty configuration with no series leaves the buffer empty, and
	// this call then throws StringIndexOutOfBoundsException.
	block.deleteCharAt(block.length()-1);
	return block.toString();
    }

    /**
     * Returns the entire flexigraph structure as XML
     * 
     * @return
     * 		the flexigraph as xml
     */
    public String getConfigurationAsXML() throws FlexiGraphException{
	StringBuffer block = new StringBuffer();
	HashMap config = getFlexiGraph().getConfiguration();
	block.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	block.append("<FlexiGraphConfiguration>\n");
	
	Iterator iterator = config.entrySet().iterator();
	while (iterator.hasNext()) {
	    Entry entry = (Map.Entry) iterator.next();
	    // Each entry becomes an element named by its key, with the value written as text
	    // unchanged, e.g. key width and value 400 give <width>400</width>.
	    block.append("    <").append(entry.getKey().toString()).append(">");
	    block.append(entry.getValue().toString());
	    block.append("</").append(entry.getKey().toString()).append(">\n");			
	}
	
	FlexiGraphDataSeries[] series = getFlexiGraph().getDataSeries();
	for(int i=0; i<series.length; i++){
	    // Passing true makes each series element self-closing, so no closing tag is appended here.
	    block.append(getDSXmlOpen(series[i],true));
		
	}
	block.append("</FlexiGraphConfiguration>\n");
	return block.toString();
    }

    /**
     * Returns the graph's data series and their data points as XML
     * 
     * @param gname
     * 		the graph name
     * 
     * @return
     * 		the data
     */
    public String getData(final String gname) throws FlexiGraphException{
	StringBuffer block = new StringBuffer();
	// The root tag carries the given name plus one attribute per configuration entry. Each series
	// then gets an opening tag, a DataPoints element of <D><X>label</X><Y>value</Y></D> entries,
	// and a closing tag.
	block.append("<FlexiGraphData name=\"").append(gname).append("\" ");
	generateGraphConfigurationAttributes(block);
	block.append(">\n");
	FlexiGraphDataSeries[] series = getFlexiGraph().getDataSeries();
	for(int i=0; i<series.length; i++){
	    block.append(getDSXmlOpen(series[i],false));
	    block.append("        <DataPoints>");
	    // Throws IllegalArgumentException when a series has a different number of labels than data
	    // points.
	    generateDataElements(series[i].getDataPoints(),series[i].getXAxisLabels(),block );
	    block.append("</DataPoints>\n");
	    block.append(getDSXmlClose());
	}
	block.append("</FlexiGraphData>\n");
	
	return block.toString();
    }

    /**
     * If getFlexiGraph throws, no attributes are added and the exception is not passed to the
     * caller.
     */
    private final void generateGraphConfigurationAttributes(final StringBuffer block){
	HashMap config;
	try{
	    config = getFlexiGraph().getConfiguration();
	}catch(FlexiGraphException e){
	    return;
	}
	Entry entry = null;
	
	for (final Iterator i = config.entrySet().iterator(); i.hasNext();) {
	    entry = (Entry)i.next();
	    // The key is cast to String, so a non-String key throws ClassCastException.
	    block.append((String) entry.getKey()).append("=\"");
	    block.append(entry.getValue().toString()).append("\" ");
	}
	// Removes the space after the last attribute. With an empty map, this removes the space left
	// after the name attribute instead.
	block.deleteCharAt(block.length()-1);
    }
    
    private static final void generateDataElements(Object[] points,Object[] labels,StringBuffer block) {
	// Equal lengths keep labels[i] in bounds. A null label becomes an empty X element.
	if(points.length != labels.length){
	    throw new IllegalArgumentException("Data point array length != label array length");
	}
		for (int i = 0; i < points.length; i++) {
		    block.append("<D>")
		    .append("<X>").append(labels[i] == null ? "" : labels[i].toString()).append("</X>")
		    .append("<Y>").append(points[i].toString()).append("</Y>")
		    .append("</D>");
		
		}
	
    }
    
    /**
     * Returns null when no parameter of that name was given.
     */
    public String getParameter(String name){
	return (String) parameters.get(name);
    }
    
    public String getHelp() {
	return "The " + getClass().getName() + " provider has not provided any help.";
    }
  /*
   * Override this if you wish to do something with parameters
   * */
    public void setParameters(Map parameters){
	this.parameters = parameters;
    }
    
    /**
     * Colors are written as 0x followed by six hex digits. Alpha is written as a fraction only
     * when below 255. Width, min and max are left out at -1, and the units when null. The empty
     * flag chooses between a self-closing tag and an open one.
     */
    protected static final String getDSXmlOpen(FlexiGraphDataSeries ds,boolean empty){
	StringBuffer block = new StringBuffer();
	block.append("    <FlexiGraphDataSeries name=\"").append(ds.getName()).append("\" ");
	if(ds.getColorHint()!= null){
	    block.append("fillcolor=\"0x")
	    .append(colorToHexString(ds.getColorHint())).append("\" ");
	}
	if(ds.getColorHint() != null && ds.getColorHint().getAlpha() != 255){
	    block.append("alpha=\"").append(((float)ds.getColorHint().getAlpha()/255F)).append("\" ");
	}
	if(ds.getLineColor()!= null){
	    block.append("linecolor=\"0x")
	    .append(colorToHexString(ds.getLineColor())).append("\" ");
	}
	if(ds.getLineColor() != null && ds.getLineColor().getAlpha() != 255){
	    block.append("linealpha=\"").append(((float)ds.getLineColor().getAlpha()/255F)).append("\" ");
	}
	if(ds.getLineWidth() != -1){
	    block.append("linewidth=\"").append(ds.getLineWidth()).append("\" ");
	}
	if(ds.getMin()!=-1){
	    block.append("min=\"").append(ds.getMin()).append("\" ");
	}
	if(ds.getMax()!=-1){
	    block.append("max=\"").append(ds.getMax()).append("\" ");
	}
	if(ds.getXAxisUnits()!=null){
	    block.append("XAxisUnits=\"").append(ds.getXAxisUnits()).append("\" ");
	}
	if(ds.getYAxisUnits()!=null){
	    block.append("YAxisUnits=\"").append(ds.getYAxisUnits()).append("\" ");
	}
	// Removes the trailing space; the name attribute always leaves one.
	block.deleteCharAt(block.length()-1);
	block.append(empty ? "/>\n" : ">\n");
	return block.toString();
    }
    protected static final String getDSXmlClose(){
	return "    </FlexiGraphDataSeries>\n";
    }

    public static final String colorToHexString(final Color col) {
		// getRGB packs alpha into the top byte, which is masked off; a marker digit is set above
		// RRGGBB and then dropped, so six hex digits remain, e.g. opaque red gives "ff0000".
		return Integer.toHexString((col.getRGB() & 0xFFFFFF) | 0x1000000).substring(1);
		}


}
