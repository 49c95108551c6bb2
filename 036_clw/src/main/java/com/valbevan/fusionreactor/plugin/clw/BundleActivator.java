package com.valbevan.fusionreactor.plugin.clw;

import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;

public class BundleActivator implements org.osgi.framework.BundleActivator {
  // we store our bundle context as a static global to facilitate 
  // access from within the Apache Commons Logging fake factory.
  static volatile BundleContext BUNDLE_CONTEXT;
  
  public void start(BundleContext context) throws Exception {
    // Must be set before the factory attribute below, since loggers created from then on look up
    // the logger service through this field.
    BUNDLE_CONTEXT = context;

    LogFactory.getFactory()
          .setAttribute("org.apache.commons.logging.Log",
                FRCommonsLoggingFactory.class.getName());
  }

  public void stop(BundleContext context) throws Exception {
    // Cleared so that later log calls fall back to printing on standard output instead of using a
    // stopped bundle's context.
    BUNDLE_CONTEXT = null;
  }
}
