package com.valbevan.fusionreactor.plugin.toolkit.jmx;

public class JMXResult {
}
