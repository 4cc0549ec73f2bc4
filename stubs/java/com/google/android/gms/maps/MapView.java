// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
// It draws no tiles: a plain background with the markers' icons and the polylines on top.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Bitmap> mIcons = new SparseArray<>();
    private float mLastX, mLastY, mDownX, mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xffe8e4d8);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    // The stand-in loads no tiles, so the lifecycle has nothing to start or free but the camera animation.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
        mMap.stopAnimation();
    }

    public void onLowMemory() {
        mIcons.clear();
    }

    public void onDestroy() {
        mMap.stopAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a single pointer is handled here, for panning and tapping; unlike Google Maps, a
        // second finger starts no pinch zoom, rotation or tilt.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mMap.panBy(mLastX - event.getX(), mLastY - event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mMap.click(event.getX(), event.getY());
                } else {
                    mMap.cameraChanged();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = mMap.getProjection();
        for (Polyline polyline : mMap.mPolylines) {
            mPaint.setColor(polyline.getColor());
            mPaint.setStrokeWidth(polyline.getWidth());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                Point a = projection.toScreenLocation(points.get(i - 1)), b = projection.toScreenLocation(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
            }
        }
        for (Marker marker : mMap.mMarkers) {
            Bitmap icon = mIcons.get(marker.getIconResource());
            // A marker without an icon is not drawn in this stub, whereas Google Maps shows its
            // default marker.
            if (icon == null && marker.getIconResource() != 0) {
                icon = BitmapFactory.decodeResource(getResources(), marker.getIconResource());
                mIcons.put(marker.getIconResource(), icon);
            }
            if (icon != null) {
                Point p = projection.toScreenLocation(marker.getPosition());
                canvas.save();
                canvas.rotate(marker.getRotation(), p.x, p.y);
                // The icon is centred on the position here; Google Maps anchors a marker's icon at
                // its bottom centre by default.
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
                canvas.restore();
            }
        }
    }
}
