package com.valbevan.fusionreactor.config.osgi.events;

public class ProxyEvent {
}
