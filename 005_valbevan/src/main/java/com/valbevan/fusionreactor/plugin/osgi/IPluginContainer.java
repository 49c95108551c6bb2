/*
 * Declares the per-plugin record a plugin manager keeps: the plugin, its bundle wrapper, class
 * loader, source file and platform, plus any failure and polling state made of a poll serial
 * counter, a last-poll time and a poll timer task. hasFailed reports on the failure slot that
 * setFailure fills.
 */
package com.valbevan.fusionreactor.plugin.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.TimerTask;

public interface IPluginContainer {

  IBundleWrapper getBundle();

  void setBundle(IBundleWrapper bundle);

  IPlugin getPlugin();

  void setPlugin(IPlugin plugin);

  ClassLoader getClassloader();

  void setClassloader(ClassLoader classloader);

  String getSourceFile();

  void setSourceFile(String sourceFile);

  void setFailure(Throwable failure);

  Throwable getFailure();

  boolean hasFailed();

  IPluginPlatform getPlatform();

  void setPlatform(IPluginPlatform platform);

  long getPollSerial();

  long getLastPoll();

  TimerTask getPollTimerTask();

  void setPollTimerTask(TimerTask pollTimerTask);

  void zeroPollSerial();

  void setLastPoll();

  void incrementPollSerial();

}
