/*
 * Carries graph data as a GRAPH result: each series maps to its points, and each point is a
 * two-element list of a Long x and a Double y.
 */
package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogSeries;

import java.util.List;
import java.util.Map;

public class GraphParseResult extends ParseResult<Map<LogSeries, List<List<?>>>> {

	public GraphParseResult(final String logName, final LogContext context, final Map<LogSeries, List<List<?>>> result,
			final boolean truncated) {
		// truncated is true when reading stopped at the configured line limit.
		super(logName, context, IArchiveParser.ParseType.GRAPH, result, truncated);
	}

}
