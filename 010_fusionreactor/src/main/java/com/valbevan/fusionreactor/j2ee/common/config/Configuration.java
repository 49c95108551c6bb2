/*
 * Holds the process-wide BaseConfiguration and tries to replace the default one by requesting the
 * real one over OSGi events. setup subscribes the shared configuration object to the required
 * topic once FRAPI is initialized. It then sends a FusionReactorGetConfigurationEvent naming that
 * topic and polls until getConfiguration no longer reports the default. If its attempts run out, a
 * daemon thread repeats the request, every second by default. Callers read the result through
 * getConfiguration.
 */
package com.valbevan.fusionreactor.j2ee.common.config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The base configuration class for providing access to the system BaseConfiguration instance.
 */
public class Configuration {

  protected static BaseConfiguration configuration = new BaseConfiguration(true);

  /**
   * Set after the first subscription attempt; from then on registerListener returns true without
   * subscribing again.
   */
  private static boolean listernerRegistered = false;

  public static BaseConfiguration getConfiguration() {
    // Uses the nested configuration held by the static instance once it is set; until then the
    // default configuration is returned.
    if (configuration != null && configuration.getConfiguration() != null) {
      return configuration.getConfiguration();
    }

    return BaseConfiguration.getDefaultConfiguration();
  }

  public static boolean registerListener() {
    if (!listernerRegistered && FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {

      try {
        FRAPI.getInstance().subscribeOsgiEvent(BaseConfiguration.getRequiredTopic(), configuration);
      } catch (IllegalArgumentException iae) {
        // A failed subscription is ignored; the listener is still treated as registered.
      }

      listernerRegistered = true;
    }

    return listernerRegistered;
  }

  public static boolean sendGetConfigurationEvent() {
    return FRAPI.getInstance().sendOsgiEventAsync(new IEvent() {
      public String getTopic() {
        return "FusionReactorGetConfigurationEvent";
      }

      public Map getPayload() {
        Map props = new HashMap();
        props.put("requiredTopic", BaseConfiguration.getRequiredTopic());
        return props;
      }
    });
  }

  /**
   * Sets up the initial configuration by activating the listener and attempting to get the configuration.
   */
  public static void setup() throws InterruptedException {
    try {
      // Both waits come from system properties. The defaults allow 10 attempts 200 ms apart: i
      // counts 10 down to 1, about 2 seconds in total.
      int i = Integer.parseInt(System.getProperty("frfilterinitwaitattempts", "10"));
      while (getConfiguration().isDefaultConfiguration() && i-- > 0) {
        if (registerListener()) {
          sendGetConfigurationEvent();
          Thread.yield();
          if (!getConfiguration().isDefaultConfiguration()) {
            return;
          }
        }
        Thread.sleep(Long.parseLong(System.getProperty("frfilterinitwait", "200")));
      }
    } finally {
      // Also runs when sleep is interrupted or a property fails to parse, so the background thread
      // still starts in those cases.
      if (getConfiguration().isDefaultConfiguration()) {
        // Still on the default configuration: keep trying to register and request it in a background thread.
        Thread rfclThread = new Thread(null, new RegisterFilterConfigurartionListener(),
            "FusionReactorRegisterFilterThread");
        rfclThread.setDaemon(true);
        rfclThread.start();
      }
    }
  }

  private static class RegisterFilterConfigurartionListener implements Runnable {
    public void run() {
      boolean reportedError = false;
      while (getConfiguration().isDefaultConfiguration()) {
        if (registerListener()) {
          sendGetConfigurationEvent();
        }

        Thread.yield();

        try {
          // Only the first failed sleep is printed, so a bad frfilterinitthreadwait value does not
          // flood standard error on every pass.
          Thread.sleep(Long.parseLong(System.getProperty("frfilterinitthreadwait", "1000")));
        } catch (Exception e) {
          if (!reportedError) {
            reportedError = true;
            e.printStackTrace();
          }
        }
      }
    }
  }

}
