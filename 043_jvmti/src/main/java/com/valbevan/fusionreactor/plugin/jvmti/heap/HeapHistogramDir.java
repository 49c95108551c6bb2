/*
 * OSGi component that lists, finds and creates heap histogram snapshots as .csv files in the
 * directory given by the bound IHeapConfig. generate holds generateLock while it checks the entry
 * limit, writes a new file through JvmtiApi and may delete the oldest files.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IHeapHistogramDir.class)
public class HeapHistogramDir implements IHeapHistogramDir {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IHeapConfig heapConfig;

	private final ReentrantLock generateLock = new ReentrantLock();
	private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

	public List<HeapHistogramFile> list() {
		List<HeapHistogramFile> snapshots = new ArrayList<HeapHistogramFile>();
		File dir = heapConfig.getDirectory();
		// A missing or unreadable directory yields an empty list rather than an error.
		if (dir.exists() && dir.isDirectory() && dir.canRead()) {
			File[] listing = dir.listFiles();
			if (listing != null) {
				for (File file : listing) {
					if (file.getName().endsWith(".csv")) snapshots.add(new HeapHistogramFile(file));
				}
			}
		}
		return snapshots;
	}

	public HeapHistogramFile getByName(String name) {
		// These checks keep the name within the configured directory. ".csv" is appended, and null
		// means no such file.
		if (name.contains(File.separator)) throw new IllegalArgumentException("name cannot contain file separator");
		if (name.contains("..")) throw new IllegalArgumentException("name cannot contain ..");
		File dir = heapConfig.getDirectory();
		File found = new File(dir, name + ".csv");
		if (found.exists()) return new HeapHistogramFile(found);
		return null;
	}

	public HeapHistogramFile generate(long timeout) {
		// tryLock does not wait, so a call made while another generate runs returns null at once.
		if (generateLock.tryLock()) {
			try {
				boolean trimOld = heapConfig.canTrimOld();
				int maxEntries = heapConfig.getMaxEntries();
				List<HeapHistogramFile> listing = list();
				// A maxEntries of -1 means no limit. Without trimming, reaching the limit throws:
				// with maxEntries 5 and five files listed, the call fails.
				if (!trimOld && (maxEntries != -1)) {
					if (listing.size() >= maxEntries) {
						throw new IllegalStateException("Maximum snapshot limit has been reached.");
					}
				}

				File dir = heapConfig.getDirectory();
				if (!dir.exists()) dir.mkdirs();
				Date now = new Date();
				File newHeapFile = new File(dir, DATE_FORMATTER.format(now) + ".csv");
				try {
					// A timeout is not reported here; the exists check below decides success.
					JvmtiApi.heapHistogramToFile(newHeapFile, timeout);
				} catch (TimeoutException e) {
				}
				if (!newHeapFile.exists()) {
					throw new IllegalStateException("Snapshot cannot be created.  Please check the permissions of " + dir.getAbsolutePath());
				}
				HeapHistogramFile newHeapHistogramFile = new HeapHistogramFile(newHeapFile);
				// The new file is added before sorting, so it counts toward the maximum.
				// Oldest-first order makes trimming remove the oldest files.
				listing.add(newHeapHistogramFile);
				if (trimOld && (maxEntries != -1)) {
					Collections.sort(listing, new HeapHistogramFileTimeStampComparator());
					trimByCount(listing, maxEntries);
				}
				return newHeapHistogramFile;
			} finally {
				generateLock.unlock();
			}
		}
		return null;
	}

	public void trimByCount(List<HeapHistogramFile> listing, int max) {
		int size = listing.size();
		// Deletes the first size minus max files in list order but leaves them in the list. With
		// 12 files and a max of 10, the first 2 are deleted; zero or less deletes nothing.
		int toDelete = size - max;
		Iterator<HeapHistogramFile> it = listing.iterator();
		for (int i = 0; i < toDelete; i++) {
			HeapHistogramFile file = it.next();
			file.delete();
		}
	}

	/**
	 * These are SCR reference callbacks. Unbind clears the field only if it still holds the config
	 * being removed.
	 */
	protected void bindHeapConfig(IHeapConfig heapConfig) {
		this.heapConfig = heapConfig;
	}

	protected void unbindHeapConfig(IHeapConfig config) {
		if (heapConfig == config) {
			heapConfig = null;
		}
	}

}
