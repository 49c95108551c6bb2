/*
 * Jackson-bound series definition that names its x and y columns, colour and stacking mode as
 * strings, with unknown keys ignored.
 */
package com.valbevan.fusionreactor.plugin.logging.renderer.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * There is no equals or hashCode, so maps keyed by LogSeries match by instance identity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogSeries {
	
	@JsonProperty(value = "name")
	private String name;
	
	@JsonProperty(value = "type")
	private String type;
	
	@JsonProperty(value = "xAxis")
	private String axisX;
	
	@JsonProperty(value = "yAxis")
	private String axisY;
	
	/**
	 * A hex or decimal ARGB string that the renderer decodes; if absent, the series is black.
	 */
	@JsonProperty(value = "color")
	private String color;
	
	/**
	 * Must exactly match a StackedType constant name, or be empty or absent for none.
	 */
	@JsonProperty(value = "stackedType")
	private String stackedType;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAxisX() {
		return axisX;
	}

	public String getAxisY() {
		return axisY;
	}

	public String getColor() {
		return color;
	}

	public String getStackedType() {
		return stackedType;
	}
}
