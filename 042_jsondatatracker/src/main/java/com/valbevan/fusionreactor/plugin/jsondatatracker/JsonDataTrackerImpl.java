/*
 * Fans each reported input or output body out to every registered listener in registration order,
 * using a flag to choose between trackInput and trackOutput.
 */
package com.valbevan.fusionreactor.plugin.jsondatatracker;

import java.management.fusionreactor.IJsonDataTracker;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsonDataTrackerImpl implements IJsonDataTracker {
    /**
     * Copy-on-write lets listeners be added or removed while an event is being delivered, and each
     * delivery iterates a snapshot.
     */
    private final List<IJsonDataTrackerListener> listeners = new CopyOnWriteArrayList<IJsonDataTrackerListener>();

    public void trackJsonInput(Object inputData, String inputType, Object baseTransaction) {
        fireJsonDataTrackEvent(inputData, inputType, baseTransaction, true);
    }

    public void trackJsonOutput(Object outputData, String outputType, Object baseTransaction) {
        fireJsonDataTrackEvent(outputData, outputType, baseTransaction, false);
    }

    /**
     * Null is ignored. Adding the same listener twice makes it notified twice, and each remove
     * takes out one occurrence.
     */
    public void addListener(IJsonDataTrackerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(IJsonDataTrackerListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private void fireJsonDataTrackEvent(Object jsonData, String mimeType, Object baseTransaction, boolean isRequest) {
        for (IJsonDataTrackerListener listener : listeners) {
            if (isRequest) {
                listener.trackInput(jsonData, mimeType, baseTransaction);
            } else {
                listener.trackOutput(jsonData, mimeType, baseTransaction);
            }
        }
    }
}
