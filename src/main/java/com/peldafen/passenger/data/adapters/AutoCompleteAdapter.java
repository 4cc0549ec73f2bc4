/*
 * Supplies the rows of a filterable dropdown: for each typed text it collects matching items and
 * replaces the whole list at once. With saved places on, it first loads the company's POIs from
 * the cached repository and refilters with an empty text when they arrive; matching is a
 * case-insensitive substring test on the POI name and on the address line of each recent address
 * read from the preferences. Google's autocomplete answers are added last for any non-empty text.
 * Rows are drawn by FilterResultAdapter's shared row builder.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.POI;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.remoting.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The search box's dropdown: with saved places, the company's POIs and the recent addresses that
 * match the typed text, then Google's predictions for it. An empty text lists the saved places.
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * When false, only Google predictions are listed, so an empty text gives an empty list.
     */
    private final boolean mWithSaved;
    private final List<POI> mPois = new ArrayList<>();
    /**
     * Replaced, not edited, each time results are published.
     */
    private List<Object> mItems = new ArrayList<>();

    public AutoCompleteAdapter(Context context, boolean withSaved) {
        mContext = context;
        mWithSaved = withSaved;
        if (withSaved) {
            Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
                @Override
                public void onSuccess(List<POI> objects) {
                    // The lock guards the list, because the filter reads it on its own worker
                    // thread.
                    synchronized (mPois) {
                        mPois.addAll(objects);
                    }
                    // Refiltering with an empty text shows every POI and recent address as soon as
                    // the POIs are in.
                    getFilter().filter("");
                }

                @Override
                public void onError(Throwable t) {
                    Log.e("AutoCompleteAdapter", "no POIs", t);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /** A POI, an Address or an AutocompletePrediction. */
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return FilterResultAdapter.itemView(mContext, convertView, parent, getItem(position));
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call; Android runs performFiltering on a worker thread and
        // publishResults on the main thread, so the blocking requests below stay off the main
        // thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null counts as empty; trimming and lower-casing make " Stat" match a POI named
                // "Station".
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Object> found = new ArrayList<>();
                // With an empty text every name contains it, so all POIs and recent addresses are
                // listed.
                if (mWithSaved) {
                    synchronized (mPois) {
                        for (POI poi : mPois) {
                            if (poi.getName().toLowerCase(Locale.ROOT).contains(text)) {
                                found.add(poi);
                            }
                        }
                    }
                    for (Address address : recentAddresses()) {
                        if (address.getAddressLine().toLowerCase(Locale.ROOT).contains(text)) {
                            found.add(address);
                        }
                    }
                }
                // Google is asked only for a non-empty text; a failed request adds nothing.
                if (!text.isEmpty()) {
                    found.addAll(predictions(text));
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mItems = (List<Object>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object item) {
                // Gives the text put into the box when a row is picked: the POI name, the address
                // line or the prediction's full text.
                if (item instanceof POI) {
                    return ((POI) item).getName();
                } else if (item instanceof Address) {
                    return ((Address) item).getAddressLine();
                }
                return ((AutocompletePrediction) item).getFullText(null);
            }
        };
    }

    /** The recent addresses as the order screen keeps them in the preferences, newest first. */
    private static List<Address> recentAddresses() {
        List<Address> addresses = new ArrayList<>();
        try {
            // A missing preference reads as "[]", giving an empty list; each stored item is turned
            // into an Address through the order manager's address repository.
            for (Object item : JsonUtil.fromJson(new JSONArray(Application.getPrefString(R.string.recent, "[]")))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) item;
                addresses.add(Backend.getDefault().getOrderManager().getAddressRepository().createObject(map));
            }
        } catch (JSONException e) {
            Log.e("AutoCompleteAdapter", "no recent addresses", e);
        }
        return addresses;
    }

    private static List<AutocompletePrediction> predictions(String text) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            // Each prediction keeps only its place id and its description as full text; on failure
            // the predictions built so far are returned.
            JSONArray found = Utils.getGoogleJson("/place/autocomplete/json", "input", text).getJSONArray("predictions");
            for (int i = 0; i < found.length(); i++) {
                JSONObject prediction = found.getJSONObject(i);
                predictions.add(AutocompletePrediction.builder(prediction.getString("place_id"))
                        .setFullText(prediction.getString("description")).build());
            }
        } catch (IOException | JSONException e) {
            Log.e("AutoCompleteAdapter", "no predictions", e);
        }
        return predictions;
    }
}
