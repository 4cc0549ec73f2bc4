/*
 * Wraps one repository for the "etas" remote model and binds it to the adapter given to the
 * constructor. getEta sends a GET with the point's lat and lng, plus the destination as one
 * "lat,lng" text when there is one. It turns the JSON answer into an Eta and hands it to the
 * callback, and any failure goes to onError.
 */
package com.peldafen.passenger.data.managers;

import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.data.models.Eta;
import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.Adapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class EtaManager {

    /**
     * Built with the manager; the constructor attaches its adapter, so the repository handed out
     * by the getter can already send requests.
     */
    private final EtaRepository mETARepository = new EtaRepository();

    EtaManager(Adapter adapter) {
        mETARepository.setAdapter(adapter);
    }

    public EtaRepository getmETARepository() {
        return mETARepository;
    }

    public static class EtaRepository extends ModelRepository<Eta> {

        public EtaRepository() {
            super("etas", Eta.class);
        }

        /** When the nearest taxi can be at location; the trip's destination, when known, goes along. */
        public void getEta(LatLng location, LatLng destination, final ObjectCallback<Eta> callback) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("lat", location.latitude);
            parameters.put("lng", location.longitude);
            // The location itself is read without a check, so a null location throws before any
            // request is made.
            if (destination != null) {
                // A destination at 52.37, 4.89 is sent as "52.37,4.89".
                parameters.put("destination", destination.latitude + "," + destination.longitude);
            }
            invoke("GET", "", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Only the JSON conversion can throw here, and it reports through onError.
                        callback.onSuccess(createObject(JsonUtil.fromJson(response)));
                    } catch (JSONException e) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
