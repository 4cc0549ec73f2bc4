// Stand-in for Google Play services location (not served here; the real client needs the Play services app).
// A new request carries the service's default fastest interval: fixes never closer than ten minutes.
package com.google.android.gms.location;

public class LocationRequest {

    private final long mFastestInterval = 10 * 60 * 1000;

    public long getFastestInterval() {
        return mFastestInterval;
    }
}
