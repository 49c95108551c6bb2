/*
 * Jackson-bound pair of a column name and an integer limit, read from the colName and colLim keys.
 */
package com.valbevan.fusionreactor.plugin.logging.renderer.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogMemoryLimits {
	
	@JsonProperty(value = "colName")
	private String columnName;
	
	/**
	 * Defaults to 0 when the key is absent.
	 */
	@JsonProperty(value = "colLim")
	private int columnLimit;

	public String getColumnName() {
		return columnName;
	}

	public int getColumnLimit() {
		return columnLimit;
	}
}
