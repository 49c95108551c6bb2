/*
 * Turns a parsed log result into graph sections for the template layer. For each graph in the
 * result's LogContext, one panel is built. Each series whose x and y columns appear in the
 * context's column list gets its rows from the parse data, looked up by that LogSeries. The panel
 * is then added to a new graph. Along the way, colour and stacking strings from the configuration
 * are decoded into Color and StackedType values.
 */
package com.valbevan.fusionreactor.plugin.logging.renderer;

import com.valbevan.fusionreactor.plugin.logging.parser.GraphParseResult;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogGraph;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class ArchiveRenderer {
	/**
	 * Create a section with graphs generated from the supplied parse result.
	 *
	 * @return GraphSection
	 */
	public static GraphSection createSection(final String name, final GraphParseResult parseResult) {

		// The section id is the name with a fixed prefix, so distinct names give distinct ids.
		GraphSection graphSection = new GraphSection("graphSection" + name, name);

		addGraphs(graphSection, parseResult);

		return graphSection;
	}

	/**
	 * This function accepts a {@link GraphSection} and adds the graphs generated from the {@link GraphParseResult}.
	 *
	 * @param graphSection the section to add the graphs to
	 * @param parseResult  the data to parse for the graphs
	 */
	public static void addGraphs(final GraphSection graphSection, final GraphParseResult parseResult) {
		// Null inputs leave the section unchanged instead of failing.
		if (graphSection == null || parseResult == null) {
			return;
		}

		final LogContext context = parseResult.getContext();

		// This is a raw cast, and lookups below use the context's own LogSeries objects as keys;
		// because LogSeries defines no equals, the keys match by identity.
		final Map<LogSeries, List<List<?>>> data = (Map) parseResult.getData();

		final List<String> cols = context.getColumns();
		final List<LogGraph> graphs = context.getGraphs();
		if (graphs == null) {
			return;
		}

		// The label lets one series without data abandon its whole graph, not just that series.
		graphLoop:
		for (LogGraph logGraph : graphs) {
			Panel panel = new Panel("panel" + context.getName());
			final String unit = logGraph.getUnit();
			panel.setyAxisUnits(unit == null ? "" : unit);

			for (LogSeries logSeries : logGraph.getSeries()) {
				GraphSeries gs = new GraphSeries(logSeries.getName());

				String xLoc = logSeries.getAxisX();
				String yLoc = logSeries.getAxisY();
				// A series that names a column missing from cols is left out silently, but its
				// graph is still built.
				int xIndex = cols.indexOf(xLoc);
				int yIndex = cols.indexOf(yLoc);
				if (xIndex >= 0 && yIndex >= 0) {

					final List<List<?>> seriesData = data.get(logSeries);
					if (seriesData == null) {
						// a series without data skips the whole graph
						continue graphLoop;
					}
					gs.setSeriesData(seriesData);

					gs.setStacked(decodeStacked(logSeries.getStackedType()));
					gs.setFillColor(decodeColor(logSeries.getColor()));
					// The legend text is the y column name, not the series name.
					gs.setLegend(yLoc);
					panel.addSeries(gs);
				}
			}

			// Every graph in the section is added under the context id.
			final Graph graph = graphSection.addGraph(context.getId(), Graph.Type.normal);
			// A fixedMax of 0 is passed on as -1, while any other value is passed unchanged; for
			// example 100 stays 100.
			graph.setFixedMax(logGraph.getFixedMax()==0?-1:logGraph.getFixedMax());
			graph.addPanel(panel);
		}
	}

	private static GraphSeries.StackedType decodeStacked(String type) {
		if (type == null || type.isEmpty()) {
			return GraphSeries.StackedType.none;
		}

		// valueOf throws IllegalArgumentException for any name that is not a StackedType constant,
		// and the match is case-sensitive.
		return GraphSeries.StackedType.valueOf(type);
	}

	private static Color decodeColor(final String color) {
		if (color == null || color.isEmpty()) {
			return Color.BLACK;
		}

		// Long.decode accepts 0x, # and leading-zero octal forms. Decoding through long lets
		// values above the int range fit before they are cut to 32 bits; for example "#80FF0000"
		// gives a=128, r=255, g=0, b=0.
		int argb = Long.decode(color).intValue();

		// Alpha comes from the top byte, so a six-digit value such as 0xFF0000 has alpha 0 and the
		// colour is fully transparent.
		int a = (argb >> 24) & 0xFF;
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = (argb & 0xFF);

		return new Color(r, g, b, a);
	}
}
