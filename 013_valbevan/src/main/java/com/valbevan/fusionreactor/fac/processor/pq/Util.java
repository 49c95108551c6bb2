/*
 * Command-line tool over a PersistentQueue file: argument one names the file, argument two picks
 * -dump, -add, -clear or -stream, and later arguments are values or -get steps. Any other second
 * argument does nothing before the queue is closed.
 */
package com.valbevan.fusionreactor.fac.processor.pq;

import java.io.File;
import java.util.Iterator;

public class Util {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			doError();
			return;
		}

		File file = new File(args[0]);
		Util u = new Util(file);

		if (args[1].equals("-dump")) {
			u.dump();
		}
		else if (args[1].equals("-add")) {
			u.add(args);
		}
		else if (args[1].equals("-clear")) {
			u.clear();
		}
		else if (args[1].equals("-stream")) {
			u.stream(args);
		}
		u.close();
	}

	private static void doError() {
		System.err.println("Syntax:  Util file [-dump] [-add] [-clear] [-stream]");
	}

	PersistentQueue pq;

	private Util(File file) throws PersistentQueueException {
		// With a clean interval of 2, the third get since startup or since the last compaction
		// rewrites the file without deletion markers.
		pq = new PersistentQueue(file, 2);
	}

	private void close() {
		pq.close();
	}

	private void dump() {
		Iterator iter = pq.iterator();
		int i = 0;
		while (iter.hasNext()) {
			System.out.println((i++) + "\t" + iter.next().toString());
		}
	}

	private void add(String[] args) throws PersistentQueueException {
		for (int i = 2; i < args.length; i++) {
			pq.put(new String(args[i]));
		}
	}

	private void clear() throws PersistentQueueException {
		pq.clear();
	}

	private void stream(String[] args) throws PersistentQueueException {
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("-get")) {
				System.err.println("GOT: " + pq.get().toString());
			}
			else {
				System.err.println("ADD: " + args[i]);
				pq.put(args[i]);
			}
		}
		System.err.println("\n");
		// Prints the resulting queue with indexes, so the effect of the mixed gets and adds can be
		// checked.
		dump();
	}
}
