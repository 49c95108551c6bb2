/*
 * Draws a graph of one sampler breakpoint series that the metro service stores under a shared id
 * prefix. The selector offers the part of each series id after that prefix. The name request
 * parameter picks the title, or else the first selector key does, and the title is joined back
 * onto the prefix to name the one series drawn. Before anything is drawn, doCommand asks the
 * installation checker for error content and shows that instead when there is any. The service
 * fields are set and cleared through the bind/unbind pairs.
 */
package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.pages.errors.IInstallationChecker;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.GraphPageImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class SamplerGraph extends GraphPageImpl {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMetroService metroService;
  /**
   * Not injected; filled the first time getMetro is called.
   */
  private IMetro metro;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IInstallationChecker checker;

  public static final String PAGE_URL = "debugGraphs";

  @Override
  protected void doCommand() throws Exception {
    // When this is non-null the page shows that content, and the graph from GraphPageImpl is never
    // built.
    String error = checker.getErrorContent();
    if (error != null) {
      setPageString(error);
      return;
    }
    super.doCommand();
  }

  public IMetro getMetro() {
    // The service is asked once, and later calls reuse the cached instance.
    if (metro == null) {
      metro = metroService.service();
    }
    return metro;
  }

  public IConfiguration getConfiguration() {
    return configuration;
  }

  public com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
    return config;
  }

  public String getGraphTitle() {
    String defaultTitle = getFirst();
    // An explicit name parameter wins, even when no series has that suffix.
    return parameters.get("name") == null ? defaultTitle : parameters.get("name");
  }

  private String getFirst() {
    // The keys come from a HashMap, so "first" is whichever suffix the map returns first in its
    // iteration order, not the alphabetically first one.
    Set set = getSelectorValues().keySet();
    // With no series, the title is empty, and getPageTitle treats that as nothing selected.
    if (set.isEmpty()) return "";
    return (String) set.toArray()[0];
  }

  public String getMetroSeriesPattern() {
    // The prefix plus the title, so title foo gives "/com/valbevan/fusionreactor//breakpoint/foo",
    // the full id of the chosen series.
    return "/com/valbevan/fusionreactor//breakpoint/" + getGraphTitle();
  }

  public List<SeriesDescriptor> getDescriptors() {
    List<SeriesDescriptor> list = new ArrayList<SeriesDescriptor>();
    list.add(new SeriesDescriptor("/com/valbevan/fusionreactor//breakpoint/" + getGraphTitle()));
    return list;
  }

  public String getPageId() {
    return PAGE_URL;
  }

  public boolean showSelector() {
    return true;
  }

  /**
   * Maps each series id suffix to itself, for example
   * "/com/valbevan/fusionreactor//breakpoint/foo" gives key and value "foo".
   */
  public Map getSelectorValues() {
    Map ids = new HashMap();
    // The substring below expects each returned id to begin with the prefix. Series whose suffixes
    // are equal collapse into one key.
    List<Series<?>> series = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor//breakpoint/.*"));
    for (Series s : series) {
      String id = s.getId();
      id = id.substring("/com/valbevan/fusionreactor//breakpoint/".length());
      ids.put(id, id);
    }
    return ids;
  }

  public String getPageTitle() {
    String selected = getGraphTitle();
    // Empty only when there is no name parameter and no series exists.
    if (selected.isEmpty()) {
      return "Sampler Graph";
    }
    return "Sampler Graph - " + getGraphTitle();
  }

  public String getNoSelectorValuesMessage() {
    return "No breakpoint samplers have been configured.</br>Please click <a class='useHistory' href='" +
        Link.reactorCommand("debugNewTrigger") + "'>here</a> to create a new breakpoint and set the <i>Handler</i> as <b><i>Sampler</i></b>.";
  }

  protected String getRequiredUserLevel() {
    return "manager";
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(IConfiguration configuration) {
    // Clears the field only if the instance being unbound is the one held, so an unbind that
    // arrives after a replacement bind keeps the new service; the other unbind methods follow the
    // same rule.
    if (this.configuration == configuration) this.configuration = null;
  }

  protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
    this.config = config;
  }

  protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
    if (config == configuration) config = null;
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  protected void unbindMetroService(IMetroService service) {
    if (metroService == service) metroService = null;
  }

  protected void bindChecker(IInstallationChecker checker) {
    this.checker = checker;
  }

  protected void unbindChecker(IInstallationChecker checker) {
    if (this.checker == checker) this.checker = null;
  }
}
