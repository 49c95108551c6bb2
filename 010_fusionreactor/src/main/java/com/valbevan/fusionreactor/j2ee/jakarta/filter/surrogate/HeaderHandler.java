/*
 * Keeps an ordered list of HTTP header name-value pairs, filled either from a request's headers at
 * construction or by set and add calls, with every list access outside the constructor
 * synchronized on the list. get, getHeaders and setHeader match names with exact, case-sensitive
 * equals.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate;

import com.valbevan.fusionreactor.j2ee.common.filter.surrogate.NVPair;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class HeaderHandler
{
	/**
	 * A raw list of pair objects; duplicate names are allowed and kept in insertion order.
	 */
	LinkedList headerStorage = new LinkedList();

	/**
	 * Copies every value of every header name, so a header sent twice yields two entries.
	 */
	public HeaderHandler(HttpServletRequest request)
	{
		Enumeration e = request.getHeaderNames();
		while (e.hasMoreElements())
		{
			String currentName = (String) e.nextElement();
			Enumeration f = request.getHeaders(currentName);
			 
			while (f.hasMoreElements())
			{
				headerStorage.add(new NVPair(currentName, (String) f.nextElement()));
			}
		}
	}

	public HeaderHandler()
	{
	}

	/**
	 * Returns the first stored value for the name, which is the oldest one added; null when
	 * absent.
	 */
	public String getHeader(String name)
	{
		synchronized (headerStorage)
		{
			Iterator i = headerStorage.iterator();
			while (i.hasNext())
			{
				NVPair h = (NVPair) i.next();
				
				if (h.name.equals(name))
				{
					return (String) h.value;
				}
			}
			return null;
		}
	}

	/**
	 * Names are listed once per entry, so a repeated header appears repeatedly; the copy lets
	 * callers enumerate without holding the lock.
	 */
	public Enumeration getHeaderNames()
	{
		synchronized (headerStorage)
		{
			//copy headerStorage into a new Vector
			Vector v = new Vector();
	
			Iterator i = headerStorage.iterator();
			while (i.hasNext())
			{
				NVPair h = (NVPair) i.next();
				v.add(h.name);
			}
	
			return v.elements();
		}
	}

	public boolean contains(String header)
	{
		synchronized (headerStorage)
		{
			// NVPair equality compares the names only.
			return headerStorage.contains(new NVPair(header, null));
		}
	}

	/**
	 * Returns null, not an empty enumeration, when nothing matches.
	 */
	public Enumeration getHeaders(String name)
	{
		synchronized (headerStorage)
		{
			Vector headers = new Vector();

			Iterator i = headerStorage.iterator();
			while (i.hasNext())
			{
				NVPair h = (NVPair) i.next();

				if (h.name.equals(name))
				{
					 
					headers.add(h.value);
				}
			}

			if (headers.size() > 0)
			{
				return headers.elements();
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Removes matches through the iterator, avoiding ConcurrentModificationException, then
	 * appends; the synchronized block in addHeader re-enters the same lock. For example, A:1, B:2,
	 * A:3 then setHeader(A,4) leaves B:2, A:4.
	 */
	public void setHeader(String name, String value)
	{
		synchronized (headerStorage)
		{
			Iterator i = headerStorage.iterator();
	
			while (i.hasNext())
			{
				NVPair h = (NVPair) i.next();
	
				if (h.name.equals(name))
				{
					// remove the header
					i.remove();
				}
			}
			addHeader(name, value);
		}
	}

	public void addHeader(String name, String value)
	{
		synchronized (headerStorage)
		{
			headerStorage.add(new NVPair(name, value));
		}
	}

}
