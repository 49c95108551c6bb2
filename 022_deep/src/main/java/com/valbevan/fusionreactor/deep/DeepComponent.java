/*
 * Starts the embedded Deep agent inside the running JVM once per process, then turns it on or off
 * to follow the FusionReactor license. `activate` checks the Java version and the endpoint worked
 * out in the static block, then calls `loadDeepAndRegister`. That method runs `loadDeep` and
 * registers an `FRDeepPlugin` built by reflection. `loadDeep` unpacks the agent jar and a settings
 * file, adds the jar to the system class loader, and calls the agent's entry method with an
 * argument map. `licenseChanged` and `deactivate` later switch the agent on or off. The JVM-wide
 * `fr.deep.loaded` property records that loading is done, so it survives component restarts.
 */
package com.valbevan.fusionreactor.deep;

import com.valbevan.deep.agent.api.IDeep;
import com.valbevan.deep.agent.api.spi.IDeepPlugin;
import com.valbevan.deep.api.DeepAPI;
import com.valbevan.deep.api.DeepAPILoader;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.toolkit.JavaUtils;
import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.log.LogService;

@Component(immediate = true, configurationPolicy = ConfigurationPolicy.IGNORE, service = IFrameworkLicenseCallback.class)
public class DeepComponent implements IFrameworkLicenseCallback {

  /**
   * Holds "host:port" for the agent's `service.url` argument, or null when the endpoint cannot be
   * parsed, which makes `activate` log an error and stop.
   */
  private static String SERVICE_URL;

  static {
    // The endpoint comes from `fr.deep.endpoint`, then `fr.cloud.endpoint`, then a built-in
    // default.
    String property = System.getProperty("fr.deep.endpoint", System.getProperty("fr.cloud.endpoint", "https://api.monitor.example"));
    try {
      URI uri = new URI(property);
      // The scheme and path are dropped. A URI with no explicit port gives `getPort()` of -1, so
      // 443 is used, even for an http URI.
      SERVICE_URL = String.format("%s:%s", uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort());
    } catch ( URISyntaxException e ) {
      e.printStackTrace();
      SERVICE_URL = null;
    }
  }

  /**
   * A system property rather than a field is used because it is shared by the whole JVM, so a
   * second activation or class loader sees that the agent is already started.
   */
  private static final String DEEP_LOADED_PROPERTY = "fr.deep.loaded";

  private IConfiguration configuration;
  private ILicenseAccess licenseAccess;
  private IODLicenseService licenseService;
  private volatile LogService logger;

  public IInstrumentationProvider instrumentationProvider;

  /**
   * On Java older than 8 or a bad endpoint, `activate` logs and returns without throwing, leaving
   * Deep unloaded.
   */
  @Activate
  protected void activate() throws Throwable {
    if ( !JavaUtils.isAtLeastJava8() ) {
      error("Cannot start Deep; Deep requires Java 1.8+.");
      return;
    }
    if ( SERVICE_URL == null ) {
      error("Cannot start deep service.url is misconfigured.");
      return;
    }

    // This is a quick check without the lock. `loadDeepAndRegister` checks again under the lock,
    // so two activations cannot both start the agent.
    if ( System.getProperty(DEEP_LOADED_PROPERTY) == null ) {
      loadDeepAndRegister();
    }
    // This runs even when Deep was loaded earlier, so a component reactivated after `deactivate`
    // is re-enabled if the license is both valid and cloud.
    if ( licenseService.isLicensed() && licenseService.isCloudLicensed() ) {
      DeepAPI.api().setEnabled(true);
    }
  }

  private void loadDeepAndRegister() throws Exception {
    synchronized ( DeepComponent.class ) {
      if ( System.getProperty(DEEP_LOADED_PROPERTY) != null ) {
        log("Deep already loaded.", LogService.LOG_INFO);
        return;
      }
      loadDeep();
      IDeep api = (IDeep) DeepAPILoader.api();
      api.registerPlugin((IDeepPlugin) createPlugin());
      // The property is set only after loading and plugin registration succeed. If either throws,
      // the property stays unset and the next activation tries again.
      System.setProperty(DEEP_LOADED_PROPERTY, "true");
    }
  }

  @Deactivate
  protected void deactivate() {
    // Deactivation only disables the agent; its jar and classes stay loaded in the JVM.
    DeepAPI.api().setEnabled(false);
  }

