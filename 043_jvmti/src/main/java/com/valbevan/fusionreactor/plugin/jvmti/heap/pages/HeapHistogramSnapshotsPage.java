package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFile;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFileSizeComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.HeapHistogramFileTimeStampComparator;
import com.valbevan.fusionreactor.plugin.jvmti.heap.IHeapHistogramDir;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The stored heap histogram snapshots ("Memory - Heap Snapshots"): each can be viewed, compared
 * with the snapshot taken before it, or deleted; "New Snapshot" takes one.
 * <ul>
 * <li>op=delete&amp;name=N deletes snapshot N</li>
 * <li>order_heap_snapshots sorts by date (column 1, the default, newest first) or size (column 2)</li>
 * </ul>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HeapHistogramSnapshotsPage extends PageContributorImpl {

    public static final String PAGE_URL = "debugHistogramSnapshots";

    private static final String[] HEADERS = new String[]{"Name", "Date", "File Size", ""};
    private static final double[] WIDTHS = new double[]{40, 30, 20, 10};

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHeapHistogramDir heapDir;

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @Override
    protected void doCommand() throws Exception {
        if ("delete".equals(parameters.get("op"))) {
            HeapHistogramFile file = heapDir.getByName(parameters.get("name"));
            if (file == null) {
                setPageString(ResponsePage.errorResponse("No such snapshot").toJSONString());
            } else {
                file.delete();
                setPageString(ResponsePage.successResponse("Snapshot " + file.getName() + " deleted").toJSONString());
            }
            return;
        }

        PageBuilder builder = new PageBuilder("HistogramSnapshots", "Heap Snapshots");
        builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
        builder.addRefreshControl(PageBuilder.RefreshValue.None);

        String newSnapshot = Link.reactorCommand(HeapHistogramLivePage.PAGE_URL, "&new");
        ButtonControl snapshotButton = builder.addTopButton("newSnapshot", "New Snapshot", newSnapshot);
        snapshotButton.setEventFunction("backgroundCmd", new String[]{newSnapshot});

        String order = parameters.get("order_heap_snapshots");
        int sortCol = 1;
        boolean sortAsc = false;
        if (order != null) {
            sortCol = TableSection.decodeIndexes(order)[0];
            sortAsc = TableSection.decodeAscending(order);
        }

        List<HeapHistogramFile> snapshots = new ArrayList<HeapHistogramFile>(heapDir.list());
        // the snapshot before each one, by time, for its diff link
        List<HeapHistogramFile> byTime = new ArrayList<HeapHistogramFile>(snapshots);
        Collections.sort(byTime, new HeapHistogramFileTimeStampComparator(true));
        if (sortCol == 2) {
            Collections.sort(snapshots, new HeapHistogramFileSizeComparator(sortAsc));
        } else {
            Collections.sort(snapshots, new HeapHistogramFileTimeStampComparator(sortAsc));
        }

        TableSectionBuilder table = builder.addTableSection("heap_snapshots", "Snapshots");
        table.setShowHeader(false);
        table.setHeaders(HEADERS, WIDTHS);
        table.setEmptyMessage("No heap snapshots have been taken yet.");
        for (HeapHistogramFile snapshot : snapshots) {
            String name = snapshot.getName();
            RowBuilder row = table.addRow("row:" + name);
            row.addCell(Link.reactorCommandHref(HeapHistogramViewPage.PAGE_URL, "&view=" + encodeParam(name),
                    Formatter.htmlEscape(name), "frnavigate"));
            Date date = new Date(snapshot.getLastModified());
            row.addCell(Formatter.formatDate(date) + " " + Formatter.formatTime(date));
            row.addCell(Formatter.formatBytes(snapshot.getSize()));

            int index = byTime.indexOf(snapshot);
            if (index > 0) {
                String previous = byTime.get(index - 1).getName();
                row.addAction("diff_" + name, "Compare with the snapshot before", IControl.Icon.fork,
                        Link.reactorCommand(HeapHistogramSnapshotDiffPage.PAGE_URL,
                                "&diff&iid=" + encodeParam("row:" + previous + ",row:" + name)))
                   .setShowLabel(false);
            }
            String delete = Link.reactorCommand(PAGE_URL, "&op=delete&name=" + encodeParam(name));
            ButtonControl remove = new ButtonControl("delete_" + name, "Delete", delete, IControl.Icon.remove, "backgroundCmd");
            remove.setShowLabel(false);
            remove.setClassNames(" btn-danger");
            remove.setConfirmation("Do you really want to delete this snapshot?");
            row.addAction(remove);
        }
        table.setOrderable(true, Link.reactorCommand(PAGE_URL));
        table.setOrderByColumn(sortCol);
        table.setAscending(sortAsc);

        setPageString(builder.toJSONString());
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    protected void bindHeapDir(IHeapHistogramDir heapDir) {
        this.heapDir = heapDir;
    }

    protected void unbindHeapDir(IHeapHistogramDir dir) {
        if (this.heapDir == dir) {
            this.heapDir = null;
        }
    }
}
