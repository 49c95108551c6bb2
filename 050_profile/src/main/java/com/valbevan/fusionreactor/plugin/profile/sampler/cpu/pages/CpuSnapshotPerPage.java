/*
 * Renders the detail page for one cached CPU sampler snapshot, picked by the "hid" request
 * parameter. doCommand first checks sampler support through ThreadMXBeanUtils, then looks the
 * snapshot up in the CpuSamplerCache singleton, refreshes the cache limit from the bound config
 * and hands off to buildPage. buildPage adds a thread-name search control, an upper column section
 * with the info and filter tables, and a lower section of thread contexts, then stores the page as
 * JSON. The cache size, the filters and the row limit are all read from the config reference.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages;

import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerCache;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.SampleSnapshot;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ThreadContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilterManager;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.InvertedFilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ContextRenderer;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.RenderUtils;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.SearchControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuSnapshotPerPage extends PageContributorImpl {
    public static final String PAGE_URL = "cpuSampleFor";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICpuSamplerConfig configFile;

    @Override
    protected void doCommand() throws Exception {
        // A non-null result is a ready-made page, so it is returned as is and no request parameter
        // is read.
        String supported = ThreadMXBeanUtils.errorCheckAndRedirect();
        if (supported != null) {
            this.setPageString(supported);
            return;
        }

        // The "hid" value is required: a missing or non-numeric value makes parseLong throw, and
        // the exception leaves doCommand.
        long hid = Long.parseLong(this.parameters.get("hid"));

        CpuSamplerCache csc = CpuSamplerCache.getInstance();

        SampleSnapshot snapshot = csc.get(hid);

        // An id that is no longer in the cache, for example one deleted from the list page, gives
        // an error response instead of a page.
        if (snapshot == null) {
            this.setPageString(ResponsePage.errorResponse("Could not retrieve snapshot").toJSONString());
            return;
        }

        // ensure we always use the latest size from the config
        csc.setMax(configFile.getMaxHistorySize());

        // The raw search text is kept here; it becomes an inverted filter and is re-encoded into
        // the links.
        String searchCriteria = this.parameters.get("__searchCriteria");

        buildPage(snapshot, hid, searchCriteria);
    }

    private void buildPage(SampleSnapshot snapshot, long hid, String searchCriteria) {

        PageBuilder pageBuilder = new PageBuilder(PAGE_URL, "CPU Snapshot  - " + Formatter.formatDataTime(snapshot.getResult().getDate()));
        pageBuilder.addCssSource(buildBundleResourceLink("/css/sampler.css"));
        pageBuilder.addJsSource(buildBundleResourceLink("/js/sampler.js"));

        CpuSamplerResult currentValues = snapshot.getResult();
        String orderLink = this.parameters.get("order_sampleActiveTable");
        // The base link keeps the snapshot and the search, so that re-ordering the table stays on
        // the same view; for hid 42 and search "http" it carries "&hid=42&__searchCriteria=http".
        String baseLink = Link.reactorCommand(PAGE_URL, "&hid=" + hid + getSearchCriteriaUrl());
        // The configured filters always apply; the inverted search filter is added only when
        // search text was given, otherwise null is passed.
        FilterManager filterManager = new FilterManager(new FilteringImpl(configFile.getFilters()), searchCriteria != null ? new InvertedFilteringImpl(searchCriteria) : null);
        int rowLimit = configFile.getUIRowLimit();
        // Every context's thread name is collected, duplicates included, and handed to the search
        // control.
        ArrayList<String> threadNames = new ArrayList<>();
        for (ThreadContext threadContext : currentValues.getContexts()) {
            threadNames.add(threadContext.getThreadName());
        }
        this.addTopLevelButtons(pageBuilder, threadNames);

        // The overview columns are added before the context section, which sets their order on the
        // page.
        pageBuilder.addSection(getUpperSection(snapshot, filterManager));
        pageBuilder.addSection(getLowerSection(currentValues, filterManager, orderLink, baseLink, rowLimit));

        setPageString(pageBuilder.toJSONString());
    }

    private void addTopLevelButtons(PageBuilder pageBuilder, ArrayList<String> threadNames) {
        pageBuilder.addTopControl(new SearchControl("Search Thread Names", getPageUrlId(), threadNames));
    }

    private ColumnSection getUpperSection(SampleSnapshot snapshot, FilterManager filterManager) {
        ColumnSection columnSection = new ColumnSection("overview_cpusampler_col", "Sampler Snapshot Overview");
        columnSection.setShowHeader(false);
        columnSection.addLeftSection(RenderUtils.buildInfoTable(snapshot));

        // buildFilterTable can return null, in which case the right column is left empty.
        Section tsb = RenderUtils.buildFilterTable(filterManager);
        if (tsb != null) {
            columnSection.addRightSection(tsb);
        }

        return columnSection;
    }

    private Section getLowerSection(CpuSamplerResult currentValues, FilterManager filterManager, String orderLink, String baseLink, int rowLimit) {
        // The lower section is built entirely by ContextRenderer from the current order link, base
        // link and row limit; the other arguments are fixed for this page.
        return ContextRenderer.createSection(currentValues, filterManager, orderLink, baseLink, rowLimit, false, null, null, null, false);
    }

    /**
     * Returns "" when no search was given. UTF-8 is always supported by Java, so the catch branch
     * only keeps the compiler satisfied.
     */
    private String getSearchCriteriaUrl() {
        String key = "__searchCriteria";
        String val = this.parameters.get(key);
        if (val != null) {
            // The value is URL-encoded before it is appended.
            try {
                return "&" + key + "=" + URLEncoder.encode(val, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        return "";
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @SuppressWarnings("unused")
    protected void bindConfigFile(ICpuSamplerConfig configFile) {
        this.configFile = configFile;
    }

    /**
     * Clears the field only when the departing config is the bound one, so a late unbind does not
     * wipe a newer binding.
     */
    @SuppressWarnings("unused")
    protected void unbindConfigFile(ICpuSamplerConfig config) {
        if (configFile == config) {
            this.configFile = null;
        }
    }
}
