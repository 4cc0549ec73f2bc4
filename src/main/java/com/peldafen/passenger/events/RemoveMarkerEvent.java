/*
 * An event whose only data is the pickup-location flag, fixed when it is made.
 */
package com.peldafen.passenger.events;

public class RemoveMarkerEvent {

    public final boolean mPickupLocation;

    public RemoveMarkerEvent(boolean pickupLocation) {
        mPickupLocation = pickupLocation;
    }
}
