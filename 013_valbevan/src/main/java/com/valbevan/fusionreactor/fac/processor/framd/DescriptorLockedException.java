package com.valbevan.fusionreactor.fac.processor.framd;

/**
 * This exception is thrown when a call is made to change the state of the
 * FRAMDescriptor if the descriptor is "locked".
 * 
 * 
 */
public class DescriptorLockedException extends Exception {

    /**
     * The message is fixed: no constructor takes any text, so every instance reports the same
     * reason.
     */
    private String MESSAGE = "This setting is locked and can only be changed by a FusionReactor Administration Manager.";

    /**
     * The content of the message for this exception
     */
    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
