package com.valbevan.fusionreactor.plugin.impl;

public abstract class CheckableTimerTask {
}
