/*
 * In-memory attribute map that can start as a copy of a request's attributes taken at
 * construction; later changes to that request are not seen. Every read and write locks the map.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

class AttributeHandler {

	HashMap storage;
	
	public AttributeHandler() {
		storage = new HashMap();
	}
	
	/**
	 * The copy loop runs before the object is shared, so it takes no lock.
	 */
	public AttributeHandler(HttpServletRequest request) {
		storage = new HashMap();

		Enumeration names = request.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			storage.put(name, request.getAttribute(name));
		}
	}
	
	public Object getAttribute(String name) {
		synchronized (storage) {
			return storage.get(name);
		}
	}

	/**
	 * Names are copied into a new Vector under the lock, so the returned enumeration is unaffected
	 * by later set or remove calls.
	 */
	public Enumeration getAttributeNames() {
		Vector attributeNames = new Vector();
		synchronized (storage) {
			Iterator iterator = storage.keySet().iterator();
			while (iterator.hasNext()) {
				attributeNames.add((String) iterator.next());
			}
		}

		return attributeNames.elements();
	}
	
	public void removeAttribute(String name) {
		synchronized (storage) {
			storage.remove(name);
		}
	}
	
	public void setAttribute(String name, Object value) {
		synchronized (storage) {
			storage.put(name, value);
		}
	}
	
}
