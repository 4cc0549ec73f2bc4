// Stand-in for Google Play services location (not served here; the real client needs the Play services app).
package com.google.android.gms.location;

public final class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
