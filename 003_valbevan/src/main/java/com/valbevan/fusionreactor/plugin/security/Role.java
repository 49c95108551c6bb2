/*
 * Defines three fixed access roles ranked by an integer id, with lookup by case-insensitive name,
 * display names and rank comparisons.
 */
package com.valbevan.fusionreactor.plugin.security;

public class Role {
	private static final int ROLE_OBSERVER_I = 0;
	private static final int ROLE_INSTANCE_ADMINISTRATOR_I = 1;
	private static final int ROLE_ADMINISTRATOR_I = 2;
	/**
	 * The constructor is private, so these are the instances the class creates; ids run from 0 to
	 * 2 in rising privilege.
	 */
	public static Role Observer = new Role(ROLE_OBSERVER_I);
	public static Role InstanceAdministrator = new Role(ROLE_INSTANCE_ADMINISTRATOR_I);
	public static Role Administrator = new Role(ROLE_ADMINISTRATOR_I);
	private int role;

	private Role(int role) {
		if ((role < ROLE_OBSERVER_I) || (role > ROLE_ADMINISTRATOR_I)) {
			throw new RuntimeException("Role " + role + " is invalid.");
		}

		this.role = role;
	}

	/**
	 * Throws RoleInvalidException for any unmatched name; a null name raises NullPointerException
	 * instead.
	 */
	public static Role getByName(String name) throws RoleInvalidException {
		if (name.equalsIgnoreCase("observer")) {
			return Observer;
		} else if (name.equalsIgnoreCase("instanceadministrator")) {
			return InstanceAdministrator;
		} else if (name.equalsIgnoreCase("administrator")) {
			return Administrator;
		} else {
			throw new RoleInvalidException("Role " + name + " is invalid.");
		}
	}

	public String getName() {
		switch (role) {
			case (ROLE_OBSERVER_I):
				return "observer";

			case (ROLE_INSTANCE_ADMINISTRATOR_I):
				return "instanceadministrator";

			case (ROLE_ADMINISTRATOR_I):
				return "administrator";

			default:
				return "unknown";
		}
	}

	/**
	 * The instance administrator role shows as Manager here and in toString, while getName keeps
	 * the internal identifier.
	 */
	public String getFriendlyName() {
		switch (role) {
			case (ROLE_OBSERVER_I):
				return "Observer";

			case (ROLE_INSTANCE_ADMINISTRATOR_I):
				return "Manager";

			case (ROLE_ADMINISTRATOR_I):
				return "Administrator";

			default:
				return "unknown";
		}
	}

	/**
	 * A higher id means more access, so Administrator (2) can access an Observer (0) target but
	 * not the reverse; this gives the same result as sameOrBetterThan.
	 */
	public boolean isSufficientToAccess(Role targetRole) {
		return (getRoleId() >= targetRole.getRoleId());

	}

	@Override
	public String toString() {
		switch (role) {
			case (ROLE_OBSERVER_I):
				return "Observer";
			case (ROLE_INSTANCE_ADMINISTRATOR_I):
				return "Manager";
			case (ROLE_ADMINISTRATOR_I):
				return "Administrator";
			default:
				return "Role " + role + " unknown!";
		}
	}

	int getRoleId() {
		return role;
	}

	public boolean sameOrBetterThan(Role minimumRole) {
		return this.getRoleId() >= minimumRole.getRoleId();
	}
}
