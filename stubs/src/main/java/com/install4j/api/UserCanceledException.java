/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.UserCanceledException), which no registry
 * serves. Thrown out of an action when the user cancels the installation.
 */
package com.install4j.api;

public class UserCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserCanceledException() {
    }
}
