/*
 * Builds the page content for heap histogram views: a sorted histogram table, a table comparing
 * two histograms, a summary info table, a filter and find table, and a find popup. Both histogram
 * table methods decode the order string into a column and direction, sort the list they are given
 * in place with a matching comparator, add rows up to a limit, and then record that ordering on
 * the builder they return. The other methods create their own builders. Filter and find text is
 * HTML-escaped before it is placed in a cell.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import com.valbevan.fusionreactor.plugin.jvmti.heap.ClassnameComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramDiffEntry;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramDiffEntryComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramDiffEntryCountComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramDiffEntrySizeComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramEntry;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramResult;
import com.valbevan.fusionreactor.plugin.jvmti.heap.InstanceCountComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.SizeComparator;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A set of utility methods that can be used across the different pages
 *
 */
public class HeapHistogramUtils {

	/**
	 * This is a utility method for adding the JVMTIHeap histogram to a table with some default
	 * formatting and layout.
	 *
	 * @return the heapTable object passed in, so that multiple calls can be chained.
	 */
	public static TableSectionBuilder addHeapHistogram(TableSectionBuilder heapTable,
			HeapHistogramResult result, String order, String orderLink,
			int maxRows, boolean showDecompile, boolean showGcRootsButton) {
		// Collections.sort below reorders whatever list getEntries returns.
		List<HeapHistogramEntry> instances = result
				.getEntries();

		// Column 2 is the progress bar column, so with no order string the table falls through to
		// a size sort.
		int sortCol = 2;
		boolean sortAsc = true;

		if (order != null) {
			// Only the first decoded index is used as the sort column.
			int[] indexes = TableSection.decodeIndexes(order);
			sortCol = indexes[0];
			sortAsc = TableSection.decodeAscending(order);
		}

		// Only columns 0 and 1 get their own comparators, and any other value, including 3, sorts
		// by size. The classname comparator gets sortAsc as is, while count and size get its
		// negation; the invertCaret call after the loop matches this.
		if (sortCol == 0)
			Collections.sort(instances, new ClassnameComparator( sortAsc));
		else if (sortCol == 1)
			Collections.sort(instances, new InstanceCountComparator( !sortAsc));
		else
			//sort by size by default; the comparator direction is inverted
			Collections.sort(instances, new SizeComparator( !sortAsc));

		// The counter is incremented as each row is created, so ids start at row_id_0 and c equals
		// the number of rows added so far.
		int c = 0;
		for (HeapHistogramEntry entry : instances) {
			RowBuilder row = heapTable.addRow("row_id_" + c++);

			String classname = entry.getClassname();
			String classnameCellText = classname;

			if (showDecompile) {
				// All "[]" pairs are removed, so "int[][]" links to "int", while the link text
				// keeps the brackets.
				String decompileClass = classname.replace("[]", "");
				classnameCellText = "<a class='decompileLink' title='Decompile " + decompileClass + "' href='"
						+ Link.reactorCommand("decompile", "&classname=" + decompileClass)
						+ "'>" + classname + "</a>";
			}
			Cell classnameCell = row.addCell(classnameCellText);
			classnameCell.setClassName("monospace");

			// The count is shown as a share of the filtered object count, for example 250 of 1000
			// gives "25.0%". A zero filtered count yields NaN or Infinity from double division
			// rather than an exception.
			double countPer = ((double) entry.getCount() / (double) result
					.getFilteredCount()) * 100;
			Cell countCell = row.addCell(Formatter.addCommas(entry.getCount())
					+ " (" + String.format("%4.1f", countPer) + "%)");
			countCell.setClassName("text-right monospace");

			// The unrounded sizePer goes into the bar's CSS width, while the size cell shows it
			// rounded to one decimal.
			double sizePer = ((double) entry.getSize() / (double) result.getFilteredSize()) * 100;
			// The bar is an extra cell between count and size, so the size text sits in column 3.
			row.addCell("<div class=\"progress-container\"><div class=\"progress-back\"></div><div class=\"progress-front\" style=\"width:" + sizePer + "%;\"></div></div></a>");
			Cell sizeCell = row.addCell(Formatter.addCommas(entry.getSize()) + " (" + String.format("%4.1f", sizePer) +"%)");
			sizeCell.setClassName("text-right monospace");

			// The button id uses c after its increment, so the first row's button is gcRoots_1
			// while its row is row_id_0.
			if (showGcRootsButton) {
				//create an action that will allow users to navigate to the GC roots of this class
				ButtonControl gcRootButton = new ButtonControl("gcRoots_" + c, "GC Roots",
						Link.reactorCommand("debugGcRoots", "&search=" + classname),
						IControl.Icon.sitemap, "jvmtiGcRootsAction");
				gcRootButton.setShowLabel(false);
				gcRootButton.setIcon("icon-sitemap icon-rotate-180");
				row.addAction(gcRootButton);
			}

            // The check runs after a row is added, so up to maxRows + 1 rows are emitted; with
            // maxRows 100 the loop stops once c reaches 101.
            if (c > maxRows) {
				break;
			}
		}

        // Storing sortCol and sortAsc lets the header show the current order, and non-classname
        // columns invert the caret because their comparators received !sortAsc.
        heapTable.setOrderable(true, orderLink);
		heapTable.setOrderByColumn(sortCol);
		heapTable.setAscending(sortAsc);
		if (sortCol != 0)
			heapTable.invertCaret(true);

		return heapTable;
	}

