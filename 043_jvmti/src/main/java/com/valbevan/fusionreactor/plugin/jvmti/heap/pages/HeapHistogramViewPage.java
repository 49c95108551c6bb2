package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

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
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * One stored heap histogram snapshot ("view" names it), shown like the live histogram, with the
 * configured package filter and an optional find.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HeapHistogramViewPage extends PageContributorImpl {

    public static final String PAGE_URL = "debugViewSnapshot";

    private static final String[] HEADERS = new String[]{"Classname", "Objects", "Size (%)", "Size (bytes)", ""};
    private static final double[] WIDTHS = new double[]{45, 15, 20, 15, 5};

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHeapHistogramDir heapDir;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IHeapConfig heapConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IDecompiler decompiler;

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @Override
    protected void doCommand() throws Exception {
        String name = parameters.get("view");
        HeapHistogramFile snapshot = name == null ? null : heapDir.getByName(name);
        if (snapshot == null) {
            setPageString(ResponsePage.errorResponse("Cannot find heap snapshot with name : "
                    + Formatter.htmlEscape(String.valueOf(name))).toJSONString());
            return;
        }
        String order = parameters.get("order_heap_histogram");
        String toFind = parameters.get("find");
        String base = "&view=" + encodeParam(name) + (order != null ? "&order_heap_histogram=" + encodeParam(order) : "");

        if (parameters.containsKey("find") && (toFind == null || toFind.isEmpty())) {
            setPageString(HeapHistogramUtils.showFindModal(Link.reactorCommand(PAGE_URL, base)));
            return;
        }
        if (parameters.containsKey("x_hidden")) {
            setPageString(Link.redirectCommand(Link.reactorCommand(PAGE_URL,
                    base + (toFind != null ? "&find=" + encodeParam(toFind) : ""))));
            return;
        }

        PageBuilder builder = new PageBuilder("HistogramSnapshot", "Heap Snapshot - " + name);
        builder.addCssSource(buildBundleResourceLink("/css/jvmti.css"));
        builder.addJsSource(buildBundleResourceLink("/js/jvmti.js"));
        String findLink = Link.reactorCommand(PAGE_URL, base + "&find");
        ButtonControl find = builder.addTopButton("find", "Find", findLink);
        find.setEventFunction("backgroundCmd", new String[]{findLink});

        int maxRows = heapConfig.getMaxRows();
        if (parameters.containsKey("max_rows")) {
            maxRows = Integer.parseInt(parameters.get("max_rows"));
        }

        IHeapHistogramClassnameFilter filter = null;
        String filters = heapConfig.getFilters();
        if (filters != null && !filters.isEmpty()) {
            filter = new HeapHistogramPackageFilter(filters);
        }
        if (toFind != null && !toFind.isEmpty()) {
            filter = new HeapHistogramFindFilter(filter, toFind);
        }
        HeapHistogramResult result = new HeapHistogramResult(filter);
        snapshot.read(result);

        String clearFind = Link.reactorCommand(PAGE_URL, base);
        TableSectionBuilder leftTable = HeapHistogramUtils.makeInfoTable(result, new Date(snapshot.getLastModified()),
                Runtime.getRuntime().maxMemory());
        TableSectionBuilder rightTable = HeapHistogramUtils.makeFilterTable(clearFind, filters, toFind);
        ColumnSection infoColumnSection = new ColumnSection("__top_cols", "Source");
        infoColumnSection.setShowHeader(false);
        infoColumnSection.setRatio(1);
        infoColumnSection.addLeftSection(leftTable.getSection());
        if (result.hasFilter()) {
            infoColumnSection.addRightSection(rightTable.getSection());
        }
        builder.addSection(infoColumnSection);

        if (result.getTimedOut()) {
            builder.addTextSection("This snapshot timed out while it was taken, so it is not complete.", " left alert alert-info");
        }

        TableSectionBuilder heapTable = builder.addTableSection("heap_histogram", "");
        heapTable.setShowHeader(false);
        heapTable.setHeaders(HEADERS, WIDTHS);
        HeapHistogramUtils.addHeapHistogram(heapTable, result, order,
                Link.reactorCommand(PAGE_URL, "&view=" + encodeParam(name) + (toFind != null ? "&find=" + encodeParam(toFind) : "")),
                maxRows, decompiler.isAvailable(), false);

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

    protected void bindHeapConfig(IHeapConfig heapConfig) {
        this.heapConfig = heapConfig;
    }

    protected void unbindHeapConfig(IHeapConfig config) {
        if (this.heapConfig == config) {
            this.heapConfig = null;
        }
    }

    protected void bindDecompiler(IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    protected void unbindDecompiler(IDecompiler decompiler) {
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }
}
