package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * The location the map moved to for the device fix.
 */
public class BoundsEvent {

    public final LatLng center;

    public BoundsEvent(LatLng center) {
        this.center = center;
    }
}
