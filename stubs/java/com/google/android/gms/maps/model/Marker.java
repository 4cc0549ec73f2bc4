// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
package com.google.android.gms.maps.model;

/**
 * A marker kept by the map. Changes ask the map to redraw through the given callback.
 */
public final class Marker {

    private final Runnable mOnChange;
    private final Runnable mOnRemove;
    private LatLng mPosition;
    private float mRotation;
    private Object mTag;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options, Runnable onChange, Runnable onRemove) {
        mPosition = options.position;
        mRotation = options.rotation;
        mIcon = options.icon;
        mOnChange = onChange;
        mOnRemove = onRemove;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        mOnChange.run();
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public int getIconResource() {
        return mIcon == null ? 0 : mIcon.resId;
    }

    public void remove() {
        mOnRemove.run();
    }
}
