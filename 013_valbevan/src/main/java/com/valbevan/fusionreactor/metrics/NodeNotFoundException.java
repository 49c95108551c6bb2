package com.valbevan.fusionreactor.metrics;

/**
 * Thrown when a serialized metrics document lacks an expected element.
 */
public class NodeNotFoundException extends Exception {

    public NodeNotFoundException() {
    }

    /**
     * @param path the path of the missing element
     */
    public NodeNotFoundException(String path) {
        super(path);
    }
}
