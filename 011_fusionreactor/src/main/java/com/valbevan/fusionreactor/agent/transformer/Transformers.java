/*
 * Registers class file transformers with the JVM Instrumentation only when they are switched on. A
 * property keyed by the transformer's canonical class name decides when present; otherwise the
 * transformer's own isActive() decides.
 */
package com.valbevan.fusionreactor.agent.transformer;

import java.lang.instrument.Instrumentation;
import java.util.Properties;

/**
 * This class abstracts the binding of the classfiletransformers
 */
public class Transformers {
  private Instrumentation inst;
  private Properties agentTransformerProperties;

  public Transformers(Instrumentation inst, Properties props) {
    this.inst = inst;
    this.agentTransformerProperties = props;
  }


  public boolean addActive(final ITransformer classFileTransformer) {
    try {
      if (agentTransformerProperties.containsKey(classFileTransformer.getClass().getCanonicalName())) {
        // Boolean.parseBoolean treats only "true", in any case, as on, so a value such as "yes"
        // leaves the transformer unregistered.
        if (Boolean.parseBoolean(agentTransformerProperties.getProperty(classFileTransformer.getClass().getCanonicalName()))) {
          log(classFileTransformer.getClass().getCanonicalName() + " is active");
          this.inst.addTransformer(classFileTransformer);
          return true;
        } else {
          log(classFileTransformer.getClass().getCanonicalName() + " is not active");
          return false;
        }
      } else {
        // With no property for this class, the transformer's own default applies.
        if (classFileTransformer.isActive()) {
          log(classFileTransformer.getClass().getCanonicalName() + " is active");
          this.inst.addTransformer(classFileTransformer);
          return true;
        } else {
          log(classFileTransformer.getClass().getCanonicalName() + " is not active");
          return false;
        }
      }

    } catch (Exception e) {
      // Any exception, including one from addTransformer, is reported and turned into false, so
      // the caller can go on to the next transformer.
      System.err.println("FusionReactor was unable to add the transformer ("
        + classFileTransformer.getClass().getCanonicalName() + ") due to an exception : "
        + e + " " + e.getMessage());
      return false;
    }
  }

  private void log(String out) {
    // Messages appear only when the __FR_AGENT_DEBUG system property is set, whatever its value.
    if (System.getProperty("__FR_AGENT_DEBUG") != null) {
      System.out.println(out);
    }
  }

}
