package com.valbevan.fusionreactor.plugin.toolkit.thread;

public class DriftAwareThread {
}
