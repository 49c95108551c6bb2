package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

/**
 * Allows the user to sample CPU times for every thread.
 *
 */
public interface ICpuSampler {

	/**
	 * Returns the CPU sampling result baseline. If baseline does not exist, a new one is created.
	 *
	 * @return CPU sampling baseline
	 */
	CpuSamplerResult getBaseline();

	/**
	 * Resets the current internal baseline with the most recent values.
	 */
	void resetBaseline();

	/**
	 * Captures and returns a current snapshot.
	 *
	 * @return the current snapshot
	 */
	SampleSnapshot createSnapshot();

	/**
	 * Returns current CPU sampling result.
	 *
	 * @return current CPU sampling result
	 */
	CpuSamplerResult getCurrent();

}
