/*
 * Receives a pair of start and end BreakpointLocations.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IMethodLocationListener {

	void location(BreakpointLocation start, BreakpointLocation end);

}
