package com.valbevan.fusionreactor.gcs.signal.api;

import java.util.Map;

/**
 * A service that adds data to every datapack. Each time a datapack is built, {@link #extend()} is
 * called and its result merged into the pack by type.
 */
public interface IDatapackExtension {

    /**
     * Returns the data to add, keyed by where it goes:
     * <ul>
     * <li>{@link EExtensionType#Global}: a Map of values put into the datapack's globals;</li>
     * <li>{@link EExtensionType#GlobalMetrics}: a List of metric Maps (id, aggregate) added to the
     * global metrics;</li>
     * <li>{@link EExtensionType#ApplicationMetrics}: a Map of application name to a List of metric
     * Maps, added to that application's metrics;</li>
     * <li>{@link EExtensionType#Generic}: a Map of values put into the datapack's extensions.</li>
     * </ul>
     *
     * @return the data to add; types not present add nothing
     */
    Map<EExtensionType, ?> extend();

    /**
     * Where the data returned by {@link #extend()} goes in the datapack.
     */
    enum EExtensionType {
        Global,
        GlobalMetrics,
        ApplicationMetrics,
        Generic
    }
}
