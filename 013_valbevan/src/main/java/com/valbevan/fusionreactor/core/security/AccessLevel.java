package com.valbevan.fusionreactor.core.security;

/**
 * The access levels of the instance manager pages and the installer, from the highest down: the
 * Administrator, the Manager (who may configure the instance) and the Observer (who may only look).
 * Several names stand for the same level, so that they compare equal: ROOT_ACCESS, ADMINISTRATOR,
 * ADMIN and PRIMARY are the Administrator; ADMIN_ACCESS, CONFIG, MANAGER and SECONDARY the
 * Manager; VIEW, METRICS, OBSERVER and TERTIARY the Observer.
 */
public final class AccessLevel {

    private static final AccessLevel ADMINISTRATOR_LEVEL = new AccessLevel(2, "Administrator");

    private static final AccessLevel MANAGER_LEVEL = new AccessLevel(1, "Manager");

    private static final AccessLevel OBSERVER_LEVEL = new AccessLevel(0, "Observer");

    public static final AccessLevel ROOT_ACCESS = ADMINISTRATOR_LEVEL;
    public static final AccessLevel ADMINISTRATOR = ADMINISTRATOR_LEVEL;
    public static final AccessLevel ADMIN = ADMINISTRATOR_LEVEL;
    public static final AccessLevel PRIMARY = ADMINISTRATOR_LEVEL;

    public static final AccessLevel ADMIN_ACCESS = MANAGER_LEVEL;
    public static final AccessLevel CONFIG = MANAGER_LEVEL;
    public static final AccessLevel MANAGER = MANAGER_LEVEL;
    public static final AccessLevel SECONDARY = MANAGER_LEVEL;

    public static final AccessLevel VIEW = OBSERVER_LEVEL;
    public static final AccessLevel METRICS = OBSERVER_LEVEL;
    public static final AccessLevel OBSERVER = OBSERVER_LEVEL;
    public static final AccessLevel TERTIARY = OBSERVER_LEVEL;

    private final int rank;

    private final String name;

    private AccessLevel(int rank, String name) {
        this.rank = rank;
        this.name = name;
    }

    /**
     * @param required the level a page or action needs
     * @return true if this level is the required level or a higher one
     */
    public boolean hasAccess(AccessLevel required) {
        return required == null || rank >= required.rank;
    }

    /**
     * @param required the level a page or action needs
     * @return true if this level is the required level or a higher one
     */
    public boolean allows(AccessLevel required) {
        return hasAccess(required);
    }

    /**
     * @return the name of the level, which is also the login name of its user
     */
    public String toString() {
        return name;
    }
}
