/*
 * Implements the Apache Commons Logging Log interface by sending each call through a proxy that is
 * looked up lazily. When the bundle context stored by the activator offers an
 * IFusionLoggerService, the proxy forwards to that service tagged with this logger's name, and the
 * proxy is cached. Otherwise a new fallback proxy prints to System.out, and because it is not
 * cached, later calls retry the lookup. Two system properties, read once when the class loads, set
 * a name filter and the fallback threshold.
 */
package com.valbevan.fusionreactor.plugin.clw;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.logging.Log;
import org.osgi.framework.ServiceReference;

/**
 * In order to process the various logs that will originating in any number
 * of plugins, we need a way to intercept log events and redirect them to the
 * appropriate sub-logging using fusion reactors logging mechanisms.
 * 
 *
 */
public class FRCommonsLoggingFactory implements Log {
	/**
	 * Logger names allowed to emit; an empty set lets every name through.
	 */
	private static Set<String> LOG_ONLY;
	  private static final Level DEFAULT_LEVEL;
	  protected final String name;
	  /**
	   * Set only once the service has been found, so it stays null for as long as calls use the
	   * fallback.
	   */
	  private ILoggerProxy service;
	  
	  
	  static {
		  String property = System.getProperty("fr.commons.log.only", "");
		  if  (property == null || property.isEmpty()) {
			  LOG_ONLY = Collections.emptySet();
		  } else {
			  // The split does not trim, so "a, b" gives "a" and " b"; a value with no comma
			  // becomes a one-element set.
			  if  (property.contains(",")) {
				  String[] split = property.split(",");
				  HashSet<String> strings = new HashSet<>();
				  strings.addAll(Arrays.asList(split));
				  LOG_ONLY = Collections.unmodifiableSet(strings);
			  } else {
				  LOG_ONLY = Collections.singleton(property);
			  }
		  }
		  
	    // Level.parse accepts a level name or an integer; a value it cannot parse makes class
	    // initialization fail.
	    DEFAULT_LEVEL = Level.parse(System.getProperty("fr.commons.logging.fallback.level", "WARNING"));
	  }
	  
	  public FRCommonsLoggingFactory(String name) {
	    this.name = name;
	  }

	  /**
	   * The message goes through String.valueOf, so a null message is logged as "null". In
	   * fallback mode isLoggable and log each call getService, creating two separate proxies.
	   */
	  protected void log(Level level, Object message, Throwable t) {
	    if (isLoggable(level)) {
	      getService().log(level, String.valueOf(message), t);
	    }
	  }

	  private ILoggerProxy getService() {
	    if (service == null) {
	      // A null context means the bundle is not started or has stopped, so the fallback is
	      // used.
	      if (BundleActivator.BUNDLE_CONTEXT != null) {
	        ServiceReference<IFusionLoggerService> serviceReference = null;
	        
	        try {
	           serviceReference = BundleActivator.BUNDLE_CONTEXT.getServiceReference(IFusionLoggerService.class);
	        } catch (IllegalStateException ise) {
	           newDefaultProxy().log(Level.SEVERE, ise.getMessage(), ise);
	        }
	        
	        if (serviceReference != null) {

	          final IFusionLoggerService service = BundleActivator.BUNDLE_CONTEXT.getService(serviceReference);

	          this.service = new ILoggerProxy() {
	            @Override
	            public void log(Level level, Object message, Throwable t) {
	              // The name filter applies only to writing; isLoggable below asks the service
	              // without checking it.
	              if (LOG_ONLY.isEmpty() || LOG_ONLY.contains(name)) {
	                service.log(name, level, String.valueOf(message), t);
	              }
	            }

	            @Override
	            public boolean isLoggable(Level level) {
	              return service.isLoggable(name, level);
	            }
	          };

	          return this.service;
	        }
	      }

	      return newDefaultProxy();
	    }

	    return this.service;
	  }

	  private ILoggerProxy newDefaultProxy() {
	    return new ILoggerProxy() {
	      public void log(Level level, Object message, Throwable t) {
	        if (LOG_ONLY.isEmpty() || LOG_ONLY.contains(name)) {
	          Date now = new Date();

	          // Example with the default WARNING threshold (900): SEVERE (1000) is printed and
	          // INFO (800) is dropped.
	          if (level.intValue() >= DEFAULT_LEVEL.intValue()) {
	            System.out.println("[FusionReactor] " + now + " [" + name + "] [" + level.getName() + "] " + String.valueOf(message));

	            if (t != null) {
	              t.printStackTrace(System.out);
	            }
	          }
	        }
	      }

	      public boolean isLoggable(Level level) {
	        return level.intValue() >= DEFAULT_LEVEL.intValue();
	      }
	    };
	  }

	  private boolean isLoggable(Level level) {
	    return getService().isLoggable(level);
	  }

	  public void debug(Object message) {
	    log(Level.FINEST, message, null);
	  }

	  public void debug(Object message, Throwable t) {
	    log(Level.FINEST, message, t);
	  }

	  public void error(Object message) {
	    log(Level.SEVERE, message, null);
	  }

	  public void error(Object message, Throwable t) {
	    log(Level.SEVERE, message, t);
	  }

	  public void fatal(Object message) {
	    log(Level.SEVERE, message, null);
	  }

	  public void fatal(Object message, Throwable t) {
	    log(Level.SEVERE, message, t);
	  }

	  public void info(Object message) {
	    log(Level.INFO, message, null);
	  }

	  public void info(Object message, Throwable t) {
	    log(Level.INFO, message, t);
	  }

	  public boolean isDebugEnabled() {
	    return isLoggable(Level.FINEST);
	  }

	  public boolean isErrorEnabled() {
	    return isLoggable(Level.SEVERE);
	  }

	  public boolean isFatalEnabled() {
	    return isLoggable(Level.SEVERE);
	  }

	  public boolean isInfoEnabled() {
	    return isLoggable(Level.INFO);
	  }

	  /**
	   * Trace maps to FINE, which ranks above debug's FINEST, so trace can be enabled while debug
	   * is not.
	   */
	  public boolean isTraceEnabled() {
	    return isLoggable(Level.FINE);
	  }

	  public boolean isWarnEnabled() {
	    return isLoggable(Level.WARNING);
	  }

	  public void trace(Object message) {
	    log(Level.FINE, message, null);
	  }

	  public void trace(Object message, Throwable t) {
	    log(Level.FINE, message, t);
	  }

	  public void warn(Object message) {
	    log(Level.WARNING, message, null);
	  }

	  public void warn(Object message, Throwable t) {
	    log(Level.WARNING, message, t);
	  }

	  private interface ILoggerProxy {
	    void log(Level level, Object message, Throwable t);

	    boolean isLoggable(Level level);
	  }

	}
