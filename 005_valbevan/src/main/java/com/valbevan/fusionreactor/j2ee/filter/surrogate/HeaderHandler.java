/*
 * Ordered list of NVPair name/value entries holding HTTP headers, either copied from a request
 * with one entry per value or empty. Every lookup is a linear scan with case-sensitive name
 * matching, done under a lock on the list. The response proxy records headers here, and the
 * ShadowServletResponse later queries the same instance.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HeaderHandler {
	LinkedList headerStorage;

	public HeaderHandler(HttpServletRequest request) {
		headerStorage = new LinkedList();
		Enumeration names = request.getHeaderNames();
		while (names.hasMoreElements()) {
			String currentName = (String) names.nextElement();
			Enumeration values = request.getHeaders(currentName);
			while (values.hasMoreElements()) {
				headerStorage.add(new NVPair(currentName, (String) values
						.nextElement()));
			}
		}
	}

	public HeaderHandler() {
		headerStorage = new LinkedList();
	}

	/**
	 * Returns the first match in insertion order: after addHeader("X","a") and addHeader("X","b"),
	 * getHeader("X") gives "a".
	 */
	public String getHeader(String name) {
		synchronized (headerStorage) {
			Iterator iterator = headerStorage.iterator();
			while (iterator.hasNext()) {
				NVPair header = (NVPair) iterator.next();
				if (header.name.equals(name)) {
					return (String) header.value;
				}
			}
		}

		return null;
	}

	/**
	 * A name appears once per stored value, so the example above yields "X" twice.
	 */
	public Enumeration getHeaderNames() {
		synchronized (headerStorage) {
			Vector names = new Vector();
			Iterator iterator = headerStorage.iterator();
			while (iterator.hasNext()) {
				NVPair header = (NVPair) iterator.next();
				names.add(header.name);
			}
			return names.elements();
		}
	}

	public boolean contains(String header) {
		synchronized (headerStorage) {
			// The list holds NVPair objects, so each stored name is compared to the String.
			Iterator iterator = headerStorage.iterator();
			while (iterator.hasNext()) {
				NVPair pair = (NVPair) iterator.next();
				if (pair.name.equals(header)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * With no match this returns null rather than an empty enumeration, so callers must check for
	 * null.
	 */
	public Enumeration getHeaders(String name) {
		synchronized (headerStorage) {
			Vector headers = new Vector();
			Iterator iterator = headerStorage.iterator();
			while (iterator.hasNext()) {
				NVPair header = (NVPair) iterator.next();

				if (header.name.equals(name)) {
					headers.add(header.value);
				}
			}

			if (headers.size() > 0) {
				return headers.elements();
			}

			return null;
		}
	}

	/**
	 * All entries with the name are removed and the new one is appended at the end, so the header
	 * moves to the last position. The nested addHeader lock is re-entrant.
	 */
	public void setHeader(String name, String value) {
		synchronized (headerStorage) {
			Iterator iterator = headerStorage.iterator();
			while (iterator.hasNext()) {
				NVPair header = (NVPair) iterator.next();
				if (header.name.equals(name)) {
					iterator.remove();
				}
			}
			addHeader(name, value);
		}
	}

	public void addHeader(String name, String value) {
		synchronized (headerStorage) {
			headerStorage.add(new NVPair(name, value));
		}
	}
}
