package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

public class LogTools {
}
