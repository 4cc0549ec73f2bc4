/*
 * An event carrying a map point and whether it is the pickup location, both fixed when it is made.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

public class AddMarkerEvent {

    public final LatLng latLng;
    public final boolean mIsPickupLocation;

    public AddMarkerEvent(LatLng latLng, boolean isPickupLocation) {
        this.latLng = latLng;
        mIsPickupLocation = isPickupLocation;
    }
}
