/*
 * Renders a debug page that lists each built-in tracker known to the global metrics tracker, one
 * row per series id with its collector's class name, sorted by that class name. The page is built
 * as JSON by PageBuilder and handed over through setPageString, under the URL id promDebug.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.ITrackedSeriesCollector;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class PrometheusDebugPage extends PageContributorImpl {
    /**
     * The component activates only once a tracker service is bound, so doCommand can use gmt
     * directly.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IGlobalMetricsTracker gmt;

    @Override
    protected void doCommand() throws Exception {
        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Prometheus Debug");

        TableSectionBuilder tsb = pageBuilder.addTableSection("metrics");
        tsb.setHeaders(new String[]{"Collector", "Series ID"}, new double[]{.5, .5});

        // get the trackers from GMT
        Map<String, ITrackedSeriesCollector> trackers = gmt.getTrackersMap();

        // Sorting looks only at the simple class name, so trackers of the same class are not
        // ordered by series id.
        List<Map.Entry<String, ITrackedSeriesCollector>> sorted = trackers.entrySet().stream()
                .sorted(Map.Entry.comparingByValue((o1, o2) -> o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName())))
                .collect(Collectors.toList());

        // loop over each tracker
        for (Map.Entry<String, ITrackedSeriesCollector> entry : sorted) {
            // write table row
            tsb.addRow(new String[]{entry.getValue().getClass().getSimpleName(), entry.getKey()});
        }

        setPageString(pageBuilder.toJSONString());
    }


    @Override
    protected String getPageUrlId() {
        return "promDebug";
    }

    protected void bindGmt(IGlobalMetricsTracker gmt) {
        this.gmt = gmt;
    }

    /**
     * The field is cleared only when the departing service is the bound one.
     */
    protected void unbindGmt(IGlobalMetricsTracker tracker) {
        if (gmt == tracker) {
            gmt = null;
        }

    }
}
