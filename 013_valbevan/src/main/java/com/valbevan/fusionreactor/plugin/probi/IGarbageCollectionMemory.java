package com.valbevan.fusionreactor.plugin.probi;

/**
 * The memory freed by garbage collection, as the probe engine measures it.
 */
public interface IGarbageCollectionMemory {

    /**
     * @return the total number of bytes freed by garbage collection since the engine started.
     */
    public long getGCFreeMemory();
}
