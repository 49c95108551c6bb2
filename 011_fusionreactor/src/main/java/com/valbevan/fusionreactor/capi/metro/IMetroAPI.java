package com.valbevan.fusionreactor.capi.metro;

/**
 * Entry point for looking up and deleting metric series by their string IDs, which are path-like
 * keys such as those in IMetroConstants.
 */
public interface IMetroAPI {
    /**
     * Retrieves an instance of {@link com.valbevan.fusionreactor.capi.metro.IMetroSeries} to provide access to this
     * Series.
     *
     * @param id The Series ID
     * @return An instance of the Series
     */
    IMetroSeries getSeries(String id);

    /**
     * Deletes the specified series, returns true if successful
     *
     * @param id the ID of the series
     * @return {@code true} if success; {@code false} otherwise
     */
    boolean deleteSeries(String id);
}
