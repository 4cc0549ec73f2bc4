/*
 * Searches Google's nearby places around a latitude and longitude given as text, keeping each
 * result's id, name, types and vicinity, and publishes the list on the main thread between two
 * empty-view events that switch the loader on and off. run() blocks on the network, so it runs off
 * the main thread.
 */
package com.peldafen.passenger.data;

import android.util.Log;

import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.NearbyPlacesEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the places within a kilometre of a point and hands them to the filter list; the empty
 * view shows its loader meanwhile.
 */
public class GetNearbyPlaces implements Runnable {

    private static final String RADIUS_METRES = "1000";
    private final String mLatitude, mLongitude;

    public GetNearbyPlaces(String latitude, String longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public void run() {
        BackgroundExecutor.executeOnMainThread(() -> EventBus.getDefault().post(new EmptyViewEvent(true)));
        final List<FilterPlace> places = new ArrayList<>();
        // On a network or JSON failure the places parsed so far are still posted, so a failure
        // before the loop yields an empty list.
        try {
            JSONArray results = Utils.getGoogleJson("/place/nearbysearch/json", "location", mLatitude + "," + mLongitude,
                    "radius", RADIUS_METRES).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject place = results.getJSONObject(i);
                places.add(new FilterPlace(place.getString("place_id"), place.getString("name"),
                        GetPlace.strings(place.optJSONArray("types")), place.optString("vicinity")));
            }
        } catch (IOException | JSONException e) {
            Log.e("GetNearbyPlaces", "no places", e);
        }
        // Both posts share one runnable, so the list arrives before the loader is hidden, on
        // success or failure alike.
        BackgroundExecutor.executeOnMainThread(() -> {
            EventBus.getDefault().post(new NearbyPlacesEvent(places));
            EventBus.getDefault().post(new EmptyViewEvent(false));
        });
    }
}
