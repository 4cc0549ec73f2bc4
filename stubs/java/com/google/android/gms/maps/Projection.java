// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen points and coordinates under a camera, in Web Mercator: the world is worldSize pixels
 * wide, and the camera target lies at (centerX, centerY) on screen.
 */
public final class Projection {

    private final CameraPosition mCamera;
    private final double mWorldSize;
    private final float mCenterX, mCenterY;

    Projection(CameraPosition camera, double worldSize, float centerX, float centerY) {
        mCamera = camera;
        mWorldSize = worldSize;
        mCenterX = centerX;
        mCenterY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(mCamera.target.longitude) + (point.x - mCenterX) / mWorldSize;
        double y = y(mCamera.target.latitude) + (point.y - mCenterY) / mWorldSize;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(mCenterX + (x(latLng.longitude) - x(mCamera.target.longitude)) * mWorldSize),
                (int) Math.round(mCenterY + (y(latLng.latitude) - y(mCamera.target.latitude)) * mWorldSize));
    }

    /** The longitude as a fraction of the world's width, from the antimeridian eastwards. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** The latitude as a fraction of the world's height, from the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
