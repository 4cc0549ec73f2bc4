/*
 * Gives access to the POI repository on the shared adapter, whose fetchCacheAll asks the backend's
 * pois model for all entries once and keeps the result in memory for later calls.
 */
package com.peldafen.passenger.data.managers;

import com.peldafen.passenger.data.models.POI;
import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.remoting.adapters.Adapter;

import java.util.ArrayList;
import java.util.List;

public class CompanyManager {

    private final POIRepository mPOIRepository = new POIRepository();

    CompanyManager(Adapter adapter) {
        mPOIRepository.setAdapter(adapter);
    }

    public POIRepository getPOIRepository() {
        return mPOIRepository;
    }

    public static class POIRepository extends ModelRepository<POI> {

        /**
         * Null until the first successful fetch; a failed fetch leaves it null, so the next call
         * asks again.
         */
        private List<POI> mCache;

        public POIRepository() {
            super("pois", POI.class);
        }

        /** The company's POIs, fetched once and then answered from the cache. */
        public void fetchCacheAll(final ListCallback<POI> callback) {
            if (mCache != null) {
                // Callers get a fresh copy, so changing it leaves the cache as it is.
                callback.onSuccess(new ArrayList<>(mCache));
                return;
            }
            // Two calls made before the first reply both go to the backend.
            findAll("", null, new ListCallback<POI>() {
                @Override
                public void onSuccess(List<POI> objects) {
                    mCache = objects;
                    callback.onSuccess(new ArrayList<>(objects));
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
