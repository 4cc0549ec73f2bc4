package com.peldafen.passenger.events;

/**
 * Taxis on the map: true stops the polling and removes their markers, false resumes them.
 */
public class EventMapTaxiSettings {

    private final boolean mRemoveTaxis;

    public EventMapTaxiSettings(boolean removeTaxis) {
        mRemoveTaxis = removeTaxis;
    }

    /** The order screen never pauses the drawing alone: stopping always removes the taxis. */
    public boolean dontDraw() {
        return false;
    }

    public boolean removetaxis() {
        return mRemoveTaxis;
    }
}
