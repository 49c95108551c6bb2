/*
 * Sends plugin log messages, prefixed with the source in brackets, to an optionally bound OSGi
 * LogService, with every log overload funnelling into the four-argument one. The TEST_DEBUG flag
 * prints to standard out instead, and in debug or forced mode non-INFO levels are rewritten as
 * INFO.
 */
package com.valbevan.fusionreactor.plugins.metrics.impl;

import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountLog;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(policy = ConfigurationPolicy.IGNORE)
@Service
public class HitCountLog
    implements IHitCountLog {

  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  private volatile LogService logger;
  public static Boolean forceLog = false;

  public void log( final String source, final String message ) {
    log( Level.INFO, source, message );
  }

  @Override
  public void log( final Level level, final String source, final String message ) {
    log( level, source, message, null );
  }

  @Override
  public void log( final Level level, final String source, final String message, final Throwable t ) {

    if ( TEST_DEBUG ) {
      System.out.println( '[' + source + "] " + message );
      if ( t != null ) {
        t.printStackTrace( System.out );
      }
      return;
    }

    // Precedence makes this (neither debug nor forced) or INFO; a WARNING with forceLog true fails
    // here, is relogged as INFO below, then passes.
    if ( !DEBUG && !forceLog || level == Level.INFO ) {
      final String actualMessage = '[' + source + "] " + message;
      // With no LogService bound, the message is dropped silently.
      if ( this.logger != null ) {
        this.logger.log( LogTools.javaLevelToOsgiLevel( level ), actualMessage, t );
      }
      return;
    }

    // in debug or forced mode, other levels are logged as INFO
    log( Level.INFO, source, message, t );
  }

  protected void bindLogger( LogService logger ) {
    this.logger = logger;
  }

  protected void unbindLogger( LogService service ) {
    // Clearing only on a match keeps a newer service bound before the old one's unbind.
    if ( this.logger == service ) {
      this.logger = null;
    }
  }
}
