package com.valbevan.fusionreactor.plugin.toolkit.jmx;

public interface IJMXService {
}
