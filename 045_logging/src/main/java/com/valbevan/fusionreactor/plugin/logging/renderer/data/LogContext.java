/*
 * Jackson-bound description of one dashboard: its id, name, column names, graphs, memory limits
 * and encoded columns, with unknown JSON keys ignored. Renderers read the columns and graphs from
 * it, and getAllChildSeries flattens the series of every graph into one list.
 */
package com.valbevan.fusionreactor.plugin.logging.renderer.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The context that describes the log graphs to display
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogContext {

	@JsonProperty("id")
	private String id;

	/**
	 * Bound to the JSON key "generic", which Jackson takes from the field name.
	 */
	@JsonProperty
	private boolean generic;

	@JsonProperty(value = "name")
	private String name;

	/**
	 * Column order matters, because renderers find a series' axes with indexOf in this list.
	 */
	@JsonProperty(value = "cols")
	private List<String> columns;

	@JsonProperty(value = "graphs")
	private List<LogGraph> graphs;

	@JsonProperty(value = "memoryLimits")
	private List<LogMemoryLimits> memoryLimits;

	@JsonProperty(value = "encodedCols")
	private List<String> encodedColumns;

	public String getId() {
		return id;
	}

	public boolean isGeneric() {
		return generic;
	}

	public String getName() {
		return name;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<LogGraph> getGraphs() {
		return graphs;
	}

	public List<LogMemoryLimits> getMemoryLimits() {
		return memoryLimits;
	}

	public List<String> getEncodedColumns() {
		return encodedColumns;
	}

	@JsonIgnore
	public List<LogSeries> getAllChildSeries() {
		List<LogSeries> result = new ArrayList<>();
		// Requires graphs to be non-null; series are appended in graph order.
		for (LogGraph graph : getGraphs()) {
			result.addAll(graph.getSeries());
		}

		return result;
	}
}
