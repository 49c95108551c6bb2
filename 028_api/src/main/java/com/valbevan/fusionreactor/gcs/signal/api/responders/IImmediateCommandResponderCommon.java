package com.valbevan.fusionreactor.gcs.signal.api.responders;

/**
 * Common base of the immediate command responders.
 */
public interface IImmediateCommandResponderCommon {
}
