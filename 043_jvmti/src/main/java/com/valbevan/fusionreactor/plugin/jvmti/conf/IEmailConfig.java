package com.valbevan.fusionreactor.plugin.jvmti.conf;

/**
 * The e-mail alert settings of the debugger.
 */
public interface IEmailConfig {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Comma separated addresses used instead of the default ones; empty to use the defaults.
     */
    String getEmailAddresses();

    void setEmailAddresses(String emailAddresses);

    /**
     * The seconds that must pass between two alerts; 0 sends every alert.
     */
    int getEmailInterval();

    void setEmailInterval(int seconds);
}
