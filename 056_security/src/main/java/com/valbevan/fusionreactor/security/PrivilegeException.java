package com.valbevan.fusionreactor.security;

/**
 * A checked exception for refused user operations, such as an unknown user name or disabling
 * Administrator.
 */
public class PrivilegeException extends Exception {
    public PrivilegeException(String message) {
        super(message);
    }
}
