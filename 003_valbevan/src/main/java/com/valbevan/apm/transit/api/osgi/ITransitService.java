package com.valbevan.apm.transit.api.osgi;

import com.valbevan.apm.transit.api.ITransit;

/**
 * <p>
 * Use this service to gain an instance of ITransit inside
 * OSGi environments.</p>
 *
 */
public interface ITransitService {

	/**
	 * Callers inside OSGi obtain the ITransit here instead of through the static hook.
	 */
	public ITransit service();
}
