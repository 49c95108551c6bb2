/*
 * Checked exception for a failed metrics generation, as declared by the MetricsFactory generate
 * methods; its constructors pass message and cause to Exception.
 */
package com.valbevan.fusionreactor.metrics;

public class MetricsGenerationException extends Exception {
    public MetricsGenerationException() {
    }

    public MetricsGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MetricsGenerationException(String message) {
        super(message);
    }

    public MetricsGenerationException(Throwable cause) {
        super(cause);
    }
}
