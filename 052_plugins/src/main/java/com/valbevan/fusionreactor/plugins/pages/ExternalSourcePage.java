/*
 * Specializes the applications hit-count page to data sources of the external type. It lists those
 * source names from the hit-count service, builds per-source statistics and hit lists, and
 * contributes one table-of-contents entry under the Transit position. The hit-count service and
 * transit references are injected through the bind and unbind methods and returned by the
 * overriding getters. The "time" request parameter, defaulting to DEFAULT_TIME_FRAME, chooses the
 * query: "-1" queries without a time frame, and any other value is parsed as a long and passed
 * along.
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
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService.EGroup;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService.EOrdinal;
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
public class ExternalSourcePage extends ApplicationsPage implements IUxTocContributor {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHitCountService counts;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;

    @Override
    protected List<String> getDataSources() {
        return counts.getDataSourceList(EDataSourceType.external);
    }

    @Override
    protected void deleteHistory(String appname) {
        getHitCountService().deleteByDatasourceName(appname);
    }

    @Override
    public Map<String, HitCount> buildData(String dataSource, boolean time, EGroup group) {
        // The time flag picks the duration ordinal over the count ordinal. If "time" is "-1", the
        // untimed overload is used. Otherwise the text must parse as a long, or Long.valueOf
        // throws NumberFormatException.
        String timeFrame = parameterOrDefault("time", DEFAULT_TIME_FRAME);
        if (timeFrame.equals("-1")) {
            return getHitCountService().compileDatasourceStats(dataSource,
                    time ? EOrdinal.Dur : EOrdinal.Count, group);
        }
        return getHitCountService().compileDatasourceStats(dataSource,
                time ? EOrdinal.Dur : EOrdinal.Count, group, Long.valueOf(timeFrame));
    }

    @Override
    public String getDisplayType() {
        return "External Sources";
    }

    @Override
    protected EDataSourceType getType() {
        return EDataSourceType.external;
    }

    @Override
    protected String getTitle() {
        return "External Sources";
    }

    @Override
    protected String getPageUrlId() {
        return "_hit_counts_ext";
    }

    @Override
    public List<TOCElement> getTocContributions() {
        ArrayList<TOCElement> elements = new ArrayList<>();
        // The link pairs this page's URL id "_hit_counts_ext" with "transit", so selecting the
        // entry opens this page.
        TOCItem requests = new TOCItem("External Sources", false, Link.reactorTocCommand(getPageUrlId(), "transit"),
                false);
        // Position name "Transit" and ordinal 1 place the entry within that menu group.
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
        // Parses before the -1 check, so a non-numeric "time" value throws here on both paths. The
        // comparison unboxes the Long.
        Long timeframe = Long.valueOf(parameterOrDefault("time", DEFAULT_TIME_FRAME));
        if (timeframe == -1) {
            // The predicate limits results to the one source, grouped by data source. The map is
            // keyed by source name, so get returns null when that source has no hits.
            Map<String, List<HitCount>> hitCounts = getHitCountService().getHitCounts(null, EGroup.Datasource,
                    new DataSourcePredicate(dataSource));
            return hitCounts.get(dataSource);
        }
        Map<String, List<HitCount>> hitCounts = getHitCountService().getHitCounts(EGroup.Datasource,
                new DataSourcePredicate(dataSource), timeframe);
        return hitCounts.get(dataSource);
    }

    @Override
    protected String getNoDataMessage() {
        return "There are no tracked External Data Sources.";
    }

    @Override
    protected void bindCounts(IHitCountService counts) {
        this.counts = counts;
    }

    @Override
    protected void unbindCounts(IHitCountService service) {
        // Clears the field only when the departing service is the one held. This way an unbind
        // arriving after a replacement was bound does not erase the new reference.
        if (this.counts == service) {
            this.counts = null;
        }
    }

    @Override
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    @Override
    protected void unbindTransit(ITransit transit) {
        // Same identity check as for the hit-count service: only the bound transit instance is
        // released.
        if (this.transit == transit) {
            this.transit = null;
        }
    }
}
