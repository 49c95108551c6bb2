package com.valbevan.fusionreactor.capi.metro;

import java.util.Collection;

/**
 * A read-only view of one series' samples. Every accessor returns a finite snapshot collection.
 */
public interface IMetroSeries {

    /**
     * @param startStamp retrieve values after this timestamp inclusive
     * @return A <i>finite</i> collection of {@link com.valbevan.fusionreactor.capi.metro.IMetroMetric} for this series
     */
    Collection<? extends IMetroMetric> getDiscreteValues(long startStamp);

    /**
     * Clear the series
     *
     * @return A <i>finite</i> collection of {@link com.valbevan.fusionreactor.capi.metro.IMetroMetric} for this
     * series
     */
    Collection<? extends IMetroMetric> clear();

    /**
     * @return An id for this series
     */
    String getId();

    /**
     * @return A <i>finite</i> collection of {@link com.valbevan.fusionreactor.capi.metro.IMetroMetric} for this series
     */
    Collection<? extends IMetroMetric> getDiscreteValues();

    /**
     * @param dataPoints The number of points to return.
     * @return A <i>finite</i> collection of {@link com.valbevan.fusionreactor.capi.metro.IMetroMetric} for this series
     */
    Collection<? extends IMetroMetric> getDiscreteValues(int dataPoints);
}
