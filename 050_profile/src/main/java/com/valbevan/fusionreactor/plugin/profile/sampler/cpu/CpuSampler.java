/*
 * Captures per-thread CPU time from the JVM's ThreadMXBean. getCurrent reads info for every thread
 * id, skips threads that died meanwhile, and wraps one ThreadContext per thread in a
 * CpuSamplerResult. getBaseline creates a baseline sample lazily on first call, and resetBaseline
 * replaces it with a fresh sample. Thread group objects are cached by thread id across samples and
 * pruned after each sample.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.cpu;

import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Used for reading current CPU times of following Java threads. The information is transferred into
 * {@link ThreadContext} instances which are finally wrapped in a {@link CpuSamplerResult} entity
 * and returned.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ICpuSampler.class)
public class CpuSampler implements ICpuSampler {
	private final ThreadMXBean threadMXBean = ThreadMXBeanUtils.get();
	/**
	 * Volatile because resetBaseline writes it without the lock that getBaseline holds.
	 */
	private volatile CpuSamplerResult baselineAllocation;
	private Map<Long, ThreadGroup> mappedGroups = new ConcurrentHashMap<Long, ThreadGroup>();

	@Override
	public synchronized CpuSamplerResult getBaseline() {
		if (baselineAllocation == null) {
			baselineAllocation = getCurrent();
		}
		return baselineAllocation;
	}

	@Override
	public void resetBaseline() {
		baselineAllocation = getCurrent();
	}

	@Override
	public SampleSnapshot createSnapshot() {
		return new SampleSnapshot(getCurrent());
	}

	@Override
	public CpuSamplerResult getCurrent() {
		List<ThreadContext> resultContexts = new ArrayList<ThreadContext>();
		Set<Long> liveIds = new HashSet<Long>();
		// The depth argument of Integer.MAX_VALUE requests full stack traces; an entry is null
		// when its thread ended between the two calls.
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
		for (ThreadInfo threadInfo : threadInfos) {
			// some threads may already be dead
			if (threadInfo == null) {
				continue;
			}

			long threadId = threadInfo.getThreadId();
			liveIds.add(threadId);
			// ThreadMXBean returns -1 here if CPU time measurement is disabled or the thread has
			// already ended.
			long cpuTime = threadMXBean.getThreadCpuTime(threadId);
			String threadGroup = getThreadGroup(threadId);
			resultContexts.add(new ThreadContext(threadId, threadInfo.getThreadName(), threadGroup, threadInfo.getThreadState(), cpuTime));
		}
		// Drops cached groups for ids not seen in this sample, so the map holds only threads live
		// at the last sample.
		mappedGroups.keySet().retainAll(liveIds);
		return new CpuSamplerResult(resultContexts);
	}

	private String getThreadGroup(long threadId) {
		ThreadGroup cached = mappedGroups.get(threadId);
		if (cached != null) {
			return cached.getName();
		}
		Thread threadInstance = ThreadUtils.getThreadById(threadId);
		String threadGroup;
		if (threadInstance != null) {
			ThreadGroup tg = threadInstance.getThreadGroup();
			threadGroup = tg.getName();
			mappedGroups.put(threadId, tg);
		} else {
			// Not cached, so the lookup is retried on the next sample.
			threadGroup = "Unknown";
		}
		return threadGroup;
	}
}
