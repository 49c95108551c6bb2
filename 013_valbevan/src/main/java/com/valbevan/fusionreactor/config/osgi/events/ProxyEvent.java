package com.valbevan.fusionreactor.config.osgi.events;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * The event posted on topic {@link #TOPIC} when the HTTP proxy settings change. Its properties are
 * the changed settings, named by their configuration keys (one of {@link #keys}); a removed
 * setting carries the value "__DELETE__".
 */
public class ProxyEvent extends Event {

    public static final String TOPIC = "proxyEvent";

    /**
     * The configuration keys that make up the proxy settings.
     */
    public static final String[] keys = {
        "fr.http.proxy.enabled",
        "fr.http.proxy.enabled.ed",
        "fr.http.proxyHost",
        "fr.http.proxyPort",
        "fr.http.proxyUser",
        "fr.http.proxyPassword",
        "fr.http.proxyAuthType",
        "fr.http.proxyWorkstation",
        "fr.http.proxyDomain"
    };

    public ProxyEvent(Map<String, ?> properties) {
        super(TOPIC, properties);
    }

}
