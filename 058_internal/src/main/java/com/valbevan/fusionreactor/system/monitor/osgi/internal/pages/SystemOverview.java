/*
 * Builds the system metrics overview page and returns it as a JSON string through a PageBuilder.
 * buildPage first settles two graph toggles, with request parameters taking precedence over
 * configuration, and adds a section of network, memory, disk and CPU graphs whose series come from
 * the metro service. It then fills a two-column layout of tables from a Sigar instance and from
 * Java system properties. Each Sigar-backed helper checks availability and catches SigarException,
 * leaving an empty message or no rows instead of failing the page. The machine start time is
 * worked out once from Sigar's uptime, cached in a field, and reused to derive the uptime.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.Constants;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.DiskFetcher;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers.SystemMonitorGraphColors;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;
import org.hyperic.sigar.Who;

/**
 * Declarative-services component that is activated right away and ignores any configuration admin
 * record; its two services arrive through the bind methods below.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class SystemOverview extends PageContributorImpl {

	/**
	 * Cached machine start time in epoch milliseconds; -1 means not yet known. Once it is set to a
	 * real value it is never recomputed while this instance lives.
	 */
	private long startTime = -1;

	/**
	 * Mandatory, yet buildGraphs dereferences it with no null check, so the page can only be built
	 * while it is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration config;

	/**
	 * Runs top to bottom: it resolves the toggles, adds the controls and script, then the graphs,
	 * then the tables, and serialises everything once at the end. One Sigar instance is shared by
	 * all the table helpers.
	 */
	public String buildPage() {
		Sigar sigar = new Sigar();
		PageBuilder builder = new PageBuilder("overview", "System Metrics");

		// SystemMetrics json page.
		boolean setMax = false;
		// config can be null after unbindConfig, so the auto-scaling setting then falls back to
		// false.
		if (config != null) setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);

		// A request parameter overrides the configured value. Boolean.parseBoolean yields true
		// only for "true" in any case, so a value such as "yes" turns scaling off.
		String param = parameters.get("scaleYAxis");
		if (param != null) setMax = Boolean.parseBoolean(param);
		builder.addScaleGraphMaxButton(setMax);

		boolean displayAverage = false;

		// Uses the same precedence as scaleYAxis: the parameter if present, otherwise the
		// configuration, otherwise false.
		String avgParam = parameters.get("displayAverage");
		if (avgParam != null) {
			displayAverage = Boolean.parseBoolean(avgParam);
		} else {
			if (config != null) {
				displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
			}

		}

		builder.addDisplayGraphAverageButton(displayAverage);

		builder.addJsSource(buildBundleResourceLink("/js/commands.sysmon.js"));
		builder.addSetHomePageButton();
		builder.addRefreshControl(PageBuilder.RefreshValue.Five);
		// The page is still built without Sigar; this warning explains why the Sigar-backed tables
		// come out empty.
		if (!SigarServiceManager.sigarAvailable()) {
			builder.addTextSection(Constants.SIGAR_UNAVAILABLE, " left alert alert-warn");
		}
		buildGraphs(builder, setMax, displayAverage);

		// The left column takes the overview, Java, users and drives tables and the right column
		// takes swap, network and processor, following the addLeftSection and addRightSection
		// calls below.
		ColumnSection columnSection = new ColumnSection("__overview__columns", "");
		builder.addSection(columnSection);

		TableSectionBuilder overviewTable = new TableSectionBuilder(new TableSection("overview_table", ""));
		overviewTable.setHeaders(new String[]{
			"Overview",
			"",
		}, new double[]{20.0, 80.0});
		columnSection.addLeftSection(overviewTable.getSection());

		// getUpTime returns -1 when the start time is unknown, so the > 0 test shows UNKNOWN in
		// that case.
		long upTime = getUpTime(sigar);
		overviewTable.addRow(new String[]{
			"System Up time: ", upTime > 0 ? Formatter.formatLongAsUpTimeString(upTime) : "UNKNOWN"
		});

		// Reads the cached start time that getUpTime has just filled, so both rows rest on the
		// same value.
		long srtTime = getStartTime(sigar);
		overviewTable.addRow(new String[]{
			"System Start Time", srtTime > 0 ? Formatter.formatDataTime(new Date(srtTime)) : "UNKNOWN"
		});
		// Shown as name (version [arch]) straight from JVM system properties, so it reflects the
		// JVM's view rather than Sigar's.
		overviewTable.addRow(new String[]{
			"OS", System.getProperty("os.name") + " (" + System.getProperty("os.version") + " [" + System.getProperty("os.arch") + "])"
		});
		overviewTable.addRow(new String[]{
			"Locale", System.getProperty("user.country") + " (" + System.getProperty("user.timezone") + ')'
		});


		TableSectionBuilder javaTable = new TableSectionBuilder(new TableSection("java_table", ""));
		javaTable.setShowHeader(false);
		javaTable.setHeaders(new String[]{"Java", ""}, new double[]{20.0, 80.0});
		columnSection.addLeftSection(javaTable.getSection());

		javaTable.addRow(new String[]{
			"Java", System.getProperty("java.vm.name")
		});
		javaTable.addRow(new String[]{
			"Java Home", System.getProperty("java.home")
		});
		javaTable.addRow(new String[]{
			"Java Vendor", System.getProperty("java.vm.vendor")
		});

		javaTable.addRow(new String[]{
			"Java Version", System.getProperty("java.vm.version") + " (" + System.getProperty("java.version") + ')'
		});
		javaTable.addRow(new String[]{
			"Java Runtime", System.getProperty("java.runtime.name") + " (" + System.getProperty("java.runtime.version") + ')'
		});
		javaTable.addRow(new String[]{
			"Java Library Path", System.getProperty("java.library.path")
		});
		javaTable.addRow(new String[]{
			"Java Class Path", System.getProperty("java.class.path")
		});
		javaTable.addRow(new String[]{
			"Java Class Version", System.getProperty("java.class.version")
		});

		TableSectionBuilder userTable = new TableSectionBuilder(new TableSection("user_table", ""));
		userTable.setHeaders(new String[]{
			"Users",
			"",
		}, new double[]{20.0, 80.0});
		// Adds the column labels as the first data row, because the header row carries only the
		// section title.
		userTable.addRow(new String[]{
			"User", "Logged In"
		});
		columnSection.addLeftSection(userTable.getSection());

		// Adds one row per login session reported by Sigar; if there are none, only the label row
		// remains.
		buildUserTable(sigar, userTable);

		TableSectionBuilder drivesTable = new TableSectionBuilder(new TableSection("drives", ""));
		drivesTable.setShowHeader(false);
		drivesTable.setHeaders(new String[]{
			"Drives",
			"",
			"",
			"",
		}, new double[]{30.0, 25.0, 20.0, 25.0});
		columnSection.addLeftSection(drivesTable.getSection());
		//Name	Type	Used (%)	Size (MB)
		drivesTable.addRow(new String[]{
			"Name", "Type", "Used (%)", "Size (MB)"
		}, "headBold");
		// The bold label row above is always present, even when the drive list comes back empty.
		buildDiskTable(sigar, drivesTable);


		TableSectionBuilder swapTable = new TableSectionBuilder(new TableSection("swap", ""));
		swapTable.setHeaders(new String[]{
			"Swap Info",
			"",
		}, new double[]{50.0, 50.0});
		columnSection.addRightSection(swapTable.getSection());
		// Sizes are shown in whole megabytes; see buildSwapTable for the rounding.
		buildSwapTable(sigar, swapTable);


		TableSectionBuilder networkTable = new TableSectionBuilder(new TableSection("net", ""));
		networkTable.setHeaders(new String[]{
			"Network Summary",
			"",
		}, new double[]{50.0, 50.0});
		columnSection.addRightSection(networkTable.getSection());
		buildNetworkTable(sigar, networkTable);

		TableSectionBuilder processorTable = new TableSectionBuilder(new TableSection("proces", ""));
		processorTable.setShowHeader(false);
		processorTable.setHeaders(new String[]{
			"Processor Summary",
			"",
			"",
		}, new double[]{80.0, 10.0, 10.0});
		columnSection.addRightSection(processorTable.getSection());
		buildProcessorTable(sigar, processorTable);


		return builder.toJSONString();
	}

	/**
	 * Adds a bold label row and one row per CPU entry from Sigar. If Sigar is unavailable or the
	 * call throws, no rows are added and the table shows the error text as its empty message.
	 */
	private void buildProcessorTable(Sigar sigar, final TableSectionBuilder tsb) {

		String infoRetrievingError = "Error retrieving CPU info.";

		if (!SigarServiceManager.sigarAvailable()) {
			tsb.setEmptyMessage(infoRetrievingError);
			return;
		}

		CpuInfo[] info;
		try {
			info = sigar.getCpuInfoList();
		} catch (SigarException e) {
			tsb.setEmptyMessage(infoRetrievingError);
			return;
		}

		// The label row is added only after the call succeeds, so a failed lookup leaves just the
		// empty message.
		tsb.addRow(new String[]{
			"Vendor (Model)", "Cache Size", "Mhz"
		}, "headBold");

		// Cache size and MHz are printed as Sigar reports them, with no unit conversion or comma
		// formatting.
		for (CpuInfo cpuInfo : info) {
			tsb.addRow(new String[]{
				cpuInfo.getVendor() + " (" + cpuInfo.getModel() + ')',
				String.valueOf(cpuInfo.getCacheSize()),
				String.valueOf(cpuInfo.getMhz())
			});
		}
	}

	private void buildNetworkTable(final Sigar sigar, final TableSectionBuilder tsb) {

		String infoRetrievingError = "Error retrieving Net info.";
		// A generic empty message is set first. Both failure paths replace it with the
		// network-specific text, and on success real rows are added.
		tsb.setEmptyMessage("Error retrieving data");

		if (!SigarServiceManager.sigarAvailable()) {
			tsb.setEmptyMessage(infoRetrievingError);
			return;
		}

		NetInfo netInfo;
		try {
			netInfo = sigar.getNetInfo();
		} catch (SigarException e) {
			tsb.setEmptyMessage(infoRetrievingError);
			return;
		}

		tsb.addRow(new String[]{
			"Host Name", netInfo.getHostName()
		});
		tsb.addRow(new String[]{
			"Domain Name", netInfo.getDomainName()
		});
		tsb.addRow(new String[]{
			"Default GateWay", netInfo.getDefaultGateway()
		});
		tsb.addRow(new String[]{
			"Primary DNS", netInfo.getPrimaryDns()
		});
		tsb.addRow(new String[]{
			"Secondary DNS", netInfo.getSecondaryDns()
		});
	}

	/**
	 * Adds five label/value rows from a single Sigar swap snapshot, or only sets the empty message
	 * if Sigar is unavailable or throws.
	 */
	private void buildSwapTable(Sigar sigar, TableSectionBuilder tsb) {

		String infoRetrievingError = "Error retrieving Swap info.";

		if (!SigarServiceManager.sigarAvailable()) {
			tsb.setEmptyMessage(infoRetrievingError);
			return;
		}

		Swap swap;
		try {
			swap = sigar.getSwap();
		} catch (SigarException e) {
			tsb.setEmptyMessage(infoRetrievingError);
			return;
		}

		// Sizes arrive in bytes and are turned into MB by integer division by 1048576 (2^20),
		// which truncates. For example, 3,221,225,472 bytes becomes 3072 and shows as "3,072". The
		// page counters are shown raw.
		long total = swap.getTotal();
		long used = swap.getUsed();
		long free = swap.getFree();
		long pageIn = swap.getPageIn();
		long pageOut = swap.getPageOut();

		// Total (MB)	Used (MB)	Free (MB)	PageIn	PageOut
		tsb.addRow(new String[]{
			"Total (MB)", Formatter.addCommas(String.valueOf(total / 1048576L))
		});
		tsb.addRow(new String[]{
			"Used (MB)", Formatter.addCommas(String.valueOf(used / 1048576L))
		});
		tsb.addRow(new String[]{
			"Free (MB)", Formatter.addCommas(String.valueOf(free / 1048576L))
		});
		tsb.addRow(new String[]{
			"Page In", String.valueOf(pageIn)
		});
		tsb.addRow(new String[]{
			"Page Out", String.valueOf(pageOut)
		});

	}

	/**
	 * Adds four graphs (network, memory, disk, CPU) to one multi-graph section, each with a single
	 * panel. Series are named by metro paths, and colours are looked up by path or path prefix in
	 * SystemMonitorGraphColors.
	 */
	private void buildGraphs(PageBuilder builder, boolean setMax, boolean displayAverage) {
		GraphSection gs = builder.addGraphSection("system_graph", "System Graphs");
		gs.setAutoScale(setMax);
		gs.setDisplayAverageGraph(displayAverage);
		gs.setShowHeader(false);
		gs.setType(GraphSection.Type.Multi);

		Graph netGraph = gs.addGraph("net", Graph.Type.normal);
		Panel netPanel = new Panel("net_p1");
		GraphSeries netTransSeries = new GraphSeries("/com/valbevan/fusionreactor/network/trans/total");
		netTransSeries.setLegend("Net Tx - Total");
		netTransSeries.setFillColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/network/trans/"));
		netTransSeries.setLineColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/network/trans/"));
		netPanel.addSeries(netTransSeries);
		netGraph.addPanel(netPanel);

		GraphSeries netReceivedSeries = new GraphSeries("/com/valbevan/fusionreactor/network/received/total");
		netReceivedSeries.setLegend("Net Rx - Total");
		netReceivedSeries.setFillColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/network/received/"));
		netReceivedSeries.setLineColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/network/received/"));
		netPanel.addSeries(netReceivedSeries);

		// The axis label is an HTML link to the detailed network page command. The label and
		// tooltip formatters are referenced by name for the client to resolve.
		netGraph.setxAxisLabel("<a href=\"" + Link.reactorCommand("netPage", "&name=total") + "\">Network Usage (Bytes/sec)</a>");
		netPanel.setyAxisLabelFormatter("byteTransformLabel");
		netGraph.setToolTipFormatter("byteTransformTooltip");


		Graph memGraph = gs.addGraph("mem", Graph.Type.normal);
		Panel memPanel = new Panel("mem_p1");
		memPanel.setYAxisTickInterval(200);
		// The cached-memory series must exist in the metro service, because its scale maximum is
		// read directly to fix the memory graph's upper bound.
		final Series<?> metSeries = metroService.service().getSeries("/com/valbevan/fusionreactor/apm/memory/system/cached");
		memGraph.setFixedMax(metSeries.getScaleMaximum().intValue());
		GraphSeries memCachedSeries = new GraphSeries("/com/valbevan/fusionreactor/apm/memory/system/cached");
		memCachedSeries.setLegend("Cached Memory");
		memCachedSeries.setFillColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/memory/system/cached"));
		memCachedSeries.setLineColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/memory/system/cached"));
		// Both memory series are stacked regular, so used memory is drawn on top of cached memory
		// within the same panel.
		memCachedSeries.setStacked(GraphSeries.StackedType.regular);
		memPanel.addSeries(memCachedSeries);
		memCachedSeries.setMax(100l);
		final Series<?> usedSeries = metroService.service().getSeries("/com/valbevan/fusionreactor/apm/memory/system/actual/used");
		// The id is taken from the looked-up series, which was fetched with the same path used for
		// the colour keys below.
		GraphSeries memUsedSeries = new GraphSeries(usedSeries.getId());
		memUsedSeries.setLegend("Used Memory");
		memUsedSeries.setFillColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/memory/system/actual/used"));
		memUsedSeries.setLineColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/memory/system/actual/used"));
		memUsedSeries.setStacked(GraphSeries.StackedType.regular);
		memPanel.addSeries(memUsedSeries);
		memUsedSeries.setMax(100l);
		memGraph.addPanel(memPanel);
		memGraph.setxAxisLabel("<a href=\"" + Link.reactorCommand("mempage") + "\">RAM Usage (MB)</a>");


		Graph diskGraph = gs.addGraph("disk", Graph.Type.normal);
		Panel diskPanel = new Panel("disk_p1");
		GraphSeries diskReadSeries = new GraphSeries("/com/valbevan/fusionreactor/disk/io/read/total");
		diskReadSeries.setFillColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/disk/io/read/"));
		diskReadSeries.setLineColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/disk/io/read/"));
		diskReadSeries.setLegend("Disk Read - Total");
		diskPanel.addSeries(diskReadSeries);
		GraphSeries diskWriteSeries = new GraphSeries("/com/valbevan/fusionreactor/disk/io/write/total");
		diskWriteSeries.setLegend("Disk Write - Total");
		diskWriteSeries.setFillColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/disk/io/write/"));
		diskWriteSeries.setLineColor(SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/disk/io/write/"));
		diskPanel.addSeries(diskWriteSeries);
		diskGraph.addPanel(diskPanel);
		diskGraph.setxAxisLabel("<a href=\"" + Link.reactorCommand("diskio", "&name=total") + "\">Disk IO (Bytes/sec)</a>");
		diskPanel.setyAxisLabelFormatter("byteTransformLabel");
		diskGraph.setToolTipFormatter("byteTransformTooltip");


		Graph cpuGraph = gs.addGraph("cpu", Graph.Type.normal);
		// CPU is a percentage, so the axis is fixed at 0–100 with ticks every 10.
		cpuGraph.setFixedMax(100);
		Panel cpuPanel = new Panel("cpu_p1");
		cpuPanel.setYAxisTickInterval(10);
		cpuGraph.addPanel(cpuPanel);

		// One series is added per metro series matching CPUPage.PATTERN. The colour list is
		// requested with the same size, so colours.get(i) stays in range. For example, 4 matching
		// series get 4 colours derived from the core base colour, all stacked.
		List<Series<?>> series = metroService.service().getSeries(CPUPage.PATTERN);
		List<Color> colours = ColorUtils.getColors(series.size(), SystemMonitorGraphColors.color("/com/valbevan/fusionreactor/apm/cpu/core/"));
		for (int i = 0; i < series.size(); i++) {
			Series<?> sery = series.get(i);
			Color color = colours.get(i);


			GraphSeries graphSeries = new GraphSeries(sery.getId());
			graphSeries.setFillColor(color);
			graphSeries.setLineColor(color);
			graphSeries.setLegend(sery.getShortName());
			graphSeries.setStacked(GraphSeries.StackedType.regular);
			cpuPanel.addSeries(graphSeries);
			graphSeries.setMax(100l);
		}
		cpuGraph.setxAxisLabel("<a href=\"" + Link.reactorCommand("syscpu") + "\">CPU Usage (%)</a>");

	}

	/**
	 * Adds one row per drive returned by DiskFetcher.getDriveList(false). A usage of -100 is shown
	 * as N/A. Used and size are printed as "used/size" with commas, so used 51200 and size 102400
	 * give "51,200/102,400".
	 */
	private void buildDiskTable(Sigar sigar, final TableSectionBuilder tsb) {
		DiskFetcher df = new DiskFetcher(sigar);
		final List<DiskFetcher.Disk> drives = df.getDriveList(false);
		for (DiskFetcher.Disk drive : drives) {
			tsb.addRow(new String[]{
				drive.getName(), drive.getType() + " (" + drive.getSysType() + ')', drive.getUsage() == -100 ? "N/A" : String.valueOf(drive.getUsage()), Formatter.addCommas(String.valueOf(drive.getUsed())) + '/' + Formatter.addCommas(String.valueOf(drive.getSize()))
			});
		}

	}

	/**
	 * Adds one "user (host)" row per session. Sigar's login time is multiplied by 1000 to get
	 * milliseconds before formatting, and a zero time shows N/A.
	 */
	private void buildUserTable(final Sigar sigar, final TableSectionBuilder tsb) {
		for (Who who : getUserList(sigar)) {
			final long loggedIn = who.getTime() * 1000;
			final String host = who.getHost();
			final String name = who.getUser();

			tsb.addRow(new String[]{
				name + " (" + host + ')',
				loggedIn == 0 ? "N/A" : Formatter.getFullDateTimeFormat().format(loggedIn)
			});
		}
	}

	/**
	 * Returns an empty array when Sigar is unavailable or throws, so the caller's loop simply runs
	 * zero times.
	 */
	private Who[] getUserList(final Sigar sigar) {
		if (!SigarServiceManager.sigarAvailable()) return new Who[0];
		final Who[] whos;
		try {
			whos = sigar.getWhoList();
		} catch (SigarException e) {
			return new Who[0];
		}

		return whos;
	}

	/**
	 * Works out the start as now minus uptime, but only while the cache holds -1. The cast binds
	 * before the multiplication, so the fractional seconds are dropped first: 3600.7 s becomes
	 * 3600 and then 3,600,000 ms. When Sigar is unavailable or throws, -1 is returned and not
	 * cached, so the next call tries again.
	 */
	private long getStartTime(final Sigar sigar) {
		if (startTime == -1) {
			if (!SigarServiceManager.sigarAvailable()) {
				return startTime;
			}
			try {
				double uptimeSeconds = sigar.getUptime().getUptime();
				long upTimeDelta = (long) uptimeSeconds * 1000;
				startTime = System.currentTimeMillis() - upTimeDelta;
			} catch (SigarException ignored) {
				startTime = -1;
			}
		}
		return startTime;
	}

	/**
	 * The local variable shadows the field. Uptime is the current time minus the cached start, so
	 * it grows between page builds without another Sigar call; -1 is passed through as unknown.
	 */
	private long getUpTime(final Sigar sigar) {
		long startTime = getStartTime(sigar);
		if (startTime == -1) return -1;
		return System.currentTimeMillis() - startTime;
	}


	/**
	 * Request entry point: it builds the whole page afresh on each command and hands the JSON to
	 * the base class.
	 */
	@Override
	protected void doCommand() throws Exception {
		setPageString(buildPage());
	}

	@Override
	protected String getPageUrlId() {
		return "overview";
	}

	/**
	 * The bind and unbind pairs keep the injected services current.
	 */
	protected void bindMetroService(IMetroService metroService) {
		this.metroService = metroService;
	}

	protected void unbindMetroService(IMetroService service) {
		// The field is cleared only when the same instance is unbound, so a replacement bound
		// before the old one leaves is not lost.
		if (metroService == service) this.metroService = null;
	}

	protected void bindConfig(IConfiguration config) {
		this.config = config;
	}

	protected void unbindConfig(IConfiguration configuration) {
		// Once cleared, buildPage falls back to its defaults because it checks config for null.
		if (config == configuration) this.config = null;
	}
}
