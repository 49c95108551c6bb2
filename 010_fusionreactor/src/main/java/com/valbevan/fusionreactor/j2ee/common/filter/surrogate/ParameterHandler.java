/*
 * Holds a copy of a request parameter map whose values are String arrays, and answers
 * servlet-style parameter lookups from it.
 */
package com.valbevan.fusionreactor.j2ee.common.filter.surrogate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ParameterHandler {
	Map storage = new HashMap();
	
	public ParameterHandler(Map parameters) {
		//copy map
		storage.putAll(parameters);
	}
	
	public String getParameter(String name) {
		String vals[] = (String[]) storage.get(name);
		// Returns the first value of a multi-valued parameter, or null when the name is absent.
		return vals != null?vals[0]:null;
	}
	
	public String[] getParameterValues(String name) {
		return (String[]) storage.get(name);
	}
	
	public Enumeration getParameterNames() {
		Vector names = new Vector();
		Iterator iter = storage.keySet().iterator();
		while(iter.hasNext())
		{
			names.add((String) iter.next());
		}		
		return names.elements();
	}
	
	/**
	 * Returns the internal map itself, so changes made through it change this handler.
	 */
	public Map getParameterMap() {
		return storage;
	}
}
