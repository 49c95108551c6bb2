package com.valbevan.apm.metro.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The in-memory metric store. There is one per class loader: series register themselves here when
 * they are constructed, and {@code IMetroService.service()} hands it out.
 */
public final class Metro implements IMetro {

    private static final Metro INSTANCE = new Metro();

    private final Map<String, Series<?>> series = new ConcurrentHashMap<String, Series<?>>();

    /**
     * Told of each series that registers; null for none.
     */
    private volatile RegistrationListener registrationListener;

    /**
     * Told of each series as it registers with the store.
     */
    public interface RegistrationListener {

        /**
         * @param id the id of the series that registered
         */
        public void registered(String id);
    }

    private static final Comparator<Series<?>> BY_ID = new Comparator<Series<?>>() {
        public int compare(Series<?> o1, Series<?> o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };

    private Metro() {
    }

    /**
     * @return the store
     */
    public static Metro instance() {
        return INSTANCE;
    }

    /**
     * Registers a series, replacing any earlier series with the same id.
     */
    void register(Series<?> s) {
        series.put(s.getId(), s);
        RegistrationListener listener = registrationListener;
        if (listener != null) {
            listener.registered(s.getId());
        }
    }

    /**
     * Sets the listener told of each series that registers from now on (null for none), replacing
     * any earlier one.
     */
    public void setRegistrationListener(RegistrationListener listener) {
        registrationListener = listener;
    }

    public Series<?> getSeries(String id) {
        if (id == null) {
            return null;
        }
        return series.get(id);
    }

    public List<Series<?>> getSeries(Pattern pattern) {
        List<Series<?>> result = new ArrayList<Series<?>>();
        for (Series<?> s : series.values()) {
            if (pattern.matcher(s.getId()).matches()) {
                result.add(s);
            }
        }
        Collections.sort(result, BY_ID);
        return result;
    }

    public List<Series<?>> getAllSeries() {
        List<Series<?>> result = new ArrayList<Series<?>>(series.values());
        Collections.sort(result, BY_ID);
        return result;
    }

    public boolean deleteSeries(String id) {
        if (id == null) {
            return false;
        }
        return series.remove(id) != null;
    }

    public boolean deleteSeries(Pattern pattern) {
        boolean removed = false;
        for (String id : series.keySet()) {
            if (pattern.matcher(id).matches()) {
                removed |= series.remove(id) != null;
            }
        }
        return removed;
    }
}
