/*
 * Builds a Kafka consumer metrics page and offers it in the table of contents as an OSGi service.
 * activate registers the instance as an IUxTocContributor, and deactivate withdraws that
 * registration. doCommand reads the "flavor" and "type" request parameters, adds one graph per
 * metric path for the chosen flavor, then queries JMX for consumer MBeans to fill tables in a
 * column section, and finally serialises the page to JSON. The static helpers turn a path pattern
 * into matching series from the metro service and then into coloured lines on a graph panel.
 */
package com.valbevan.fusionreactor.plugin.kafka.sampler;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Page contributor for Kafka consumer metrics. Its page id, "kafkaConsumerMetrics", ties together
 * the page, the time-range links and the table-of-contents entry.
 */
class KafkaMetrics extends PageContributorImpl implements IUxTocContributor {

	/**
	 * Source of the stored metric series that the graphs are built from; passed in by the
	 * constructor.
	 */
	private IMetroService iMetroService;
	/**
	 * Used to read live attributes from Kafka consumer MBeans for the tables below the graphs.
	 */
	private IJMXService  ijmxService;
	/**
	 * Handle from activate; it stays null until activate has run, and deactivate uses it to remove
	 * the table-of-contents service.
	 */
	private ServiceRegistration<IUxTocContributor> serviceRegistration;

	KafkaMetrics(IMetroService iMetroService, IJMXService ijmxService) {
		this.iMetroService = iMetroService;
		this.ijmxService = ijmxService;
	}

	@Override
	protected void activate(ComponentContext componentContext) {
		// Registers this instance with empty service properties and keeps the handle, so that
		// deactivate can remove exactly this registration.
		this.serviceRegistration = componentContext.getBundleContext().registerService(IUxTocContributor.class, this, new Hashtable<String, Object>());
		super.activate(componentContext);
	}

	@Override
	protected void deactivate(ComponentContext componentContext) {
		// Any exception from unregister is swallowed, so super.deactivate still runs even if the
		// registration is already gone.
		try {
			if (this.serviceRegistration != null) {
				serviceRegistration.unregister();
			}
		} catch (Exception ignore) {
		}
		super.deactivate(componentContext);
	}

