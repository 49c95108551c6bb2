/*
 * Renders a live heap histogram gathered through JvmtiApi, and also answers background commands
 * sent to the same URL. doCommand first checks that the native library is installed and reports
 * API version 3 or later. It then dispatches on request parameters: "new" writes a snapshot file
 * through heapDir, an empty "find" opens a search modal, "x_hidden" redirects, and "forceGC" runs
 * a collection, each setting its own response and returning. Otherwise it builds a filter from
 * config and the find text, streams the histogram into a HeapHistogramResult, and lays out info,
 * filter and class tables.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.IHeapHistogramListener;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFile;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFindFilter;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramPackageFilter;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramResult;
import com.valbevan.fusionreactor.plugin.jvmti.heap.IHeapHistogramClassnameFilter;
import com.valbevan.fusionreactor.plugin.jvmti.heap.IHeapHistogramDir;
import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.jvmti.pages.UIMessages;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "unused"})
public class HeapHistogramLivePage extends PageContributorImpl
{

	// Every link built below points back at this id, so buttons, modals and redirects all land in
	// this same doCommand.
	public static final String PAGE_URL = "debugHistogram";
	// The trailing empty header gives an untitled fifth column; WIDTHS holds one entry per header
	// and sums to 100, so the two arrays must change together.
	private static final String[] HEADERS = new String[] {"Classname", "Objects", "Live Size (%)", "Live Size (bytes)", ""};

	private static final double[] WIDTHS = new double[] {45, 15, 20, 15, 5};

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration reactorConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IHeapConfig heapConfig;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IDecompiler decompiler;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IHeapHistogramDir heapDir;


	@Override
	protected String getPageUrlId()
	{
		return PAGE_URL;
	}


	@Override
	protected void doCommand() throws Exception
	{
		PageBuilder builder = new PageBuilder("Histogram", "Heap Histogram");

		builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
		builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));

		// Both warning branches skip everything else but still reach the final setPageString, so
		// the user gets the page shell with only the warning text.
		boolean installed = JvmtiApi.isInstalled();
		// instance_location is read before the branch but is used only to tell the user where the
		// native library is expected.
		String frRootPath = reactorConfig.getStringValue("instance_location");
		if (!installed)
		{
			builder.addTextSection(UIMessages.getNativeLibMissingMessage(new File(frRootPath)), " left alert alert-warn");
		}
		else if (JvmtiApi.getVersion() < JvmtiApi.API_VERSION_3)
		{
			builder.addTextSection(UIMessages.getOutOfDateLibraryMessage(), " left alert alert-warn");
		}
		else
		{
			// The sort order is carried through every link and redirect below, so finding,
			// clearing the find or forcing a GC keeps the current sort.
			String order = parameters.get("order_heap_histogram");

			// "new" is handled before any page content is built and answers with a JSON success or
			// error response only; the success text links to debugViewSnapshot using the new
			// file's name.
			if (parameters.containsKey("new"))
			{
				try
				{
					HeapHistogramFile snapshot = heapDir.generate(heapConfig.getHeapApiTimeout());
					String viewUrl = Link.reactorCommandHref("debugViewSnapshot", "&view=" + snapshot.getName(), "here", "frnavigate");
					String message = "Snapshot successfully generated. Click a " + viewUrl + " to view it";
					setPageString(ResponsePage.successResponse(message).toJSONString());
				}
				catch (IllegalStateException ise)
				{
					// Only IllegalStateException becomes an error response; any other exception
					// from generate propagates out of doCommand.
					setPageString(ResponsePage.errorResponse(ise.getMessage()).toJSONString());
				}
				return;
			}

			String toFind = parameters.get("find");
			// A bare "&find" with no value asks for the search modal, whose submit target keeps
			// the current order; a non-empty value falls through and filters the table.
			if (parameters.containsKey("find"))
			{
				if (toFind == null || toFind.isEmpty())
				{
					setPageString(HeapHistogramUtils.showFindModal(Link.reactorCommand(PAGE_URL,
							(order != null ? "&order_heap_histogram=" + encodeParam(order) : ""))));
					return;
				}
			}

			// x_hidden turns the request into a redirect that carries order and find as encoded
			// URL parameters, so find "a b" becomes "&find=a+b".
			if (parameters.containsKey("x_hidden"))
			{
				setPageString(Link.redirectCommand(Link.reactorCommand(PAGE_URL,
						(order != null ? "&order_heap_histogram=" + encodeParam(order) : "") + (toFind != null ? "&find=" + encodeParam(toFind) : ""))));
				return;
			}

			// max_rows in the request overrides the configured row limit; a non-numeric value
			// makes Integer.parseInt throw NumberFormatException out of doCommand.
			int maxRows = heapConfig.getMaxRows();
			if (parameters.containsKey("max_rows"))
				maxRows = Integer.parseInt(parameters.get("max_rows"));

			String findLink = Link.reactorCommand(PAGE_URL, "&find" + (order != null ? "&order_heap_histogram=" + encodeParam(order) : ""));
			ButtonControl find = builder.addTopButton("find", "Find", findLink);
			// Each top button also runs its link as a background command, so the modal, GC message
			// or snapshot message comes back without leaving the page.
			find.setEventFunction("backgroundCmd", new String[] {findLink});

			String forceGCLink = Link.reactorCommand(PAGE_URL, "&forceGC" + (order != null ? "&order_heap_histogram=" + encodeParam(order) : ""));
			ButtonControl forceGC = builder.addTopButton("forceGC", "Force GC", forceGCLink);
			forceGC.setEventFunction("backgroundCmd", new String[] {forceGCLink});

			String newSnapshot = Link.reactorCommand(PAGE_URL, "&new");
			ButtonControl snapshotButton = builder.addTopButton("newSnapshot", "New Snapshot", newSnapshot);
			snapshotButton.setEventFunction("backgroundCmd", new String[] {newSnapshot});

			builder.addRefreshControl(PageBuilder.RefreshValue.None);

			// forceGC returns with only the response message, so the builder and its buttons are
			// dropped. Free memory is compared around the call: 200,000,000 free before and
			// 350,000,000 after reports 150,000,000; a negative difference, from allocation during
			// the call, is shown as 0.
			if (parameters.containsKey("forceGC"))
			{
				long freeBefore = Runtime.getRuntime().freeMemory();
				JvmtiApi.forceGC();
				long freeAfter = Runtime.getRuntime().freeMemory();
				long freed = freeAfter - freeBefore;
				setPageString(new ResponsePage("Garbage Collection", "Garbage collection ran, freeing an estimated " + Formatter.addCommas(String.valueOf(freed < 0 ? 0 : freed)) + " bytes of memory.", ResponsePage.ResponseType.Info).toJSONString());
				return;
			}

			IHeapHistogramClassnameFilter filter = null;

			// The package filter from config, possibly null, is handed to the find filter when one
			// is built, so both settings act on the same result.
			String filters = heapConfig.getFilters();
			if (filters != null && !filters.isEmpty())
			{
				filter = new HeapHistogramPackageFilter(filters);
			}

			if (toFind != null && !toFind.isEmpty())
			{
				filter = new HeapHistogramFindFilter(filter, toFind);
			}

			final HeapHistogramResult result = new HeapHistogramResult(filter);

			long max = Runtime.getRuntime().maxMemory();

			try
			{
				// The listener receives parallel arrays in which index i describes one class by
				// name, instance count and total size; each triple is passed to result.visit.
				JvmtiApi.heapHistogram(new IHeapHistogramListener()
				{
					@Override
					public void instance(String[] classnamesArr, long[] countArr, long[] totalSizeArr)
					{
						for (int i = 0; i < classnamesArr.length; i++)
							result.visit(classnamesArr[i], countArr[i], totalSizeArr[i]);
					}
				}, heapConfig.getHeapApiTimeout());
			}
			catch (TimeoutException te)
			{
				// Entries visited before the timeout are kept; timedout() marks the result so the
				// notice below says the table is incomplete.
				result.timedout();
			}

			Date date = new Date();


			// clearFind carries the order but not find, so the filter table's link drops the
			// search while keeping the sort.
			String clearFind = Link.reactorCommand(PAGE_URL, (order != null ? "&order_heap_histogram=" + encodeParam(order) : ""));

			TableSectionBuilder leftTable = HeapHistogramUtils.makeInfoTable(result, date, max);
			TableSectionBuilder rightTable = HeapHistogramUtils.makeFilterTable(clearFind, filters, toFind);

			ColumnSection infoColumnSection = new ColumnSection("__top_cols", "Source");
			infoColumnSection.setShowHeader(false);
			infoColumnSection.setRatio(1);
			infoColumnSection.addLeftSection(leftTable.getSection());
			// The filter table is only placed in the right column when the result reports a
			// filter, leaving the info table alone otherwise.
			if (result.hasFilter())
			{
				infoColumnSection.addRightSection(rightTable.getSection());
			}
			builder.addSection(infoColumnSection);

			if (result.getTimedOut())
			{
				String link = Link.reactorCommand("debugHeapConfig");

				StringBuilder message = new StringBuilder();
				message.append("The results are incomplete as the timeout for the heap histogram API was hit.  ");
				message.append("You can increase this timeout in the <a class='frNavigate' href='");
				message.append(link);
				message.append("'>Memory->Settings</a> page");

				builder.addTextSection(message.toString(), " left alert alert-info");
			}

			TableSectionBuilder heapTable = builder.addTableSection("heap_histogram", "Heap Histogram");
			heapTable.setShowHeader(false);
			heapTable.setHeaders(HEADERS, WIDTHS);
			// Sort links in the table keep the find parameter, while the current order is passed
			// separately for the helper to apply.
			HeapHistogramUtils.addHeapHistogram(heapTable, result, order, Link.reactorCommand(getPageUrlId(),
					(toFind != null ? "&find=" + encodeParam(toFind) : "")), maxRows, decompiler.isAvailable(), true);
		}

		// Reached by the histogram path and by both warning paths; the early-return commands have
		// already set their own page string.
		setPageString(builder.toJSONString());
	}


	// URL-encodes as UTF-8, e.g. "x&y z" becomes "x%26y+z", so a value holding & or = cannot split
	// into extra parameters.
	private static String encodeParam(String value) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(value, "UTF-8");
	}


	@SuppressWarnings("WeakerAccess")
	protected void bindReactorConfig(IConfiguration reactorConfig)
	{
		this.reactorConfig = reactorConfig;
	}


	@SuppressWarnings("unused")
	protected void unbindReactorConfig(IConfiguration configuration)
	{
		// Clearing only when the same instance is unbound keeps a replacement that was bound
		// before the old one was released; the other unbind methods follow the same rule.
		if (this.reactorConfig == configuration)
			this.reactorConfig = null;
	}


	@SuppressWarnings("WeakerAccess")
	protected void bindHeapConfig(IHeapConfig heapConfig)
	{
		this.heapConfig = heapConfig;
	}


	@SuppressWarnings("unused")
	protected void unbindHeapConfig(IHeapConfig config)
	{
		if (this.heapConfig == config)
			this.heapConfig = null;
	}


	@SuppressWarnings("WeakerAccess")
	protected void bindDecompiler(IDecompiler decompiler)
	{
		this.decompiler = decompiler;
	}


	@SuppressWarnings("unused")
	protected void unbindDecompiler(IDecompiler decompiler)
	{
		if (this.decompiler == decompiler)
			this.decompiler = null;
	}


	@SuppressWarnings("unused")
	protected void bindHeapDir(IHeapHistogramDir heapDir)
	{
		this.heapDir = heapDir;
	}


	@SuppressWarnings("unused")
	protected void unbindHeapDir(IHeapHistogramDir dir)
	{
		if (this.heapDir == dir)
			this.heapDir = null;
	}

}
