package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.IFRProxyConfiguration;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.log.LogService;

/**
 * Declarative SCR component: created as soon as both mandatory references bind, and ignores any
 * ConfigurationAdmin configuration for its own PID, reading settings only through IConfiguration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class FRProxyConfiguration implements IFRProxyConfiguration {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) LogService log;

    protected void activate(ComponentContext context) {
        initializeRunningConfig();
    }

    public String get(final String configurationName) {
        // A non-empty JVM system property of the same name overrides the stored configuration; an
        // empty one is treated as unset and falls through.
        if (System.getProperties().containsKey(configurationName) && !System.getProperty(configurationName).isEmpty()) {
            return System.getProperty(configurationName);
        }
        return configuration.getStringValue(configurationName);
    }

    public String getEncoded(final String configurationName) {
        // Same system-property override as get, so a password given on the command line is
        // returned as-is without going through getEncodedValue.
        if (System.getProperties().containsKey(configurationName) && !System.getProperty(configurationName).isEmpty()) {
            return System.getProperty(configurationName);
        }
        return configuration.getEncodedValue(configurationName);
    }

    @Override
    public String getHost() {
        return get("fr.http.proxyHost");
    }

    @Override
    public int getPort() {
        String portString = get("fr.http.proxyPort");
        if (portString != null && !portString.isEmpty()) {
            // A non-numeric port throws NumberFormatException to the caller; only null or empty
            // falls back to 1080.
            return Integer.parseInt(portString);
        }
        return 1080;
    }

    @Override
    public String getUsername() {
        return get("fr.http.proxyUser");
    }

    @Override
    public String getPassword() {
        // IllegalArgumentException from getEncodedValue is turned into a logged warning and a null
        // password instead of propagating.
        try {
            return getEncoded("fr.http.proxyPassword");
        } catch (IllegalArgumentException iae) {
            String warning = "Warning:  Could not obtain an encoded password from configuration.  You should delete, save, set and re-save the Proxy password again in FusionReactor > Settings.";
            System.out.println(warning);
            log.log(LogService.LOG_WARNING, warning);
        }
        return null;
    }

    @Override
    public String getAuthType() {
        return get("fr.http.proxyAuthType");
    }

    @Override
    public String getWorkstation() {
        return get("fr.http.proxyWorkstation");
    }

    @Override
    public String getDomain() {
        return get("fr.http.proxyDomain");
    }

    @Override
    public boolean isEnabled() {
        // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
        // a missing setting means disabled.
        return Boolean.parseBoolean(get("fr.http.proxy.enabled"));
    }

    @Override
    public String dump() {
        String dump;
        // Only the enabled branch calls getPassword, so a disabled proxy never logs the
        // password-decoding warning from dump.
        if (isEnabled()) {
            dump = "\nFRProxyConfiguration Settings\n\n" +
                            "Enabled:         " + isEnabled() + "\n" +
                            "Host:            " + getHost() + "\n" +
                            "Port:            " + getPort() + "\n" +
                            "Username:        " + getUsername() + "\n" +
                            "Password:        " + (getPassword() != null ? "********" : null) + "\n" +
                            "AuthType:        " + getAuthType() + "\n" +
                            "Workstation:     " + getWorkstation() + "\n" +
                            "Domain:          " + getDomain();
        } else {
            dump = "\nFRProxyConfiguration Settings\n\n" +
                            "Enabled:         " + isEnabled();
        }
        return dump;
    }

    /**
     * A record of the running config for the agent
     */
    private Map<String, String> runningConfig = new LinkedHashMap<String, String>();

    /**
     * Populate the initial set of proxy settings.  Should be called when the component is activated (via
     * SCR configuration) and again any time #shouldRestart is called
     */
    private void initializeRunningConfig() {
        Properties props = configuration.getAsProperties();
        for (String key : props.stringPropertyNames()) {
            // The prefix match is case-insensitive, but keys are stored with their original case,
            // so later lookups by exact name only match keys spelled that way.
            if (key.toLowerCase(Locale.ENGLISH).startsWith("fr.http.proxy")) {
                String value = props.getProperty(key);
                runningConfig.put(key, value);
                log.log(LogService.LOG_DEBUG, "Signal Proxy: Initialize: " + key + " => " + value);
            }
        }
    }

    /**
     * Determines whether the incoming configuration change should result in a restart of the service
     * @param event describing configuration change
     * @return true if fr.http.proxy.enabled changed, or if the proxy is running and one of the incoming
     *    fr.http.proxy settings differs from the running config, otherwise false
     */
    @Override
    public boolean shouldRestart(final Event event) {
        boolean restart = false;

        // first build an incoming configuration map of the fr.http.proxy settings in this change
        Map<String, String> incomingConfig = new LinkedHashMap<String, String>();
        // Event property values are cast to String; a non-String value throws ClassCastException
        // and a null value throws NullPointerException on the equals check below.
        for (String key : event.getPropertyNames()) {
            String value = (String) event.getProperty(key);
            // Entries marked "__DELETE__" are dropped, so deleting a proxy setting alone never
            // triggers a restart here.
            if (!value.equals("__DELETE__") && key.toLowerCase(Locale.ENGLISH).startsWith("fr.http.proxy")) {
                incomingConfig.put(key, value);
            }
        }
        // then if the map isn't empty, at least one property in the event was fr.http.proxy related
        if (!incomingConfig.isEmpty()) {
            // check if fr.http.proxy.enabled is in the incoming map and has changed from the original
            if (incomingConfig.containsKey("fr.http.proxy.enabled")
                    && !incomingConfig.get("fr.http.proxy.enabled").equals(runningConfig.get("fr.http.proxy.enabled"))) {
                // A restart is needed whenever the enabled flag changes, whether the proxy is
                // being switched on or off.
                restart = true;
                log.log(LogService.LOG_DEBUG, "Signal Proxy: Restart true (proxy enablement change)");
            } else {
                // then there is no change in fr.http.proxy.enabled, so rely on what is in the current config
                restart = false;
                // Reaching here means the enabled flag is absent from the event or equal to the
                // running value, so the running value decides whether other changes matter.
                if (Boolean.parseBoolean(runningConfig.get("fr.http.proxy.enabled"))) {
                    // then since there was no change in fr.http.proxy.enabled, but we were running, then
                    // see if any other attributes have changed that change the proxy setup
                    for (Map.Entry<String, String> entry : incomingConfig.entrySet()) {
                        // A key present in the event but not yet in runningConfig makes get return
                        // null, which counts as a change; the same holds for the
                        // enabled check above.
                        if (!entry.getValue().equals(runningConfig.get(entry.getKey()))) {
                            // then a change has been detected in one of the fr.http.proxy attributes.  Yes, it's restart time.
                            restart = true;
                            log.log(LogService.LOG_DEBUG, "Signal Proxy: Restart true (changed attribute: " + entry.getKey() + ", was " + runningConfig.get(entry.getKey()) + ", now " + entry.getValue());
                            // One differing attribute is enough to decide; the rest are not
                            // compared.
                            break;
                        }
                    }

                } else {
                    // then the proxy is not running now and stays disabled, so no restart necessary
                    restart = false;
                    log.log(LogService.LOG_DEBUG, "Signal Proxy: Restart false (proxy remains disabled)");
                }
            }
        }
        // ...and finally refresh the runningConfig so it can be compared against future change requests
        initializeRunningConfig();

        log.log(LogService.LOG_DEBUG, "Signal Proxy: Restart decision: " + restart);

        // return whether a restart should be performed or not
        return restart;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only if the service being unbound is the one held, so an unbind
        // arriving after a rebind does not wipe the replacement.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLog(LogService log) {
        this.log = log;
    }

    protected void unbindLog(LogService log) {
        if (this.log == log) {
            this.log = null;
        }
    }

}