    /**
     * Fills the table with one row per diff entry, sorted by the decoded column. The columns are
     * classname, left count, left size, right count, right size, count delta and size delta (0 to
     * 6). A column outside 0 to 6 leaves the list in its given order but is still recorded as the
     * order column.
     */
    public static TableSectionBuilder addHeapHistogramDiff(
            TableSectionBuilder heapTable, List<HeapHistogramDiffEntry> diffs,
            String order, String orderLink, int maxRows, boolean showDecompile) {
		// Column 6 is the size delta, the default sort.
		int sortCol = 6;
		boolean sortAsc = true;

		if (order != null) {
			int[] indexes = TableSection.decodeIndexes(order);
			sortCol = indexes[0];
			sortAsc = TableSection.decodeAscending(order);
		}


		// The boolean passed to HeapHistogramDiffEntryComparator is true for the left-side columns
		// 1 and 2 and false for the right-side columns 3 and 4.
		if (sortCol == 0)
			Collections.sort(diffs, new HeapHistogramDiffEntryComparator(true, new ClassnameComparator(sortAsc)));
		else if (sortCol == 1)
			Collections.sort(diffs, new HeapHistogramDiffEntryComparator(true, new InstanceCountComparator(!sortAsc)));
		else if (sortCol == 2)
			Collections.sort(diffs, new HeapHistogramDiffEntryComparator(true, new SizeComparator(!sortAsc)));
		else if (sortCol == 3)
			Collections.sort(diffs, new HeapHistogramDiffEntryComparator(false, new InstanceCountComparator(!sortAsc)));
		else if (sortCol == 4)
			Collections.sort(diffs, new HeapHistogramDiffEntryComparator(false, new SizeComparator(!sortAsc)));
        else if (sortCol == 5)
            Collections.sort(diffs, new HeapHistogramDiffEntryCountComparator(!sortAsc));
        else if (sortCol == 6)
            //sort by size delta by default; the comparator direction is inverted
            Collections.sort(diffs, new HeapHistogramDiffEntrySizeComparator( !sortAsc));

		int c = 0;
		for (HeapHistogramDiffEntry diff : diffs) {
			RowBuilder row = heapTable.addRow("row_id_" + c++);

			HeapHistogramEntry left = diff.getLeft();
			HeapHistogramEntry right = diff.getRight();

			String classname = left.getClassname();
			if (showDecompile) {
				String decompileClass = classname.replace("[]", "");
				classname = "<a class='decompileLink' title='Decompile " + decompileClass + "' href='"
						+ Link.reactorCommand("decompile", "&classname=" + decompileClass)
						+ "'>" + classname + "</a>";
			}
			Cell classnameCell = row.addCell(classname);
			classnameCell.setClassName("monospace");

			// Left snapshot cells use alert-info and right snapshot cells use alert-success, so
			// the two sides are visually distinct.
			Cell leftCount = row.addCell(Formatter.addCommas(left.getCount()));
			leftCount.setClassName("text-right monospace alert-info");

			Cell leftSize = row.addCell(Formatter.addCommas(left.getSize()));
			leftSize.setClassName("text-right monospace alert-info");

			Cell rightCount = row.addCell(Formatter.addCommas(right.getCount()));
			rightCount.setClassName("text-right monospace alert-success");

			Cell rightSize = row.addCell(Formatter.addCommas(right.getSize()));
			rightSize.setClassName("text-right monospace alert-success");

			// Positive deltas get an explicit "+"; zero and negative values get no added prefix.
			long countDelta = diff.getCountDelta();
			Cell deltaCount = row.addCell((countDelta > 0 ? "+" : "")+Formatter.addCommas(countDelta));
			deltaCount.setClassName("text-right monospace");

			long sizeDelta = diff.getSizeDelta();
			Cell deltaSize = row.addCell((sizeDelta > 0 ? "+" : "")+Formatter.addCommas(sizeDelta));
			deltaSize.setClassName("text-right monospace");


			// Same limit as the single histogram: up to maxRows + 1 rows.
			if (c > maxRows) {
				break;
			}
		}

		heapTable.setOrderable(true, orderLink);
		heapTable.setOrderByColumn(sortCol);
		heapTable.setAscending(sortAsc);
		if (sortCol != 0)
			heapTable.invertCaret(true);

		return heapTable;
	}

