/*
 * Root JSON object whose "dashboards" array is read into LogContext instances. The list starts
 * empty, so a document without that key gives an empty list, not null.
 */
package com.valbevan.fusionreactor.plugin.logging.renderer.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper that holds the individual {@link LogContext} instances.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogContextWrapper {
	
	@JsonProperty(value = "dashboards")
	private List<LogContext> contexts = new ArrayList<LogContext>();
	
	public List<LogContext> getContexts() {
		return contexts;
	}
}
