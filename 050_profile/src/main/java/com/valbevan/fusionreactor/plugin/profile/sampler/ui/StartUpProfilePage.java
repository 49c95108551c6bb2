/*
 * Shows a profile of the product's own startup: a Gantt chart of per-bundle start and end times,
 * plus a call tree for the whole startup or for one chosen bundle. The startup profile is turned
 * into a ProfileSamplerContext only once both the startup profiler and transit are bound;
 * bindProfiler and bindTransit call into each other so either binding order works. The context is
 * posted to history, and bindHistory posts it again if it was built before history arrived.
 * doCommand returns the page layout, or with the data parameter the chart JSON that the layout
 * fetches from this same page.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.ui;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.osgi.IFRStartupProfier;
import com.valbevan.fusionreactor.osgi.IFRStartupProfier.IBundleProfile;
import com.valbevan.fusionreactor.osgi.IFRStartupProfier.IProfilerNode;
import com.valbevan.fusionreactor.plugin.profile.sampler.IProfileHistory;
import com.valbevan.fusionreactor.plugin.profile.sampler.LockTime;
import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.lang.management.LockInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(policy = ConfigurationPolicy.IGNORE)
public class StartUpProfilePage extends PageContributorImpl {
    /**
     * The startup profiler is dynamic and optional, so it can arrive or vanish after activation.
     * doCommand and buildGraphData read it once and show no bundle traces while it is unbound.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.OPTIONAL_UNARY, bind = "bindProfiler", unbind = "unbindProfiler")
    private IFRStartupProfier profiler;
    /**
     * The explicit bind methods are named so that bindHistory can post any context already built.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, bind = "bindHistory", unbind = "unbindHistory")
    private IProfileHistory history;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IProfileSamplerConfig config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;
    /**
     * Null until both the startup profiler and transit have been bound; after that it backs the
     * default whole-startup tree.
     */
    private ProfileSamplerContext profileSamplerContext;

    /**
     * Each profiler node is merged in with its nano time, stack trace and optional lock, then the
     * finished context is stored. It is only built when transit is present, because the context
     * needs transit's domain and session ids.
     */
    public void bindProfiler(IFRStartupProfier profiler) {
        if (transit == null) {
            // The context is built by bindTransit once transit is available.
            this.profiler = profiler;
            return;
        }
        List<IProfilerNode> profile = profiler.getProfile();

        // transit is bound at this point.
        ProfileSamplerContext psc = new ProfileSamplerContext(profiler.getThread(), transit.getDomainId(), transit.getSessionId());
        for (IProfilerNode iProfilerNode : profile) {
            LockInfo lockInfo = iProfilerNode.getLockInfo();
            psc.merge(iProfilerNode.getNanoTime(), iProfilerNode.getStackTrace(), lockInfo == null ? null : new LockTime(lockInfo));
        }
        // History may not be bound yet; bindHistory posts the stored context once it arrives.
        if (history != null) {
            history.post(psc);
        }

        profileSamplerContext = psc;
        this.profiler = profiler;
        psc.finish();
    }


    /**
     * Only the profiler reference is dropped; the already built context stays, so the
     * whole-startup tree can still be shown.
     */
    public void unbindProfiler(IFRStartupProfier profier) {
        this.profiler = null;
    }

    public void bindHistory(IProfileHistory profileHistory) {
        this.history = profileHistory;
        if (profileSamplerContext != null) {
            history.post(profileSamplerContext);
        }
    }

    public void unbindHistory(IProfileHistory profileHistory) {
        this.history = null;
    }

    @Override
    protected void doCommand() throws Exception {

        // The graph's data location points back here with &data, so this branch answers the
        // chart's own data request.
        if (parameters.get("data") != null) {
            setPageString(buildGraphData());
            return;
        }
        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "FR Startup Profile");
        // Overrides the section JSON so the client renders it as a gantt chart.
        GraphSection overviewGraph = new GraphSection("_gantt_chart", "Transaction Breakdown") {
            @Override
            protected Map getJsonObject() {
                Map jsonObject = super.getJsonObject();

                // - make gantt chart
                jsonObject.put("type", "gantt");

                return jsonObject;
            }
        };
        pageBuilder.addSection(overviewGraph);
        overviewGraph.setType(GraphSection.Type.Full);
        Graph gantt = overviewGraph.addGraph("_gantt", Graph.Type.normal);

        // The graph data source
        Panel panel = new Panel("_gantt_panel");
        GraphSeries ganttSeries = new GraphSeries("a");
        ganttSeries.setType(GraphSeries.Type.frgantt);

        panel.addSeries(ganttSeries);
        gantt.addPanel(panel);
        overviewGraph.setDataLocation(Link.reactorCommand(getPageUrlId(), "&data"));

        // The id is compared with bundle names, and a name that matches none adds no tree section.
        Object id = parameters.get("id");
        boolean showDecompileLink = isUserSufficient(Role.InstanceAdministrator);
        if (id != null) {
            // Reading the dynamic field once into a local keeps the null check and the use
            // consistent if an unbind happens in between.
            IFRStartupProfier startupProfiler = profiler;
            List<IBundleProfile> bundleTraces = startupProfiler == null ? new ArrayList<IBundleProfile>() : startupProfiler.getBundleTraces();
            for (IBundleProfile bundleTrace : bundleTraces) {
                if (bundleTrace.getBundleName().equals(id)) {
                    // Stops at the first bundle whose name matches.
                    pageBuilder.addSection(ProfileTreeTable.generate(generateContext(bundleTrace), showDecompileLink, true, config.getFilters()));
                    break;
                }
            }
        } else if (profileSamplerContext != null) {
            pageBuilder.addSection(ProfileTreeTable.generate(profileSamplerContext, showDecompileLink, true, config.getFilters()));
        }
        setPageString(pageBuilder.toJSONString());
    }

    private ProfileSamplerContext generateContext(IBundleProfile bundleTrace) {
        // Reads the profiler and transit fields directly. Every call posts a new context to
        // history, so each bundle view adds a history entry.
        ProfileSamplerContext psc = new ProfileSamplerContext(profiler.getThread(), transit.getDomainId(), transit.getSessionId());
        for (IProfilerNode iProfilerNode : bundleTrace.getProfilerNodes()) {
            LockInfo lockInfo = iProfilerNode.getLockInfo();
            psc.merge(iProfilerNode.getNanoTime(), iProfilerNode.getStackTrace(), lockInfo == null ? null : new LockTime(lockInfo));
        }
        if (history != null) {
            history.post(psc);
        }
        return psc;
    }

    private String buildGraphData() {
        IFRStartupProfier startupProfiler = profiler;
        List<IBundleProfile> bundleTraces = startupProfiler == null ? new ArrayList<IBundleProfile>() : startupProfiler.getBundleTraces();

        // Sorts the list returned by getBundleTraces in place, by ascending start time.
        Collections.sort(bundleTraces, new Comparator<IBundleProfile>() {
            @Override
            public int compare(IBundleProfile o1, IBundleProfile o2) {
                return LongUtils.compare(o1.startTime(), o2.startTime());
            }
        });

        Map<String, Object> jsonData = new HashMap<String, Object>();
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        jsonData.put("data", maps);
        jsonData.put("tooltips", true);
        // The click target is this page, and a bundle id passed back selects that bundle's tree in
        // doCommand.
        jsonData.put("activeClick", Link.reactorCommand(getPageUrlId()));

        List<String> categories = new ArrayList<String>();
        jsonData.put("categories", categories);

        for (IBundleProfile bundleTrace : bundleTraces) {
            categories.add(bundleTrace.getBundleName());

            Map<String, Object> dataMap = new HashMap<String, Object>();
            maps.add(dataMap);
            dataMap.put("flavour", bundleTrace.getBundleName());

            // With bundles A, B and C in start order, y is 2, 1 and 0. After the reverse below,
            // categories reads C, B, A, so each y indexes its own bundle's name.
            dataMap.put("y", bundleTraces.size() - categories.size());
            dataMap.put("x", bundleTrace.startTime());
            // x and x2 are the bundle's start and end times; sn and en carry the start and end
            // names for tooltips.
            dataMap.put("x2", bundleTrace.endTime());
            dataMap.put("sn", bundleTrace.startName());
            dataMap.put("en", bundleTrace.endName());

        }
        Collections.reverse(categories);
        return SerializeJson.serialize(jsonData).toString();
    }

    @Override
    protected String getPageUrlId() {
        // Also used for the data location and click link, which route chart requests back to this
        // page.
        return "startUpProfile";
    }

    protected void bindConfig(IProfileSamplerConfig config) {
        this.config = config;
    }

    protected void unbindConfig(IProfileSamplerConfig config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    /**
     * If the profiler arrived before transit, the context could not be built then, so it is built
     * here through bindProfiler.
     */
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
        IFRStartupProfier startupProfiler = profiler;
        if (startupProfiler != null && profileSamplerContext == null) {
            bindProfiler(startupProfiler);
        }
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }
}
