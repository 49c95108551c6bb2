/*
 * Checked exception for failures in producing a graph; getFlexiGraph declares it and most provider
 * output methods pass it on.
 */
package com.valbevan.fusionreactor.flexigraph;

public class FlexiGraphException extends Exception {

    public FlexiGraphException() {
	super();
	
    }

    public FlexiGraphException(final String message) {
	super(message);
    }

    public FlexiGraphException(final Throwable cause) {
	super(cause);
    }

    public FlexiGraphException(final String message, final Throwable cause) {
	super(message, cause);
	
    }

}
