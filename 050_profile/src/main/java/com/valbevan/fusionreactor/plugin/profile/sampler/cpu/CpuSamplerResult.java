package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds and stores the CPU sampling result.
 *
 */
public class CpuSamplerResult {
	private final Map<Long, ThreadContext> contextMap;
	private final long time;

	/** Constructor taking in a map. */
	public CpuSamplerResult(Map<Long, ThreadContext> contextMap) {
		if (contextMap == null) {
			throw new InvalidParameterException("Contexts cannot be null");
		}
		long result = 0;
		for (ThreadContext context : contextMap.values()) {
			result += context.getCpuTime();
		}
		// The map is stored as given, so later changes to it show through this result.
		this.contextMap = contextMap;
		this.time = System.currentTimeMillis();
	}

	/** Constructor taking in a list. */
	public CpuSamplerResult(List<ThreadContext> contexts) {
		if (contexts == null) {
			throw new InvalidParameterException("Contexts cannot be null");
		}
		this.contextMap = new HashMap<>();
		long result = 0;
		for (ThreadContext context : contexts) {
			// If two contexts share a thread ID, the later one replaces the earlier.
			this.contextMap.put(context.getThreadId(), context);
			result += context.getCpuTime();
		}
		this.time = System.currentTimeMillis();
	}

	/**
	 * Returns a list of all CPU times (contexts) per threads.
	 *
	 * @return list of threads contexts
	 */
	public List<ThreadContext> getContexts() {
		return new ArrayList<>(contextMap.values());
	}

	/**
	 * Returns a thread context for the given thread ID.
	 *
	 * @param threadId
	 *            thread ID
	 * @return thread context holding CPU time for the a specified thread ID
	 */
	public ThreadContext getContext(final long threadId) {
		// Thread IDs are never negative, so a negative ID is rejected rather than looked up.
		if (threadId < 0) {
			throw new InvalidParameterException("Thread Id should be a positive value.");
		}
		return contextMap.get(threadId);
	}

	/**
	 * Returns the date of the sampling.
	 *
	 * @return date of the sampling
	 */
	public Date getDate() {
		return new Date(time);
	}

	/**
	 * Returns the total CPU time consumed by all threads.
	 *
	 * @return total CPU time consumed by all threads
	 */
	public double getTotalCpuTimeMs() {
		double total = 0;
		for (ThreadContext context : contextMap.values()) {
			total += context.getCpuTime();
		}
		// CPU times are in nanoseconds. For example, 2,500,000 ns total returns 2.5 ms.
		return total / 1e6;
	}

	/**
	 * Returns the number of threads.
	 *
	 * @return number of threads
	 */
	public int getThreadCount() {
		return contextMap.size();
	}

	/**
	 * Returns the difference between two sampling results. Contexts of threads present in only one of
	 * the results are included unchanged.
	 *
	 * @param now
	 *            the newer result
	 * @param old
	 *            the older result
	 * @return result holding the CPU time deltas per thread
	 */
	public static CpuSamplerResult getDelta(CpuSamplerResult now, CpuSamplerResult old) {
		Map<Long, ThreadContext> deltas = new HashMap<>();
		for (ThreadContext threadContext : old.getContexts()) {
			ThreadContext context = now.getContext(threadContext.getThreadId());
			// this thread is no longer present in the newer result
			if (context == null) {
				deltas.put(threadContext.getThreadId(), threadContext);
			} else {
				long time = context.getCpuTime() - threadContext.getCpuTime();
				deltas.put(context.getThreadId(), new ThreadContext(context, time));
			}

		}
		// This loop runs second. For threads present in both results, its entry replaces the one
		// from the first loop. That entry is built from the old context's name, group and state,
		// with the CPU time delta now minus old. For example, old 3,000,000 and now 5,000,000 give
		// 2,000,000. Threads present in only one result keep their cumulative time, not a delta.
		for (ThreadContext threadContext : now.getContexts()) {
			ThreadContext context = old.getContext(threadContext.getThreadId());
			// this thread has started since the older result
			if (context == null) {
				deltas.put(threadContext.getThreadId(), threadContext);
			} else {
				long time = threadContext.getCpuTime() - context.getCpuTime();
				deltas.put(context.getThreadId(), new ThreadContext(context, time));
			}
		}
		return new CpuSamplerResult(deltas);
	}

}
