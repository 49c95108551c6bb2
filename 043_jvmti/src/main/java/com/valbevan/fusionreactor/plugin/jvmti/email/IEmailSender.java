package com.valbevan.fusionreactor.plugin.jvmti.email;

/**
 * Sends the debugger's e-mail alerts to the debugger's own addresses, or to the default ones.
 */
public interface IEmailSender {

    /**
     * Sends a plain text alert.
     */
    void send(String plainText);

    /**
     * Sends an HTML alert with a plain text alternative.
     */
    void sendHtml(String htmlContent, String plainTextContent);

    /**
     * Whether e-mail alerts are switched on.
     */
    boolean isEnabled();

    /**
     * Whether the alert interval allows an alert now; a true answer takes the slot.
     */
    boolean canSend();
}
