/*
 * Install inputs for an instance, including whether restarting it is allowed.
 */
package com.valbevan.fusionreactor.imi;

public interface IInstanceDetails {
   String getInstanceName();

   String getIPAddress();

   int getPort();

   String getPassword(String key);

   boolean getRestartOK();
}
