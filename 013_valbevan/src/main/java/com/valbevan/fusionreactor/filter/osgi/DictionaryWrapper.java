package com.valbevan.fusionreactor.filter.osgi;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

/**
 * Shows a {@link Map} as a {@link Dictionary}, the form OSGi uses for service properties. Reads and
 * writes go to the map itself.
 */
public class DictionaryWrapper extends Dictionary<String, Object> {

    private final Map<String, Object> map;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DictionaryWrapper(final Map<String, String> map) {
        this.map = (Map) map;
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Enumeration<String> keys() {
        return Collections.enumeration(map.keySet());
    }

    @Override
    public Enumeration<Object> elements() {
        return Collections.enumeration(map.values());
    }

    @Override
    public Object get(final Object key) {
        return map.get(key);
    }

    @Override
    public Object put(final String key, final Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(final Object key) {
        return map.remove(key);
    }
}
