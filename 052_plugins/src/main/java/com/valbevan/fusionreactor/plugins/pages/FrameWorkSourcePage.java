/*
 * Supplies the framework variant of the applications page. It lists data sources of the framework
 * type, compiles their hit count statistics and adds one table-of-contents entry that links to
 * this page's id. Both injected services are stored in fields by the bind methods, and the
 * overridden getters hand them to the inherited page logic. The query methods read the "time"
 * parameter to choose between an unbounded query and one limited to a time frame.
 */
package com.valbevan.fusionreactor.plugins.pages;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.plugins.metrics.impl.predicate.DataSourcePredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IUxTocContributor.class)
public class FrameWorkSourcePage extends ApplicationsPage implements IUxTocContributor {

    /**
     * Mandatory hit count service, used for the data source list, for deletes and for every
     * statistics query.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHitCountService counts;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;

    @Override
    protected List<String> getDataSources() {
        // Only sources registered with the framework type are listed, which matches the type
        // returned by getType.
        return counts.getDataSourceList(EDataSourceType.framework);
    }

    @Override
    protected void deleteHistory(String appname) {
        getHitCountService().deleteByDatasourceName(appname);
    }

    @Override
    public Map<String, HitCount> buildData(String dataSource, boolean time, IHitCountService.EGroup group) {
        // The "time" value, which defaults to DEFAULT_TIME_FRAME, is compared as text here, so
        // only the exact string "-1" takes the unbounded branch. The boolean time chooses duration
        // ordering over count ordering.
        String timeFrame = parameterOrDefault("time", DEFAULT_TIME_FRAME);
        if (timeFrame.equals("-1")) {
            // -1 means no time limit
            return getHitCountService().compileDatasourceStats(dataSource,
                    time ? IHitCountService.EOrdinal.Dur : IHitCountService.EOrdinal.Count, group);
        } else {
            // Any other value is parsed with Long.valueOf, so non-numeric text throws
            // NumberFormatException; for example "60000" is passed on as the long 60000.
            return getHitCountService().compileDatasourceStats(dataSource,
                    time ? IHitCountService.EOrdinal.Dur : IHitCountService.EOrdinal.Count, group,
                    Long.valueOf(timeFrame));
        }
    }

    @Override
    public String getDisplayType() {
        return "Framework Sources";
    }

    @Override
    protected EDataSourceType getType() {
        return EDataSourceType.framework;
    }

    @Override
    protected String getTitle() {
        return "Middleware / Framework Data Sources";
    }

    @Override protected String getPageUrlId() {
        return "_hit_counts_fw";
    }

    @Override
    public List<TOCElement> getTocContributions() {
        ArrayList<TOCElement> elements = new ArrayList<TOCElement>();
        // Builds a single item placed first (ordinal 1) under the Transit position. Its command
        // link is built from the page id "_hit_counts_fw" and "transit".
        TOCItem requests = new TOCItem("Middleware Sources", false, Link.reactorTocCommand(getPageUrlId(), "transit"),
                false);
        requests.setPositionName("Transit");
        requests.setPositionOrdinal(1);
        elements.add(requests);
        return elements;
    }

    @Override
    public ITransit getTransit() {
        return transit;
    }

    @Override
    public IHitCountService getHitCountService() {
        return counts;
    }

    @Override
    protected List<HitCount> getHitCounts(String dataSource) {
        // The value is parsed before the comparison, so "-1" or "-01" both select the unbounded
        // query, and non-numeric text throws NumberFormatException.
        Long timeframe = Long.valueOf(parameterOrDefault("time", DEFAULT_TIME_FRAME));
        if (timeframe==-1) {
            // Results are grouped by data source and filtered to the requested one, so the map is
            // keyed by data source name, and get returns null when that source has no entry.
            final Map<String, List<HitCount>> hitCounts = getHitCountService().getHitCounts(null,
                    IHitCountService.EGroup.Datasource, new DataSourcePredicate(dataSource));
            return hitCounts.get(dataSource);
        } else {

            final Map<String, List<HitCount>> hitCounts = getHitCountService()
                    .getHitCounts(IHitCountService.EGroup.Datasource, new DataSourcePredicate(dataSource), timeframe);
            return hitCounts.get(dataSource);
        }
    }

    @Override
    protected String getNoDataMessage() {
        return "There are no tracked Middleware / Framework Data Sources.";
    }

    @SuppressWarnings("unused")
    protected void bindCounts(IHitCountService counts) {
        this.counts = counts;
    }

    @SuppressWarnings("unused")
    protected void unbindCounts(IHitCountService counts) {
        // The field is cleared only when the departing service is the one currently held, so a
        // late unbind of a replaced instance leaves the newer binding in place.
        if (this.counts == counts) this.counts = null;
    }

    @SuppressWarnings("unused")
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    @SuppressWarnings("unused")
    protected void unbindTransit(ITransit transit) {
        // Uses the same identity check as unbindCounts, for the transit reference.
        if (this.transit == transit) this.transit = null;
    }
}
