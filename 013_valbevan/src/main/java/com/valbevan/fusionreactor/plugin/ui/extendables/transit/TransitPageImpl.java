package com.valbevan.fusionreactor.plugin.ui.extendables.transit;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A page listing the transactions of one flavor (the request parameter "flavor"): a graph of the flavor's metric
 * series when there is one, the running transactions and, when shown, the finished ones that match the page's
 * query flags. Each transaction is drawn as its flavor's renderer lists it.
 */
public abstract class TransitPageImpl extends PageContributorImpl {

    /**
     * The request parameter naming the flavor listed.
     */
    public static final String FLAVOR_PARAMETER = "flavor";

    /**
     * The most transactions listed per table.
     */
    private static final int ROW_LIMIT = 100;

    protected abstract ITransit getTransit();

    /**
     * @return the profiler offered on the listed transactions, or null
     */
    protected abstract IProfiler getProfiler();

    public abstract IConfiguration getConfiguration();

    protected abstract IMetro getMetro();

    /**
     * @return the debugger state of threads, or null
     */
    protected abstract IJvmtiThreadStatus getDebugThread();

    /**
     * @return the id of the metric series graphed above the tables
     */
    protected abstract String getMetroSeriesId();

    public abstract String getPageTitle();

    /**
     * @return the heading of the finished transactions table, or null for the default
     */
    public abstract String getFinishedRequestTableTitle();

    /**
     * @return the heading of the running transactions table, or null for the default
     */
    public abstract String getRunningRequestTableTitle();

    public abstract boolean showFinishedRequestTable();

    /**
     * @return the {@link ITransit} query flags of the transactions listed
     */
    protected abstract short getQueryFlags();

    /**
     * @return whether to offer the selector of the flavor listed
     */
    public abstract boolean showApplicationFilters();

    /**
     * @return the debugger features, or null
     */
    protected abstract IJvmtiFeatures getDebugFeatures();

    /**
     * @return the controls above the page: the refresh button; subclasses add theirs
     */
    public List<IControl> getPageControls() {
        List<IControl> controls = new ArrayList<IControl>();
        PageBuilder scratch = new PageBuilder(getPageUrlId(), "");
        controls.add(scratch.addRefreshButton());
        return controls;
    }

    /**
     * @return the flavor listed: the "flavor" parameter, else the first flavor known to transit, else ""
     */
    protected String getRequestFlavor() {
        String flavor = parameters.get(FLAVOR_PARAMETER);
        if (flavor != null && flavor.length() > 0) {
            return flavor;
        }
        Set<String> flavors = knownFlavors();
        return flavors.isEmpty() ? "" : flavors.iterator().next();
    }

    private Set<String> knownFlavors() {
        ITransit transit = getTransit();
        Set<String> flavors = new TreeSet<String>();
        if (transit != null) {
            Set<String> known = transit.getFlavors(getQueryFlags());
            if (known != null) {
                flavors.addAll(known);
            }
        }
        return flavors;
    }

    @Override
    protected void doCommand() throws Exception {
        String flavor = getRequestFlavor();
        PageBuilder builder = new PageBuilder(getPageUrlId(), getPageTitle());
        for (IControl control : getPageControls()) {
            builder.addTopControl(control);
        }
        if (showApplicationFilters()) {
            Map<String, String> values = new LinkedHashMap<String, String>();
            for (String known : knownFlavors()) {
                values.put(known, known.substring(known.lastIndexOf('.') + 1));
            }
            if (!values.containsKey(flavor) && flavor.length() > 0) {
                values.put(flavor, flavor.substring(flavor.lastIndexOf('.') + 1));
            }
            SelectField selector = new SelectField(FLAVOR_PARAMETER, "", values, flavor);
            selector.setEventFunction("changeFlavor");
            builder.addTopControl(selector);
        }

        addSeriesGraph(builder);

        ITransit transit = getTransit();
        short kinds = (short) (getQueryFlags() & (ITransit.QUERY_MASTER | ITransit.QUERY_SUB));
        if (kinds == 0) {
            kinds = ITransit.QUERY_MASTER;
        }
        String running = getRunningRequestTableTitle();
        addTable(builder, transit, flavor, "running", running != null ? running : "Running Transactions",
                (short) (ITransit.QUERY_ACTIVE | kinds));
        if (showFinishedRequestTable()) {
            String finished = getFinishedRequestTableTitle();
            addTable(builder, transit, flavor, "finished", finished != null ? finished : "Finished Transactions",
                    (short) ((getQueryFlags() & ~ITransit.QUERY_ACTIVE) | ITransit.QUERY_HISTORICAL));
        }
        setPageString(builder.toJSONString());
    }

    private void addSeriesGraph(PageBuilder builder) {
        IMetro metro = getMetro();
        String id = getMetroSeriesId();
        Series<?> series = metro == null || id == null ? null : metro.getSeries(id);
        if (series == null) {
            return;
        }
        GraphSection section = builder.addGraphSection(getPageUrlId() + "_graph", series.getName());
        section.setShowHeader(false);
        Graph graph = section.addGraph(getPageUrlId() + "_graph", Graph.Type.normal);
        Panel panel = new Panel(getPageUrlId() + "_panel", Panel.PanelType.date);
        GraphSeries graphSeries = GraphHelper.buildSeriesFromMetro(metro, id);
        panel.addSeries(graphSeries);
        graph.addPanel(panel);
        graph.setHeight("200px");
    }

    private void addTable(PageBuilder builder, ITransit transit, String flavor, String name, String title, short flags) {
        TableSectionBuilder table = builder.addTableSection(getPageUrlId() + "_" + name, title);
        table.setEmptyMessage("There are no transactions to show.");
        if (transit == null) {
            return;
        }
        ITransactionRenderer renderer = flavor.length() == 0 ? null : transit.getRenderer(flavor);
        ITransactionRenderer.IColumns columns = renderer == null ? null : renderer.getRowColumns(true);
        if (columns != null) {
            table.setHeaders(columns.getHeaders(), columns.getWidths());
        } else {
            table.setHeaders(new String[] {"Transaction"}, new double[] {100});
        }
        List<BaseTransaction> transactions = transit.query(flavor.length() == 0 ? null : flavor, flags);
        if (transactions == null) {
            return;
        }
        Map settings = new HashMap();
        int count = 0;
        for (BaseTransaction transaction : transactions) {
            if (count++ >= ROW_LIMIT) {
                break;
            }
            ITransactionRenderer rowRenderer = renderer != null ? renderer : transit.getRenderer(transaction);
            Object row = null;
            if (rowRenderer != null) {
                ITransactionRenderer.ITransactionListEntry entry = rowRenderer.asList(transaction, settings);
                row = entry == null ? null : entry.getRow();
            }
            if (row instanceof Row) {
                table.addRow((Row) row);
            } else {
                table.addRow(new String[] {Formatter.htmlEscape(String.valueOf(transaction.getDescription()))});
            }
        }
        if (transactions.size() > ROW_LIMIT) {
            table.setTableFooter(new String[] {"Showing the first " + ROW_LIMIT + " of " + transactions.size() + " transactions."});
        }
    }
}
