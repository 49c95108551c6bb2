/*
 * Renders the tracked-MBean overview page and first applies any stop-tracking request carried in
 * the request parameters. doCommand builds the page with a custom refresh control, then
 * UpdateTracking changes the shared BeanTracker, so the tables built afterwards by buildBeanTable
 * already reflect removals made in the same request. When the tracker reports stale attributes,
 * the beans are split into Available and Unavailable tabs; otherwise a single table or an info
 * message is shown. Each attribute row carries graph, view, CloudWatch and stop-tracking buttons
 * whose commands come back to this page or go to the jmxbeans, jmxGraph and jmxcloudpop pages.
 * Bulk and single removals are handed to the static helpers on BeanTrackingPage.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.beanviewer.internal.holders.BeanTracker;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * Declarative Services component; with ConfigurationPolicy.IGNORE it activates without needing any
 * configuration.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class BeanOverviewPage extends PageContributorImpl {

	/**
	 * Returned by getPageUrlId and used as the command target of every self-link the page builds.
	 */
	public static final String PAGE_NAME = "jmxsummary";

	/**
	 * Carries either a URL-escaped bean name or one of BeanTrackingPage's REMOVE_VALID or
	 * REMOVE_INVALID values, which trigger bulk removal.
	 */
	public static final String BEAN_NAME = "beanName";
	static final String BEAN_ATTRIBUTE = "beanAttribute";
	/**
	 * Only its presence is checked; any value is ignored and every tracked bean is removed.
	 */
	static final String BEAN_REMOVE_ALL = "beanAll";
	/**
	 * Its presence makes the Unavailable tab open selected after a stop-tracking action on a stale
	 * bean.
	 */
	static final String PAGE_TAB = "tab";
	static final String BEAN_REFRESH = "beanRefresh";
	static final String BEAN_REFRESH_CONTROL = "beanRefreshTimer";

	/**
	 * Mandatory reference, so the component is not activated until a BeanTracker is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) protected BeanTracker beanTracker;

	/**
	 * Optional and dynamic, so it can be bound or unbound while a page renders; volatile makes the
	 * change visible, and buildBeanTable reads it once into a local.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC) protected volatile ICloudWatchService cloudwatch;

	/**
	 * This is the meat of writing out the pages!
	 * <p>
	 * From here {@link PageBuilder} and the various Sections can be used to build the pages.
	 *
	 * @throws Exception an error occurred when building the page.
	 */
	@Override
	protected void doCommand() throws Exception {
		PageBuilder page = new PageBuilder("jmxoverview", "MBean Tracking Overview") {
			// Passing null for selectable falls back to the seven built-in intervals; map keys are
			// the interval values as strings, and a value of 0 is labelled "None".
			public SelectField addRefreshControl(RefreshValue selected, RefreshValue... selectable)
			{
				Map<String, String> refreshValues = new HashMap<>();
				for (RefreshValue refreshValue : selectable == null
					? new RefreshValue[] { RefreshValue.None, RefreshValue.One, RefreshValue.Two, RefreshValue.Five,
						RefreshValue.Ten, RefreshValue.Thirty, RefreshValue.Sixty }
					: selectable) {
					// For example, a value of 30 gives the entry "30" -> "30 Seconds".
					refreshValues.put(String.valueOf(refreshValue.getValue()), refreshValue.getValue() == 0 ? "None"
						: String.valueOf(refreshValue.getValue()) + " Seconds");
				}
				SelectField refreshControl = new SelectField("_refresh_control_", "");
				refreshControl.setValues(refreshValues);
				refreshControl.setValue(selected.toString());
				refreshControl.setEventFunction(BeanOverviewPage.BEAN_REFRESH_CONTROL);
				// Also fires the same event function on load with the selected value, in addition
				// to firing it when the selection changes.
				refreshControl.setOnLoad(BeanOverviewPage.BEAN_REFRESH_CONTROL, selected.toString());
				refreshControl.setSort(false);
				addTopControl(refreshControl);

				ButtonControl refreshNow = new ButtonControl(BeanOverviewPage.BEAN_REFRESH, "", "", IControl.Icon.reload,
					BeanOverviewPage.BEAN_REFRESH);
				refreshNow.setShowLabel(false);
				addTopControl(refreshNow);
				return refreshControl;
			}
		};

		pageSetup(page);

		// Computed before UpdateTracking runs, because removing the named bean would make
		// checkStaleAction return false afterwards.
		boolean StaleTabActive =
			checkStaleAction() || parameters.containsKey(BeanOverviewPage.PAGE_TAB);
		// Tracking changes must happen before any table is built so that removed beans are not
		// listed.
		UpdateTracking(page);

		// The tab layout is used only when at least one tracked bean is stale.
		if(beanTracker.hasStaleAttributes()) {
			TabSection tabs = new TabSection("beanTypes", "beans");
			tabs.setShowHeader(false);

			tabs.addTopControl(StopTrackingAllButton());
			TabPage available = new TabPage("available", "Available");
			TableSection yesTable = buildBeanTable(false, "yesTable");
			if(yesTable.getRowCount() > 0) {
				ButtonControl validRemove = new ButtonControl("validRemove",
						"Stop Tracking " + available.getHeading(), "");
				// The background command sends beanName=valid to this page, which UpdateTracking
				// passes to removeSelection(false).
				validRemove.setEventFunction("backgroundCmd",
						Link.reactorCommand(BeanOverviewPage.PAGE_NAME, "&" + BeanOverviewPage.BEAN_NAME + "=" + BeanTrackingPage.REMOVE_VALID));
				validRemove
						.setConfirmation("Are you sure you want to stop tracking all available MBeans?");
				yesTable.addTopControl(validRemove);

				available.addSection(yesTable);
			}else {
				available.addSection(new TextSection("noBean", "No tracked series is currently available. ", "",
					"center warning"));
			}
			tabs.addTab(available);

			TabPage unavailable = new TabPage("unavailable", "Unavailable", "failed");
			TableSection table = buildBeanTable(true, "noTable");
			ButtonControl staleRemove = new ButtonControl("staleRemove",
					"Stop Tracking " + unavailable.getHeading(), "");
			staleRemove.setEventFunction("backgroundCmd",
					Link.reactorCommand(BeanOverviewPage.PAGE_NAME, "&" + BeanOverviewPage.BEAN_NAME + "=" + BeanTrackingPage.REMOVE_INVALID));
			staleRemove
					.setConfirmation("Are you sure you want to stop tracking all unavailable MBeans even though they may become available later?");
			table.addTopControl(staleRemove);
			// Each bean adds one header row plus one row per attribute. A single stale bean with
			// one attribute gives 2 rows and singular wording; one bean with two attributes gives
			// 3 rows and plural wording.
			boolean single = table.getRows().length <= 2;

			TextSection unavailableText = new TextSection("unavailableText", "There " + (single ? "is an" : "are some")
				+ " MBean" + (single ? "" : "s") + " that can't be accessed! <br>This could be because they have not yet become available (common for many MBeans immediately after server startup) or because they have been removed by the hosting application/servlet.");
			unavailableText.setClass(" center");
			unavailable.addSection(unavailableText);
			unavailable.addSection(table);
			tabs.addTab(unavailable);

			// Opens the Unavailable tab when the request acted on a stale bean or carried the tab
			// flag.
			if(StaleTabActive) {
				tabs.setSelected(unavailable.getId());
			}
			page.addSection(tabs);
		}else {
			// With no stale beans, every tracked bean goes into one table.
			TableSection table = buildBeanTable(false, "beanTable");

			if(table.getRowCount() > 0) {
				table.addTopControl(StopTrackingAllButton());
				page.addSection(table);
			}else {
				// Shown when nothing is tracked, with a link to the JMX MBean page where tracking
				// starts.
				page.addTextSection(
						"No MBeans are currently being tracked, once there is at least one tracked it will appear on this page.<br>"
								+ "To start tracking series go to the "
								+ Link.reactorCommandHref("jmxbeans", "", "JMX MBean page",
										"frNavigate"),
						"alert alert-info center");
			}
		}
		setPageString(page.toJSONString());
	}

	/**
	 * Returns true only when the request names a bean that the tracker still holds and reports as
	 * stale.
	 */
	private boolean checkStaleAction() {
		if(!parameters.containsKey(BEAN_NAME)) {
			return false;
		}
		String beanName = parameters.get(BEAN_NAME);
		if(!beanTracker.containsBean(beanName)) {
			return false;
		}
		return beanTracker.isStale(beanName);
	}

	protected void pageSetup(PageBuilder page) {
		page.addCssSource(buildBundleResourceLink("/css/summary.css"));
		page.addJsSource(buildBundleResourceLink("/js/beanOverviewFunction.js"));
		page.addSetHomePageButton();
		page.addRefreshControl();
	}

	/**
	 * Lists the tracked beans whose stale state matches showStale, sorted by name. Each bean gets
	 * a bold header row followed by one indented row per sorted attribute, with action buttons.
	 */
	protected TableSection buildBeanTable(boolean showStale, String tableName) {
		TableSection table = new TableSection(tableName, "Tracked MBeans");
		table.setColumnProperties(new String[] { "MBean Name", "" }, new double[] { 80, 20 });
		table.setShowHeader(false);

		// Copied into a list so the names can be sorted; the tracker's set gives no display order.
		List<String> beanNames = new LinkedList<>(beanTracker.getBeanNames());
		Collections.sort(beanNames);
		boolean allowedToTrack = isUserSufficient(UserLevel.manager);
		// Read once, so the null check and every use below see the same service even if it is
		// unbound during the loop.
		ICloudWatchService cloud = cloudwatch;
		for(String name : beanNames) {
			boolean isStale = beanTracker.isStale(name);
			// Skips beans whose stale state differs from showStale.
			if(showStale && !isStale || !showStale && isStale) {
				continue;
			}
			List<String> beanAttributes = beanTracker.getBeanAttributes(name);
			if(beanAttributes == null) {
				continue;
			}
			Collections.sort(beanAttributes);

			// strip the metric path prefix and the trailing attribute segment
			String rawSeriesName = beanTracker.getMetricID(name, "");
			// The metric ID must start with the prefix and contain a later slash, or substring
			// throws. For example, "/com/valbevan/fusionreactor/jmx/abc/" gives "abc".
			String rawName = rawSeriesName.substring("/com/valbevan/fusionreactor/jmx/".length(), rawSeriesName.lastIndexOf("/"));
			// HTML-escaped because it is rendered as cell content.
			String beanName = Formatter.htmlEscape(rawName);
			String viewUrl = Link.reactorCommand("jmxbeans",
					"&element=" + Formatter.urlEscape(name));
			String baseCloudUrl = Link.reactorCommand("jmxcloudpop",
					"&id=" + Formatter.urlEscape(name));

			Row row = new Row(new String[] { beanName, "" });
			row.addRowClass("text-bold");
			table.addRowToTable(row);

			// Ends in "beanAttribute=" so each attribute name can be appended. For stale beans it
			// also sets the tab flag, so the response reopens the Unavailable tab.
			String trackUrl = Link.reactorCommand(PAGE_NAME,
					"&" + BEAN_NAME + "=" + Formatter.urlEscape(name) + (showStale ? "&" + PAGE_TAB + "=" : "") + "&"
							+ BEAN_ATTRIBUTE + "=");
			String graphUrl = Link.reactorCommand("jmxGraph", "&name=");
			for(String attributeName : beanAttributes) {
				Row attributeRow = new Row(new String[] { attributeName });
				attributeRow.setRowClass("tabbed");
				// Button IDs use a U or A prefix, so the two tables on one page do not clash, and
				// the current row count, which grows as rows are added. For example, after one
				// header row the first attribute's graph button is "AG_1".
				ButtonControl graph = new ButtonControl((showStale ? "U" : "A") + "G_" + table.getRowCount(),
					"Graph", graphUrl + beanTracker.getMetricID(name, attributeName), IControl.Icon.graph);
				graph.setShowLabel(false);
				attributeRow.addAction(graph);

				// Only available beans get a link to view the MBean with the attribute
				// highlighted.
				if(!showStale) {
					ButtonControl viewAtt =
						new ButtonControl((showStale ? "U" : "A") + "VB_" + table.getRowCount(), "Show MBean",
								viewUrl + "&highlight=" + attributeName, IControl.Icon.search);
					viewAtt.setShowLabel(false);
					attributeRow.addAction(viewAtt);
				}

				// The CloudWatch and stop-tracking actions require manager level.
				if(allowedToTrack) {
					if(cloud != null) {
						// The button toggles: a tracked series shows a stop icon and adds
						// stoptracking=true to the popup URL; otherwise it shows a play icon.
						boolean cloudTracked = cloud.isSeriesTracked(beanTracker.getMetricID(name, attributeName));
						ButtonControl cloudTrack = new ButtonControl((showStale ? "U" : "A") + "CL_"
								+ table.getRowCount(), " CloudWatch", "",
								cloudTracked ? IControl.Icon.stop : IControl.Icon.play);

						String cloudUrl = baseCloudUrl + "&at=" + attributeName
								+ (cloudTracked ? "&stoptracking=true" : "") + "&bt=" + cloudTrack.getId();
						cloudTrack.setEventFunction("openCloudWatch", cloudUrl);
						attributeRow.addAction(cloudTrack);
					}
					ButtonControl tracking =
						new ButtonControl((showStale ? "U" : "A") + "ST_" + table.getRowCount(), "Stop Tracking Attribute",
							"", IControl.Icon.remove);
					tracking.setEventFunction("pageLink", trackUrl + attributeName);

					tracking.setShowLabel(false);
					attributeRow.addAction(tracking);
				}
				table.addRowToTable(attributeRow);
			}
		}
		return table;
	}

	/**
	 * Sends the beanAll flag to this page in the background, after asking the user to confirm.
	 */
	private ButtonControl StopTrackingAllButton() {
		ButtonControl stopAll = new ButtonControl("stopAll", "Stop Tracking All", "");
		stopAll.setEventFunction("backgroundCmd", Link.reactorCommand(PAGE_NAME, "&" + BEAN_REMOVE_ALL));
		stopAll.setConfirmation("Are you sure you want to stop tracking all MBeans?");
		return stopAll;
	}

	/**
	 * Checked in order: beanAll wins over everything else, then the bulk sentinels, then a single
	 * attribute or a whole bean. When no relevant parameter is present, no response is set.
	 */
	protected void UpdateTracking(PageBuilder page) {
		if(parameters.containsKey(BEAN_REMOVE_ALL)) {
			int amount = removeAllBeans();
			page.setResponse(new ResponsePage("MBean removed", amount + " attributes were successfully removed",
				ResponsePage.ResponseType.Success));
			return;
		}

		if(!parameters.containsKey(BEAN_NAME)) {
			return;
		}

		String name = parameters.get(BEAN_NAME);
		if(name == null || name.isEmpty()) {
			return;
		}

		// The sentinels are compared before unescaping, so they must arrive as plain text.
		if(name.equals(BeanTrackingPage.REMOVE_VALID)) {
			page.setResponse(BeanTrackingPage.removeSelection(false, beanTracker));
			return;
		}else if(name.equals(BeanTrackingPage.REMOVE_INVALID)) {
			page.setResponse(BeanTrackingPage.removeSelection(true, beanTracker));
			return;
		}

		name = Formatter.urlUnEscape(name);

		if(parameters.containsKey(BEAN_ATTRIBUTE)) {
			// Underscores become spaces before the attribute is looked up; stopping is done
			// through changeBeanTracking with tracking set to false.
			String attribute = parameters.get(BEAN_ATTRIBUTE).replace('_', ' ');
			page.setResponse(BeanTrackingPage.changeBeanTracking(name, attribute, false, beanTracker));
		}else {
			// Without an attribute parameter, the whole bean and all its attributes are dropped.
			if(beanTracker.containsBean(name)) {
				beanTracker.removeBean(name);
				page.setResponse(new ResponsePage("MBean removed", "The requested MBean has been successfully removed",
					ResponsePage.ResponseType.Success));
			}else {
				page.setResponse(new ResponsePage("MBean could not be found", "The requested MBean could not be found",
					ResponsePage.ResponseType.Error));
			}
		}
	}

	/**
	 * Returns the total number of attributes removed, counted for each bean just before that bean
	 * is removed.
	 */
	protected int removeAllBeans() {
		int total = 0;

		Set<String> beanNames = beanTracker.getBeanNames();
		for(String beanName : beanNames) {
			total += beanTracker.getBeanAttributes(beanName).size();
			beanTracker.removeBean(beanName);
		}
		return total;
	}

	/**
	 * This method gets the ID that this page will be called by.
	 * @return the ID used to call this URL.
	 */
	@Override
	protected String getPageUrlId() {
		return PAGE_NAME;
	}

	protected void bindBeanTracker(BeanTracker tracker) {
		beanTracker = tracker;
	}

	/**
	 * Clears the field only if the departing instance is the bound one, so a late unbind does not
	 * wipe out a newer binding.
	 */
	protected void unbindBeanTracker(BeanTracker tracker) {
		if(beanTracker == tracker) {
			beanTracker = null;
		}
	}

	protected void bindCloudwatch(ICloudWatchService service) {
		cloudwatch = service;
	}


	/**
	 * Same guard as unbindBeanTracker, so a newer CloudWatch service stays bound.
	 */
	protected void unbindCloudwatch(ICloudWatchService service) {
		if(cloudwatch == service) {
			cloudwatch = null;
		}
	}
}
