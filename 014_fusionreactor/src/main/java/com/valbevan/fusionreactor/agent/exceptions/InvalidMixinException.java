package com.valbevan.fusionreactor.agent.exceptions;

/**
 * Thrown when a mixin class breaks one of the mixin rules, or cannot be applied to a target class.
 * The mixin is then left out instead of being woven in part.
 */
public class InvalidMixinException extends Exception {

    /**
     * CTOR for use with a message only
     *
     * @param message human readable explanation of the problem with the mixin
     */
    public InvalidMixinException(String message) {
        super(message);
    }
}
