/*
 * A model of an order with one call: through its repository, it asks the backend for the earliest
 * time a ride can be requested. It sends the order's id when it has one, and parses the answer's
 * minimalRequestDate text into a Joda DateTime.
 */
package com.peldafen.passenger.data.models;

import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.remoting.adapters.Adapter;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * The order that the current ride belongs to.
 */
public class Order extends Model {

    /** The earliest time a ride of this order can be booked for. */
    public void getMinimalRequestDate(final ObjectCallback<DateTime> callback) {
        // Without an id no parameter is sent; with id "7" the parameters are {"id": "7"}.
        Map<String, Object> parameters = getId() == null ? Collections.emptyMap() : Collections.singletonMap("id", getId());
        getRepository().invoke("GET", "/minimalRequestDate", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // isNull is true both for a JSON null and for a missing key, so either gives a
                    // null result; text Joda cannot parse throws IllegalArgumentException, which
                    // goes to onError.
                    callback.onSuccess(response.isNull("minimalRequestDate") ? null : DateTime.parse(response.getString("minimalRequestDate")));
                } catch (JSONException | IllegalArgumentException e) {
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
