/*
 * Copies the entries of a map from parameter names to String arrays at construction and answers
 * servlet-style parameter lookups from that copy.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ParameterHandler {

	Map storage = new HashMap();

	public ParameterHandler(Map map) {
		storage.putAll(map);
	}

	public String getParameter(String name) {
		String[] vals = (String[]) storage.get(name);
		// Gives the first value only, or null for an unknown name.
		return vals != null ? vals[0] : null;
	}

	public String[] getParameterValues(String name) {
		return (String[]) storage.get(name);
	}

	public Enumeration getParameterNames() {
		Vector names = new Vector();
		Iterator iter = storage.keySet().iterator();
		while (iter.hasNext()) {
			names.add((String) iter.next());
		}
		return names.elements();
	}

	public Map getParameterMap() {
		// Returns the backing copy itself, not another copy.
		return storage;
	}
}
