package com.valbevan.fusionreactor.plugin.cfg;

public class BooleanConfigurationElement {
}
