/*
 * Gives access to the drivers repository on the shared adapter; its one query asks the backend for
 * taxis around a point.
 */
package com.peldafen.passenger.data.managers;

import com.peldafen.passenger.data.models.Driver;
import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.remoting.adapters.Adapter;

import java.util.HashMap;
import java.util.Map;

public class DriverManager {

    private final DriverRepository mDriverRepository = new DriverRepository();

    DriverManager(Adapter adapter) {
        mDriverRepository.setAdapter(adapter);
    }

    public DriverRepository getDriverRepository() {
        return mDriverRepository;
    }

    public static class DriverRepository extends ModelRepository<Driver> {

        public DriverRepository() {
            super("drivers", Driver.class);
        }

        /** The drivers whose taxi is within radius metres of the point, nearest first, at most limit. */
        public void getTaxis(double latitude, double longitude, int radius, int limit, ListCallback<Driver> callback) {
            // The four values go as the parameters lat, lng, radius and limit, e.g. 52.1, 4.3,
            // 2000 and 10 for up to ten taxis within two kilometres.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("lat", latitude);
            parameters.put("lng", longitude);
            parameters.put("radius", radius);
            parameters.put("limit", limit);
            // Sent to the drivers model's /taxis path; the callback gets the list or the error.
            findAll("/taxis", parameters, callback);
        }
    }
}
