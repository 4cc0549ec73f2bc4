// Stand-in for Google Play services location (not served here; the real client needs the Play services app).
// Fixes come from Android's LocationManager: the last known one at once, then new ones, each once
// and no closer together than the request's fastest interval.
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
        Location[] delivered = new Location[1];
        android.location.LocationListener forward = fix -> {
            // Every provider may report the same fix; the passive one reports all of them.
            if (delivered[0] == null || fix.getElapsedRealtimeNanos() - delivered[0].getElapsedRealtimeNanos()
                    >= request.getFastestInterval() * 1_000_000) {
                delivered[0] = fix;
                listener.onLocationChanged(fix);
            }
        };
        mListeners.put(listener, forward);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, forward, target);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        if (best != null) {
            final Location fix = best;
            new Handler(target).post(() -> {
                if (mListeners.get(listener) == forward) {
                    forward.onLocationChanged(fix);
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
