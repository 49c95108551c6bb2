package com.valbevan.fusionreactor.agent.exceptions;

/**
 * Generic Exception for PointCut handling
 */
public class PointCutException extends Exception {

    /**
     * Default constructor for the PointCutException
     */
    public PointCutException() {
        super();
    }
    
    /**
     * CTOR for use with message and underlying cause
     * 
     * @param message human readable explanation of the exception
     * @param cause the original cause of the exception
     */
    public PointCutException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * CTOR for use with a message only
     * 
     * @param message human readable explanation of the exception
     */
    public PointCutException(String message) {
        super(message);
    }   
    
    /**
     * CTOR for use with an underlying cause only
     * 
     * @param cause the original cause of the exception
     */
    public PointCutException(Throwable cause) {
        super(cause);
    }   
}
