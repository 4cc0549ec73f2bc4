// Stand-in for Google Play services location (not served here; the real client needs the Play services app).
// A new request carries the service's defaults: updates an hour apart, never closer than ten minutes.
package com.google.android.gms.location;

public class LocationRequest {

    private final long mInterval = 60 * 60 * 1000;
    private final long mFastestInterval = mInterval / 6;

    public long getFastestInterval() {
        return mFastestInterval;
    }
}
