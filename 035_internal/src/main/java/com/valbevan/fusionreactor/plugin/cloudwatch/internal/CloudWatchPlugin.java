/*
 * Registers an OSGi component that acts as the AWS CloudWatch plugin. It builds the settings form
 * from stored configuration, writes submitted settings back, and adds one navigation entry for the
 * metrics page. The form builder and configure use the same keys (cloudwatch_aws_access_key,
 * cloudwatch_aws_region, cloudwatch_enabled and so on), so a key renamed in one must be renamed in
 * the other. Saving relies on the CloudWatch service to check the dimension string before storing
 * it, and deactivation asks that same service to shut its client down. All three collaborators are
 * mandatory references bound by the component runtime.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.ICloudWatchServiceInternal;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * immediate = true makes the runtime activate this component as soon as its references are
 * satisfied. ConfigurationPolicy.IGNORE means it takes no configuration admin properties, so its
 * settings come only through ICloudWatchConfiguration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IPluginService.class, IUxTocContributor.class})
public class CloudWatchPlugin implements IPlugin, IPluginService, IUxTocContributor {

  // Mandatory single references: the component is not activated until each one is bound, and the
  // bind and unbind methods at the end of the class set and clear these fields.
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ICloudWatchConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ICloudWatchLogger logger;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ICloudWatchServiceInternal cloudWatchService;

  @Activate
  public void activate(ComponentContext context) {
  }

  // Stops pushing when the plugin goes away by shutting down the client through the service, whose
  // shutdown skips the call if the client already reports itself shut down.
  @Deactivate
  public void deactivate(ComponentContext context) {
    cloudWatchService.shutdown();
  }

  @Override
  public void init(IPluginPlatform platform) {
  }

  @Override
  public boolean isConfigurable() {
    return true;
  }

  @Override
  public List getUxPluginConfigurationElements() {
    List<UxPluginConfigurationElement> uxElements = new ArrayList<UxPluginConfigurationElement>();

    StringConfigurationElement awsAccessKeyField = new StringConfigurationElement("AWS Access Key",
        "cloudwatch_aws_access_key", "The AWS access key associated with your AWS account.",
        configuration.getValue("cloudwatch_aws_access_key", ""));
    uxElements.add(awsAccessKeyField);

    StringConfigurationElement awsSecretKeyField = new StringConfigurationElement("AWS Secret Key",
        "cloudwatch_aws_secret_key", "The AWS secret key associated with your AWS account.",
        configuration.getValue("cloudwatch_aws_secret_key", ""));

    uxElements.add(awsSecretKeyField);

    // LinkedHashMap keeps insertion order, so the dropdown lists regions as written here. Each
    // entry's key and label are the same string, and that string is what configure stores under
    // cloudwatch_aws_region.
    Map<String, String> regions = new LinkedHashMap<String, String>();
    regions.put("us-east-1", "us-east-1");
    regions.put("us-east-2", "us-east-2");
    regions.put("us-west-1", "us-west-1");
    regions.put("us-west-2", "us-west-2");
    regions.put("ca-central-1", "ca-central-1");
    regions.put("ap-south-1", "ap-south-1");
    regions.put("ap-northeast2", "ap-northeast2");
    regions.put("ap-southeast1", "ap-southeast1");
    regions.put("ap-southeast2", "ap-southeast2");
    regions.put("ap-northeast-1", "ap-northeast-1");
    regions.put("eu-central-1", "eu-central-1");
    regions.put("eu-west-1", "eu-west-1");
    regions.put("eu-west-2", "eu-west-2");
    regions.put("sa-east-1", "sa-east-1");
    OptionsField regionDropdown =
        new OptionsField("cloudwatch_aws_region", "AWS Region", regions,
            configuration.getValue("cloudwatch_aws_region", ""), "The AWS region.");
    UxIFieldElement awsRegion = new UxIFieldElement(regionDropdown);
    uxElements.add(awsRegion);

    StringConfigurationElement awsNamespace = new StringConfigurationElement("AWS Namespace",
        "cloudwatch_aws_namespace",
        "The namespace you would like the metrics to be sent to in AWS CloudWatch.",
        configuration.getValue("cloudwatch_aws_namespace", "examplevendor/test"));
    uxElements.add(awsNamespace);

    // The description is HTML shown with the field. The default dimension string uses the
    // {instancename} and {hostname} placeholders that the description explains.
    StringConfigurationElement metricPrefix = new StringConfigurationElement("AWS Dimensions",
        "cloudwatch_aws_dimensions",
        "Dimensions are used to group series together and you can enter up to "
            + "eight custom dimensions. The dimensions that you enter must be "
            + "in a key=value pair and are delimited by a comma (,) character."
            + "<br><br>"
            + "An example of a single custom dimension can be seen below."
            + "<br>"
            + "<style='font-color: red'>applicationName=FusionReactor</style>"
            + "<br><br>"
            + "An example of multiple custom dimensions can be seen below."
            + "<br>"
            + "applicationName=FusionReactor,instanceName=server1"
            + "<br><br>"
            + "You can also make use of the placeholders that FusionReactor offer, and these"
            + " values will be substituted when you decide to send the series to AWS CloudWatch."
            + " The following placeholders can be used.<br><br>"
            + "{hostname} - The hostname of the machine<br>"
            + "{instancename} - The name of the FusionReactor instance."
            + "<br><br>"
            + "An example usage of these placeholders can be seen below."
            + "<br>"
            + "instanceName={instancename},hostName={hostname},"
            + "applicationName=FusionReactor",
        configuration.getValue("cloudwatch_aws_dimensions",
            "instancename={instancename},hostname={hostname}"));

    uxElements.add(metricPrefix);

    // When getValue(key) returns null the flag is false. Otherwise parseBoolean is true only for
    // the text "true" in any letter case, so a stored "yes" or "1" shows as Disabled.
    boolean staleEnabled = Boolean
        .parseBoolean(configuration.getValue("cloudwatch_stale_data") == null ? "false"
            : configuration.getValue("cloudwatch_stale_data", "false"));
    BooleanConfigurationElement sendStaleField = new BooleanConfigurationElement("Send Stale Data",
        "cloudwatch_stale_data",
        "This setting controls whether or not data is sent to AWS when "
            + "it is deemed stale. Data becomes stale when the timestamp for the previous point "
            + "is the same as the current datapoint. This can happen with MBeans when a bean "
            + "suddenly becomes unavailable, but has been previously tracked in FusionReactor.",
        staleEnabled, "Enabled", "Disabled");
    uxElements.add(sendStaleField);

    // Same null guard and parse as the stale-data flag above.
    boolean enabled = Boolean.parseBoolean(configuration.getValue("cloudwatch_enabled") == null
        ? "false"
        : configuration.getValue("cloudwatch_enabled", "false"));
    BooleanConfigurationElement enabledField = new BooleanConfigurationElement(
        "AWS CloudWatch Active", "cloudwatch_enabled",
        "This will enable/disable the sending of series to AWS CloudWatch. "
            + "If this setting is disabled, no metrics will be sent to AWS CloudWatch.",
        enabled, "Enabled", "Disabled");
    uxElements.add(enabledField);

    return uxElements;
  }

  @Override
  public List configure(Map configuredElements) {
    List<UxPluginConfigurationResponse> responses = new ArrayList<UxPluginConfigurationResponse>();
    // A missing or empty credential, region or namespace value is stored as the empty string,
    // replacing any earlier value.
    configuration.updateValue("cloudwatch_aws_access_key",
        getValue("cloudwatch_aws_access_key", "", configuredElements));
    configuration.updateValue("cloudwatch_aws_secret_key",
        getValue("cloudwatch_aws_secret_key", "", configuredElements));
    configuration.updateValue("cloudwatch_aws_region",
        getValue("cloudwatch_aws_region", "", configuredElements));
    configuration.updateValue("cloudwatch_aws_namespace",
        getValue("cloudwatch_aws_namespace", "", configuredElements));
    String dimensions = getValue("cloudwatch_aws_dimensions", "", configuredElements);

    // An empty dimension string skips validation and is then stored as empty.
    if (!dimensions.isEmpty()) {
      ResponsePage dimensionValidation = cloudWatchService.validDimensions(dimensions);
      if (!dimensionValidation.isSuccess()) {
        responses.add(new UxPluginConfigurationResponse("cloudwatch_aws_dimensions",
            dimensionValidation.getMessage()));
        // Returning here leaves dimensions, stale data and enabled unchanged and does not call
        // save(). The four values already passed to updateValue remain in the configuration
        // object.
        return responses;
      }
    }
    configuration.updateValue("cloudwatch_aws_dimensions", getValue("cloudwatch_aws_dimensions", "",
        configuredElements));
    // Missing flag values become "false", so a submission without these keys turns both flags off.
    configuration.updateValue("cloudwatch_stale_data",
        getValue("cloudwatch_stale_data", "false", configuredElements));
    configuration.updateValue("cloudwatch_enabled",
        getValue("cloudwatch_enabled", "false", configuredElements));
    // A failed save is only logged, and the returned list stays empty.
    try {
      configuration.save();
    } catch (IOException e) {
      logger.log(Level.SEVERE, String
          .format("Could not save configuration: %s (Caused by: %s)", e.getMessage(), e.getCause()),
          e);
    }
    return responses;
  }

  // Reads one submitted value as text; a missing key or an empty String.valueOf result gives
  // defaultValue. Example: a map holding cloudwatch_enabled=Boolean.TRUE gives "true", while a map
  // without that key gives the default "false".
  protected String getValue(String target, String defaultValue, Map configuredElements) {
    Object obj = configuredElements.get(target);
    if (obj == null) {
      return defaultValue;
    } else {
      String objVal = String.valueOf(obj);
      return objVal.isEmpty() ? defaultValue : objVal;
    }
  }

  @Override
  public IPlugin getPlugin() {
    return this;
  }

  @Override
  public List<TOCElement> getTocContributions() {
    List<TOCElement> pages = new ArrayList<TOCElement>();
    TOCItem beanGraph = new TOCItem("AWS CloudWatch Metrics", "cloudwatch", false,
        Link.reactorTocCommand("cloudwatch", "metrics"), false);
    beanGraph.setPositionName("Custom Series");
    beanGraph.setPositionOrdinal(1);
    beanGraph.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
    pages.add(beanGraph);
    return pages;
  }

  protected void bindConfiguration(ICloudWatchConfiguration configuration) {
    this.configuration = configuration;
  }

  // Each unbind clears its field only when the departing instance is the one held. A replacement
  // bound before the old service leaves is therefore not wiped out.
  protected void unbindConfiguration(ICloudWatchConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindLogger(ICloudWatchLogger logger) {
    this.logger = logger;
  }

  protected void unbindLogger(ICloudWatchLogger logger) {
    if (this.logger == logger) {
      this.logger = null;
    }
  }

  protected void bindCloudWatchService(ICloudWatchServiceInternal cloudWatchService) {
    this.cloudWatchService = cloudWatchService;
  }

  protected void unbindCloudWatchService(ICloudWatchServiceInternal internal) {
    if (this.cloudWatchService == internal) {
      this.cloudWatchService = null;
    }
  }
}
