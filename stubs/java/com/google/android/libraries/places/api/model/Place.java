// Stand-in for the Google Places SDK's place model (its client is not served here): the members the app reads.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {

    public abstract String getId();

    public abstract LatLng getLatLng();

    public abstract String getAddress();
}
