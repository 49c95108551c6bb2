package com.valbevan.apm.metro.api;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The metric store: every {@link Series} created is registered here under its id, a path such as
 * "/com/valbevan/fusionreactor/apm/cpu/all/instance".
 */
public interface IMetro {

    /**
     * @param id the series id
     * @return the series with this id, or null if there is none
     */
    public Series<?> getSeries(String id);

    /**
     * @param pattern matched against the whole series id
     * @return the series whose ids match, sorted by id; empty if none match
     */
    public List<Series<?>> getSeries(Pattern pattern);

    /**
     * @return all registered series, sorted by id
     */
    public List<Series<?>> getAllSeries();

    /**
     * Removes a series from the store.
     *
     * @param id the series id
     * @return true if a series was removed
     */
    public boolean deleteSeries(String id);

    /**
     * Removes every series whose id matches the pattern.
     *
     * @param pattern matched against the whole series id
     * @return true if a series was removed
     */
    public boolean deleteSeries(Pattern pattern);
}
