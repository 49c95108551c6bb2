package com.valbevan.fusionreactor.flexigraph;

/**
 * Checked exception raised when a provider cannot build or supply its graph.
 */
public class FlexiGraphException extends Exception {

    public FlexiGraphException() {
	super();
	
    }

    public FlexiGraphException(final String arg0) {
	super(arg0);
    }

    public FlexiGraphException(final Throwable arg0) {
	super(arg0);
    }

    public FlexiGraphException(final String arg0, final Throwable arg1) {
	super(arg0, arg1);
	
    }

}
