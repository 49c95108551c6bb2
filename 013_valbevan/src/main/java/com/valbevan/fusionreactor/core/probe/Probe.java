/*
 * Contract for probes that capture in place, copy themselves, and report an empty Mean unless
 * overridden.
 */
package com.valbevan.fusionreactor.core.probe;

import com.valbevan.fusionreactor.core.Mean;

public abstract class Probe {
	public abstract Probe capture();
	public abstract long getCaptureTime();
	public abstract String toStringNoDateTime();
	public Mean getMean() {return new Mean(0,0);};
	public abstract Probe copy();	
}
