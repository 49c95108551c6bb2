package com.valbevan.fusionreactor.fac.processor.pq;

import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

// PersistentQueue is implemented as an append-only log of serialized objects.
// The exact method of serialization is determined by the objects themselves,
// as long as you use reasonable class constructions (serializable is easist),
// you should not run into any issues with corrupted files through the app
// dying unexpectedly.
// The primary downside is that appending a new object or clearing the stack
// is a more expensive operation than directly dumping the whole file.
public class PersistentQueue {
	/**
	 * cleanInterval is the number of deletion markers allowed before the log is rewritten. An
	 * existing store is loaded and compacted right away.
	 */
	public PersistentQueue(File store, int cleanInterval) throws PersistentQueueException {

		this.cleanInterval = cleanInterval;
		this.store = store;
		try {
			startup();
		}
		catch (PersistentQueueException e) {
			throw new PersistentQueueException(e);
		}
	}

	// Public methods
	public void close() {
		closeStore();
	}

	/**
	 * Iterates the live list, so callers must not modify the queue while iterating.
	 */
	public synchronized Iterator iterator() {
		return list.iterator();
	}

	public synchronized Serializable get() {
		return doGet();
	}

	public synchronized void put(Serializable object) {
		doPut(object);
		// Every change that alters the contents, except clear (which does it in doClear), bumps
		// the Archiver serial.
		Archiver.updateSerial();
	}

	public synchronized void clear() {
		doClear();
	}

	public synchronized Serializable elementAt(int element) {
		return doElementAt(element);
	}

	public synchronized Object[] peekAll() {
		return list.toArray(new Object[list.size()]);
	}

	public synchronized void deleteByHashCode(int hashCode) {
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			// Only the first entry whose hashCode matches is removed, even if several match. The
			// whole file is rewritten afterwards.
			if (o.hashCode() == hashCode) {
				i.remove();
				break;
			}
		}

		try {
			writeStore();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		Archiver.updateSerial();
	}

	public synchronized void promoteByHashCode(int hashCode) {
		Iterator i = list.iterator();
		Object match = null;
		while (i.hasNext()) {
			Object o = i.next();
			if (o.hashCode() == hashCode) {
				i.remove();
				match = o;
				break;
			}
		}

		if (match == null) {
			// Item does not exist.
			return;
		}

		// Moving the match to the head makes it the next item get returns. A full rewrite is
		// needed because an append-only log cannot reorder entries.
		list.addFirst(match);

		try {
			writeStore();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		Archiver.updateSerial();
	}

	/** When should we compact the data log (clean interval) */
	private final int cleanInterval;

	// Internal vars
	private final File store;
	private ObjectOutputStream out;
	private FileOutputStream fout;
	private int delCount = 0;

	// Current in-memory version of the queue
	private LinkedList list = null;

	// Debug flag
	private Boolean debug = null;

	private void debug(String message) {
		if (debug == null) {
			// The DEBUG_PQ system property is read once and then cached for the life of the queue.
			debug = new Boolean(Boolean.getBoolean("DEBUG_PQ"));
		}
		if (debug.booleanValue()) {
			System.err.println("**PQ: " + message);
		}
	}

	// Initialization
	private synchronized void startup() throws PersistentQueueException {

		if (store.exists()) {
			// Load from existing file
			loadStore();
			try {
				// Compact the store to bring the size in-line with the
				// in-memory version
				writeStore();
			}
			catch (IOException e) { throw new PersistentQueueException(e); }
		}
		else {
			// Create a new blank queue
			try {
				openStoreForWriting();
			}
			catch (IOException e) { throw new PersistentQueueException(e); }
			list = new LinkedList();
		}
	}

	// load full store file into list
	private synchronized void loadStore() {
		debug("Loading store to list.");
		// Replays the log in order: objects are appended and markers remove from the head, which
		// rebuilds the queue.
		list = new LinkedList();
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		// ensure that the store is closed first.
		closeStore();
		try {

			Object o;
			boolean eof = false;
			fis = new FileInputStream(store);
			ois = new ObjectInputStream(fis);
			while (!eof) {
				try {
					o = ois.readObject();
					if (o instanceof DeletionMarker) {
						list.remove(0);
					}
					else {
						debug("LoadStore:  loading " + o.toString());
						list.add(o);
						if (o instanceof ProcessorQueueEntry) {
							((ProcessorQueueEntry)o).hasDeserialized();
						}
					}
				}
				catch (Exception e) {
					// Any read failure, including end of file or a truncated last record, ends the
					// replay. Entries read up to that point are kept.
					eof = true;
				}
			}
		}
		catch (IOException e) {
		}
		finally {
			if (ois != null) {
				try {
					ois.close();
				}
				catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException e) {
				}
			}
		}
		debug("Loaded: " + list.size());
	}

