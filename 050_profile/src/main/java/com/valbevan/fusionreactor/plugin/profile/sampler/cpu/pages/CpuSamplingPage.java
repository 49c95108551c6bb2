/*
 * Serves the CPU sampler page. It shows per-thread CPU results from the sampler, either the
 * current totals or, with delta=true, the difference from the sampler's stored baseline. doCommand
 * first checks that thread CPU timing is supported. It then either runs an "op" action (snapshot
 * or reset) and returns JSON or a redirect, or builds the full page from configured filters plus
 * an optional thread-name search. The URL helpers rebuild links from the current request
 * parameters, so delta mode, table ordering and search carry over when the user clicks a button.
 * The five service fields are set through the bind/unbind pairs at the end.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages;

import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerCache;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ICpuSampler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.SampleSnapshot;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ThreadContext;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilterManager;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.FilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.InvertedFilteringImpl;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ContextRenderer;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.RenderUtils;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.SearchControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuSamplingPage extends PageContributorImpl {

  public static final String PAGE_URL = "cpuSampling";
  public static final String TITLE = "CPU Sampler";

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ICpuSampler cpuSampler;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IProfiler profiler;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IJvmtiThreadStatus debugThreadStatus;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IJvmtiFeatures debugFeatures;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ICpuSamplerConfig configFile;

  /**
   * Runs once per request and reads the inherited parameters map. A non-null string from
   * errorCheckAndRedirect means thread CPU timing is unavailable; that string becomes the whole
   * response and nothing else runs.
   */
  protected void doCommand() throws Exception {
    String supported = ThreadMXBeanUtils.errorCheckAndRedirect();
    if (supported != null) {
      setPageString(supported);
      return;
    }

    boolean isDelta = parseDelta(parameters.get("delta"));
    String op = parameters.get("op");
    // Any op value bypasses page rendering. "snapshot" returns a JSON success message, "reset"
    // returns a redirect, and any other value returns a JSON error.
    if (op != null) {
      String page;
      if (op.equals("snapshot")) {
        String message = handleSnapshot();

        page = ResponsePage.successResponse(message).toJSONString();
      } else if (op.equals("reset")) {
        // The baseline moves before the redirect is built, so the reloaded page measures deltas
        // from now. getBaseUrl(false) keeps the current delta, order and search values, so a reset
        // in delta mode returns to delta mode.
        cpuSampler.resetBaseline();
        page = Link.redirectCommand(Link.reactorCommand(getPageUrlId(), getBaseUrl(false)));
      } else {
        page = ResponsePage.errorResponse("op param is invalid").toJSONString();
      }
      setPageString(page);
      return;
    }

    String searchCriteria = parameters.get("__searchCriteria");

    buildPage(isDelta, searchCriteria);
  }

  /**
   * Stores the snapshot in the shared CpuSamplerCache, where the cpuSampleFor page and the diff
   * page look snapshots up by id. The returned HTML links to that page with hid set to the new
   * snapshot's id.
   */
  private String handleSnapshot() {
    SampleSnapshot snapshot = cpuSampler.createSnapshot();
    CpuSamplerCache.getInstance().add(snapshot);

    return "Snapshot successfully generated. Click "
        + Link.reactorCommandHref("cpuSampleFor", "&hid=" + snapshot.getId(),
            "here", "frnavigate")
        + " to view it";
  }

  /**
   * Boolean.valueOf yields true only for "true" in any letter case. "yes", "1" or an absent
   * parameter all give false.
   */
  private boolean parseDelta(String deltaString) {
    if (deltaString != null) {
      return Boolean.valueOf(deltaString);
    }
    return false;
  }

  /**
   * The result fetched here feeds both the info section and the thread table, so both describe the
   * same sample. The top buttons are added before the sections so they appear above them.
   */
  private void buildPage(boolean isDelta, String searchCriteria) {
    PageBuilder pageBuilder = new PageBuilder(PAGE_URL, getTitle(isDelta));

    pageBuilder.addCssSource(buildBundleResourceLink("/css/sampler.css"));
    pageBuilder.addJsSource(buildBundleResourceLink("/js/sampler.js"));

    CpuSamplerResult currentValues = cpuSampler.getCurrent();
    // Combines the configured filters with an optional inverted filter built from the search text.
    // The second argument is null when no search was given.
    FilterManager filterManager = new FilterManager(new FilteringImpl(configFile.getFilters()),
        searchCriteria != null ? new InvertedFilteringImpl(searchCriteria) : null);

    String order = parameters.get("order_sampleActiveTable");
    // Base link for the thread table's column ordering. It carries delta and search but leaves out
    // the current order parameter.
    String base = Link
        .reactorCommand(getPageUrlId(), (getDeltaUrl(false) + getSearchCriteriaUrl()));
    int rowLim = configFile.getUIRowLimit();


    addTopLevelButtons(pageBuilder, isDelta);
    pageBuilder
        .addSection(getUpperSection(currentValues, filterManager, isDelta));
    pageBuilder.addSection(
        getLowerSection(currentValues, filterManager, order, base, rowLim, isDelta));

    setPageString(pageBuilder.toJSONString());
  }

  /**
   * In delta mode the title names the baseline's date, e.g. "CPU Sampler (Deltas from <baseline
   * date>)".
   */
  private String getTitle(boolean isDelta) {
    String title = TITLE;
    if (isDelta) {
      Date start = cpuSampler.getBaseline().getDate();
      title += " (Deltas from " + Formatter.formatDataTime(start) + ")";
    }
    return title;
  }

  /**
   * The search control offers the names of every thread in a fresh getCurrent() result, before any
   * filtering. The Deltas button links with the delta flag flipped, and it is marked active while
   * in delta mode. Reset appears only in delta mode. The snapshot button runs its command through
   * backgroundCmd, so the snapshot is taken without leaving the page.
   */
  private void addTopLevelButtons(PageBuilder pageBuilder, boolean isDelta) {
    List<String> threadNames = new ArrayList<>();
    for (ThreadContext threadContext : cpuSampler.getCurrent().getContexts()) {
      threadNames.add(threadContext.getThreadName());
    }
    pageBuilder.addTopControl(new SearchControl("Search Thread Names", getPageUrlId(), threadNames));

    ButtonControl deltaButtonControl = new ButtonControl("delta-mode-btn", "Deltas",
        Link.reactorCommand(getPageUrlId(), getBaseUrl(true)));
    if (isDelta) {
      deltaButtonControl.setClassNames(" active");
      pageBuilder.addTopButton("reset-btn", "Reset",
          Link.reactorCommand(getPageUrlId(), (getBaseUrl(false) + "&op=reset")));
    }
    pageBuilder.addTopControl(deltaButtonControl);

    String cmd = Link.reactorCommand(getPageUrlId(), "&op=snapshot");
    ButtonControl snapshotBc = pageBuilder
        .addTopButton("take-snap-btn", "New Snapshot", cmd);
    snapshotBc.setEventFunction("backgroundCmd", new String[]{cmd});
    pageBuilder.addRefreshControl(PageBuilder.RefreshValue.One);
    pageBuilder.addSetHomePageButton();
  }

  /**
   * The filter table goes in the right column only when RenderUtils returns a section. A null
   * result leaves just the info table on the left.
   */
  private ColumnSection getUpperSection(CpuSamplerResult data, FilterManager filterManager,
      boolean isDelta) {
    ColumnSection columnSection = new ColumnSection("overview_cpusampler_col", "Running Sampler");
    columnSection.setShowHeader(false);

    columnSection.addLeftSection(getInfoSection(data, isDelta));
    Section tsb = RenderUtils
        .buildFilterTable(filterManager);
    if (tsb != null) {
      columnSection.addRightSection(tsb);
    }
    return columnSection;
  }

  /**
   * Only users with the InstanceAdministrator role get isManager=true, which is passed to the
   * renderer. In delta mode the baseline is fetched here and subtracted from the current values
   * before rendering; otherwise the current values are rendered directly.
   */
  private Section getLowerSection(CpuSamplerResult currentValues, FilterManager filterManager,
      String orderLink, String baseLink, int rowLimit, boolean isDelta) {
    boolean isManager = isUserSufficient(Role.InstanceAdministrator);

    // actual results
    if (isDelta) { // deltas
      CpuSamplerResult baselineValues = cpuSampler.getBaseline();
      CpuSamplerResult deltaValues = CpuSamplerResult.getDelta(currentValues, baselineValues);

      return ContextRenderer
          .createSection(deltaValues, filterManager, orderLink, baseLink, rowLimit, isManager,
              profiler, debugThreadStatus, debugFeatures, true);
    } else {
      // not deltas
      return ContextRenderer
          .createSection(currentValues, filterManager, orderLink, baseLink, rowLimit, isManager,
              profiler, debugThreadStatus, debugFeatures, true);
    }
  }

  private Section getInfoSection(CpuSamplerResult data, boolean isDelta) {
    TableSectionBuilder table = new TableSectionBuilder("stats_sec");
    table.setShowHeader(false);

    // Delta mode shows the interval from baseline to current sample. A negative CPU difference is
    // clamped to 0, e.g. current 1200 ms against baseline 1500 ms gives -300, shown as 0.
    // Non-delta mode measures from JVM start instead.
    if (isDelta) { // deltas
      CpuSamplerResult baselineSample = cpuSampler.getBaseline();
      double diff = data.getTotalCpuTimeMs() - baselineSample.getTotalCpuTimeMs();
      if (diff < 0) {
        diff = 0.0;
      }
      table.addRow(new String[]{"Start Time", Formatter.formatDataTime(baselineSample.getDate())},
          "thin");
      table.addRow(new String[]{"End Time", Formatter.formatDataTime(data.getDate())},
          "thin");
      table.addRow(new String[]{"Threads", String.valueOf(data.getThreadCount())},
          "thin");
      table.addRow(new String[]{"Total CPU Time (ms)", Formatter.formatAsRoundedString(diff)},
          "thin");
    } else {
      table.addRow(
          new String[]{"JVM Start Time", Formatter.formatDataTime(ThreadMXBeanUtils.getJvmStart())},
          "thin");
      table.addRow(new String[]{"End Time", Formatter.formatDataTime(data.getDate())},
          "thin");
      table.addRow(new String[]{"Threads", String.valueOf(data.getThreadCount())},
          "thin");
      table.addRow(
          new String[]{"Total CPU Time (ms)", Formatter.formatAsRoundedString(
              data.getTotalCpuTimeMs())},
          "thin");
    }
    return table.getSection();
  }

  /**
   * toggleDelta=true flips the delta flag. For example, delta=true with order=x produces
   * "&delta=false&order_sampleActiveTable=x", followed by any search parameter.
   */
  private String getBaseUrl(boolean toggleDelta) {
    return getDeltaUrl(toggleDelta) + getOrderUrl()
        + getSearchCriteriaUrl();
  }

  private String getSearchCriteriaUrl() {
    String key = "__searchCriteria";
    String val = parameters.get(key);
    if (val != null) {
      // The value is URL-encoded before it is appended.
      return "&" + key + "=" + Formatter.urlEscape(val);
    }
    return "";
  }

  /**
   * Always emits a delta parameter. The flag is XOR-ed with toggleDelta: an absent value with
   * toggleDelta=true gives "&delta=true", and "true" with toggleDelta=true gives "&delta=false".
   */
  private String getDeltaUrl(boolean toggleDelta) {
    String key = "delta";
    String val = parameters.get(key);
    boolean deltaValue = Boolean.valueOf(val) ^ toggleDelta;
    return "&" + key + "=" + deltaValue;
  }

  /**
   * The order value is appended verbatim, while the search value above goes through urlEscape.
   */
  private String getOrderUrl() {
    String key = "order_sampleActiveTable";
    String val = parameters.get(key);
    if (val != null) {
      return "&" + key + "=" + val;
    }
    return "";
  }

  @Override
  protected String getPageUrlId() {
    return PAGE_URL;
  }

  /**
   * Each bind stores the service. Each unbind clears the field only if it still holds the
   * departing instance, so removing an older instance after a newer one was bound leaves the newer
   * one in place.
   */
  protected void bindCpuSampler(ICpuSampler cpuSampler) {
    this.cpuSampler = cpuSampler;
  }

  protected void unbindCpuSampler(ICpuSampler sampler) {
    if (cpuSampler == sampler) {
      cpuSampler = null;
    }
  }

  protected void bindProfiler(IProfiler profiler) {
    this.profiler = profiler;
  }

  protected void unbindProfiler(IProfiler profiler) {
    if (this.profiler == profiler) {
      this.profiler = null;
    }
  }

  protected void bindDebugThreadStatus(IJvmtiThreadStatus debugThreadStatus) {
    this.debugThreadStatus = debugThreadStatus;
  }

  protected void unbindDebugThreadStatus(IJvmtiThreadStatus status) {
    if (debugThreadStatus == status) {
      debugThreadStatus = null;
    }
  }

  protected void bindDebugFeatures(IJvmtiFeatures debugFeatures) {
    this.debugFeatures = debugFeatures;
  }

  protected void unbindDebugFeatures(IJvmtiFeatures features) {
    if (debugFeatures == features) {
      debugFeatures = null;
    }
  }

  protected void bindConfigFile(ICpuSamplerConfig configFile) {
    this.configFile = configFile;
  }

  protected void unbindConfigFile(ICpuSamplerConfig config) {
    if (configFile == config) {
      configFile = null;
    }
  }
}
