/*
 * Builds CPUProbe values with the third argument fixed at 0; the shorter constructor passes -1 in
 * place of systemUsage.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.core.probe.CPUProbe;

class PrivateCPUProbe extends CPUProbe {
	PrivateCPUProbe(long captureTime, long elapsedQuanta, short usage) {
		super(captureTime, elapsedQuanta, 0, usage, (short) -1);
	}

	PrivateCPUProbe(long captureTime, long elapsedQuanta, short usage, short systemUsage) {
		super(captureTime, elapsedQuanta, 0, usage, systemUsage);
	}
}
