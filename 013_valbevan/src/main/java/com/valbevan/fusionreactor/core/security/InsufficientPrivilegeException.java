/*
 * Checked exception for an access refused on privilege grounds. It can carry the resource name, a
 * Role and the User concerned.
 */
package com.valbevan.fusionreactor.core.security;

import com.valbevan.fusionreactor.plugin.security.Role;

public class InsufficientPrivilegeException extends Exception {

    /**
     * All three stay null unless the four-argument constructor is used, so the getters can return
     * null.
     */
    private String resourceName = null;
    private Role resourceRole = null;
    private User user = null;

    public InsufficientPrivilegeException() {
        super();
    }

    public InsufficientPrivilegeException(String message, String resourceName, Role resourceRole, User user) {
        super( message );
        this.resourceName = resourceName;
        this.resourceRole = resourceRole;
        this.user = user;
    }

    public InsufficientPrivilegeException(Throwable cause) {
        super( cause );
    }

    public InsufficientPrivilegeException(String message, Throwable cause) {
        super( message, cause );
    }

    public String getResourceName() {
        return this.resourceName;
    }

    public Role getResourceRole() {
        return this.resourceRole;
    }

    public User getUser() {
        return this.user;
    }

}
