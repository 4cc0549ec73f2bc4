/*
 * Fetches a route between two points off the main thread, turns every step of every leg into a
 * two-point geodesic line with the configured width and colour, and hands the whole list to the
 * main thread as one event. Failures are only logged, so no event is posted then.
 */
package com.peldafen.passenger.data;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.events.AddPolyLineEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks Google's directions service for the route and posts it, a line a step, as AddPolyLineEvent.
 */
public class GetDirection {

    private final Context mContext;
    private final LatLng mFrom, mTo;

    public GetDirection(Context context, LatLng from, LatLng to) {
        // The application context is kept so the background task holds no activity.
        mContext = context.getApplicationContext();
        mFrom = from;
        mTo = to;
    }

    public void execute() {
        BackgroundExecutor.executeOnBackground(() -> {
            try {
                // Each point is sent as "lat,lng", e.g. 52.1,4.3.
                JSONObject json = Utils.getGoogleJson("/directions/json", "origin", mFrom.latitude + "," + mFrom.longitude,
                        "destination", mTo.latitude + "," + mTo.longitude);
                int width = mContext.getResources().getInteger(R.integer.route_line_width);
                int color = ContextCompat.getColor(mContext, R.color.route_color);
                List<PolylineOptions> lines = new ArrayList<>();
                // Only the first route is read; a reply with no routes makes getJSONObject(0)
                // throw, which lands in the catch.
                JSONArray legs = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
                for (int i = 0; i < legs.length(); i++) {
                    JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
                    for (int j = 0; j < steps.length(); j++) {
                        // A step becomes a straight segment from its start to its end location, so
                        // three steps give three lines.
                        lines.add(new PolylineOptions().add(latLng(steps.getJSONObject(j).getJSONObject("start_location")),
                                latLng(steps.getJSONObject(j).getJSONObject("end_location"))).width(width).color(color).geodesic(true));
                    }
                }
                // Posted through the main thread so subscribers that draw on the map run there.
                BackgroundExecutor.executeOnMainThread(() -> EventBus.getDefault().post(new AddPolyLineEvent(lines)));
            } catch (IOException | JSONException e) {
                Log.e("GetDirection", "no route", e);
            }
        });
    }

    private static LatLng latLng(JSONObject location) throws JSONException {
        return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
    }
}
