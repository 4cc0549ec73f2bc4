package com.peldafen.passenger.events;

/**
 * Asks the order screen for the arrival time of a taxi at this point.
 */
public class EventGetEta {

    private final double mLatitude, mLongitude;

    public EventGetEta(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
