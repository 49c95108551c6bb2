package com.valbevan.apm.metro.api.osgi;

import com.valbevan.apm.metro.api.IMetro;

/**
 * OSGi service through which bundles reach the metric store.
 */
public interface IMetroService {

    /**
     * @return the metric store
     */
    public IMetro service();
}
