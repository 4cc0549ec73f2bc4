/*
 * Loads a place's details, builds an Address from its coordinates, id and display line, fills
 * street number, street, city, postal code and country from the address components, and posts it.
 * A name and types passed in take the place of those in the reply. run() blocks on the network and
 * posts from its own thread; failures are only logged.
 */
package com.peldafen.passenger.data;

import android.util.Log;

import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.events.OrderAddressEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a Google place into an Address and posts it as OrderAddressEvent. An establishment is
 * named by its name before its address.
 */
public class GetPlace implements Runnable {

    private final String mPlaceId;
    private final String mName;
    private final List<String> mTypes;

    public GetPlace(String placeId) {
        this(placeId, null, null);
    }

    public GetPlace(String placeId, String name, List<String> types) {
        mPlaceId = placeId;
        mName = name;
        mTypes = types;
    }

    @Override
    public void run() {
        try {
            JSONObject result = Utils.getGoogleJson("/place/details/json", "place_id", mPlaceId).getJSONObject("result");
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            // Passed-in values win; the reply's are used only when the one-argument constructor
            // left them null.
            String name = mName != null ? mName : result.optString("name");
            List<String> types = mTypes != null ? mTypes : strings(result.optJSONArray("types"));
            String formatted = result.optString("formatted_address");
            Address address = new Address(location.getDouble("lat"), location.getDouble("lng"), mPlaceId,
                    types.contains("establishment") ? name + ", " + formatted : formatted);
            JSONArray components = result.optJSONArray("address_components");
            for (int i = 0; components != null && i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                List<String> kinds = strings(component.optJSONArray("types"));
                // The else-if chain gives each component one field at most, tried in this order;
                // the country takes the short name, the others the long name. Fields with no
                // matching component stay unset.
                if (kinds.contains("street_number")) {
                    address.setHouseNumber(component.getString("long_name"));
                } else if (kinds.contains("route")) {
                    address.setStreetName(component.getString("long_name"));
                } else if (kinds.contains("locality")) {
                    address.setCity(component.getString("long_name"));
                } else if (kinds.contains("postal_code")) {
                    address.setPostalCode(component.getString("long_name"));
                } else if (kinds.contains("country")) {
                    address.setCountryCode(component.getString("short_name"));
                }
            }
            EventBus.getDefault().post(new OrderAddressEvent(address));
        } catch (IOException | JSONException e) {
            Log.e("GetPlace", "no place " + mPlaceId, e);
        }
    }

    /**
     * A null array yields an empty list.
     */
    static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
