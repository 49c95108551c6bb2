package com.valbevan.fusionreactor.system.monitor.osgi.internal;

import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The System Monitor as a plug-in: it offers the monitor's settings (see {@link ISMConfig}) for
 * the plug-in configuration page and stores what is submitted there.
 */
public class SystemMonitorPlugin implements IPlugin {

    /**
     * The source of the notifications the System Monitor raises (device and disk usage warnings).
     */
    public static final INotificationSource NOTIFICATION_SOURCE = new INotificationSource() {
        public String getName() {
            return "System Monitor";
        }

        public String getID() {
            return "com.valbevan.fusionreactor.system.monitor";
        }
    };

    private final ISMConfig config;
    private IPluginPlatform platform;

    public SystemMonitorPlugin(ISMConfig config) {
        this.config = config;
    }

    public void init(IPluginPlatform platform) {
        this.platform = platform;
    }

    public boolean isConfigurable() {
        return true;
    }

    public List getUxPluginConfigurationElements() {
        List<UxPluginConfigurationElement> elements = new ArrayList<UxPluginConfigurationElement>();
        elements.add(new ConfigurationSectionHeaderElement("Devices", "Detection of disks that are added or removed."));
        elements.add(new BooleanConfigurationElement("Log Devices", "log_devices",
                "Write a line to the device log when disks are added or removed.", config.getBoolean("log_devices"), "Enabled", "Disabled"));
        elements.add(new BooleanConfigurationElement("Notify Devices", "noti_devices",
                "Raise a notification when disks are added or removed.", config.getBoolean("noti_devices"), "Enabled", "Disabled"));
        elements.add(new ConfigurationSectionHeaderElement("Disk Usage", "Notification when a disk is nearly full."));
        elements.add(new BooleanConfigurationElement("Disk Usage Notification", "hdd_notify",
                "Raise a notification when the usage of a disk stays above the threshold.", config.getBoolean("hdd_notify"), "Enabled", "Disabled"));
        elements.add(new StringConfigurationElement("Disk Usage Threshold (%)", "hdd_threshold",
                "The disk usage, in percent, above which a disk counts as nearly full.", config.get("hdd_threshold")));
        elements.add(new StringConfigurationElement("Disk Usage Time (minutes)", "hdd_time",
                "How long, in minutes, the usage must stay above the threshold before the notification is raised.", config.get("hdd_time")));
        elements.add(new ConfigurationSectionHeaderElement("Sampling", "What the System Monitor records."));
        elements.add(new BooleanConfigurationElement("Per Core CPU", "per_core_sampler",
                "Record the CPU usage of each core.", config.getBoolean("per_core_sampler"), "Enabled", "Disabled"));
        elements.add(new BooleanConfigurationElement("Console Fork", "fork_console",
                "Copy System.out and System.err to the console page.", config.getBoolean("fork_console"), "Enabled", "Disabled"));
        return elements;
    }

    /**
     * Stores the submitted settings. The threshold must be a whole number from 0 to 100 and the
     * time a whole number of at least 0; a value that is not is refused and the settings are not
     * stored.
     */
    public List configure(Map props) {
        List<UxPluginConfigurationResponse> responses = new ArrayList<UxPluginConfigurationResponse>();

        String threshold = value(props, "hdd_threshold");
        if (threshold != null && !isIntegerBetween(threshold, 0, 100)) {
            responses.add(new UxPluginConfigurationResponse("hdd_threshold", "The threshold must be a whole number from 0 to 100."));
        }
        String time = value(props, "hdd_time");
        if (time != null && !isIntegerBetween(time, 0, Integer.MAX_VALUE)) {
            responses.add(new UxPluginConfigurationResponse("hdd_time", "The time must be a whole number of minutes."));
        }
        if (!responses.isEmpty()) {
            return responses;
        }

        String[] booleans = {"log_devices", "noti_devices", "hdd_notify", "per_core_sampler", "fork_console"};
        for (String key : booleans) {
            String value = value(props, key);
            if (value != null) {
                config.put(key, String.valueOf(Boolean.parseBoolean(value)));
            }
        }
        if (threshold != null) {
            config.put("hdd_threshold", threshold.trim());
        }
        if (time != null) {
            config.put("hdd_time", time.trim());
        }

        try {
            config.save();
        } catch (Exception e) {
            if (platform != null) {
                platform.log(Level.SEVERE, "Unable to save the System Monitor settings", e);
            }
            responses.add(new UxPluginConfigurationResponse("hdd_notify", "Unable to save the settings: " + e.getMessage()));
        }
        return responses;
    }

    private static String value(Map props, String key) {
        Object value = props.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private static boolean isIntegerBetween(String text, int min, int max) {
        try {
            int value = Integer.parseInt(text.trim());
            return value >= min && value <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