	/**
	 * Builds a headerless key/value table summarising a histogram result. Heap usage is size
	 * divided by max, times 100, then truncated by the long cast; for example 1,536 of 2,048 gives
	 * "75%" and 0.9% shows as "0%". A zero max produces NaN or Infinity, which the cast turns into
	 * 0 or Long.MAX_VALUE.
	 */
	public static TableSectionBuilder makeInfoTable(HeapHistogramResult result, Date date, long max) {
		TableSectionBuilder tableSectionBuilder = new TableSectionBuilder(new TableSection("__info_table", ""));
		tableSectionBuilder.setShowHeader(false);
		tableSectionBuilder.addRow(new String[]{"Date", Formatter
				.formatDate(date)}, "thin");
		tableSectionBuilder.addRow(new String[]{"Time", Formatter
				.formatTime(date)}, "thin");

		// With a filter, each row shows filtered and total values side by side; without one, only
		// totals are shown.
		if (result.hasFilter()) {
			tableSectionBuilder.addRow(new String[]{"Classes (filtered / total)",
					Formatter.addCommas(result.getFilteredClasses())
							+ " / "
							+ Formatter.addCommas(result
							.getTotalClasses())}, "thin");
			tableSectionBuilder.addRow(new String[]{"Objects (filtered / total)",
					Formatter.addCommas(result.getFilteredCount())
							+ " / "
							+ Formatter.addCommas(result
							.getTotalCount())}, "thin");
			tableSectionBuilder.addRow(new String[]{"Memory, in MB (filtered / total)",
					Formatter.formatMB(result.getFilteredSize())
							+ " / "
							+ Formatter.formatMB(result
							.getTotalSize())}, "thin");
			double totalFilteredUseage = ((double) result.getFilteredSize() / (double) max) * 100;
			double totalUseage = ((double) result.getTotalSize() / (double) max) * 100;
			tableSectionBuilder.addRow(new String[]{"Heap Usage (filtered / total)",
					(long) totalFilteredUseage + "%" + " / "
							+ (long) totalUseage
							+ "%"}, "thin");
		} else {
			tableSectionBuilder.addRow(new String[]{"Classes", Formatter
					.addCommas(result.getTotalClasses())}, "thin");
			tableSectionBuilder.addRow(new String[]{"Objects", Formatter
					.addCommas(result.getTotalCount())}, "thin");
			tableSectionBuilder.addRow(new String[]{"Memory, in MB", Formatter
					.formatMB(result.getTotalSize())}, "thin");
			double totalUseage = ((double) result.getTotalSize() / (double) max) * 100;
			tableSectionBuilder.addRow(new String[]{"Heap Usage", (long) totalUseage
					+ "%"}, "thin");
		}
		return tableSectionBuilder;
	}

