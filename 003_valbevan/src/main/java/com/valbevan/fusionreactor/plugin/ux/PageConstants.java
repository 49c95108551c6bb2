/*
 * Shared string keys and values for page requests: keys for service, page and command, plus values
 * for user roles, editions and license states.
 */
package com.valbevan.fusionreactor.plugin.ux;

public interface PageConstants
{
   String SERVICE_TRACKER_KEY = "__srv_guid";
   String PAGE_ID_KEY = "__page_guid";
   String CMD_KEY = "p";

   // ------------ KEYS
   String REQUIRED_USER_KEY = "user";
   String ADMINISTRATOR = "administrator";
   String MANAGER = "manager";
   String OBSERVER = "observer";

   /**
    * EDITION_REQUIRED_KEY holds the same text as ENTERPRISE_EDITION, so a comparison against
    * either one matches both.
    */
   String EDITION_REQUIRED_KEY = "enterprise_edition";
   String UNIVERSAL_EDITION = "universal_edition";
   String STANDARD_EDITION = "standard_edition";
   String ENTERPRISE_EDITION = "enterprise_edition";
   String ULTIMATE_EDITION = "ultimate_edition";
   
   String ACTIVE_LICENSE = "activeLicense";
   String INSTALLED_LICENSE = "installedLicense";

   String LICENSE_REQUIRED_KEY = "license";
   String NO_LOGIN = "none";
   String REST_LOGIN = "restLogin";
   String NO_LICENSE = "noLicense";

}
