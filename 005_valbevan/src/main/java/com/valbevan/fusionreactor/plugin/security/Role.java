/*
 * Defines three ranked access roles, with Observer below InstanceAdministrator and
 * InstanceAdministrator below Administrator. Each role holds an integer rank that drives all
 * comparisons. Roles map to and from lowercase names, and there are separate display names for the
 * UI.
 */
package com.valbevan.fusionreactor.plugin.security;

public class Role {

  /**
   * These ranks set the order of privilege, so both comparison methods depend on Observer <
   * InstanceAdministrator < Administrator staying in ascending order.
   */
  private static final int ROLE_OBSERVER_I = 0;
  private static final int ROLE_INSTANCE_ADMINISTRATOR_I = 1;
  private static final int ROLE_ADMINISTRATOR_I = 2;

  public static Role Observer = new Role(ROLE_OBSERVER_I);
  public static Role InstanceAdministrator = new Role(ROLE_INSTANCE_ADMINISTRATOR_I);
  public static Role Administrator = new Role(ROLE_ADMINISTRATOR_I);

  private int role = 0;

  private Role(int role) {
    // Only ranks 0 to 2 are accepted, so every Role instance matches one of the switch cases
    // below.
    if (!(role >= 0 && role <= 2)) {
      throw new RuntimeException("Role " + role + " is invalid.");
    }
    this.role = role;
  }

  /**
   * Matching ignores case, so "Observer" and "OBSERVER" both return Observer. A null name throws
   * NullPointerException rather than RoleInvalidException, because equalsIgnoreCase is called on
   * it.
   */
  public static Role getByName(String roleStr) throws RoleInvalidException {

    if (roleStr.equalsIgnoreCase("observer")) {
      return Observer;
    }

    else if (roleStr.equalsIgnoreCase("instanceadministrator")) {
      return InstanceAdministrator;
    }

    else if (roleStr.equalsIgnoreCase("administrator")) {
      return Administrator;
    }

    throw new RoleInvalidException("Role " + roleStr + " is invalid.");
  }

  public String getName() {
    switch (role) {
    case ROLE_OBSERVER_I:
      return "observer";
    case ROLE_INSTANCE_ADMINISTRATOR_I:
      return "instanceadministrator";
    case ROLE_ADMINISTRATOR_I:
      return "administrator";
    }
    // The constructor limits rank to 0 to 2, so this fallback is reached only if that range check
    // changes.
    return "unknown";
  }

  public String getFriendlyName() {
    switch (role) {
    case ROLE_OBSERVER_I:
      return "Observer";
    case ROLE_INSTANCE_ADMINISTRATOR_I:
      // The display name "Manager" differs from the lookup name "instanceadministrator", so
      // getByName("manager") throws.
      return "Manager";
    case ROLE_ADMINISTRATOR_I:
      return "Administrator";
    }
    return "unknown";
  }

  public boolean isSufficientToAccess(Role toAccess) {
    // Higher or equal rank grants access: Administrator (2) to Observer (0) gives true, and
    // Observer (0) to InstanceAdministrator (1) gives false.
    return this.getRoleId() >= toAccess.getRoleId();
  }

  public String toString() {
    switch (role) {
    case ROLE_OBSERVER_I:
      return "Observer";
    case ROLE_INSTANCE_ADMINISTRATOR_I:
      return "Manager";
    case ROLE_ADMINISTRATOR_I:
      return "Administrator";
    }

    return "Role " + role + " unknown!";
  }

  int getRoleId() {
    return role;
  }

  /**
   * This is the same rank test as isSufficientToAccess, just phrased from the caller's side.
   */
  public boolean sameOrBetterThan(Role testRole) {
    return this.getRoleId() >= testRole.getRoleId();
  }
}
