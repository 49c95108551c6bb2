/*
 * Keeps the thread snapshot settings in fields and persists them as one ConfigurationAdmin record
 * under PID. activate picks a default directory from instance_location, then either writes the
 * field defaults into an empty record or loads stored values over them, and creates the directory.
 * Each setter acts only on a real change: it updates the field, rewrites all keys through save,
 * and for directory, per-minute, per-transaction and enabled settings sends a matching event
 * through EventAdmin.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.log.ILog;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * immediate activates the component as soon as its four mandatory references are bound; policy
 * IGNORE keeps Declarative Services from passing it configuration, so activate reads its own PID
 * through ConfigurationAdmin.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ThreadSnapshotConfig implements IThreadSnapshotConfig {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IConfiguration reactorConfig;
  /**
   * OSGI ConfigurationAdmin service.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ConfigurationAdmin configurationAdmin;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private EventAdmin eventAdmin;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ILog log;

  /**
   * Identity of the ConfigurationAdmin record holding these settings; the constants below are its
   * property keys.
   */
  public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/EventSnapshotConfig";

  /**
   * OSGI ComponentContext.
   */
  protected ComponentContext context;
  /**
   * OSGI Configuration.
   */
  protected Configuration config;

  public static final String THREAD_SNAPSHOT_DIR = "event.snapshot.dir";
  public static final String THREAD_SNAPSHOT_MAX_PER_MIN = "event.snapshot.max.per.minute";
  public static final String THREAD_SNAPSHOT_MAX_PER_TXN
      = "event.snapshot.max.per.transaction";
  public static final String THREAD_SNAPSHOT_ENABLED = "event.snapshot.enabled";
  public static final String THREAD_SNAPSHOT_LOGGING_LEVEL
      = "event.snapshot.logging.level";
  public static final String THREAD_SNAPSHOT_PURGE_QTY
      = "event.snapshot.purge.quantity";
  public static final String THREAD_SNAPSHOT_PURGE_SIZE
      = "event.snapshot.purge.size";

  private File dir;
  private int maxPerMinute = 10;
  private int maxPerTxn = 2;
  private boolean enabled = true;
  private String loggingLevel = "ERROR";
  private int purgeLimitQty = 1000;
  private int purgeLimitSize = PURGE_SIZE_UNBOUNDED;

  public File getDir() {
    return this.dir;
  }

  /**
   * Only a real change is persisted and announced; File.equals compares pathnames, so a
   * differently written path to the same directory still counts as a change.
   */
  public void setDir(final File dir) {
    // check for a change and only process if we have one
    if (!dir.equals(this.dir)) {
      // Assigned before save because save and the event both read the field.
      this.dir = dir;
      save();
      fireDirectoryChangeEvent();
    }
  }

  public int getMaxPerMinute() {
    return this.maxPerMinute;
  }

  public int getMaxPerTxn() {
    return this.maxPerTxn;
  }

  /**
   * Same change, save, event sequence as setDir; setting the current value again does nothing.
   */
  public void setMaxPerMinute(final int maxPerMinute) {
    if (this.maxPerMinute != maxPerMinute) {
      this.maxPerMinute = maxPerMinute;
      save();
      fireMaxPerMinuteEvent();
    }
  }

  public void setMaxPerTxn(final int maxPerTxn) {
    if (this.maxPerTxn != maxPerTxn) {
      this.maxPerTxn = maxPerTxn;
      save();
      fireMaxPerTransactionEvent();
    }
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public void setEnabled(final boolean enabled) {
    if (enabled != this.enabled) {
      this.enabled = enabled;
      save();
      fireEnabledEvent();
    }
  }

  @Activate
  protected void activate(final ComponentContext componentContext)
      throws IOException {
    context = componentContext;
    // getConfiguration creates the record if none exists for PID; a new record has null
    // properties, which steers initConfiguration to setupDefaults.
    config = configurationAdmin.getConfiguration(PID, null);

    final String frRootPath = reactorConfig
        .getStringValueOrDefault("instance_location", null);
    // Keeps a directory set earlier; otherwise uses event_snapshots under instance_location, and
    // if that is null File(null, child) yields the relative path event_snapshots.
    if (this.getDir() != null) {
      dir = this.getDir();
    } else {
      dir = new File(frRootPath, "event_snapshots");

    }

    // Must follow the directory choice because setupDefaults stores dir.getAbsolutePath(); a
    // loaded record may then replace dir, and the existence check below uses the final value.
    initConfiguration();

    // create the snapshot directory if it does not exist yet
    if (!dir.exists()) {
      dir.mkdirs();
    }

  }

  @SuppressWarnings("unchecked")
  protected void initConfiguration() throws IOException {
    final Dictionary configuration = this.config.getProperties();
    // Null or empty properties mean first start, so the field defaults are written out; otherwise
    // stored values overwrite the fields.
    if (configuration == null || configuration.isEmpty()) {
      setupDefaults();
    } else {
      load();
    }
  }

  protected void setupDefaults() throws IOException {
    // Values come from the field initialisers: 10 per minute, 2 per transaction, enabled, ERROR,
    // 1000 snapshots and size -1.
    final Dictionary configuration = new Properties();

    configuration.put(THREAD_SNAPSHOT_DIR, dir.getAbsolutePath());
    configuration.put(THREAD_SNAPSHOT_MAX_PER_MIN, maxPerMinute);
    configuration.put(THREAD_SNAPSHOT_MAX_PER_TXN, maxPerTxn);
    configuration.put(THREAD_SNAPSHOT_ENABLED, enabled);
    configuration.put(THREAD_SNAPSHOT_LOGGING_LEVEL, loggingLevel);
    configuration.put(THREAD_SNAPSHOT_PURGE_QTY, purgeLimitQty);
    configuration.put(THREAD_SNAPSHOT_PURGE_SIZE, purgeLimitSize);

    this.config.update(configuration);
  }

  @SuppressWarnings("unchecked")
  private synchronized void load() {
    final Dictionary configuration = this.config.getProperties();
    // Fields are assigned in order inside one try, so a bad entry stops the rest: if the
    // per-transaction value is stored as a String, dir and maxPerMinute update but the later
    // fields keep previous values. A missing logging level loads as null rather than failing.
    try {
      this.dir = new File((String) configuration.get(THREAD_SNAPSHOT_DIR));
      this.maxPerMinute = (Integer) configuration
          .get(THREAD_SNAPSHOT_MAX_PER_MIN);
      this.maxPerTxn = (Integer) configuration
          .get(THREAD_SNAPSHOT_MAX_PER_TXN);
      this.enabled = (Boolean) configuration.get(THREAD_SNAPSHOT_ENABLED);
      this.purgeLimitQty = (Integer) configuration
          .get(THREAD_SNAPSHOT_PURGE_QTY);
      this.purgeLimitSize = (Integer) configuration
          .get(THREAD_SNAPSHOT_PURGE_SIZE);
      this.loggingLevel = (String) configuration
          .get(THREAD_SNAPSHOT_LOGGING_LEVEL);

    } catch (final Throwable t) {
      Log.logError("Cannot load Event Snapshot setting", t);
    }
  }

  @SuppressWarnings("unchecked")
  protected synchronized void save() {
    // Starts from the stored properties and overwrites all seven keys from the fields, so other
    // keys in the record are kept.
    final Dictionary configuration = this.config.getProperties();

    configuration.put(THREAD_SNAPSHOT_DIR, this.dir.getAbsolutePath());
    configuration.put(THREAD_SNAPSHOT_MAX_PER_MIN, this.maxPerMinute);
    configuration.put(THREAD_SNAPSHOT_MAX_PER_TXN, this.maxPerTxn);
    configuration.put(THREAD_SNAPSHOT_ENABLED, this.enabled);
    configuration.put(THREAD_SNAPSHOT_LOGGING_LEVEL, this.loggingLevel);
    configuration.put(THREAD_SNAPSHOT_PURGE_QTY, this.purgeLimitQty);
    configuration.put(THREAD_SNAPSHOT_PURGE_SIZE, this.purgeLimitSize);

    // On IOException the error is only logged; the field keeps its new value and the calling
    // setter still sends its event.
    try {
      config.update(configuration);
    } catch (final IOException ioe) {
      Log.logError("Failed to save Event Snapshot config", ioe);
    }
  }

  /**
   * EventAdmin.sendEvent delivers synchronously, so the setter returns only after every handler
   * for the topic has run.
   */
  private void fireMaxPerMinuteEvent() {
    final Event event = MaxPerMinuteConfigEvent
        .newMaxPerMinuteConfigEvent(this.maxPerMinute);
    this.eventAdmin.sendEvent(event);
  }

  private void fireMaxPerTransactionEvent() {
    final Event event = MaxPerTransactionConfigEvent
        .newMaxPerTransactionConfigEvent(this.maxPerTxn);
    this.eventAdmin.sendEvent(event);
  }

  private void fireEnabledEvent() {
    final Event event = EnabledConfigEvent.newEnableConfigEvent(this.enabled);
    this.eventAdmin.sendEvent(event);
  }

  private void fireDirectoryChangeEvent() {
    final Event event = DirConfigChangeEvent.newDirConfigEvent(this.dir);
    this.eventAdmin.sendEvent(event);
  }

  @Override
  public String getLoggingLevelPerTxn() {
    // Null is possible after load when the stored record lacks the logging-level key, since
    // casting null to String succeeds.
    if (loggingLevel == null) {
      return "ERROR";
    } else {
      return loggingLevel;
    }
  }

  @Override
  public void setLoggingLevelPerTxn(final String threadSnapshotLoggingLevel) {
    if (!loggingLevel.equals(threadSnapshotLoggingLevel)) {
      this.loggingLevel = threadSnapshotLoggingLevel;
      save();
    }
  }

  @Override
  public int getSnapshotLimitQuantity() {
    return this.purgeLimitQty;
  }

  @Override
  public void setSnapshotLimitQuantity(final int snapshotLimitQuantity) {
    // Purge limits and the logging level are saved without any event, so consumers see them only
    // through the getters.
    if (this.purgeLimitQty != snapshotLimitQuantity) {
      this.purgeLimitQty = snapshotLimitQuantity;
      save();
    }
  }

  @Override
  public int getSnapshotLimitSize() {
    return this.purgeLimitSize;
  }

  @Override
  public void setSnapshotLimitSize(final int snapshotLimitSize) {
    if (this.purgeLimitSize != snapshotLimitSize) {
      this.purgeLimitSize = snapshotLimitSize;
      save();
    }
  }

  protected void bindReactorConfig(final IConfiguration configuration) {
    this.reactorConfig = configuration;
  }

  /**
   * Clears the field only when the departing service is the bound one, so an unbind arriving after
   * a replacement was bound leaves the replacement; the other unbind methods follow the same rule.
   */
  protected void unbindReactorConfig(final IConfiguration configuration) {
    if (reactorConfig == configuration) {
      reactorConfig = null;
    }
  }

  protected void bindConfigurationAdmin(
      final ConfigurationAdmin configurationAdmin) {
    this.configurationAdmin = configurationAdmin;
  }

  protected void unbindConfigurationAdmin(
      final ConfigurationAdmin configurationAdmin) {
    if (this.configurationAdmin == configurationAdmin) {
      this.configurationAdmin = null;
    }
  }

  protected void bindEventAdmin(final EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  protected void unbindEventAdmin(final EventAdmin eventAdmin) {
    if (this.eventAdmin == eventAdmin) {
      this.eventAdmin = null;
    }
  }

  protected void bindLog(final ILog log) {
    this.log = log;
  }

  protected void unbindLog(final ILog log) {
    if (this.log == log) {
      this.log = null;
    }
  }
}
