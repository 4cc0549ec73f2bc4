// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
