/*
 * Keeps a private name-to-value map of attributes, optionally filled from a live request, that can
 * then be read and changed without touching that request. Each accessor locks the map itself, so
 * gets, sets and removes from different threads do not interleave.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

class AttributeHandler
{
    HashMap storage;

    public AttributeHandler()
    {
        storage = new HashMap();
    }

    /**
     * Copies the attributes the request holds right now. Later changes to the request are not seen
     * here, although the values are the same object references.
     */
    public AttributeHandler(HttpServletRequest sr)
    {
        storage = new HashMap();
        Enumeration e = sr.getAttributeNames(); 
        while(e.hasMoreElements()) {
            String name = (String)e.nextElement();
            storage.put(name, sr.getAttribute(name));
        }
    }

    public Object getAttribute(String name)
    {
        synchronized (storage) {
            return storage.get(name);
        }
    }

    /**
     * The keys are copied into a Vector while the lock is held, so the returned Enumeration is not
     * affected by later set or remove calls.
     */
    public Enumeration getAttributeNames()
    {
        Vector attributeNames = new Vector();
        synchronized (storage) {
            Iterator i = storage.keySet().iterator();
            while(i.hasNext()) {
                attributeNames.add(((String)i.next()));
            }
        }
        return attributeNames.elements();
    }

    public void removeAttribute(String name)
    {
        synchronized (storage) {
            storage.remove(name);
        }
    }

    public void setAttribute(String name, Object o)
    {
        synchronized (storage) {
            storage.put(name, o);
        }
    }
}
