/*
 * Supplies the current session identifier and client identifier as strings.
 */
package com.valbevan.fusionreactor.capi.license;

public interface ISessionProvider
{
	String getSessionId();
	String getClientId();
}
