package com.valbevan.fusionreactor.plugin.jvmti.conf;

import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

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

/**
 * Holds the e-mail alert settings of the debugger and mirrors every change into the
 * ConfigurationAdmin entry under PID.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IEmailConfig.class)
public class EmailConfig implements IEmailConfig {

    public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/EmailConfig";

    public static final String EMAIL_ENABLED = "jvmti.email.enabled";
    public static final String EMAIL_ADDRESSES = "jvmti.email.addresses";
    public static final String EMAIL_INTERVAL = "jvmti.email.interval";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;

    protected Configuration config;

    private volatile boolean enabled = false;
    private volatile String emailAddresses = "";
    private volatile int emailInterval = 0;

    @Activate
    protected void activate(final ComponentContext componentContext) throws IOException {
        config = configurationAdmin.getConfiguration(PID, null);
        final Dictionary configuration = config.getProperties();
        if (configuration == null || configuration.isEmpty()) {
            save();
        } else {
            load(configuration);
        }
    }

    private synchronized void load(Dictionary configuration) {
        try {
            enabled = (Boolean) configuration.get(EMAIL_ENABLED);
            final String addresses = (String) configuration.get(EMAIL_ADDRESSES);
            emailAddresses = addresses == null ? "" : addresses;
            emailInterval = (Integer) configuration.get(EMAIL_INTERVAL);
        } catch (final Throwable t) {
            Log.logError("Cannot load Production Debugger e-mail settings", t);
        }
    }

    @SuppressWarnings("unchecked")
    protected synchronized void save() {
        if (config == null) {
            return;
        }
        Dictionary configuration = config.getProperties();
        if (configuration == null) {
            configuration = new Properties();
        }
        configuration.put(EMAIL_ENABLED, enabled);
        configuration.put(EMAIL_ADDRESSES, emailAddresses);
        configuration.put(EMAIL_INTERVAL, emailInterval);
        try {
            config.update(configuration);
        } catch (final IOException ioe) {
            Log.logError("Failed to save Production Debugger e-mail settings", ioe);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            save();
        }
    }

    @Override
    public String getEmailAddresses() {
        return emailAddresses;
    }

    /**
     * A null value is stored as an empty string, which means the default addresses.
     */
    @Override
    public void setEmailAddresses(final String emailAddresses) {
        final String value = emailAddresses == null ? "" : emailAddresses;
        if (!value.equals(this.emailAddresses)) {
            this.emailAddresses = value;
            save();
        }
    }

    @Override
    public int getEmailInterval() {
        return emailInterval;
    }

    @Override
    public void setEmailInterval(final int seconds) {
        if (this.emailInterval != seconds) {
            this.emailInterval = seconds;
            save();
        }
    }

    protected void bindConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        if (this.configurationAdmin == configurationAdmin) {
            this.configurationAdmin = null;
        }
    }
}
