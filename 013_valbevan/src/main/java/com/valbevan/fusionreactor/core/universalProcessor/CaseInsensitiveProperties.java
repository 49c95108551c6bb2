package com.valbevan.fusionreactor.core.universalProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Properties whose String keys are matched without regard to case, as HTTP header names are: a
 * value stored under "Content-Type" is found under "content-type", and storing it again under
 * "CONTENT-TYPE" replaces it. The key keeps the case it was first stored with.
 */
public class CaseInsensitiveProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** The stored key of each lower-cased key. */
    private final Map storedKeys = new HashMap();

    private Object storedKey(Object key) {
        if (key instanceof String) {
            Object stored = storedKeys.get(((String) key).toLowerCase());
            return stored == null ? key : stored;
        }
        return key;
    }

    public synchronized Object put(Object key, Object value) {
        Object stored = storedKey(key);
        if (key instanceof String && stored == key) {
            storedKeys.put(((String) key).toLowerCase(), key);
        }
        return super.put(stored, value);
    }

    public synchronized void putAll(Map map) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized Object get(Object key) {
        return super.get(storedKey(key));
    }

    public synchronized boolean containsKey(Object key) {
        return super.containsKey(storedKey(key));
    }

    public synchronized Object remove(Object key) {
        Object stored = storedKey(key);
        if (key instanceof String) {
            storedKeys.remove(((String) key).toLowerCase());
        }
        return super.remove(stored);
    }

    public synchronized void clear() {
        storedKeys.clear();
        super.clear();
    }

    public String getProperty(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return defaults == null ? null : defaults.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }
}
