package com.valbevan.fusionreactor.plugin.toolkit.thread;

public interface IScheduledTask {
}
