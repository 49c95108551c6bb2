/*
 * Source of install locations for each server id, with a setup step and a support check.
 */
package com.valbevan.fusionreactor.interfaces;

public interface IServerRegistry {

  void setUpRegistry();

  String[] getServerLocation(int id);

  boolean isSupported();

}
