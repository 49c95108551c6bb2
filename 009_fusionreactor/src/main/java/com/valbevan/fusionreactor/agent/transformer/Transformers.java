/*
 * Registers class file transformers with the JVM instrumentation only if they are switched on. A
 * property keyed by the transformer's canonical class name decides when present; otherwise the
 * transformer's own isActive answer decides.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;

import java.lang.instrument.Instrumentation;
import java.util.Properties;

public class Transformers {

  private Instrumentation inst;
  private Properties agentTransformerProperties;

  public Transformers(Instrumentation inst, Properties agentTransformerProperties) {
    this.inst = inst;
    this.agentTransformerProperties = agentTransformerProperties;
  }

  public boolean addActive(ITransformer classFileTransformer) {
    try {
      if (agentTransformerProperties.containsKey(classFileTransformer.getClass().getCanonicalName())) {
        // Boolean.parseBoolean treats any value other than a case-insensitive "true" as off, so a
        // misspelt value disables the transformer.
        if (Boolean.parseBoolean(agentTransformerProperties.getProperty(classFileTransformer.getClass().getCanonicalName()))) {
          log(classFileTransformer.getClass().getCanonicalName() + " is active");
          inst.addTransformer(classFileTransformer);
          return true;
        } else {
          log(classFileTransformer.getClass().getCanonicalName() + " is not active");
        }
      } else {
        if (classFileTransformer.isActive()) {
          log(classFileTransformer.getClass().getCanonicalName() + " is active");
          inst.addTransformer(classFileTransformer);
          return true;
        } else {
          log(classFileTransformer.getClass().getCanonicalName() + " is not active");
        }
      }
    } catch (Exception e) {
      // Any failure during the check or the registration is reported on standard error, and the
      // transformer counts as not added.
      System.err.println("FusionReactor was unable to add the transformer (" + classFileTransformer.getClass().getCanonicalName() + ") due to an exception : " + e + " " + e.getMessage());
    }
    return false;
  }

  private void log(String out) {
    // Status messages are printed only in debug mode.
    if (FusionLoggerServiceHook.FR_DEBUG) {
      System.out.println(out);
    }
  }
}
