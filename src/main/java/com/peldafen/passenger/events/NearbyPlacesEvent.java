package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.FilterPlace;

import java.util.List;

/**
 * The places found near the device, for the nearby filter list.
 */
public class NearbyPlacesEvent {

    public final List<FilterPlace> mPlaces;

    public NearbyPlacesEvent(List<FilterPlace> places) {
        mPlaces = places;
    }
}
