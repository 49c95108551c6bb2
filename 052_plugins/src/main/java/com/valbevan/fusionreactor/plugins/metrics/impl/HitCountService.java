package com.valbevan.fusionreactor.plugins.metrics.impl;

import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugins.metrics.api.EDataSourceType;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountLog;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountPredicate;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.plugins.metrics.impl.predicate.DataSourceTypePredicate;
import com.valbevan.fusionreactor.plugins.metrics.impl.predicate.WebRequestPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Registered both as the hit count API and as a transaction close listener; the EventHandler role
 * is registered by hand in activate so that it can carry its own topic filter.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IHitCountService.class, ITransactionClosedListener.class})
public class HitCountService implements IHitCountService, ITransactionClosedListener, EventHandler {

    // Set by the system property fr.hc.test; when true, isTracked accepts every flavor, not just
    // TRACKED_FLAVORS.
    private final static boolean DEBUG_IS_TRACKED = Boolean.getBoolean("fr.hc.test");
    // Read from the system property fr.hc.ts.period and defaults to 60 * 1000 = 60000 ms; it is
    // passed to every new HitCountSeries.
    private final static Long MAX_PERIOD = Long.getLong("fr.hc.ts.period", 60 * 1000L);

    private static final String MONGO_DB_TRANSACTION_NAME = "MongoDB";
    private static final String HTTP_CLIENT_FLAVOUR = "HttpClient";
    private static final String CF_HTTP_CLIENT_FLAVOUR = "CFHTTP";
    private static final String CF_FTP_CLIENT_FLAVOUR = "CFFTP";
    private static final String CF_MAIL_CLIENT_FLAVOUR = "CFMAIL";
    private static final String CF_LDAP_CLIENT_FLAVOUR = "CFLDAP";
    private static final String CF_POP_CLIENT_FLAVOUR = "CFPOP";
    private static final String CF_IMAP_CLIENT_FLAVOUR = "CFIMAP";
    private static final String CF_UDP_FLAVOUR = "CFUDF";
    // A transaction whose flavor is not in this set is dropped in hasClosed before any processing,
    // unless DEBUG_IS_TRACKED is set.
    private static final Set<String> TRACKED_FLAVORS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("WebRequest", "JDBCRequest", CF_HTTP_CLIENT_FLAVOUR, CF_FTP_CLIENT_FLAVOUR, CF_MAIL_CLIENT_FLAVOUR, CF_LDAP_CLIENT_FLAVOUR, CF_POP_CLIENT_FLAVOUR, CF_IMAP_CLIENT_FLAVOUR, HTTP_CLIENT_FLAVOUR, MONGO_DB_TRANSACTION_NAME, "CassandraServer", "Cassandra", "Kafka", "Redis", "JettyHandler", CF_UDP_FLAVOUR, "RMI", "Jest", "Elasticsearch", "Spring", "Vertx")));

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHitCountLog log;

    // One map per EDataSourceType, so each can be capped by its own configured limit. A Hit lives
    // in the map chosen by its data source type.
    private final ConcurrentHashMap<Hit, HitCountSeries> hitCountSeriesWeb = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Hit, HitCountSeries> hitCountSeriesDatabase = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Hit, HitCountSeries> hitCountSeriesExternal = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Hit, HitCountSeries> hitCountSeriesFramework = new ConcurrentHashMap<>();

    private ServiceRegistration<EventHandler> serviceRegistration;

    /**
     * Default Constructor
     */
    public HitCountService() {
    }

    /**
     * Constructor with the services supplied directly
     *
     * @param configuration the configuration service
     * @param hitCountLog   the log service
     */
    protected HitCountService(final IConfiguration configuration, final IHitCountLog hitCountLog) {
        this.configuration = configuration;
        this.log = hitCountLog;
    }

    /**
     * Called on activation of the service
     *
     * @param context the osgi context
     */
    @Activate
    protected void activate(ComponentContext context) {
        final Dictionary<String, String> props = new Hashtable<>();
        props.put("event.topics", "anyConfigurationChangeEvent");

        // The handler only receives events on the "anyConfigurationChangeEvent" topic; handleEvent
        // then re-applies the bucket limits.
        serviceRegistration = context.getBundleContext().registerService(EventHandler.class, this, props);
    }

    /**
     * Called when the service is deactivated
     *
     * @param context the osgi context
     */
    @Deactivate
    protected void deactivate(ComponentContext context) {
        // Stays null if activate never ran, for example when built through the protected
        // constructor.
        if (serviceRegistration != null) {
            try {
                // unregister throws IllegalStateException if the registration is already gone;
                // that case is ignored so deactivation always completes.
                serviceRegistration.unregister();
            } catch (IllegalStateException e) {
                // NOP
            }
        }
    }

    /**
     * Extract all {@link Hit}'s from all times series. This is returned as a set as a {@link Hit} should be unique for
     * every series.
     *
     * @return a set of {@link Hit}'s
     */
    private Set<Hit> serieskeySet() {
        // Uses a set, so a Hit present in more than one map is listed once.
        Set<Hit> hits = new HashSet<>();

        hits.addAll(hitCountSeriesWeb.keySet());
        hits.addAll(hitCountSeriesDatabase.keySet());
        hits.addAll(hitCountSeriesExternal.keySet());
        hits.addAll(hitCountSeriesFramework.keySet());

        return hits;
    }

    /**
     * Fetch all values hold within the time series
     *
     * @return a collection of time series, one per {@link Hit}
     */
    private Collection<HitCountSeries> seriesValues() {
        ArrayList<HitCountSeries> hitCountSeries = new ArrayList<>();

        hitCountSeries.addAll(hitCountSeriesWeb.values());
        hitCountSeries.addAll(hitCountSeriesDatabase.values());
        hitCountSeries.addAll(hitCountSeriesExternal.values());
        hitCountSeries.addAll(hitCountSeriesFramework.values());

        return hitCountSeries;
    }

    /**
     * Fetch all entries hold within the time series
     *
     * @return a set of entries, one per {@link Hit} and its time series
     */
    private Set<Map.Entry<Hit, HitCountSeries>> seriesEntrySet() {
        Set<Map.Entry<Hit, HitCountSeries>> entries = new HashSet<>();

        entries.addAll(hitCountSeriesWeb.entrySet());
        entries.addAll(hitCountSeriesDatabase.entrySet());
        entries.addAll(hitCountSeriesExternal.entrySet());
        entries.addAll(hitCountSeriesFramework.entrySet());

        return entries;
    }

    /**
     * Extract all {@link HitCount}'s from all times series. This is returned as a set as a {@link Hit} should be
     * unique for every series.
     *
     * @return a set of {@link HitCount}'s
     */
    private Collection<HitCount> values() {
        // collect all HitCounts from series and add to array
        ArrayList<HitCount> totals = new ArrayList<>();
        // Each series contributes its all-time total only, with no time frame applied.
        Collection<HitCountSeries> allSeries = seriesValues();
        for (HitCountSeries countSeries : allSeries) {
            totals.add(countSeries.getTotal());
        }
        return totals;
    }

    /**
     * Fetch the hits for the grouping provided. The map is has keys group via the grouping value. for example:
     * <pre>
     * hc = {"App": "Calculator", "Test": "a test"}
     * 	EGroup.App
     *
     *    returns a map like {"Calculator": hc}
     * </pre> The resulting map of hit {@link HitCount}'s will be pivoted on the result of calling {@link
     * com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService.EGroup#pivotOn(Hit)}.
     * <p>
     * Optionally this may also contain a {@link IHitCountPredicate}, which can be used to exclude certain values.
     * this predicate can be null.
     * <p>
     * For example to filter out all DataSources except "Database".
     * </p>
     * <pre>
     * IHitCountPredicate predicate = new IHitCountPredicate() {
     *
     *   public boolean allowed(HitCount hitCount) {
     *   return hitCount.getHit().getDataSourceType() == EDataSourceType.Database;
     * }};
     * </pre>
     *
     * @param group     the grouping to be applied, must not be null.
     * @param timeFrame the period to collect hits for
     * @return a map of keyed by the grouping, value is the hit counts.
     * @throws IllegalArgumentException if the group is null.
     */
    @Override
    public Map<String, List<List<HitCount>>> getHitCounts(final EGroup group, long timeFrame,
                                                          IHitCountPredicate predicate) {
        if (group == null) {
            throw new IllegalArgumentException("Must provide a group to pivot on.");
        }

        Map<String, List<List<HitCount>>> hitCounts = new HashMap<>();

        // grab all series
        Collection<HitCountSeries> values = seriesValues();
        // One timestamp is taken for the whole loop so every series is cut at the same instant.
        // The other overloads read the clock again for each series.
        long now = System.currentTimeMillis();
        for (HitCountSeries value : values) {

            // group each series by the grouping via the pivot
            List<HitCount> counts = value.getHitCounts(timeFrame, now, predicate);

            // Series with nothing in the time frame add no pivot key, so empty groups never appear
            // in the result.
            if (counts == null || counts.size() == 0) {
                continue;
            }

            String pivot = group.pivotOn(value.getHit());
            // Several series can share a pivot; each one adds its own inner list.
            List<List<HitCount>> lists = getOrAddDefault(hitCounts, pivot, new ArrayList<>());
            lists.add(counts);
        }

        return hitCounts;
    }

    /**
     * Get aggregated hit counts for all applications (in a given time frame.
     *
     * @param timeFrame the time frame to collect hits for
     * @return a Map of aggregated hit counts using the application name as keys and the HitCount as values
     */
    @Override
    public Map<String, List<HitCount>> getAppHitCounts(long timeFrame) {
        return getHitCounts(EGroup.App, new WebRequestPredicate(), timeFrame, EOrdinal.Dur);
    }

    /**
     * Get aggregated hit counts for all database data sources (in a given time frame).
     *
     * @param timeFrame the time frame to collect hits for
     * @return a Map of aggregated hit counts using the data source name as keys and the HitCount as values
     */
    @Override
    public Map<String, List<HitCount>> getDbHitCounts(final long timeFrame) {
        return getHitCounts(EGroup.Datasource, new DataSourceTypePredicate(EDataSourceType.database), timeFrame,
            EOrdinal.Dur);
    }

    /**
     * Get aggregated hit counts for all external data sources (in a given time frame).
     *
     * @param timeFrame the time frame to collect hits for
     * @return a Map of aggregated hit counts using the data source name as keys and the HitCount as values
     */
    @Override
    public Map<String, List<HitCount>> getExternalHitCounts(final long timeFrame) {
        return getHitCounts(EGroup.Datasource, new DataSourceTypePredicate(EDataSourceType.external), timeFrame,
            EOrdinal.Dur);

    }

    /**
     * Fetch all {@link HitCount} for a given {@link EGroup}. This can optionally include ordering based on the {@link
     * EOrdinal} passed. finally a {@link IHitCountPredicate} can also be passed to allow fine grain control over which
     * {@link HitCount} values should be included.
     * <p>
     * For example
     * <pre>
     * ordering for the App "Tasks"
     *
     * HitCount results = getHitCounts(..);
     * List&gt;String, HitCount&gt; hitCounts = results.get("Tasks");
     *
     * System.out.println(hitCounts.get("some.class.Name"))
     * </pre>
     *
     * @param group   the grouping to be applied, must not be null.
     * @param ordinal the ordering required, may be null.
     * @param timeframe the timeframe to collect hit counts for.
     * @param predicate a filter to exclude certain results
     * @return a {@code Map} keyed on the grouping applied.
     */
    @Override
    public Map<String, List<HitCount>> getHitCounts(final EGroup group, final IHitCountPredicate predicate,
                                                    final long timeframe, final EOrdinal... ordinal) {
        if (group == null) {
            throw new IllegalArgumentException("Must provide a group to pivot on.");
        }

        Map<String, List<HitCount>> hitCounts = new HashMap<>();

        Set<Map.Entry<Hit, HitCountSeries>> entries = seriesEntrySet();
        for (Map.Entry<Hit, HitCountSeries> entry : entries) {
            HitCountSeries value = entry.getValue();

            // The predicate is applied inside the series, so filtered hits never reach the
            // aggregation.
            List<HitCount> seriesHitCounts = value.getHitCounts(timeframe, System.currentTimeMillis(), predicate);

            Map<String, HitCount> aggregate = aggregate(seriesHitCounts, group);
            Set<Map.Entry<String, HitCount>> groupEntries = aggregate.entrySet();
            for (Map.Entry<String, HitCount> countEntry : groupEntries) {
                String groupKey = countEntry.getKey();
                HitCount groupTotal = countEntry.getValue();

                List<HitCount> groupList;
                if (hitCounts.get(groupKey) == null) {
                    groupList = new ArrayList<>();
                    hitCounts.put(groupKey, groupList);
                } else {
                    groupList = hitCounts.get(groupKey);
                }
                groupList.add(groupTotal);
            }
        }

        // sort based on the requested hits
        if (ordinal == null || ordinal.length == 0) {
            return hitCounts;

        }
        HitCountComparator hitCountComparator = new HitCountComparator(ordinal);

        Map<String, HitCount> topView = new HashMap<>();

        Set<Map.Entry<String, List<HitCount>>> groupedEntries = hitCounts.entrySet();
        for (Map.Entry<String, List<HitCount>> entry : groupedEntries) {
            String key = entry.getKey();
            List<HitCount> value = entry.getValue();

            // Each group's list is sorted in place, and that sorted list is what the returned map
            // holds.
            Collections.sort(value, hitCountComparator);
            // we need to keep track of the top view since it will be compared again.
            HitCount aggeHit = aggregate(value);

            if (aggeHit != null) {
                topView.put(key, aggeHit);
            }
        }

        Map<String, List<HitCount>> sortedGroups = new LinkedHashMap<>();

        ArrayList<HitCount> values = new ArrayList<>(topView.values());
        // Groups are ordered by comparing their totals with the same comparator used inside each
        // group.
        Collections.sort(values, hitCountComparator);

        for (HitCount value : values) {
            // The key is rebuilt from the aggregate's Hit. This relies on pivotOn of the merged
            // Hit returning the same key that grouped its members.
            String s = group.pivotOn(value.getHit());
            sortedGroups.put(s, hitCounts.get(s));
        }

        return sortedGroups;
    }

    /**
     * compile the hit count list into one HitCount
     *
     * @param value the list of hits
     * @return a hit count aggregate
     */
    private HitCount aggregate(List<HitCount> value) {
        // An empty or null list yields null, and the caller skips that group.
        if (value == null || value.size() == 0) {
            return null;
        }
        Iterator<HitCount> iterator = value.iterator();

        // The first element seeds the result and the remaining elements are merged into it. For a
        // list [a, b, c] the result is a merged with b and then with c.
        HitCount hitCount = new HitCount(iterator.next());
        while (iterator.hasNext()) {
            hitCount.intergrate(iterator.next());
        }
        return hitCount;
    }

    /**
     * Fetch all {@link HitCount} for a given {@link EGroup}. This can optionally include ordering based on the {@link
     * EOrdinal} passed. finally a {@link IHitCountPredicate} can also be passed to allow fine grain control over which
     * {@link HitCount} values should be included.
     * <p>
     * For example
     * <pre>
     * ordering for the App "Tasks"
     *
     * HitCount results = getHitCounts(..);
     * List&gt;String, HitCount&gt; hitCounts = results.get("Tasks");
     *
     * System.out.println(hitCounts.get("some.class.Name"))
     * </pre>
     *
     * @param group     the grouping to be applied, must not be null.
     * @param ordinal   the ordering to apply to results, may be null
     * @param predicate a filter to exclude certain results
     * @return a {@code Map} keyed on the grouping applied.
     */
    @Override
    public Map<String, List<HitCount>> getHitCounts(EOrdinal ordinal, EGroup group, IHitCountPredicate predicate) {
        if (group == null) {
            throw new IllegalArgumentException("Must provide a group to pivot on.");
        }

        Map<String, List<HitCount>> hitCounts = new HashMap<>();

        // grab all series
        Collection<HitCount> values = values();
        // group each series by the grouping via the pivot
        for (HitCount value : values) {
            // Unlike the time-framed overloads, the predicate here is tested against each series
            // total.
            if (predicate != null && !predicate.allowed(value)) {
                continue;
            }
            String pivot = group.pivotOn(value.getHit());
            List<HitCount> groupCounts = getOrAddDefault(hitCounts, pivot, new ArrayList<>());
            // A new HitCount wraps each total before it is added, and the sort below acts on the
            // list of those wrappers.
            groupCounts.add(new HitCount(value));
        }

        // sort based on the requested hits
        if (ordinal != null) {
            HitCountComparator comparator = new HitCountComparator(ordinal);
            for (List<HitCount> counts : hitCounts.values()) {
                Collections.sort(counts, comparator);
            }
        }

        return hitCounts;
    }

    /**
     * Fetch the value from the map for a given key, if the value is null then add the default value.
     *
     * @param hitCounts the map to search
     * @param pivot     the key for the value
     * @param def       the default
     * @param <T>       the type for the value
     * @return the value or the default
     */
    private <T> T getOrAddDefault(Map<String, T> hitCounts, String pivot, T def) {
        // A key mapped to null counts as absent and is replaced by the default.
        T value = hitCounts.get(pivot);

        if (value == null) {
            value = def;
            hitCounts.put(pivot, def);
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, HitCount> compileAppStats(String dataSource, EOrdinal ordinal, EGroup group, long timeframe) {
        HashMap<String, HitCount> merged = new HashMap<>();

        Set<Map.Entry<Hit, HitCountSeries>> entries = seriesEntrySet();
        for (Map.Entry<Hit, HitCountSeries> entry : entries) {
            // Only web series whose app equals the given name are included.
            if (!(entry.getKey().getApp().equals(dataSource) && entry.getKey().getDataSourceType() == EDataSourceType.web)) {
                continue;
            }
            HitCountSeries value = entry.getValue();
            List<HitCount> hitCounts = value.getHitCounts(timeframe, System.currentTimeMillis(), null);
            Map<String, HitCount> aggregate = aggregate(hitCounts, group);
            // Entries from different series that share a group key are merged with update.
            for (String aggKey : aggregate.keySet()) {
                HitCount hitCount = merged.get(aggKey);
                if (hitCount == null) {
                    merged.put(aggKey, aggregate.get(aggKey));
                } else {
                    hitCount.update(aggregate.get(aggKey));
                }
            }
        }

        Map<String, HitCount> sorted = new LinkedHashMap<>();

        List<HitCount> values = new ArrayList<>(merged.values());

        if (ordinal != null) {

            HitCountComparator comparator = new HitCountComparator(ordinal);

            Collections.sort(values, comparator);
        }

        for (HitCount value : values) {
            // A LinkedHashMap keeps the sorted order for the caller; with a null ordinal the order
            // is the HashMap's.
            sorted.put(group.pivotOn(value.getHit()), value);
        }

        return sorted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, HitCount> compileAppStats(String dataSource, EOrdinal ordinal, EGroup group) {
        // Totals are used here, not a time frame; a null ordinal leaves the lists unsorted before
        // grouping.
        Map<String, List<HitCount>> hitCounts = getHitCounts(null, EGroup.App, new WebRequestPredicate());
        List<HitCount> list = hitCounts.get(dataSource);

        // An unknown app yields an empty map, never null.
        if (list == null) {
            return new HashMap<>();
        }
        Map<String, HitCount> aggregates = aggregate(list, group);

        Map<String, HitCount> sorted = new LinkedHashMap<>();

        List<HitCount> values = new ArrayList<>(aggregates.values());

        if (ordinal != null) {

            HitCountComparator comparator = new HitCountComparator(ordinal);

            Collections.sort(values, comparator);
        }

        for (HitCount value : values) {
            sorted.put(group.pivotOn(value.getHit()), value);
        }

        return sorted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, HitCount> compileDatasourceStats(String dataSource, EOrdinal ordinal, EGroup group,
                                                        long timeframe) {
        HashMap<String, HitCount> merged = new HashMap<>();

        Set<Map.Entry<Hit, HitCountSeries>> entries = seriesEntrySet();
        for (Map.Entry<Hit, HitCountSeries> entry : entries) {
            Hit key = entry.getKey();
            // Web hits are excluded, so only database, external and framework series are matched
            // by data source name.
            if (key.getDataSourceType() == EDataSourceType.web || !key.getDataSource().equals(dataSource)) {
                continue;
            }
            HitCountSeries value = entry.getValue();
            List<HitCount> hitCounts = value.getHitCounts(timeframe, System.currentTimeMillis(), null);
            Map<String, HitCount> aggregate = aggregate(hitCounts, group);
            for (String aggKey : aggregate.keySet()) {
                HitCount hitCount = merged.get(aggKey);
                // Here matching keys from different series are merged with update, as in
                // compileAppStats.
                if (hitCount == null) {
                    merged.put(aggKey, aggregate.get(aggKey));
                } else {
                    hitCount.update(aggregate.get(aggKey));
                }
            }
        }

        Map<String, HitCount> sorted = new LinkedHashMap<>();

        List<HitCount> values = new ArrayList<>(merged.values());

        if (ordinal != null) {
            HitCountComparator comparator = new HitCountComparator(ordinal);
            Collections.sort(values, comparator);
        }

        for (HitCount value : values) {
            sorted.put(group.pivotOn(value.getHit()), value);
        }

        return sorted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, HitCount> compileDatasourceStats(String dataSource, EOrdinal ordinal, EGroup group) {
        // A null predicate groups series of every type by data source, web included.
        Map<String, List<HitCount>> hitCounts = getHitCounts(null, EGroup.Datasource, null);
        List<HitCount> list = hitCounts.get(dataSource);

        if (list == null) {
            return new HashMap<>();
        }
        Map<String, HitCount> aggregates = aggregate(list, group);
        List<HitCount> values = new ArrayList<>(aggregates.values());

        Map<String, HitCount> sorted = new LinkedHashMap<>();

        if (ordinal != null) {
            HitCountComparator comparator = new HitCountComparator(ordinal);
            Collections.sort(values, comparator);
        }
        for (HitCount value : values) {
            sorted.put(group.pivotOn(value.getHit()), value);
        }

        return sorted;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Map<String, HitCount>> compileDatasourceStats(EGroup group) {
        Map<String, List<HitCount>> hitCounts = getHitCounts(null, EGroup.Datasource, null);

        Map<String, Map<String, HitCount>> retMap = new HashMap<>();

        Set<Map.Entry<String, List<HitCount>>> entries = hitCounts.entrySet();
        for (Map.Entry<String, List<HitCount>> entry : entries) {
            String dataSource = entry.getKey();
            List<HitCount> list = entry.getValue();
            retMap.put(dataSource, aggregate(list, group));
        }
        return retMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Map<String, HitCount>> compileDatasourceStats(long timeframe, EGroup group) {

        // Returns one inner list per series, which is why each list is folded into partMap
        // separately below.
        Map<String, List<List<HitCount>>> hitCounts = getHitCounts(EGroup.Datasource, timeframe, null);

        Map<String, Map<String, HitCount>> map = new HashMap<>();

        Set<Map.Entry<String, List<List<HitCount>>>> entries = hitCounts.entrySet();
        for (Map.Entry<String, List<List<HitCount>>> entry : entries) {
            String dataSource = entry.getKey();
            List<List<HitCount>> list = entry.getValue();
            HashMap<String, HitCount> partMap = new HashMap<>();
            // The inner map is put into the result before it is filled; aggregate writes into the
            // same instance.
            map.put(dataSource, partMap);
            for (List<HitCount> counts : list) {
                aggregate(counts, partMap, group);
            }
        }

        return map;
    }

    /**
     * Aggregate the list of HitCounts into the map.
     *
     * @param list the list of hit counts
     * @param map  the map to write to
     * @return the map with data
     */
    private Map<String, HitCount> aggregate(List<HitCount> list, Map<String, HitCount> map, EGroup group) {
        // Elements with the same pivot are combined. For hits with pivots A, B, A the map ends as
        // {A: first merged with third, B: second}.
        for (HitCount hitCount : list) {
            String target = group.pivotOn(hitCount.getHit());
            HitCount stats = map.get(target);
            if (stats == null) {
                map.put(target, new HitCount(hitCount));
            } else {
                // The return value of intergrate is stored back under the key rather than relying
                // only on mutation of stats.
                map.put(target, stats.intergrate(hitCount));
            }
        }
        return map;
    }

    /**
     * Aggregate the list of HitCounts into a new map.
     *
     * @param list the list of hit counts
     * @return the map with data
     */
    private Map<String, HitCount> aggregate(List<HitCount> list, EGroup group) {
        Map<String, HitCount> map = new HashMap<>();
        return aggregate(list, map, group);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDataSourceList() {
        Map<String, List<HitCount>> hitCounts = getHitCounts(null, EGroup.Datasource, null);

        return new ArrayList<>(hitCounts.keySet());

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDataSourceList(final EDataSourceType predicate) {
        Map<String, List<HitCount>> hitCounts = getHitCounts(null, EGroup.Datasource, new IHitCountPredicate() {
            @Override
            public boolean allowed(HitCount hitCount) {
                // Compares by identity with the enum constant; a null argument matches only hits
                // whose type is null.
                return hitCount.getHit().getDataSourceType() == predicate;
            }
        });

        return new ArrayList<>(hitCounts.keySet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getApplicationNames() {
        Map<String, List<HitCount>> hitCounts = getHitCounts(null, EGroup.App, null);

        return new ArrayList<>(hitCounts.keySet());
    }

    /**
     * Process a single transaction, taken the name, data source, description etc, and find the
     * {@link HitCountSeries}.
     *
     * @param transaction the transaction to process
     */
    private void process(BaseTransaction transaction) throws Exception {
        final String flavor = transaction.getFlavor();
        // An HttpClient call made inside a CFHTTP transaction is skipped, because the CFHTTP
        // parent is counted on its own.
        if (flavor.equals(HTTP_CLIENT_FLAVOUR)) {
            BaseTransaction parent = transaction.getParent();
            if (parent != null && parent.getFlavor().equals(CF_HTTP_CLIENT_FLAVOUR)) {
                // This transaction will produce an identical "CF_HTTP_CLIENT_FLAVOUR" transaction -- exclude
                return;
            }

        }

        if (IHitCountLog.DEBUG) {
            log.log(Level.FINEST, "HitCountService", "Processing:" + transaction.toString());
        }

        // check the __txn_hc_ignore variable. This can be set to exclude transactions
        Object property = transaction.getInternalProperty("__txn_hc_ignore");
        if (property != null) {
            return;
        }

        String applicationName = getApplicationName(transaction);
        String datasource = getDataSource(transaction);
        EDataSourceType datasourceType = getDataSourceType(transaction);
        String description = getTransactionName(transaction);
        // The Hit built from these five parts is the series key, and equal keys share one series.
        Hit key = new Hit(applicationName, datasource, transaction.getSubFlavour(), description, datasourceType);

        postToTimeSeries(key, transaction);
    }

    /**
     * Called when a transaction is completed. This is the entry point to the HC calculations.
     */
    public void hasClosed(BaseTransaction transaction) {
        // Untracked flavors return before any property lookups or logging.
        if(!isTracked(transaction))
		{
			return;
		}

        // Every processing failure is caught and logged at FINEST, so nothing is thrown back to
        // the code closing the transaction.
        try {
            process(transaction);
        } catch (Exception ignored) {
            log.log(Level.FINEST, "HitCountService", "An error occurred when processing the transaction.", ignored);
        }
    }

    /**
     * Get or find the datasource type for the transaction.
     *
     * @param transaction the transaction to derive the type from
     * @return the datasource type
     */
    private EDataSourceType getDataSourceType(BaseTransaction transaction) {
        final String flavor = transaction.getFlavor();
        // Flavor checks come before __txn_ds_type, so WebRequest, JDBC, MongoDB and HTTP client
        // flavors cannot be overridden by that property.
        if (flavor.equals("WebRequest")) {
            return EDataSourceType.web;
        }
        if (flavor.equals("JDBCRequest") || flavor.equals(MONGO_DB_TRANSACTION_NAME)) {
            return EDataSourceType.database;
        }
        if (flavor.equals(HTTP_CLIENT_FLAVOUR) || flavor.equals(CF_HTTP_CLIENT_FLAVOUR)) {
            return EDataSourceType.external;
        }
        Object txnDsType = transaction.getInternalProperty("__txn_ds_type");
        if (txnDsType == null) {
            return EDataSourceType.framework;
        }

        try {
            // valueOf needs an exact constant name such as "database"; any other value, or a
            // missing property, falls back to framework.
            return EDataSourceType.valueOf(String.valueOf(txnDsType));
        } catch (IllegalArgumentException iae) {
            return EDataSourceType.framework;
        }
    }

    /**
     * Fetch the bucket and add the transaction to it.
     *
     * @param key         the key for the series
     * @param transaction the transaction to add
     */
    private void postToTimeSeries(Hit key, BaseTransaction transaction) {
        ConcurrentHashMap<Hit, HitCountSeries> bucket = getSeriesBucket(key.getDataSourceType());
        if (bucket == null) {
            return;
        }
        // The limit is read from configuration on every post, so a changed limit takes effect for
        // new series at once.
        int bucketLimit = getMaxSize(key.getDataSourceType());
        final HitCountSeries hitcountSeries = bucket.get(key);

        if (hitcountSeries == null) {

            // Once a bucket is at its limit, new keys are dropped, while existing series keep
            // receiving posts.
            if (bucket.size() >= bucketLimit) {
                return;
            }

            // The arguments are 60 and MAX_PERIOD, which is 60000 ms unless fr.hc.ts.period
            // overrides it.
            HitCountSeries series = new HitCountSeries((short) 60, MAX_PERIOD, key);

            // The new series gets the transaction before it is published. If another thread has
            // already published a series for this key, that thread's series receives the
            // transaction instead, so the hit is counted once either way.
            series.post(transaction);

            HitCountSeries existing = bucket.putIfAbsent(key, series);

            if (existing != null) {
                existing.post(transaction);
            }
        } else {
            hitcountSeries.post(transaction);
        }
    }

    /**
     * Get the bucket for the {@link EDataSourceType}
     *
     * @param key the key for the bucket
     * @return the bucket
     */
    private ConcurrentHashMap<Hit, HitCountSeries> getSeriesBucket(EDataSourceType key) {
        switch (key) {
            case web:
                return hitCountSeriesWeb;
            case database:
                return hitCountSeriesDatabase;
            case framework:
                return hitCountSeriesFramework;
            case external:
                return hitCountSeriesExternal;
        }
        // Reached only for an EDataSourceType with no case above; callers treat null as "do not
        // store".
        return null;
    }

    /**
     * Fetch the data source name for the transaction. This can either be an explicit data source name, in the
     * case of a IDatabaseTransaction, or derived for other Transactions
     *
     * @param transaction The transaction to derive a data source name for
     * @return the name of the data source
     */
    protected String getDataSource(BaseTransaction transaction) {
        if (transaction instanceof IDatabaseTransaction) {
            return ((IDatabaseTransaction) transaction).getSourceName();
        } else if (transaction.getFlavor().equals("WebRequest")) {
            return "Web";
        } else if (transaction.getFlavor().equals(MONGO_DB_TRANSACTION_NAME)) {
            // Gives names like "MongoDB@host/db". A missing host leaves "MongoDB@/db", and a
            // missing database leaves "MongoDB@host".
            Object txnHost = transaction.getInternalProperty("__txn_host");
            Object txnDb = transaction.getInternalProperty("__txn_db");

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(MONGO_DB_TRANSACTION_NAME).append("@");
            if (txnHost != null) {
                stringBuilder.append(txnHost);
            }
            if (txnDb != null) {
                stringBuilder.append("/").append(txnDb);
            }
            return stringBuilder.toString();

        } else {
            Object txnDataSource = transaction.getInternalProperty("__txn_data_source");
            if (txnDataSource == null) {
                // Gives names like "Kafka:unknown" or "Kafka:" plus the property value, so data
                // source names stay separate per flavor.
                return transaction.getFlavor() + ":unknown";
            } else {
                return transaction.getFlavor() + ":" + String.valueOf(txnDataSource);
            }
        }
    }

    /**
     * Determine if the transaction flavor is one that is tracked.
     * <p>
     * Note: if the {@code DEBUG_IS_TRACKED} is true, will always return true.
     * <p>
     * The tracked types are {@code TRACKED_FLAVORS}
     *
     * @param transaction the transaction to test
     * @return true if the transaction should be tracked
     */
    private boolean isTracked(BaseTransaction transaction) {
        if (DEBUG_IS_TRACKED) {
            return true;
        }
        String flavor = transaction.getFlavor();
		return TRACKED_FLAVORS.contains(flavor);
    }

    /**
     * Determine the application name of the transaction.
     *
     * @param transaction the transaction to find the app name for
     * @return the name of the app
     */
    private String getApplicationName(BaseTransaction transaction) {
        ApplicationName applicationName = transaction.getApplicationName();

        return applicationName.getName();
    }

    /**
     * Determine the name of the transaction.
     *
     * @param transaction the transaction to derive a name for
     * @return the name of the transaction
     */
    private String getTransactionName(BaseTransaction transaction) {
        if (transaction.getFlavor().equals("WebRequest")) {
            TransactionName transactionName = transaction.getTransactionName();
            // A web transaction still carrying the configured default name is named by its
            // description instead, so it does not merge with all other unnamed requests.
            String defaultName = configuration.getStringValue("transaction.name");


            if (transactionName == null || transactionName.getName().equals(defaultName)) {
                return determineDescription(transaction);
            }

            return String.valueOf(transactionName.getName());
        } else if (transaction instanceof IDatabaseTransaction) {
            IDatabaseTransaction iDatabaseTransaction = (IDatabaseTransaction) transaction;
            return iDatabaseTransaction.getTableName();
        } else if (transaction.getFlavor().equals(MONGO_DB_TRANSACTION_NAME)) {
            // MongoDB names come from the collection name first, then __txn_pivot, then the
            // literal "unknown".
            Object collName = transaction.getInternalProperty("__txn_coll_name");
            if (collName == null) {
                Object txnPivot = transaction.getInternalProperty("__txn_pivot");
                if (txnPivot == null) {
                    return "unknown";
                } else {
                    return String.valueOf(txnPivot);
                }
            } else {
                return String.valueOf(collName);
            }
        } else {
            // Other flavors use __txn_pivot when present and otherwise fall back to the
            // description.
            Object txnPivot = transaction.getInternalProperty("__txn_pivot");

            if (txnPivot == null) {
                return determineDescription(transaction);
            } else {
                return String.valueOf(txnPivot);
            }
        }
    }

    /**
     * Derive the description for this transaction type.
     *
     * @param transaction the transaction to derive a description for
     * @return the description for this type of transaction
     */
    private String determineDescription(BaseTransaction transaction) {
        return transaction.getDescription();
    }

    @Override
    public Map<Hit, HitCount> compileStats(EnumSet<EGroup> grouping, IHitCountPredicate predicate, long timeframe) {
        HashMap<Hit, HitCount> statsByHit = new HashMap<>();

        Collection<HitCountSeries> values = seriesValues();
        for (HitCountSeries value : values) {
            List<HitCount> hitCounts = value.getHitCounts(timeframe, System.currentTimeMillis(), predicate);
            for (HitCount hitCount : hitCounts) {
                Hit hit = hitCount.getHit();

                // The grouping builds a coarser Hit, so series that agree on the grouped fields
                // fold into one entry.
                Hit key = new Hit(hit, grouping);

                HitCount existing = statsByHit.get(key);
                if (existing == null) {
                    // The first match is wrapped in a new HitCount before storing, and later
                    // matches are folded into that stored instance.
                    statsByHit.put(key, new HitCount(hitCount));
                } else {
                    existing.update(hitCount);
                }
            }
        }

        return statsByHit;
    }

    @Override
    public Map<Hit, HitCount> compileStats(EnumSet<EGroup> grouping, IHitCountPredicate predicate) {
        Collection<HitCount> values = values();

        HashMap<Hit, HitCount> statsByHit = new HashMap<>();

        for (HitCount value : values) {
            if (predicate != null && !predicate.allowed(value)) {
                continue;
            }
            Hit hit = value.getHit();

            Hit key = new Hit(hit, grouping);

            HitCount existing = statsByHit.get(key);
            if (existing == null) {
                statsByHit.put(key, new HitCount(value));
            } else {
                existing.update(value);
            }
        }

        return statsByHit;
    }

    @Override
    public void deleteByApplicationName(String name) {
        Set<Hit> hits = serieskeySet();

        for (Hit hit : hits) {
            // Only web hits of the named app qualify; the removal below is tried on all four maps.
            if (!(hit.getDataSourceType() == EDataSourceType.web && hit.getApp().equals(name))) {
                continue;
            }
            hitCountSeriesWeb.remove(hit);
            hitCountSeriesDatabase.remove(hit);
            hitCountSeriesExternal.remove(hit);
            hitCountSeriesFramework.remove(hit);
        }
    }

    @Override
    public void deleteByDatasourceName(String name) {
        Set<Hit> hits = serieskeySet();

        for (Hit hit : hits) {
            // Only non-web hits with the named data source qualify.
            if (!(hit.getDataSourceType() != EDataSourceType.web && hit.getDataSource().equals(name))) {
                continue;
            }
            hitCountSeriesWeb.remove(hit);
            hitCountSeriesDatabase.remove(hit);
            hitCountSeriesExternal.remove(hit);
            hitCountSeriesFramework.remove(hit);
        }
    }

    /**
     * Remove all time series.
     */
    void clear() {
        hitCountSeriesWeb.clear();
        hitCountSeriesExternal.clear();
        hitCountSeriesFramework.clear();
        hitCountSeriesDatabase.clear();
    }

    @Override
    public void handleEvent(Event event) {
        Object apps = event.getProperty("fr.hc.max.app.limit");
        Object ds = event.getProperty("fr.hc.max.ds.limit");
        Object ex = event.getProperty("fr.hc.max.ex.limit");
        Object fw = event.getProperty("fr.hc.max.fw.limit");

        // Configuration events that carry none of the four limit keys are ignored.
        if (!atLeastOne(apps, ds, ex, fw)) {
            return;
        }
        EDataSourceType[] values = EDataSourceType.values();
        for (EDataSourceType value : values) {
            ConcurrentHashMap<Hit, HitCountSeries> seriesBucket = getSeriesBucket(value);
            // The new limits are read from configuration, not from the event's property values.
            int bucketLimit = getMaxSize(value);
            // Buckets are only shrunk here; raising a limit needs no action.
            if (seriesBucket != null && seriesBucket.size() > bucketLimit) {
                resize(seriesBucket, bucketLimit);
            }
        }
    }

    /**
     * Ensure the bucket does not exceed a certain size.
     *
     * @param bucket the bucket to manage
     * @param bucketLimit the limit for the bucket.
     */
    private void resize(ConcurrentHashMap<Hit, ?> bucket, int bucketLimit) {
        Set<Hit> hits = bucket.keySet();
        // The ConcurrentHashMap key view allows removal during iteration. Keys are dropped in
        // iteration order, not by age or count, until the size reaches the limit; with 10 entries
        // and a limit of 7, three are removed.
        for (Hit hit : hits) {
            if (bucket.size() > bucketLimit) {
                bucket.remove(hit);
            }
        }
    }

    /**
     * Test that at least one is not null.
     *
     * @param obj varargs
     * @return true if one is not null
     */
    private boolean atLeastOne(Object... obj) {
        int count = 0;
        for (Object o : obj) {
            if (o != null) {
                count++;
            }
        }
        return count != 0;
    }

    /**
     * Get the current size of the time series bucket.
     *
     * @param type the type of bucket to get. This will be {@code EDataSourceType} that should be used for this bucket
     *             type
     * @return The size of the bucket
     */
    @Override
    public int getSize(EDataSourceType type) {
        switch (type) {
            case web:
                return hitCountSeriesWeb.size();

            case database:
                return hitCountSeriesDatabase.size();

            case framework:
                return hitCountSeriesFramework.size();

            case external:
                return hitCountSeriesExternal.size();
        }

        // Returned only for a type with no case above.
        return -1;
    }

    /**
     * Get the size the bucket will be before resizing occurs
     *
     * @param type the type of bucket to get. This will be  {@code EDataSourceType} that should be used for
     *             this bucket type
     * @return the size the bucket will be before resizing occurs
     */
    @Override
    public int getMaxSize(EDataSourceType type) {
        switch (type) {
            case web:
                return configuration.getIntValue("fr.hc.max.app.limit");

            case database:
                return configuration.getIntValue("fr.hc.max.ds.limit");

            case framework:
                return configuration.getIntValue("fr.hc.max.fw.limit");

            case external:
                return configuration.getIntValue("fr.hc.max.ex.limit");
        }

        // Returned only for a type with no case above; postToTimeSeries would then refuse every
        // new key.
        return -1;
    }

    /**
     * Remove all elements from the bucket
     *
     * @param type the type of bucket to get. This will be  {@code EDataSourceType} that should be used for this bucket
     *             type
     */
    @Override
    public void clearBucket(EDataSourceType type) {
        switch (type) {
            case web:
                hitCountSeriesWeb.clear();
                break;
            case database:
                hitCountSeriesDatabase.clear();
                break;
            case framework:
                hitCountSeriesFramework.clear();
                break;
            case external:
                hitCountSeriesExternal.clear();
                break;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Only clears the field if it still holds the instance being unbound, so a replacement
        // bound earlier is kept.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLog(IHitCountLog log) {
        this.log = log;
    }

    protected void unbindLog(IHitCountLog log) {
        // Same guard as unbindConfiguration, applied to the log service.
        if (this.log == log) {
            this.log = null;
        }
    }
}
