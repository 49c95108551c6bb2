/*
 * Records how many bytes a thread has allocated at construction, and subtracts two such records to
 * measure allocation over an interval. The count comes from the thread bean's
 * getThreadAllocatedBytes method, which is found once by reflection and cached in a static field
 * shared by every instance. A value of -1 means the count was unavailable.
 */
package com.valbevan.apm.transit.txn;

import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThreadMemorySnapshot {

	protected final long allocatedBytes;

	public ThreadMemorySnapshot(Thread t) {
		allocatedBytes = getThreadAllocatedBytes(t);
	}

	protected ThreadMemorySnapshot(long allocatedBytes) {
		this.allocatedBytes = allocatedBytes;
	}

	public long getAllocatedBytes() {
		return allocatedBytes;
	}

	/**
	 * Subtracts the earlier reading, so 5000 minus 3000 gives 2000. A null subtrahend yields 0,
	 * and two failed readings of -1 also yield 0.
	 */
	public ThreadMemorySnapshot delta(ThreadMemorySnapshot subtrahend) {
		if (subtrahend == null) {
			return new ThreadMemorySnapshot(0L);
		}
		return new ThreadMemorySnapshot(this.allocatedBytes - subtrahend.getAllocatedBytes());
	}

	@Override
	public String toString() {
		return String.valueOf(this.allocatedBytes);
	}

	public static void main(String... args) {
		System.out.println(new ThreadMemorySnapshot(Thread.currentThread()).toString());
		byte[] buffer = new byte[1073741824];
		System.out.println(new ThreadMemorySnapshot(Thread.currentThread()).toString());
		buffer = new byte[1];
		System.out.println(new ThreadMemorySnapshot(Thread.currentThread()).toString());
	}

	private static volatile Method getThreadAllocatedBytesMethod = null;

	/**
	 * Returns -1 without touching the bean when JavaUtils.isLtJava(51) is true, or when the
	 * reflective lookup or call throws one of the caught exceptions.
	 */
	private static long getThreadAllocatedBytes(Thread t) {
		
		if (JavaUtils.isLtJava(51)) {
			return -1;
		}
		
		try {

			ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
			if (getThreadAllocatedBytesMethod == null) {
				getThreadAllocatedBytesMethod = threadBean.getClass().getMethod(
						"getThreadAllocatedBytes",
						Long.TYPE);
			}
			getThreadAllocatedBytesMethod.setAccessible(true);
			long allocated = ((Long) getThreadAllocatedBytesMethod.invoke(threadBean, t.getId())).longValue();
			return allocated;

		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (NoSuchMethodException e) {
		}
		return -1;
	}
}
