// Stand-in for Google Play services location (not served here; the real client needs the Play services app).
// Fixes come from Android's LocationManager: the last known one at once, then each new one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Looper target = looper != null ? looper : Looper.myLooper();
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        mListeners.put(listener, forward);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 0, 0, forward, target);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best != null) {
            final Location fix = best;
            new Handler(target).post(() -> {
                if (mListeners.get(listener) == forward) {
                    listener.onLocationChanged(fix);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
        }
    }
}