	// write out everything in our list
	private synchronized void writeStore() throws IOException {
		// FileOutputStream without append truncates the file. The log becomes the current list
		// with no markers.
		closeStore();
		openStoreForWriting();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object object = iter.next();
			debug("WriteStore: " + object.toString());
			if (object instanceof ProcessorQueueEntry) {
				((ProcessorQueueEntry)object).willSerialize();
			}
			out.writeObject(object);
		}
	}

	private void truncateStore() throws IOException {
		debug("TruncateStore");
		store.delete();
		store.createNewFile();
	}

	// Stream / handle management
	private synchronized void closeStore() {
		if (out != null) {
			try {
				debug("CloseStore");
				out.close();
				fout.close();
			}
			catch (IOException e) {
			} // eat the exception
		}
	}

	private synchronized void openStoreForWriting() throws IOException {
		debug("Opening store: " + store);
		fout = new FileOutputStream(store);
		// The constructor writes the stream header, so every file starts with exactly one header,
		// which is what loadStore expects.
		out = new ObjectOutputStream(fout);
	}

	// Actual I/O operation
	private synchronized void write(Serializable o) throws IOException {
		debug("Write: " + o.toString());
		if (o instanceof ProcessorQueueEntry) {
			((ProcessorQueueEntry)o).willSerialize();
		}

		out.writeObject(o);
		// Deletion markers are not flushed here. They reach the file on the next put flush, a
		// close, or a compaction.
		out.flush(); // make sure each entry reaches the file right away
	}

	private synchronized void writeDeletion() throws IOException {
		out.writeObject(new DeletionMarker());
	}

	private synchronized void checkCompact() throws IOException {
		// Time to compact the log file (remove the deletion markers and stale
		// objects)
		if (++delCount > cleanInterval) {
			debug("Compacting");
			delCount = 0;
			closeStore();
			writeStore();
		}
	}

	private synchronized void doClear() {
		list.clear();
		try {
			writeStore();
		}
		catch (IOException ioe) {
			System.err.println("Warning: Persistent Queue could not be updated:");
			ioe.printStackTrace();
		}
		Archiver.updateSerial();
	}

	private Serializable doElementAt(int i) {
		return (Serializable) list.get(i);
	}

	private void doPut(Serializable o) {
		list.add(o);
		try {
			write(o);
		}
		catch (IOException ioe) {
			System.err.println("Warning: Persistent Queue could not be updated:");
			ioe.printStackTrace();
		}
	}

	private Serializable doGet() {
		if (list.size() > 0) {
			// The entry is removed in memory first. If the marker write fails, the file still
			// holds it, and it reappears after a restart.
			Serializable o = (Serializable) list.removeFirst();
			try {
				writeDeletion();
				checkCompact();
			}
			catch (IOException ioe) {
				System.err.println("Warning: Persistent Queue could not be updated:");
				ioe.printStackTrace();
			}

			Archiver.updateSerial();
			return o;
		}

		// An empty queue returns null and leaves the file and serial untouched.
		return null;
	}

}
