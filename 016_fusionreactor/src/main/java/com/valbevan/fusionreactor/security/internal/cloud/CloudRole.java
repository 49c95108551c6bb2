package com.valbevan.fusionreactor.security.internal.cloud;

import com.valbevan.fusionreactor.plugin.security.Role;

/**
 * Account roles read from the cloud token, each mapped to a local role. USER gets the same local
 * rights as OBSERVER.
 */
public enum CloudRole {
  OBSERVER(Role.Observer),
  USER(Role.Observer),
  MANAGER(Role.InstanceAdministrator),
  ADMIN(Role.Administrator);

  private final Role localRole;

  CloudRole(Role localRole) {
    this.localRole = localRole;
  }

  public Role getLocalRole() {
    return localRole;
  }

  /**
   * Matches exact, case-sensitive names only. Any other name gives null.
   */
  public static CloudRole fromString(String name) {
    switch (name) {
      case "Account Observer": {
        return OBSERVER;
      }
      case "Account User": {
        return USER;
      }
      case "Account Manager": {
        return MANAGER;
      }
      case "Account Admin": {
        return ADMIN;
      }
      default:
        return null;
    }
  }
}
