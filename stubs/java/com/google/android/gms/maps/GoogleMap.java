// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, markers and polylines of a MapView. Camera moves call the camera change
 * listener with the final position; animated moves run over their duration on the main thread.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    final List<Marker> mMarkers = new ArrayList<>();
    final List<Polyline> mPolylines = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private float mMinZoom = 2, mMaxZoom = 21;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private ValueAnimator mAnimator;
    private CancelableCallback mAnimationCallback;

    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        float centerX = mPaddingLeft + (mView.getWidth() - mPaddingLeft - mPaddingRight) / 2f;
        float centerY = mPaddingTop + (mView.getHeight() - mPaddingTop - mPaddingBottom) / 2f;
        return new Projection(mCamera, worldSize(mCamera.zoom), centerX, centerY);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The stub only redraws and ignores the type, while the real GoogleMap switches to the tiles
     * of the given map type.
     */
    public void setMapType(int type) {
        mView.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The stand-in draws no location dot.
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
        setCamera(mCamera);
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
        setCamera(mCamera);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, mView::invalidate, () -> {
            mMarkers.remove(marker[0]);
            mView.invalidate();
        });
        mMarkers.add(marker[0]);
        mView.invalidate();
        return marker[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline[] polyline = new Polyline[1];
        polyline[0] = new Polyline(options, () -> {
            mPolylines.remove(polyline[0]);
            mView.invalidate();
        });
        mPolylines.add(polyline[0]);
        mView.invalidate();
        return polyline[0];
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(resolve(update));
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 500, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        final CameraPosition from = mCamera, to = resolve(update);
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMs);
        animator.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            setCamera(new CameraPosition(new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                    from.target.longitude + (to.target.longitude - from.target.longitude) * f), from.zoom + (to.zoom - from.zoom) * f));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator != animator) {
                    return;
                }
                mAnimator = null;
                mAnimationCallback = null;
                setCamera(to);
                cameraChanged();
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
        mAnimator = animator;
        mAnimationCallback = callback;
        animator.start();
    }

    /** A finger moved the map by (dx, dy) pixels. */
    void panBy(float dx, float dy) {
        stopAnimation();
        Projection projection = getProjection();
        Point center = projection.toScreenLocation(mCamera.target);
        setCamera(new CameraPosition(projection.fromScreenLocation(new Point(Math.round(center.x + dx), Math.round(center.y + dy))), mCamera.zoom));
        cameraChanged();
    }

    /** A tap at (x, y): a marker within 24 pixels gets it first, else the map. */
    void click(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(mMarkers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= 24 && mMarkerClickListener != null
                    && mMarkerClickListener.onMarkerClick(mMarkers.get(i))) {
                return;
            }
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    void cameraChanged() {
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    void stopAnimation() {
        ValueAnimator animator = mAnimator;
        CancelableCallback callback = mAnimationCallback;
        mAnimator = null;
        mAnimationCallback = null;
        if (animator != null) {
            animator.cancel();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void setCamera(CameraPosition position) {
        mCamera = new CameraPosition(position.target, Math.max(mMinZoom, Math.min(mMaxZoom, position.zoom)));
        mView.invalidate();
    }

    private double worldSize(float zoom) {
        return 256 * mView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, update.zoom);
        }
        double west = Projection.x(update.bounds.southwest.longitude), east = Projection.x(update.bounds.northeast.longitude);
        double north = Projection.y(update.bounds.northeast.latitude), south = Projection.y(update.bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
        double scale = Math.min((update.width - 2 * update.padding) / (east - west), (update.height - 2 * update.padding) / (south - north));
        float zoom = (float) (Math.log(scale / worldSize(0)) / Math.log(2));
        return new CameraPosition(center, Float.isNaN(zoom) ? mMaxZoom : zoom);
    }
}
