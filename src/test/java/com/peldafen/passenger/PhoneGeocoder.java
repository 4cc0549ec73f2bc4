package com.peldafen.passenger;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's geocoder service for the tests and the start: it answers every lookup, by point or
 * by name, with the addresses it was given. Robolectric's own geocoder answers no lookup by name.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    private List<Address> mAddresses = new ArrayList<>();
    private boolean mUsedOnMainThread;

    public static void setAddresses(Geocoder geocoder, List<Address> addresses) {
        ((PhoneGeocoder) Shadow.extract(geocoder)).mAddresses = addresses;
    }

    /** Whether a lookup blocked the main thread; on a phone each one waits for the service. */
    public static boolean usedOnMainThread(Geocoder geocoder) {
        return ((PhoneGeocoder) Shadow.extract(geocoder)).mUsedOnMainThread;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        mUsedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
        return new ArrayList<>(mAddresses.subList(0, Math.min(maxResults, mAddresses.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
        return getFromLocation(0, 0, maxResults);
    }
}
