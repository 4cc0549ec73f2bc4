package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Moves the map to a point, or to the first place found for a text.
 */
public class MapCameraEvent {

    public final LatLng mLatLng;
    public final String mLocation;

    public MapCameraEvent(LatLng latLng) {
        mLatLng = latLng;
        mLocation = null;
    }

    public MapCameraEvent(String location) {
        mLatLng = null;
        mLocation = location;
    }
}
