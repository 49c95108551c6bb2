/*
 * Stores headers as an ordered list of name/value pairs, so one name can carry several values. A
 * handler is either filled from a request's headers or starts empty and is built up through
 * setHeader and addHeader. Every method locks the list and scans it from the start, matching names
 * exactly, case included.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HeaderHandler
{
    LinkedList headerStorage;

    public HeaderHandler(HttpServletRequest request)
    {
        headerStorage = new LinkedList();

        // The request's header order is kept. Each value of a repeated header becomes its own
        // pair, so two Accept values give two pairs.
        Enumeration e = request.getHeaderNames();

        while (e.hasMoreElements())
        {
            String currentName = (String) e.nextElement();

            Enumeration f = request.getHeaders(currentName);

            while (f.hasMoreElements())
            {
                headerStorage.add(new NVPair(currentName, ((String) f
                        .nextElement())));
            }
        }
    }

    public HeaderHandler()
    {
        headerStorage = new LinkedList();
    }

    public String getHeader(String name)
    {
        synchronized (headerStorage)
        {
            Iterator i = headerStorage.iterator();

            while (i.hasNext())
            {
                NVPair h = (NVPair) i.next();

                // The first match wins, so the oldest stored value is returned. After setHeader,
                // the new value is the only one left.
                if (h.name.equals(name))
                {
                    return (String) h.value;
                }
            }
        }

        return null;
    }

    public Enumeration getHeaderNames()
    {
        synchronized (headerStorage)
        {
            // A name is listed once per stored value, so two Accept pairs put "Accept" into the
            // result twice.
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
            // pairs compare by name
            return headerStorage.contains(new NVPair(header, null));
        }
    }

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

            // Callers must check for null, since a missing name does not produce an empty
            // Enumeration.
            if (headers.size() > 0)
                return headers.elements();
            else
                return null; // No header of that name

        }
    }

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
                    // Removing through the iterator keeps the scan valid while matching pairs are
                    // deleted. Removing from the list directly would make the next iteration throw
                    // ConcurrentModificationException.
                    i.remove();
                }
            }
            // The lock is still held here. Java locks are reentrant, so addHeader's nested lock on
            // the same list succeeds, and the removal and append appear to other threads as one
            // step. The new pair goes to the end of the list.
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
