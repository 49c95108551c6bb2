package com.valbevan.fusionreactor.event;

import com.valbevan.fusionreactor.marker.Marker;

/**
 * Raised when a {@link Marker} is set. The client address is the marker's own.
 */
public class MarkerSetEvent extends BaseFusionEvent {

    public MarkerSetEvent(Marker marker, String signature, long deltaBaseline) {
        super(signature, marker.getClientAddress(), marker, deltaBaseline);
    }

    public Marker getMarker() {
        return (Marker) getRawPayload();
    }

    public String toString() {
        return getMarker().toString();
    }
}
