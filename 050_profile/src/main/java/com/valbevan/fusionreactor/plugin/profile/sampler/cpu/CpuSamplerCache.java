package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores latest results of CPU sampling process.
 *
 */
public class CpuSamplerCache {
	private final static CpuSamplerCache instance = new CpuSamplerCache();
	private final List<SampleSnapshot> cachedResults = new LinkedList<SampleSnapshot>();
	//Default cache limit is 50, can be changed with setMax
	private int maxCacheSize = 50;

	private CpuSamplerCache() {
	}

	/**
	 * Adds a sampler data set to the batch.
	 *
	 * @param data
	 *            sampled allocation data
	 */
	public void add(SampleSnapshot data) {
		if (data == null) {
			throw new InvalidParameterException("Sampler data is null!");
		}
		// Evicts one entry per add. Lowering the max with setMax therefore shrinks the cache
		// gradually, not at once.
		if (cachedResults.size() >= maxCacheSize) {
			// removes the first (and also oldest) element of list
			// we add new element at the end of the list
			cachedResults.remove(0);
		}
		cachedResults.add(data);
	}

	/**
	 * Removes a result from the cache.
	 *
	 * @param resultId
	 *            result ID
	 */
	public void remove(long resultId) {
		if (resultId < 0) {
			throw new InvalidParameterException("ID parameter is invalid -- negative!");
		}
		Iterator<SampleSnapshot> iterator = cachedResults.iterator();
		while (iterator.hasNext()) {
			SampleSnapshot result = iterator.next();
			// Snapshot IDs come from a shared counter starting at 1, so at most one entry matches.
			// Negative IDs are rejected above because no snapshot can have one.
			if (result.getId() == resultId) {
				iterator.remove();
			}
		}
	}

	/**
	 * Gets the result for the given ID or <code>null</code>. To get a list of all cached results see
	 * {@link #get()}.
	 *
	 * @param resultId
	 *            result ID
	 * @return the CPU result object or <code>null</code> if there is no result for the given ID
	 */
	public SampleSnapshot get(long resultId) {
		if (resultId < 0) {
			throw new InvalidParameterException("ID parameter is invalid -- negative!");
		}
		for (SampleSnapshot samplerData : cachedResults) {
			if (samplerData.getId() == resultId) {
				return samplerData;
			}
		}
		return null;
	}

	/**
	 * Removes all results from cache.
	 */
	public void clear() {
		cachedResults.clear();
	}

	/**
	 * Checks whether the cache contains any data batches.
	 *
	 * @return <code>true</code> if no data batch is stored; otherwise <code>false</code>
	 */
	public boolean isEmpty() {
		return cachedResults.isEmpty();
	}

	/**
	 * Returns the list of all cached results. Returns an empty list if there aren't any snapshots.
	 *
	 * @return all cached results
	 */
	public List<SampleSnapshot> get() {
		// Returns the live backing list, so callers see later adds and evictions and can modify
		// the cache through it.
		return cachedResults;
	}

	/**
	 * Sets the maximum number of results to keep buffered.
	 *
	 * @param maxResults
	 *            maximum number of cached results
	 */
	public void setMax(int maxResults) {
		// The value is not range-checked. It takes effect on the next add.
		maxCacheSize = maxResults;
	}

	public int getMax() {
		return maxCacheSize;
	}

	public static synchronized CpuSamplerCache getInstance() {
		return instance;
	}
}
