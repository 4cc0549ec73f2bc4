/*
 * Backs a list whose rows depend on the chosen filter, rebuilding them from one of four sources
 * whenever the filter, recent items, map bounds or nearby places change. Nearby places arrive as
 * an event on the event bus, which the adapter joins when it is built; the POI list is the
 * caller's and is read, never changed. Its static row builder also serves the search dropdown.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.events.NearbyPlacesEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The list under the filter tiles: places near the device (Nearby), the recent addresses
 * (Recent), the company's POIs nearest first (Filter3) or the POIs inside the map's bounds (Filter4).
 */
public class FilterResultAdapter extends BaseAdapter {

    public enum Filter {
        Nearby, Recent, Filter3, Filter4
    }

    private final Context mContext;
    private final List<POI> mPoiList;
    private Filter mFilter;
    /**
     * Boxed so null can mean no known position; the constructor leaves them null when given no
     * point.
     */
    private Double mLatitude, mLongitude;
    private LatLngBounds mBounds;
    private List<Object> mRecent = new ArrayList<>();
    private List<FilterPlace> mNearby = new ArrayList<>();
    private final List<Object> mItems = new ArrayList<>();

    public FilterResultAdapter(Context context, ArrayList<POI> poiList, Filter filter, LatLng latLng) {
        mContext = context;
        mPoiList = poiList;
        mFilter = filter;
        if (latLng != null) {
            mLatitude = latLng.latitude;
            mLongitude = latLng.longitude;
        }
        EventBus.getDefault().register(this);
        refresh();
    }

    @Subscribe
    public void onEvent(NearbyPlacesEvent event) {
        // The event's list replaces the held one; the rows change only if Nearby is the current
        // filter, since refresh rebuilds from the current filter.
        mNearby = event.mPlaces;
        refresh();
    }

    public void setFilter(Filter filter) {
        mFilter = filter;
        refresh();
    }

    public void setmRecent(List<Object> recent) {
        mRecent = recent;
        refresh();
    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
        refresh();
    }

    /**
     * Does not refresh: the new position is used the next time the list is rebuilt, for example on
     * setFilter.
     */
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Empties the rows only; the sources stay, so the next refresh brings them back.
     */
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from scratch for the current filter; the filter must not be null, as the
     * switch needs a value.
     */
    private void refresh() {
        mItems.clear();
        switch (mFilter) {
            case Nearby:
                mItems.addAll(mNearby);
                break;
            case Recent:
                mItems.addAll(mRecent);
                break;
            case Filter3:
                // Sorts a copy so the caller's list keeps its order; with no position the POIs
                // keep their given order.
                List<POI> pois = new ArrayList<>(mPoiList);
                if (mLatitude != null && mLongitude != null) {
                    pois.sort(Comparator.comparingDouble(this::distanceTo));
                }
                mItems.addAll(pois);
                break;
            case Filter4:
                // With no bounds yet this filter shows nothing.
                for (POI poi : mPoiList) {
                    if (mBounds != null && mBounds.contains(new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude()))) {
                        mItems.add(poi);
                    }
                }
                break;
        }
        notifyDataSetChanged();
    }

    /**
     * Straight-line distance in metres from the held position, via Location.distanceBetween; only
     * called when both coordinates are set.
     */
    private float distanceTo(POI poi) {
        float[] distance = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, poi.getGps().getLatitude(), poi.getGps().getLongitude(), distance);
        return distance[0];
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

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
        return itemView(mContext, convertView, parent, getItem(position));
    }

    /** A list row with the item's name and its address. */
    static View itemView(Context context, View convertView, ViewGroup parent, Object item) {
        // Reuses the recycled row when there is one, else inflates the platform's two-line item.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        // Row text by type: POI name and its address line (empty if it has none), FilterPlace name
        // and address, Address line and city; anything else is treated as an
        // AutocompletePrediction with no second line.
        String name, address;
        if (item instanceof POI) {
            name = ((POI) item).getName();
            address = ((POI) item).getAddress() == null ? "" : ((POI) item).getAddress().getAddressLine();
        } else if (item instanceof FilterPlace) {
            name = ((FilterPlace) item).getName();
            address = ((FilterPlace) item).getAddress();
        } else if (item instanceof Address) {
            name = ((Address) item).getAddressLine();
            address = ((Address) item).getCity();
        } else {
            name = ((AutocompletePrediction) item).getFullText(null).toString();
            address = "";
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(address);
        return view;
    }
}
