/*
 * Builds a page with two pie charts that split hit statistics per application, one by total
 * duration and one by hit count. doCommand assembles the graph section and feeds each chart from
 * buildData. It also registers the JavaScript tooltip and click functions that the graphs name,
 * and stores the page as JSON through setPageString. Clicking a slice navigates to the hit counts
 * page filtered by that slice's name. The hit count service is dereferenced directly, so it must
 * be bound before doCommand runs.
 */
package com.valbevan.fusionreactor.plugins.pages.breakdown;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@SuppressWarnings("unused")
@Component(policy = ConfigurationPolicy.IGNORE)
public class TopLevelView extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHitCountService iHitCountService;

    public TopLevelView() {

    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Top Level View");

        iHitCountService.getApplicationNames();

        GraphSection summaryGraph = new GraphSection("pie", "_pie_chart", "Transaction Breakdown");
        // Each buildData call runs its own compileStats, so the two data sets come from separate
        // compilations of the same statistics.
        summaryGraph.addDataSet("time_graph_data", buildData(true));
        summaryGraph.addDataSet("count_graph_data", buildData(false));
        summaryGraph.setType(GraphSection.Type.Full);
        summaryGraph.setShowHeader(false);

        Graph timeGraph = summaryGraph.addGraph("time_graph", Graph.Type.normal);
        // The click and tooltip names set on both graphs refer to the functions registered with
        // addJsSource below, so renaming one side without the other breaks the chart.
        timeGraph.setOnClickEvent("pieChartClick");
        Panel timePie = new Panel("time_panel");
        GraphSeries timeDataSeries = new GraphSeries("time_series");
        timeDataSeries.setType(GraphSeries.Type.pie);
        timePie.addSeries(timeDataSeries);
        timeGraph.addPanel(timePie);
        timeGraph.setWidth("50%");
        timeGraph.setHeight("250px");
        timeGraph.setxAxisLabel("Time Breakdown");
        timeGraph.setToolTipFormatter("timeGraphPieChartToolTip");

        timeDataSeries.setLegend("Time");

        Graph countGraph = summaryGraph.addGraph("count_graph", Graph.Type.normal);
        countGraph.setOnClickEvent("pieChartClick");
        Panel countPie = new Panel("count_panel");
        GraphSeries countDataSeries = new GraphSeries("count_series");
        countDataSeries.setType(GraphSeries.Type.pie);
        countPie.addSeries(countDataSeries);
        countGraph.addPanel(countPie);
        countGraph.setWidth("50%");
        countGraph.setHeight("250px");
        countGraph.setxAxisLabel("Count Breakdown");
        countGraph.setToolTipFormatter("countGraphPieChartToolTip");

        countDataSeries.setLegend("Count");

        // The tooltip shows the slice's share to two decimals and its value over the total; for
        // example, 25 hits out of 200 reads "12.50 % of total" and "Performed 25 / 200".
        pageBuilder.addJsSource("func://function countGraphPieChartToolTip() {" +
                "        return '<span style=\"font-weight: bolder; color:' + this.point.color + ';\">' + this.key + '</span><b> ' + Highcharts.numberFormat(this.percentage, 2) + ' %</b> of total<br/>Performed <b>' + this.y + '</b> / ' + this.total;\n" +
                "}");
        // Does the same for durations, with " ms" appended after the total.
        pageBuilder.addJsSource("func://function timeGraphPieChartToolTip() {" +
                "        return '<span style=\"font-weight: bolder; color:' + this.point.color + ';\">' + this.key + '</span><b> ' + Highcharts.numberFormat(this.percentage, 2) + ' %</b> of total<br/>Duration <b>' + this.y + '</b> / ' + this.total + ' ms';\n" +
                "}");
        // this.name is the slice name, which is the application name set in buildData, passed as
        // the flavor parameter.
        pageBuilder.addJsSource("func://function pieChartClick(){" +
                "fr.navigate( \"?p=_hit_counts&__toc=requests&flavor=\"+ this.name );" +
                "}");

        pageBuilder.addSection(summaryGraph);

        // Serialization happens after the section and scripts are added, so anything attached
        // after this call would not reach the page string.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Builds pie chart data per application, using duration when time is true and hit count otherwise.
     */
    private List<Map<String, Object>> buildData(boolean time) {
        // Groups only by App and passes null as the second argument; each resulting Hit key
        // supplies the application name for one slice.
        Map<Hit, HitCount> countMap = iHitCountService.compileStats(EnumSet.of(IHitCountService.EGroup.App), null);
        List<Map<String, Object>> data = new ArrayList<>();

        // For example, an entry for app "shop" with duration 1200 and count 30 becomes name
        // "shop", y 1200 when time is true, and y 30 otherwise.
        for (Map.Entry<Hit, HitCount> hitHitCountEntry : countMap.entrySet()) {
            HashMap<String, Object> dataSet = new HashMap<String, Object>();
            dataSet.put("name", hitHitCountEntry.getKey().getApp());
            if (time) {
                dataSet.put("y", hitHitCountEntry.getValue().getDur());
            } else {
                dataSet.put("y", hitHitCountEntry.getValue().getCount());
            }
            data.add(dataSet);
        }
        return data;
    }

    @Override
    protected String getPageUrlId() {
        return "topLevelDataView";
    }

    protected void bindIHitCountService(IHitCountService iHitCountService) {
        this.iHitCountService = iHitCountService;
    }

    protected void unbindIHitCountService(IHitCountService iHitCountService) {
        // Clears the field only when the departing service is the one held, keeping a newer
        // binding intact.
        if(this.iHitCountService == iHitCountService)
            this.iHitCountService = null;
    }
}
