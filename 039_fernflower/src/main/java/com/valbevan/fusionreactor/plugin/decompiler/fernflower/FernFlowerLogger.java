package com.valbevan.fusionreactor.plugin.decompiler.fernflower;

import org.jetbrains.java.decompiler.main.extern.IFernflowerLogger;

public class FernFlowerLogger extends IFernflowerLogger {

  @Override
  public void writeMessage(String message, Severity severity) {
    writeMessage(message, severity, null);
  }

  @Override
  public void writeMessage(String message, Throwable t) {
    // The severity prints as "null" here.
    writeMessage(message, null, t);
  }

  @Override
  public void writeMessage(String message, Severity severity, Throwable t) {
    // Messages below the level set from the "log" option are dropped; those without a severity
    // are always printed. Only the throwable's message is printed, not its stack trace.
    if (severity != null && !accepts(severity)) {
      return;
    }
    System.out.println(severity + " FusionReactor FernFlower: " + message + " " + ( t==null?"":t.getMessage() ));
    System.out.flush();
  }
}
