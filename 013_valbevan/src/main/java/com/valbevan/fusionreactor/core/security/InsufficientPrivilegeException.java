package com.valbevan.fusionreactor.core.security;

import com.valbevan.fusionreactor.plugin.security.Role;

public class InsufficientPrivilegeException extends Exception {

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

    public InsufficientPrivilegeException(Throwable arg0) {
        super( arg0 );
    }

    public InsufficientPrivilegeException(String arg0, Throwable arg1) {
        super( arg0, arg1 );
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
