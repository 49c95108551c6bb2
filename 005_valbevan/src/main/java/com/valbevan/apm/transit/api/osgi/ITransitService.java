package com.valbevan.apm.transit.api.osgi;

import com.valbevan.apm.transit.api.ITransit;

/**
 * The ITransitService interface marks the Transit service that can be fetched.
 */
public interface ITransitService {
    /**
     * Will return the transit service
     * @return the transit service
     */
    ITransit service();
    
}
