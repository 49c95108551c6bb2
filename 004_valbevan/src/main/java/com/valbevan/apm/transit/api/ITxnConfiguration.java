package com.valbevan.apm.transit.api;

/**
 * <p>Interface exposing configuration for Transactions of a given tenant.</p> 
 * 
 */
public interface ITxnConfiguration 
{
	/**
	 * <p>Returns true if the CPU byte tracking is broadcasted on all transactions.</p>
	 * 
	 * @return whether tracking is enabled, regardless of the value returned from {@link #isCPUByteDisabled()} 
	 */
	boolean isCPUByteTrackingAll(); 
	
	/**
	 * <p>Returns true if the CPU byte tracking is disabled.</p>
	 * 
	 * <p>If {@link #isCPUByteTrackingAll()} returns true, the value returned by this method is ignored.</p>  
	 * 
	 * 
	 * @return the necessary info to decide wether to start the tracking or not
	 */
	boolean isCPUByteDisabled();
	
	/**
	 * <p>Returns true if the CPU time tracking is broadcasted on all transactions.</p>
	 * 
	 * @return whether tracking is enabled, regardless of the value returned from {@link #isCPUTimeDisabled()}
	 */
	boolean isCPUTimeTrackingAll(); 
	
	/**
	 * <p>Returns true if the CPU time tracking is disabled.</p>
	 * 
	 * <p>If {@link #isCPUTimeTrackingAll()} returns true, the value returned by this method is ignored.</p>   
	 * 
	 * 
	 * @return the necessary info to decide wether to start the tracking or not
	 */
	boolean isCPUTimeDisabled();
	
	/**
	 * <p>Returns true if the memory tracking is broadcasted on all transactions.</p>
	 * 
	 * @return whether tracking is enabled, regardless of the value returned from {@link #isMemoryDisabled()}
	 */
	boolean isMemoryTrackingAll(); 
	
	/**
	 * <p>Returns true if Memory Snapshot are disabled.</p>
	 * 
	 * <p>If {@link #isMemoryTrackingAll()} returns true, the value returned by this method is ignored.</p>
	 * 
	 * 
	 * @return the necessary info to decide wether to start the tracking or not
	 */
	boolean isMemoryDisabled();
}
