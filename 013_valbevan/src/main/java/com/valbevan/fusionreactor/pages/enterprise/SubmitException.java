package com.valbevan.fusionreactor.pages.enterprise;

/**
 * Thrown by {@link ItemsPage#doBeforeSubmit(java.util.Map)} when a submitted item is not valid; the message is shown
 * to the user and nothing is saved.
 */
public class SubmitException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the submitted item, as shown to the user
     */
    public SubmitException(String message) {
        super(message);
    }
}
