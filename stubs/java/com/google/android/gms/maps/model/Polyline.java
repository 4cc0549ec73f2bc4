// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final PolylineOptions mOptions;
    private final Runnable mOnRemove;

    public Polyline(PolylineOptions options, Runnable onRemove) {
        mOptions = options;
        mOnRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mOptions.points);
    }

    public int getColor() {
        return mOptions.color;
    }

    public float getWidth() {
        return mOptions.width;
    }

    public void remove() {
        mOnRemove.run();
    }
}