  private void loadDeep() throws Exception {
    Instrumentation instrumentation = instrumentationProvider.getInstrumentation();

    // With no `instance_location` the parent is null, and `new File(null, name)` resolves against
    // the working directory.
    String frRootPath = configuration.getStringValueOrDefault("instance_location", null);

    // The file name carries `DeepVersion.VERSION`, so a new embedded version is written beside
    // older jars instead of reusing them.
    File deepJar = new File(frRootPath, "agent-" + DeepVersion.VERSION + ".jar");
    if ( !deepJar.exists() ) {
      // Existing files are never overwritten, so a settings file edited on disk is kept across
      // restarts.
      FileOutputStream fileOutputStream = new FileOutputStream(deepJar);
      InputStream deepJarStream = getClass().getResourceAsStream("/agent-" + DeepVersion.VERSION + ".jar");
      StreamUtils.copy(deepJarStream, fileOutputStream);
    }
    // The jar is added to the system class loader on every start, whether just written or left
    // by an earlier run.
    instrumentation.appendToSystemClassLoaderSearch(new JarFile(deepJar));

    File deepSettings = new File(frRootPath, "deep_settings.properties");

    if ( !deepSettings.exists() ) {
      FileOutputStream fileOutputStream = new FileOutputStream(deepSettings);
      InputStream resourceAsStream = getClass().getResourceAsStream("/deep_settings.properties");
      StreamUtils.copy(resourceAsStream, fileOutputStream);
    }

    // The entry method is found through a separate class loader over the same jar file.
    Method agentmain = getAgentmain(deepJar);

    HashMap<String, String> args = new HashMap<>();
    String loggingLevel = loadConfig("logging.level");
    if ( loggingLevel != null ) {
      args.put("logging.level", loggingLevel);
    }
    args.put("deep.start_method", "fr");
    // The `fr.deep.path` system property, when set, replaces the extracted jar's path as
    // `deep.path`.
    String deepPath = System.getProperty("fr.deep.path", null);
    if ( deepPath != null ) {
      args.put("deep.path", deepPath);
    } else {
      args.put("deep.path", deepJar.getAbsolutePath());
    }
    args.put("deep.settings", deepSettings.getAbsolutePath());
    args.put("service.url", SERVICE_URL);
    String isSecure = loadConfig("service.secure");
    // `Boolean.parseBoolean` is true only for "true" in any case. Any other value, such as "yes",
    // therefore adds `service.secure=false`, while an absent value leaves the agent default.
    if ( isSecure != null && !Boolean.parseBoolean(isSecure) ) {
      args.put("service.secure", "false");
    }

    // The agent always starts disabled; `activate` and `licenseChanged` decide whether to enable
    // it.
    args.put("enabled", "false");

    args.put("service.auth.provider", FRDeepPlugin.class.getName());

    // The entry method is static, so the receiver is null.
    agentmain.invoke(null, args, instrumentation);
    // This blocks until the agent publishes its API, so the `DeepAPILoader.api()` call in
    // `loadDeepAndRegister` finds it.
    DeepAPILoader.awaitAPI();
  }

  /**
   * The loader's parent is this bundle's class loader, so classes not in the jar are looked up
   * there.
   */
  private Method getAgentmain(File deepJar) throws MalformedURLException, ClassNotFoundException, NoSuchMethodException {
    URLClassLoader urlClassLoader = new URLClassLoader(
        new URL[]{new URL("jar:file:" + deepJar.getAbsolutePath() + "!/")},
        getClass().getClassLoader()
    );

    Class<?> agentClass = urlClassLoader.loadClass("com.valbevan.deep.agent.Agent");
    return agentClass.getMethod("startNv", Map.class, Instrumentation.class);
  }

  private void error(String message) {
    log(message, LogService.LOG_ERROR);
  }

  /**
   * The logger is a dynamic optional reference that may be unbound at any moment, hence the
   * volatile field and the fallback to standard output.
   */
  private void log(String message, int level) {
    if ( logger == null ) {
      // no logger available - cant log..
      System.out.println(message);
    } else {
      logger.log(level, message);
    }
  }

  /**
   * The constructor signature must match `FRDeepPlugin(IConfiguration, ILicenseAccess, String)`.
   * The third argument is the FusionReactor version string.
   */
  private Object createPlugin() throws Exception {
    Class<?> pluginClass = Class.forName("com.valbevan.fusionreactor.deep.FRDeepPlugin");
    Constructor<?> constructor = pluginClass.getConstructor(IConfiguration.class, ILicenseAccess.class, String.class);

    FRAPI instance = FRAPI.getInstance();
    IVersion frVersion = instance.getFRVersion();
    return constructor.newInstance(configuration, licenseAccess, frVersion.getVersion());
  }

  /**
   * Keys are prefixed with "deep."; for example `loadConfig("logging.level")` reads
   * `deep.logging.level`, giving null when unset.
   */
  private String loadConfig(String key) {
    return configuration.getStringValueOrDefault("deep." + key, null);
  }

  /**
   * Static mandatory references: activation waits until configuration, license access, license
   * service and instrumentation provider are all bound.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  public void setConfiguration(final IConfiguration configuration) {
    this.configuration = configuration;
  }

  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  public void setLicenseAccess(final ILicenseAccess licenseAccess) {
    this.licenseAccess = licenseAccess;
  }

  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  public void setLicenseService(final IODLicenseService licenseService) {
    this.licenseService = licenseService;
  }

  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  public void setInstrumentationProvider(final IInstrumentationProvider instrumentationProvider) {
    this.instrumentationProvider = instrumentationProvider;
  }

  /**
   * `unsetLogger` clears this reference whatever service is passed, sending later messages to
   * standard output.
   */
  @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
  public void setLogger(final LogService logService) {
    this.logger = logService;
  }

  public void unsetLogger(final LogService logService) {
    this.logger = null;
  }

  @Override
  public void licenseChanged(final License oldState, final License newState) {
    IDeep api = (IDeep) DeepAPILoader.api();
    // The agent is enabled only for an ACTIVE cloud license; every other state or a non-cloud
    // license disables it.
    api.setEnabled(newState.getState() == LicenseState.ACTIVE && newState.isCloud());
  }
}
