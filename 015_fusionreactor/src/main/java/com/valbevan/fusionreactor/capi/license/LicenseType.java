/*
 * Lists the three license types that ILicense.getType can report.
 */
package com.valbevan.fusionreactor.capi.license;

public enum LicenseType {
  STD, ENT, ULT;
}
