/*
 * Holds string keys and values shared by UI pages for request parameters, login requirements,
 * license checks and product editions.
 */
package com.valbevan.fusionreactor.plugin.ux;

public interface PageConstants {

  static public String SERVICE_TRACKER_KEY = "__srv_guid";
  static public String PAGE_ID_KEY = "__page_guid";

  static public String CMD_KEY = "p";

  static public String REQUIRED_USER_KEY = "user";

  /**
   * ADMINISTRATOR and OBSERVER equal the names Role.getName returns, but MANAGER equals the
   * lowercased friendly name, not "instanceadministrator".
   */
  static public String ADMINISTRATOR = "administrator";

  static public String MANAGER = "manager";

  static public String OBSERVER = "observer";

  static public String LICENSE_REQUIRED_KEY = "license";

  static public String NO_LOGIN = "none";

  static public String REST_LOGIN = "restLogin";

  static public String NO_LICENSE = "noLicense";

  /**
   * This key has the same value as ENTERPRISE_EDITION, so the key name and the enterprise edition
   * value compare equal.
   */
  static public String EDITION_REQUIRED_KEY = "enterprise_edition";


  public static final String UNIVERSAL_EDITION = "universal_edition";
  public static final String STANDARD_EDITION  = "standard_edition";
  public static final String ENTERPRISE_EDITION = "enterprise_edition";

  static public String ACTIVE_LICENSE = "activeLicense";

  static public String INSTALLED_LICENSE = "installedLicense";

}
