package com.valbevan.fusionreactor.plugin.coldfusion.monitor.logger;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import org.apache.log4j.Category;

/**
 * Keeps at most one CF7Appender attached to log4j's root category. Both methods are synchronized,
 * so concurrent add and remove calls cannot leave a stale reference.
 */
public class CF7AppenderManager implements IAppenderManager {
	
	// define the appender
	private CF7Appender fusionReactorCFLogAppender;
	
	/**
	 * Create and add appender to root logger 
	 */
	public synchronized void addAppender( FusionReactorColdFusionPluginHelper helper ) {
		try {
			// A repeated add is a no-op, and the helper passed first stays in use.
			if( fusionReactorCFLogAppender == null ) {
				fusionReactorCFLogAppender = new CF7Appender( helper );
				Category.getRoot( ).addAppender( fusionReactorCFLogAppender );
		    	
			}
		} catch( Exception e ) {
			fusionReactorCFLogAppender = null;
		}
	}
	
	/**
	 * Remove appender 
	 */
	public synchronized void removeAppender( ) {
		try {
			if( fusionReactorCFLogAppender != null ) {
		    	Category.getRoot( ).removeAppender( fusionReactorCFLogAppender );
			}
		} catch( Exception e ) {
			fusionReactorCFLogAppender = null;
		} finally {
			// The reference is cleared even when removal throws, so the next addAppender builds
			// and attaches a fresh appender.
			fusionReactorCFLogAppender = null;
		}
	}

}
