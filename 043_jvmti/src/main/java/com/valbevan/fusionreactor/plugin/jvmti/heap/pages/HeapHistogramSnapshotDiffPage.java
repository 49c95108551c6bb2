/*
 * Renders a side-by-side comparison of two saved heap histogram snapshots named in the "iid"
 * parameter. doCommand validates and resolves both names through heapDir, then handles the
 * find-modal and x_hidden redirect commands. It reads each file into its own HeapHistogramResult
 * using one shared filter built from config and the find text. It shows an info table per
 * snapshot, the filter table, a diff table from HeapHistogramDiff and a button that reloads with
 * the two names swapped. A missing snapshot produces a not-found page through do404.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramDiff;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramDiffEntry;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFile;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFindFilter;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramPackageFilter;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramResult;
import com.valbevan.fusionreactor.plugin.jvmti.heap.IHeapHistogramClassnameFilter;
import com.valbevan.fusionreactor.plugin.jvmti.heap.IHeapHistogramDir;
import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class HeapHistogramSnapshotDiffPage extends PageContributorImpl
{

	// Command id for this page; every link built in doCommand targets it so sorting, finding and
	// reversing reload the same diff.
	public static final String PAGE_URL = "debugDiffSnapshot";

	// Seven columns: classname, the left pair, the right pair, then the two deltas; WIDTHS must
	// keep the same length, its 40 plus six 10s giving 100.
	private static final String[] HEADERS = new String[] {"Classname", "Left Objects", "Left Size", "Right Objects", "Right Size", "Objects Delta", "Size Delta"};

	private static final double[] WIDTHS = new double[] {40, 10, 10, 10, 10, 10, 10};

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IHeapHistogramDir heapDir;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IDecompiler decompiler;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IHeapConfig heapConfig;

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

		// max_rows in the request overrides the configured limit; a non-numeric value throws
		// NumberFormatException out of doCommand.
		int maxRows = heapConfig.getMaxRows();
		if (parameters.containsKey("max_rows"))
			maxRows = Integer.parseInt(parameters.get("max_rows"));

		// The diff uses its own order key, so its sort is kept apart from the live page's
		// order_heap_histogram.
		String order = parameters.get("order_heap_histogram_diff");

		String iid = parameters.get("iid");
		if (iid == null)
		{
			setPageString(ResponsePage.errorResponse("diff parameters are required (iid)").toJSONString());
			return;
		}

		// iid is expected as "row:A,row:B": "row:snap1,row:snap2" splits into two parts and yields
		// the names "snap1" and "snap2", while one or three comma-separated parts are rejected.
		// replace drops every "row:" in a part, not only a leading one.
		String[] split = iid.split(",");

		if (split.length != 2)
		{
			setPageString(ResponsePage.errorResponse("idd parameter doesnt contain 2 entries").toJSONString());
			return;
		}

		String leftName = split[0].replace("row:", "");
		String rightName = split[1].replace("row:", "");

		// Each name is resolved in turn; a null lookup ends with do404, the name HTML-escaped
		// because it comes from the request and is placed in the message.
		HeapHistogramFile left = heapDir.getByName(leftName);
		if (left == null)
		{
			do404("Cannot find heap snapshot with name : " + escapeHtml(leftName));
			return;
		}

		HeapHistogramFile right = heapDir.getByName(rightName);
		if (right == null)
		{
			do404("Cannot find heap snapshot with name : " + escapeHtml(rightName));
			return;
		}

		String toFind = parameters.get("find");

		// A bare "&find" opens the search modal, whose submit target keeps iid and order so the
		// same diff is reloaded with the entered text.
		if (parameters.containsKey("find"))
			if (toFind == null || toFind.isEmpty())
			{
				setPageString(HeapHistogramUtils.showFindModal(Link.reactorCommand(PAGE_URL,
						"&diff&iid=" + encodeParam(iid) + (order != null ? "&order_heap_histogram_diff=" + encodeParam(order) : ""))));
				return;
			}

		// x_hidden redirects to the same diff, carrying iid, order and find as encoded parameters.
		if (parameters.containsKey("x_hidden"))
		{
			setPageString(Link.redirectCommand(Link.reactorCommand(PAGE_URL,
					"&diff&iid=" + encodeParam(iid) + (order != null ? "&order_heap_histogram_diff=" + encodeParam(order) : "") + (toFind != null ? "&find=" + encodeParam(toFind) : ""))));
			return;
		}

		// Every link from here on includes "&diff&iid=" with the encoded original iid, so the
		// follow-up request resolves the same two snapshots.
		String findLink = Link.reactorCommand(PAGE_URL, "&diff&iid=" + encodeParam(iid) + "&find" + (order != null ? "&order_heap_histogram_diff=" + encodeParam(order) : ""));
		ButtonControl find = builder.addTopButton("find", "Find", findLink);
		find.setEventFunction("backgroundCmd", new String[] {findLink});

		// The package filter from config, possibly null, is handed to the find filter when one is
		// built, so both settings apply together.
		IHeapHistogramClassnameFilter filter = null;

		String filters = heapConfig.getFilters();
		if (filters != null && !filters.isEmpty())
		{
			filter = new HeapHistogramPackageFilter(filters);
		}

		if (toFind != null && !toFind.isEmpty())
		{
			filter = new HeapHistogramFindFilter(filter, toFind);
		}

		// Both results share one filter, so left and right totals and entries are filtered alike
		// and the diff compares like with like.
		HeapHistogramResult leftResult = new HeapHistogramResult(filter);
		HeapHistogramResult rightResult = new HeapHistogramResult(filter);

		// Both files are read fully before any table is built, since the info tables and the diff
		// need the collected totals and entries.
		left.read(leftResult);
		right.read(rightResult);

		// max is the running JVM's current maximum heap, so Heap Usage measures each snapshot's
		// size against today's limit, not the limit at capture time.
		long max = Runtime.getRuntime().maxMemory();

		// generate left info
		Date leftDate = new Date(left.getLastModified());

		// The left info table takes its Date and Time from the snapshot file's last-modified time.
		TableSectionBuilder leftTable = new TableSectionBuilder(new TableSection("__info_table_left", ""));
		leftTable.setShowHeader(false);
		leftTable.addRow(new String[] {"<b>Left</b>", ""}, "thin info");
		leftTable.addRow(new String[] {"Name", leftName}, "thin");
		leftTable.addRow(new String[] {"Date", Formatter.formatDate(leftDate)}, "thin");
		leftTable.addRow(new String[] {"Time", Formatter.formatTime(leftDate)}, "thin");
		// With a filter each row shows filtered / total; without one only totals are listed.
		if (filter != null)
		{
			leftTable.addRow(new String[] {"Classes (filtered / total)", Formatter.addCommas(leftResult.getFilteredClasses()) + " / " + Formatter.addCommas(leftResult.getTotalClasses())}, "thin");
			leftTable.addRow(new String[] {"Objects (filtered / total)", Formatter.addCommas(leftResult.getFilteredCount()) + " / " + Formatter.addCommas(leftResult.getTotalCount())}, "thin");
			leftTable.addRow(new String[] {"Memory, in MB (filtered / total)", Formatter.formatMB(leftResult.getFilteredSize()) + " / " + Formatter.formatMB(leftResult.getTotalSize())}, "thin");
			// The long cast truncates the percentage: 150 MB filtered of a 1,024 MB max gives
			// 14.6, shown as 14%.
			leftTable.addRow(new String[] {"Heap Usage (filtered / total)", (long) (((double) leftResult.getFilteredSize() / max) * 100.0) + "% / " + (long) (((double) leftResult.getTotalSize() / max) * 100.0) + "%"}, "thin");
		}
		else
		{
			leftTable.addRow(new String[] {"Classes", Formatter.addCommas(leftResult.getTotalClasses())}, "thin");
			leftTable.addRow(new String[] {"Objects", Formatter.addCommas(leftResult.getTotalCount())}, "thin");
			leftTable.addRow(new String[] {"Memory, in MB", Formatter.formatMB(leftResult.getTotalSize())}, "thin");
			leftTable.addRow(new String[] {"Heap Usage", (long) (((double) leftResult.getTotalSize() / max) * 100.0) + "%"}, "thin");
		}

		// generate right info
		Date rightDate = new Date(right.getLastModified());

		// Mirrors the left table row for row; only the header style differs, "success" instead of
		// "info".
		TableSectionBuilder rightTable = new TableSectionBuilder(new TableSection("__info_table_right", ""));
		rightTable.setShowHeader(false);
		rightTable.addRow(new String[] {"<b>Right</b>", ""}, "thin success");
		rightTable.addRow(new String[] {"Name", rightName}, "thin");
		rightTable.addRow(new String[] {"Date", Formatter.formatDate(rightDate)}, "thin");
		rightTable.addRow(new String[] {"Time", Formatter.formatTime(rightDate)}, "thin");
		if (filter != null)
		{
			rightTable.addRow(new String[] {"Classes (filtered / total)", Formatter.addCommas(rightResult.getFilteredClasses()) + " / " + Formatter.addCommas(rightResult.getTotalClasses())}, "thin");
			rightTable.addRow(new String[] {"Objects (filtered / total)", Formatter.addCommas(rightResult.getFilteredCount()) + " / " + Formatter.addCommas(rightResult.getTotalCount())}, "thin");
			rightTable.addRow(new String[] {"Memory, in MB (filtered / total)", Formatter.formatMB(rightResult.getFilteredSize()) + " / " + Formatter.formatMB(rightResult.getTotalSize())}, "thin");
			rightTable.addRow(new String[] {"Heap Usage (filtered / total)", (long) (((double) rightResult.getFilteredSize() / max) * 100.0) + "% / " + (long) (((double) rightResult.getTotalSize() / max) * 100.0) + "%"}, "thin");
		}
		else
		{
			rightTable.addRow(new String[] {"Classes", Formatter.addCommas(rightResult.getTotalClasses())}, "thin");
			rightTable.addRow(new String[] {"Objects", Formatter.addCommas(rightResult.getTotalCount())}, "thin");
			rightTable.addRow(new String[] {"Memory, in MB", Formatter.formatMB(rightResult.getTotalSize())}, "thin");
			rightTable.addRow(new String[] {"Heap Usage", (long) (((double) rightResult.getTotalSize() / max) * 100.0) + "%"}, "thin");
		}

		// The two info tables sit side by side, left snapshot in the left column and right
		// snapshot in the right.
		ColumnSection infoColumnSection = new ColumnSection("__top_cols", "");
		infoColumnSection.setShowHeader(false);
		infoColumnSection.setRatio(1);
		infoColumnSection.addLeftSection(leftTable.getSection());
		infoColumnSection.addRightSection(rightTable.getSection());
		builder.addSection(infoColumnSection);

		String clearFind = Link.reactorCommand(PAGE_URL, "&diff&iid=" + encodeParam(iid) + (order != null ? "&order_heap_histogram_diff=" + encodeParam(order) : ""));

		// clearFind keeps iid and order but drops find, so the filter table's link clears the
		// search while staying on the same diff.
		TableSectionBuilder filterTable = HeapHistogramUtils.makeFilterTable(clearFind, filters, toFind);

		ColumnSection infoColumnSection2 = new ColumnSection("__mid_cols", "");
		infoColumnSection2.setShowHeader(false);
		infoColumnSection2.setRatio(1);
		// Unlike the live page, the filter table is added unconditionally, in the right column of
		// a second row.
		infoColumnSection2.addRightSection(filterTable.getSection());
		builder.addSection(infoColumnSection2);

		// The argument order sets which snapshot is left and which is right, so the deltas change
		// sign when the two are swapped.
		List<HeapHistogramDiffEntry> diffs = HeapHistogramDiff.diff(leftResult.getEntries(), rightResult.getEntries());

		TableSectionBuilder heapTable = builder.addTableSection("heap_histogram_diff", "");
		heapTable.setShowHeader(false);
		heapTable.setHeaders(HEADERS, WIDTHS);
		// Row and sort links keep iid and find; the current order is passed separately for the
		// helper to apply.
		HeapHistogramUtils.addHeapHistogramDiff(heapTable, diffs, order, Link.reactorCommand(getPageUrlId(), "&diff&iid=" + encodeParam(iid) + (toFind != null ? "&find=" + encodeParam(toFind) : "")), maxRows, decompiler.isAvailable());

		// The reverse link swaps the two names and re-adds the "row:" prefix so the reloaded
		// request parses the same way; order and find are kept.
		String reverse = Link.reactorCommand(getPageUrlId(), "&diff&iid=" + encodeParam("row:" + rightName + ",row:" + leftName) + (order != null ? "&order_heap_histogram_diff=" + encodeParam(order) : "") + (toFind != null ? "&find=" + encodeParam(toFind) : ""));

		builder.addTopButton("reverse", "Reverse Diff", reverse);

		// The heading names the direction of the diff, e.g. "Heap Diff - snap1 to snap2".
		builder.setHeading("Heap Diff - " + leftName + " to " + rightName);
		setPageString(builder.toJSONString());
	}


	// URL-encodes as UTF-8, e.g. "row:a,row:b" becomes "row%3Aa%2Crow%3Ab", so the iid survives
	// inside a query string.
	private static String encodeParam(String value) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(value, "UTF-8");
	}


	// & is replaced first so the & inside entities added by the later replacements is not escaped
	// again: "<a&b>" becomes "&lt;a&amp;b&gt;".
	private static String escapeHtml(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}


	// Builds a separate not-found page with a custom 404 section and a sticky error in the message
	// area, replacing any page string already set; callers return right after it.
	public void do404(String message)
	{
		PageBuilder builder = new PageBuilder("notfound", "System not ready.");

		builder.setShowHeading(false);
		builder.addCustomSection("_404", "404full");
		ResponsePage errorResponse = ResponsePage.errorResponse(message);
		errorResponse.setSticky(true);
		errorResponse.setLocation(ResponsePage.Location.message);
		builder.setResponse(errorResponse);

		setPageString(builder.toJSONString());
	}


	@SuppressWarnings("unused")
	protected void bindHeapDir(IHeapHistogramDir heapDir)
	{
		this.heapDir = heapDir;
	}


	@SuppressWarnings("unused")
	protected void unbindHeapDir(IHeapHistogramDir dir)
	{
		// Clearing only when the same instance is unbound keeps a replacement bound before the old
		// one was released; the other unbind methods follow the same rule.
		if (this.heapDir == dir)
			this.heapDir = null;
	}


	@SuppressWarnings("unused")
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

}
