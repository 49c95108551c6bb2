/*
 * Adds the name given at construction to the front of each message and sends it to the "reactor"
 * log category, at INFO through log and at FINEST through debug. By default getLogger returns
 * FusionReactorService.logService, and subclasses may override it.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.logging.Level;

public abstract class BaseReactorLogger {
	private String prefix;

	public BaseReactorLogger(String prefix) {
		this.prefix = prefix;
	}

	public final void log(String message) {
		this.getLogger().log("reactor", Level.INFO, (prefix + ": " + message));
	}

	public final void debug(String message) {
		this.getLogger().log("reactor", Level.FINEST, (prefix + ": " + message));
	}

	public IFusionLoggerService getLogger() {
		return FusionReactorService.logService;
	}
}
