/*
 * Declares one accessor that supplies a session identifier as a string.
 */
package com.valbevan.fusionreactor.capi.license;

public interface ISessionProvider {

	public String getSessionId();
}
