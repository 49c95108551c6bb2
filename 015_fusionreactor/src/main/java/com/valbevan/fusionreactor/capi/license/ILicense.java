package com.valbevan.fusionreactor.capi.license;

/**
 * Read-only view of the current license; times are returned as long values.
 */
public interface ILicense {

  /**
   * @return the key for the license
   */
  String getLicenseKey();

  /**
   * @return The {@link LicenseType} for this license.
   */
  LicenseType getType();

  /**
   * @return The {@link LicenseState} for this license.
   */
  LicenseState getState();

  /**
   * @return The timestamp of when this license was last checked
   */
  long getLastChecked();

  /**
   * @return if this is the cloud version of FR
   */
  boolean isCloud();

  /**
   * @return if this is a manual activation or an auto
   */
  boolean isManualActivation();

  /**
   * @return the name of the license.
   */
  String getLicenseName();

  /**
   * @return if this is a licensed copy of FusionReactor.
   */
  boolean isLicensed();

  /**
   * @return the time the lease expires
   */
  long getLeaseExpiry();

  /**
   * @return if this is a hosting version of FusionReactor.
   */
  boolean isHosting();
}
