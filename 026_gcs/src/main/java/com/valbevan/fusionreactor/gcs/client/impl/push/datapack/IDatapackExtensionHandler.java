package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import java.util.List;
import java.util.Map;

/**
 * Merges the data of the registered datapack extensions
 * ({@link com.valbevan.fusionreactor.gcs.signal.api.IDatapackExtension}) into a datapack being
 * built.
 */
public interface IDatapackExtensionHandler {

    /**
     * Asks every extension for its data and merges it in place.
     *
     * @param appList           the applications of the pack (each has "name" and "app_metrics")
     * @param globals           the pack's globals (the global metric list under "metrics")
     * @param genericExtensions the pack's extensions
     */
    void pollExtensions(List<Map<String, Object>> appList, Map<String, Object> globals, Map<String, Object> genericExtensions);
}
