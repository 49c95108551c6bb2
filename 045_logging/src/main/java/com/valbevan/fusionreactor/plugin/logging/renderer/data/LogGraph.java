/*
 * Jackson-bound graph definition holding a name, the series plotted in it, a y-axis unit and a
 * fixed maximum, with unknown keys ignored.
 */
package com.valbevan.fusionreactor.plugin.logging.renderer.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogGraph {
	
	@JsonProperty(value = "name")
	private String name;
	
	/**
	 * Fixed maximum value for the graph; 0 means no fixed maximum.
	 */
	@JsonProperty(value = "fixedMax")
	private int fixedMax;
	
	@JsonProperty(value = "series")
	private List<LogSeries> series;
	
	/**
	 * Null when the key is absent, in which case the renderer uses an empty unit.
	 */
	@JsonProperty(value = "unit")
	private String unit;

	public String getName() {
		return name;
	}

	public int getFixedMax() {
		return fixedMax;
	}

	public List<LogSeries> getSeries() {
		return series;
	}

	public String getUnit() {
		return unit;
	}
}
