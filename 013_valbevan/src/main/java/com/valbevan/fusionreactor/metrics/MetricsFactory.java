package com.valbevan.fusionreactor.metrics;

/**
 * Builds Metrics snapshots from the current environment; subclasses pick which generate variants
 * they support.
 */
public abstract class MetricsFactory {

    /**
     * Generates a Metrics object initialized with data from the current environment.
     *
     * @return an initialized Metrics object
     */
    public abstract Metrics generate(boolean generateSerializedFormAsWell) throws MetricsGenerationException;

    /**
     * Generates a MetricPackage initialized with data from the current environment,
     * including history.
     *
     * @return an initialized MetricPackage
     */
    public abstract MetricPackage generateWithHistory(boolean generateSerializedFormAsWell) throws MetricsGenerationException;

    /**
     * Generates a Metrics object initialized with data from the current environment.
     *
     * @return an initialized Metrics object
     * @throws NoSuchMethodException if the underlying implementation does not support this method.
     */
    public Metrics generate(boolean generateSerializedFormAsWell, int immediateSpanPeriod) throws NoSuchMethodException, MetricsGenerationException {
        // The default rejects the span-period variant, so callers must catch NoSuchMethodException
        // unless the subclass overrides this method.
        throw new NoSuchMethodException( "This method is not valid for this implementation of MetricsFactory (" + this.getClass().getName() + ")." );
    }

    /**
     * Sets the private flags on this factory
     *
     * @param timeouts the private timeout flag
     */
    public void setPrivateFlags(boolean timeouts) {
        // Only stored here; subclasses read privateTimeout when they generate.
        privateTimeout = timeouts;
    }

    protected boolean privateTimeout;
}
