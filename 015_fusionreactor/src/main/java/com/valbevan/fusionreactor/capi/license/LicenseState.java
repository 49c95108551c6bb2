/*
 * Each constant carries a lowercase string returned by getState. For example, EXPIRED gives
 * "expired".
 */
package com.valbevan.fusionreactor.capi.license;

public enum LicenseState {

  ACTIVE("active"),
  DEACTIVATED("deactivated"),
  DISABLED("disabled"),
  EXPIRED("expired"),
  NOTFOUND("notfound");

  private final String state;

  LicenseState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }
}
