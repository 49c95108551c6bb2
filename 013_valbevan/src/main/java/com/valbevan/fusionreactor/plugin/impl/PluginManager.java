package com.valbevan.fusionreactor.plugin.impl;

public class PluginManager {
}
