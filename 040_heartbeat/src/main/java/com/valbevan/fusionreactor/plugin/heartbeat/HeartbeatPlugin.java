/*
 * Writes timestamped status lines to the "heartbeat" log through FRAPI, at start-up, on every
 * scheduler tick and at shutdown. When the OSGi runtime activates the component, it receives the
 * injected scheduler and schedules poll at a fixed delay; deactivation cancels that task. The
 * plugin platform calls init and destroy, which write the start and shutdown lines. init must run
 * before destroy, because destroy logs through the platform that init stores. All three paths
 * share heartbeatLogEntry, which writes nothing until FRAPI exists and is initialized.
 */
package com.valbevan.fusionreactor.plugin.heartbeat;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IEssential;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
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

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IUxTocContributor.class, IPlugin.class, IPluginService.class, IUxTocContributor.class })
public class HeartbeatPlugin implements IPlugin, IEssential, IPluginService, IUxTocContributor {

  // Pattern letter Z appends the numeric zone offset, and times are rendered in the JVM default
  // time zone.
  public static SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IScheduler scheduler;
  private IScheduledTask task;
  private IPluginPlatform platform;

  @Activate
  protected void activate(ComponentContext componentContext) {
    // With a fixed delay, each 5000 ms wait starts after the previous run ends, and the first run
    // also waits 5000 ms.
    task = scheduler.scheduleWithFixedDelay(new Runnable() {
      public void run() {
        HeartbeatPlugin.this.poll();
      }
    }, IDefaults.INTERVAL, IDefaults.INTERVAL);

  }

  @Deactivate
  protected void deactivate(ComponentContext componentContext) {
    // task is still null if activate never ran.
    if (task != null) {
      task.cancel();
    }
  }

  public static int getLogFileVersion() {
    return IDefaults.logFileVersion;
  }

  public boolean isConfigurable() {
    return false;
  }

  public List getUxPluginConfigurationElements() {
    return null;
  }


  public List configure(Map configuredElements) {
    return null;
  }


  public void init(IPluginPlatform platform) {
    this.platform = platform;
    platform.log(Level.INFO, "Starting up.");
    // The start line carries the same flags as a periodic beat: beat 1, up 1, down 0.
    heartbeatLogEntry(1, 1, 0);
  }


  public void destroy() {
    platform.log(Level.INFO, "Shutting down.");
    // The shutdown line flips the flags to beat 0, up 0, down 1, so readers can tell a clean stop
    // from a stream that just ends.
    heartbeatLogEntry(0, 0, 1);

  }

  // Returns the same 5000 ms that activate passes to the scheduler.
  public long getPollIntervalMilliseconds() {
    return IDefaults.INTERVAL;
  }

  private void poll() {
    heartbeatLogEntry(1, 1, 0);
  }

  // Writes one line: time, log version, start time, beat, up, down, unclean-shutdown flag, ISO timestamp
  private void heartbeatLogEntry(int beat, int up, int down) {
    FRAPI frapi = FRAPI.getInstance();
    // When FRAPI is missing or not yet initialized, the beat is dropped without logging anything.
    if (frapi != null && frapi.isInitialized()) {
      long currentTimeMillis = System.currentTimeMillis();
      // A poll after an unclean previous shutdown writes "<millis> 1 <startedAt> 1 1 0 1 <iso
      // time>". The flag is a char, which string concatenation appends as the text 0 or 1.
      frapi.log("heartbeat", null, "" + currentTimeMillis + " " + HeartbeatPlugin.getLogFileVersion() + " " + frapi.getStartedAt() + " " + beat + " " + up + " " + down + " " + (frapi.wasShutdownCleanly() ? '0' : '1') + " " + ISO8601FORMAT.format(new Date(currentTimeMillis)));
    }
  }

  public short getScheduleStrategy() {
    return 1;
  }

  public IPlugin getPlugin() {
    return this;
  }

  public List<TOCElement> getTocContributions() {
    return Collections.emptyList();
  }

  protected void bindScheduler(final IScheduler scheduler) {
    this.scheduler = scheduler;
  }

  protected void unbindScheduler(final IScheduler scheduler) {
    // The scheduler is cleared only if the one being unbound is the current one, so unbinding an
    // already replaced scheduler keeps the newer binding.
    if (this.scheduler == scheduler) {
      this.scheduler = null;
    }
  }
}
