package com.valbevan.fusionreactor.plugin.probi;

/**
 * A metric sampler, registered as an OSGi service under this interface. The probe engine asks
 * every registered sampler once a second whether it {@link #isTime is due}, and samples the due
 * ones, handing them the store to post metric values to and a logger.
 */
public interface ISampler {

    /**
     * Takes one sample.
     */
    public void sample(IMetricStore store, ILogger logger) throws Throwable;

    /**
     * @param now the current time in milliseconds
     * @return true if a sample is due now
     */
    public boolean isTime(long now);

    /**
     * Removes the sampler's service registration.
     */
    public void unregisterService();

    /**
     * Where a sampler posts its values.
     */
    public interface IMetricStore {

        /**
         * Posts one value of the metric series with this id (for example
         * "/com/valbevan/fusionreactor/apm/cpu/user").
         */
        public void post(String id, Number value);
    }

    /**
     * Where a sampler writes log lines.
     */
    public interface ILogger {

        /**
         * Writes a line to the named log.
         */
        public void log(String logName, String message);
    }
}
