package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.filter.IFiltering;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for two {@link ThreadContext} instances. Specifies the thread CPU time difference.
 *
 */
public class ThreadContextDiff {
	private final ThreadContext left;
	private final ThreadContext right;

	/**
	 * Private: instances are built only through getDiffs, which pairs contexts by thread ID.
	 */
	private ThreadContextDiff(ThreadContext left, ThreadContext right) {
		if (left == null || right == null) {
			throw new NullPointerException("Parameters must not be null!");
		}
		if (left.getThreadId() != right.getThreadId()) {
			throw new InvalidParameterException("Both contexts must belong to the same thread!");
		}
		this.left = left;
		this.right = right;
	}

	/**
	 * Positive when the right context is the later sample. For example, 7,000,000 minus 4,000,000
	 * gives 3,000,000 ns.
	 */
	public long getCpuTimeDelta() {
		return right.getCpuTime() - left.getCpuTime();
	}

	public String getTrueThreadName() {
		String leftName = left.getThreadName();
		String rightName = right.getThreadName();
		// A thread can be renamed between samples. In that case both names are shown, as in
		// "worker / pool-1".
		if (leftName.equals(rightName)) {
			return leftName;
		}
		return leftName + " / " + rightName;
	}

	public ThreadContext getLeft() {
		return left;
	}

	public ThreadContext getRight() {
		return right;
	}

	/**
	 * Returns {@link ThreadContextDiff} containers for all {@link ThreadContext} instances.
	 *
	 * @param leftList a list with thread contexts
	 * @param rightList a second list with thread contexts
	 * @param filters filters
	 * @return a list with thread contexts
	 */
	public static List<ThreadContextDiff> getDiffs(List<ThreadContext> leftList, List<ThreadContext> rightList, IFiltering filters) {
		List<ThreadContextDiff> result = new ArrayList<ThreadContextDiff>();

		// Only threads in the left list are considered. Threads found only in the right list
		// produce no diff. The lookup is linear per thread, so cost grows with the product of the
		// two list sizes.
		for (ThreadContext left : leftList) {
			// A null filter keeps every thread. Contexts the filter marks as filterable are left
			// out.
			if (filters == null || !filters.isFilterable(left)) {
				ThreadContext right = find(left.getThreadId(), rightList);
				if (right != null) {
					result.add(new ThreadContextDiff(left, right));
				}
			}
		}
		return result;
	}

	private static ThreadContext find(long threadId, List<ThreadContext> list) {
		for (ThreadContext context : list) {
			if (context.getThreadId() == threadId) {
				return context;
			}
		}
		return null;
	}

}