	/**
	 * Builds a headerless table listing the comma-separated package filters and the current find
	 * text. The "Filtered Packages" label appears only on the first filter row. A "Clear Find"
	 * button is added only when there is find text.
	 */
	public static TableSectionBuilder makeFilterTable(String clearFindUrl, String filters, String toFind) {
		TableSectionBuilder filterTable = new TableSectionBuilder(new TableSection("__filter_table", ""));
		filterTable.setShowHeader(false);

		if (filters != null && !filters.isEmpty()) {
			// String.split drops trailing empty parts, so "a,b," gives two rows.
			String[] split = filters.split(",");
			boolean first = true;
			for (String rawFilterString : split) {
				String filterString = escapeHtml(rawFilterString);
				if (first) {
					filterTable.addRow( new String[]{"<b>Filtered Packages</b>",
							filterString}, "thin warning");
				} else {
					filterTable.addRow( new String[]{ "", filterString },
							"thin warning");
				}
				first = false;
			}
		}
		if (toFind != null && !toFind.isEmpty()) {
			// A blank spacer row separates the find row from the filter rows only when filter rows
			// exist.
			if (filterTable.getRowCount() > 0) {
				filterTable.addRow(new String[]{"", ""}, "thin");
			}
			filterTable.addRow(new String[]{ "<b>Finding</b>", escapeHtml(toFind)}, "thin warning");
			IControl clearButton = filterTable.addBottomButton("clear", "Clear Find", clearFindUrl);
			// The button runs doCommand with clearFindUrl as its single argument.
			clearButton.setEventFunction("doCommand", new String[]{clearFindUrl});
		}
		return filterTable;
	}

	/**
	 * Replaces the five HTML-significant characters with entities and copies the rest, so "a<b"
	 * becomes "a&lt;b". The text must be non-null; callers check the find text first, and split
	 * parts are never null.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Give a page to input search value for a re-scan
	 *
	 * @return the popup page as JSON
	 */
	public static String showFindModal(String eventFunction) {
		// The page has a button to find classes - this is the popup that is shown to enter the search
		PopUpPageBuilder builder = new PopUpPageBuilder("add_pop", "Find");
		// this is the section that has the find form on it
		FormSectionBuilder formSectionBuilder = builder.addFormSection("add_form", "");
		// The form's own header is hidden, and an inline "Find" heading is added instead.
		formSectionBuilder.setShowHeader(false);

		formSectionBuilder.addHeader("Find");

		TextField textField = formSectionBuilder
				.addTextField(
						"find",
						"Find",
						"Enter a classname or part of a classname to search for in the memory heap. (this is case sensitive).");
		// The required validation stops the popup from submitting an empty search.
		textField.addKnownValidation(IControl.Validation.isRequired);

		// this is needed because when the popup is closed we get the json from the page - and if it is not submitted
		// it does not populate.
		formSectionBuilder.addTextField("x_hidden", "", "", "", "", "",
				null, "popup hide");

		// this is the submit button
		IControl confirm = builder.addBottomButton("add_submit_btn", "Confirm", eventFunction);
		// The confirm button calls submitFormStatic and passes the caller's eventFunction as its
		// argument.
		confirm.setEventFunction("submitFormStatic", new String[]{eventFunction});

		return builder.toJSONString();
	}

}
