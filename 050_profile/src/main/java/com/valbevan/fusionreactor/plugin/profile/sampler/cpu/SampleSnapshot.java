/*
 * Pairs one CpuSamplerResult with an id from a static counter shared by all instances, starting at
 * 1 and increasing per snapshot; getTime returns that result's capture time in epoch milliseconds.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import java.util.concurrent.atomic.AtomicLong;

/**
 * CPU sampled allocation result holder.
 *
 */
public class SampleSnapshot {
	private static final AtomicLong ID_COUNTER = new AtomicLong();
	private final CpuSamplerResult result;
	private final long id;

	public SampleSnapshot(CpuSamplerResult result) {
		this.result = result;
		id = ID_COUNTER.incrementAndGet();
	}

	public CpuSamplerResult getResult() {
		return result;
	}

	public long getId() {
		return id;
	}

	public long getTime() {
		return result.getDate().getTime();
	}

}
