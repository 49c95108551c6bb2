/*
 * Callback that receives the branding and product strings when a new session arrives.
 */
package com.valbevan.fusionreactor.capi.license;

public interface ISessionListener
{
	void newSessionReceived(String brandingString, String productString);
}
