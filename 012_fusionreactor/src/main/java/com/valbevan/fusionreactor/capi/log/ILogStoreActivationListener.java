/*
 * Callback that receives the `ILogStore` once a store becomes active.
 */
package com.valbevan.fusionreactor.capi.log;

public interface ILogStoreActivationListener {

  void logStoreActivated(ILogStore logStore);
}