	@Override
	protected void doCommand() throws Exception {
		// Keys and labels are the same four flavor names, and each name matches one branch of the
		// graph chain below.
		Map<String, String> areas = new HashMap<>();
		areas.put("Request", "Request");
		areas.put("Fetch", "Fetch");
		areas.put("Connection", "Connection");
		areas.put("Group", "Group");

		// With no "flavor" parameter the page shows "Request". Any other value, for example
		// "Topic", matches no branch, so the page shows only the app info table under a title that
		// still names that value.
		String selectedFlavor = selectedOrDefault("Request");

		PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Kafka Consumer Metrics - " + selectedFlavor);

		IControl flavorSelector = new SelectField("__flavor__selector__", "", areas, selectedFlavor);
		flavorSelector.setEventFunction("changeFlavor");
		pageBuilder.addTopControl(flavorSelector);
		pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
		pageBuilder.addSetHomePageButton();

		// A missing "type" parameter becomes "none", which is also the id of the first button.
		Object aggrObj = parameters.get("type");
		String aggr = aggrObj == null ? "none" : String.valueOf(aggrObj);
		// Each button's id is the aggregation value later handed to every graph series, and its
		// link repeats the current flavor so that changing the range keeps the flavor. For
		// example, the "1 Day" button reloads with type=1m.
		ToggleControl aggre = new ToggleControl("_aggre", "",
				new ButtonControl("none", "1 Min", Link.reactorCommand(getPageUrlId(), "&type=none&flavor=" + selectedFlavor)),
				new ButtonControl("5s", "1 Hour", Link.reactorCommand(getPageUrlId(), "&type=5s&flavor=" + selectedFlavor)),
				new ButtonControl("1m", "1 Day", Link.reactorCommand(getPageUrlId(), "&type=1m&flavor=" + selectedFlavor)),
				new ButtonControl("1h", "1 Week", Link.reactorCommand(getPageUrlId(), "&type=1h&flavor=" + selectedFlavor))
		);
		aggre.setShowLabel(false);
		// Highlights the button whose id equals aggr. A "type" value that is none of the four ids
		// leaves no button selected, but it is still passed to the series.
		aggre.setSelected(aggr);

		GraphSection graphSection = pageBuilder.addGraphSection("eventGraphs", "");
		graphSection.setType(GraphSection.Type.Multi);
		graphSection.setShowHeader(false);

		graphSection.addTopControl(aggre);

		// Every graph gets the same size, each taking half the section width.
		String defaultHeight = "200px";
		String defaultWidth = "50%";

		// Each flavor adds its own fixed set of graphs. Each path is a regular expression that
		// addGraph uses both to find series and to build the axis link.
		if (selectedFlavor.equals("Request")) {
			addGraph("r1", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/request/response-rate", aggr, defaultHeight, defaultWidth, "Response Rate", iMetroService);
			addGraph("r2", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/request/request-size-avg", aggr, defaultHeight, defaultWidth, "Response Size Avg", iMetroService);
			addGraph("r3", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/request/request-rate", aggr, defaultHeight, defaultWidth, "Request Rate", iMetroService);
			addGraph("r4", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/request/request-latency-avg", aggr, defaultHeight, defaultWidth, "Request Latency Avg", iMetroService);
			addGraph("r5", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/request/incoming-byte-rate", aggr, defaultHeight, defaultWidth, "Incoming Byte Rate", iMetroService);
			addGraph("r6", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/request/outgoing-byte-rate", aggr, defaultHeight, defaultWidth, "Outgoing Byte Rate", iMetroService);
		} else if (selectedFlavor.equals("Connection")) {
			addGraph("c1", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/connection/connection-count", aggr, defaultHeight, defaultWidth, "Connection Count", iMetroService);
			addGraph("c2", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/connection/io-ratio", aggr, defaultHeight, defaultWidth, "IO Ratio", iMetroService);
			addGraph("c3", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/connection/io-time-ns-avg", aggr, defaultHeight, defaultWidth, "IO Time Ns Avg", iMetroService);
			addGraph("c4", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/connection/io-wait-ratio", aggr, defaultHeight, defaultWidth, "IO Wait Ratio", iMetroService);
			addGraph("c5", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/connection/io-wait-time-ns-avg", aggr, defaultHeight, defaultWidth, "IO Wait Time Ns Avg", iMetroService);
			addGraph("c6", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/connection/select-rate", aggr, defaultHeight, defaultWidth, "Select Rate", iMetroService);
		} else if (selectedFlavor.equals("Fetch")) {
			addGraph("f1", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/bytes-consumed-rate", aggr, defaultHeight, defaultWidth, "Bytes Consumed Rate", iMetroService);
			addGraph("f2", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-latency-avg", aggr, defaultHeight, defaultWidth, "Fetch Latency Avg", iMetroService);
			addGraph("f3", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-size-avg", aggr, defaultHeight, defaultWidth, "Fetch Size Avz", iMetroService);
			addGraph("f4", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-rate", aggr, defaultHeight, defaultWidth, "Fetch Rate", iMetroService);
			addGraph("f5", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-throttle-time-avg", aggr, defaultHeight, defaultWidth, "Fetch Throttle Time Avg", iMetroService);
			addGraph("f6", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/records-consumed-rate", aggr, defaultHeight, defaultWidth, "Records Consumed Rate", iMetroService);
			addGraph("f7", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-throttle-time-avg", aggr, defaultHeight, defaultWidth, "Retch Throttle Time Avg", iMetroService);
			addGraph("f8", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/fetch/records-per-request-avg", aggr, defaultHeight, defaultWidth, "Records Per Request Avg", iMetroService);
		} else if (selectedFlavor.equals("Group")) {
			addGraph("g1", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/assigned-partitions", aggr, defaultHeight, defaultWidth, "Assigned Partitions", iMetroService);
			addGraph("g2", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/commit-latency-avg", aggr, defaultHeight, defaultWidth, "Commit Latency Avg", iMetroService);
			addGraph("g3", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/commit-rate", aggr, defaultHeight, defaultWidth, "Commit Rate", iMetroService);
			addGraph("g4", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/heartbeat-rate", aggr, defaultHeight, defaultWidth, "Heartbeat Rate", iMetroService);
			addGraph("g5", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/join-rate", aggr, defaultHeight, defaultWidth, "Join Rate", iMetroService);
			addGraph("g6", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/join-time-avg", aggr, defaultHeight, defaultWidth, "Join Time Avg", iMetroService);
			addGraph("g7", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/sync-rate", aggr, defaultHeight, defaultWidth, "Sync Rate", iMetroService);
			addGraph("g8", graphSection, "/com/valbevan/fusionreactor/kafka/consumer/group/sync-time-avg", aggr, defaultHeight, defaultWidth, "Sync Time Avg", iMetroService);
		}

		// The tables below go into the left column of this section, in the order they are added.
		ColumnSection cols = new ColumnSection("_cols", "");
		pageBuilder.addSection(cols);

		// Asks for the CommitId and Version attributes of every MBean matching the wildcard
		// pattern, which gives one result per consumer app-info MBean.
		Collection<JMXResult> results = ijmxService.queryJMX("kafka.consumer:type=app-info,id=*", null, new String[]{"CommitId", "Version"});

		// With no matching MBean, no app info table is added, and the column section stays empty
		// unless a flavor table follows.
		if (!results.isEmpty()) {
			TableSectionBuilder appTable = new TableSectionBuilder(new TableSection("_overview", "App info"));
			appTable.setAsUpdatable(true);
			cols.addLeftSection(appTable.getSection());

			for (JMXResult result : results) {
				// The capture group extracts the value after "id=" so rows are labelled per
				// consumer, e.g. "consumer-1 Version". The object names of JMXResult are canonical
				// (keys in alphabetical order), hence id before type.
				String id = result.cutObjectName(Pattern.compile("kafka\\.consumer:id=(.*),type=app-info"));
				// String.valueOf writes "null" when an attribute is absent, so the row is still
				// added.
				appTable.addRow(id + " CommitId", String.valueOf(result.getAttributeObject("CommitId")));
				appTable.addRow(id + " Version", String.valueOf(result.getAttributeObject("Version")));
			}
		}

		// add group stats if needed
		if (selectedFlavor.equals("Group")) {
			// results is reused and only replaced for the Group flavor. The pattern below puts
			// client-id before type for the same canonical key order described above.
			results = ijmxService.queryJMX("kafka.consumer:type=consumer-coordinator-metrics,client-id=*",
					null,
					new String[]{"commit-latency-max", "join-time-max", "sync-time-max", "heartbeat-response-time-max", "last-heartbeat-seconds-ago"});

			if (!results.isEmpty()) {
				TableSectionBuilder groupMaxes = new TableSectionBuilder(new TableSection("_consume", "Consumer Group Metrics"));
				cols.addLeftSection(groupMaxes.getSection());
				groupMaxes.setAsUpdatable(true);

				for (JMXResult result : results) {
					// The greedy capture takes everything between "client-id=" and ",type=", so a
					// client id that itself contains commas is kept whole.
					final String id = result.cutObjectName(Pattern.compile("kafka\\.consumer:client-id=(.*),type=consumer-coordinator-metrics"));
					groupMaxes.addRow(id + " Commit Latency Max", String.valueOf(result.getAttributeObject("commit-latency-max")));
					groupMaxes.addRow(id + " Join Time Max", String.valueOf(result.getAttributeObject("join-time-max")));
					groupMaxes.addRow(id + " Sync Time Max", String.valueOf(result.getAttributeObject("sync-time-max")));
					groupMaxes.addRow(id + " HeartBeat Response Time Max", String.valueOf(result.getAttributeObject("heartbeat-response-time-max")));
					groupMaxes.addRow(id + " Last Heartbeat Seconds Ago", String.valueOf(result.getAttributeObject("last-heartbeat-seconds-ago")));
				}
			}
		}

		// add fetch stats if needed
		if (selectedFlavor.equals("Fetch")) {
			// Same structure as the group table, but for fetch-manager MBeans; records-lag-max is
			// only read here, not graphed.
			results = ijmxService.queryJMX("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*",
					null,
					new String[]{"records-lag-max", "fetch-throttle-time-max", "fetch-size-max", "fetch-latency-max"});

			if (!results.isEmpty()) {
				TableSectionBuilder fetchManager = new TableSectionBuilder(new TableSection("_fetchman", "Fetch Metrics"));
				cols.addLeftSection(fetchManager.getSection());
				fetchManager.setAsUpdatable(true);

				for (JMXResult result : results) {
					final String id = result.cutObjectName(Pattern.compile("kafka\\.consumer:client-id=(.*),type=consumer-fetch-manager-metrics"));
					fetchManager.addRow(id + " Record Lag Max", String.valueOf(result.getAttributeObject("records-lag-max")));
					fetchManager.addRow(id + " Fetch Throttle Time Max", String.valueOf(result.getAttributeObject("fetch-throttle-time-max")));
					fetchManager.addRow(id + " Fetch Size Max", String.valueOf(result.getAttributeObject("fetch-size-max")));
					fetchManager.addRow(id + " Fetch Latency Max", String.valueOf(result.getAttributeObject("fetch-latency-max")));
				}
			}
		}

		// add stats on connections to kafka
		if (selectedFlavor.equals("Connection")) {
			// Connection-level maxima and rates come from the consumer-metrics MBeans and add to
			// the connection graphs above.
			results = ijmxService.queryJMX("kafka.consumer:type=consumer-metrics,client-id=*",
					null,
					new String[]{"connection-close-rate", "connection-creation-rate", "request-size-max"});

			if (!results.isEmpty()) {
				TableSectionBuilder fetchManager = new TableSectionBuilder(new TableSection("_conn", "Connection Metrics"));
				cols.addLeftSection(fetchManager.getSection());
				fetchManager.setAsUpdatable(true);

				for (JMXResult result : results) {
					final String id = result.cutObjectName(Pattern.compile("kafka\\.consumer:client-id=(.*),type=consumer-metrics"));
					fetchManager.addRow(id + " Connection Creation Rate", String.valueOf(result.getAttributeObject("connection-creation-rate")));
					fetchManager.addRow(id + " Connection Close Rate", String.valueOf(result.getAttributeObject("connection-close-rate")));
					fetchManager.addRow(id + " Request Size Max", String.valueOf(result.getAttributeObject("request-size-max")));
				}
			}
		}

		// Serialises the whole page once every section exists, so a section added after this line
		// would not reach the output.
		setPageString(pageBuilder.toJSONString());
	}

	/**
	 * Adds one graph with a single date panel to the section. The pattern is URL-encoded for the
	 * axis link, which opens the metGraph command with regex=true, and is also compiled to collect
	 * matching series. For example, every "/" in the path becomes "%2F" in the link. The
	 * aggregation value is applied to each series through addToPanel.
	 */
	static void addGraph(String id, GraphSection graphSection, String pattern, String aggr, String height, String width, String title, IMetroService iMetroService) {
		Graph graph = graphSection.addGraph(id, Graph.Type.normal);
		final Panel panel1 = new Panel("panel_1", Panel.PanelType.date);
		graph.setHeight(height);
		graph.setWidth(width);
		graph.addPanel(panel1);
		String encoded;
		try {
			// The Java platform must support UTF-8, so the fallback to the raw pattern is not
			// expected to run.
			encoded = URLEncoder.encode(pattern, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = pattern;
		}
		// The axis label is an HTML anchor, and both the link title and the link text are the
		// graph title.
		graph.setxAxisLabel("<a href='" + Link.reactorCommand("metGraph", "&static&title=" + title + "&regex=true&name=" + encoded) + "'>" + title + "</a>");
		// When no series match, the graph is still added, but its panel has no lines.
		final List<Series<?>> matchingSeries = findSeries(pattern, iMetroService);
		addToPanel(matchingSeries, panel1, aggr);
	}

	/**
	 * Returns the "flavor" request parameter as text, or def when that parameter is missing.
	 */
	private String selectedOrDefault(String def) {
		Object flavour = parameters.get("flavor");
		if (flavour == null) return def;
		return String.valueOf(flavour);
	}

	@Override
	protected String getPageUrlId() {
		// Used as the PageBuilder id, in every time-range link and in the table-of-contents link,
		// so changing it changes all of them.
		return "kafkaConsumerMetrics";
	}

	@Override
	public List<TOCElement> getTocContributions() {

		List<TOCElement> tocElements = new ArrayList<TOCElement>();
		// A single entry that links to this page's id, placed under the "metrics" position.
		TOCItem tocItem = new TOCItem("Kafka Consumer Metrics", false, Link.reactorTocCommand(getPageUrlId(), "metrics"), false);
		tocItem.setPositionName("metrics");
		// Fixed ordinal 3 within the "metrics" position; how it ranks against other entries
		// depends on their ordinals.
		tocItem.setPositionOrdinal(3);
		tocElements.add(tocItem);
		return tocElements;
	}

	/**
	 * Asks ColorUtils for one colour per series and uses each colour for both colour arguments of
	 * its series. An empty list asks for zero colours, and the loop adds nothing.
	 */
	private static void addToPanel(List<Series<?>> seriesList, Panel panel, String aggr) {
		List<Color> colors = ColorUtils.getColors(seriesList.size());
		for (int i = 0; i < seriesList.size(); i++) {
			Series<?> series = seriesList.get(i);
			// longValue truncates fractional scale bounds, so a maximum of 0.5 becomes 0 and a
			// minimum of -2.7 becomes -2.
			panel.addSeries(new GraphSeries(series.getId(), series.getShortName(), series.getDescription(), GraphSeries.Type.line,
					series.getScaleMinimum().longValue(), series.getScaleMaximum().longValue(), colors.get(i), colors.get(i), aggr));
		}
	}

	private static List<Series<?>> findSeries(String pattern, IMetroService iMetroService) {
		// Compiles the pattern again on every call; the metro service picks which stored series it
		// matches.
		return iMetroService.service().getSeries(Pattern.compile(pattern));
	}
}
