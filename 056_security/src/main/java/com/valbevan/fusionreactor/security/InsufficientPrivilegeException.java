package com.valbevan.fusionreactor.security;

/**
 * A narrower PrivilegeException, thrown by UserManager when the current password does not match.
 */
public class InsufficientPrivilegeException extends PrivilegeException {
    public InsufficientPrivilegeException(String message) {
        super(message);
    }

}
