/*
 * Shows a Google map for choosing a ride, with a fixed pin over its centre whose ground point is
 * reverse-geocoded and posted as an OrderAddressEvent once the camera settles. A MapChangeChecker
 * polling on the main thread, together with the root layout's drag listener, lifts the pin while
 * the map moves and drops it when the map stops. Pickup, destination and single-taxi markers,
 * route polylines and a keyed set of nearby taxi markers are drawn from EventBus events and from a
 * repeating driver query around currentLatLng. The lifecycle sets the order of work: onCreate
 * picks the mode and asks for a location, onCreateView prepares the pin, and onActivityCreated
 * gets the map and restores markers. onResume and onPause then start and stop the checker, the bus
 * registration and taxi drawing.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.DriverManager;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onLocationChanged(Location) method serves both location listener interfaces. It is
 * registered here only as the fused location listener, while onCameraChange is hooked to the map
 * once it loads.
 */
public class MapFragment extends BaseFragment implements GoogleMap.OnCameraChangeListener, LocationSource.OnLocationChangedListener,
        LocationListener {

    /**
     * Null until getMapAsync delivers a map; several methods use it without a check, so they rely
     * on the map having loaded.
     */
    private GoogleMap mMap;
    private MapView mMapView;

    /**
     * Markers belong to the map that created them. onActivityCreated reads their positions and
     * clears them so addMarker can recreate them on a new map.
     */
    @Nullable
    private Marker mPickupMarker, mDestinationMarker;

    /**
     * A single tracked taxi, separate from the nearby taxis in mTaxis. It is saved as the third
     * entry of the instance state list and included when the camera is fitted.
     */
    @Nullable
    private Marker mTaxiMarker;

    /**
     * Overlay pin drawn over the map centre, plus its shadow; it is only a view, and addMarker
     * hides it whenever a pickup or destination marker exists.
     */
    private ImageView mImgMarker, mImgMarkerShadow;
    /**
     * False only when the arguments carry functionalMap set to false. Such a map hides the pin and
     * skips the location request, the map padding and the route request from addMarker.
     */
    private boolean mFunctionalMap;
    /**
     * Polylines of the current route; replaced as a whole by AddPolyLineEvent and by the redraw in
     * addRoute.
     */
    private List<Polyline> mPolyLineList;
    /**
     * Created lazily in onCameraChange and used only to debounce the address lookup.
     */
    private Handler mHandler;
    /**
     * Set by setCurrentLocation to call itself again. Used for the one-second reconnect wait,
     * after a permission grant, and when a location arrives before the map.
     */
    private Runnable retry;
    private ViewGroup mRootView;
    /**
     * Ground point under the screen centre as last seen. Camera changes, both getAddress lookups,
     * a search and the first location set it; the taxi query and the ETA request read it.
     */
    private LatLng currentLatLng;
    private Geocoder mGeocoder;
    /**
     * True while the pin is lifted; animateMarkerUp and animateMarkerDown test and flip it first,
     * so repeated calls start no extra animation.
     */
    volatile boolean currentlyUp = false;
    /**
     * Guards against a second GetDirection request while one is in flight; AddPolyLineEvent and
     * removeRoute clear it.
     */
    private boolean isGettingDirections;
    /**
     * Set just before a search moves the camera, so the next camera change does not
     * reverse-geocode the pin again; onCameraChange clears it.
     */
    private Boolean mDidJustSearch = false;

    private static final int REQUEST_LOCATION_PERMISSION = 11;
    private String[] mPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private DisplayMetrics metrics;
    /**
     * Last camera zoom seen; a camera change whose zoom differs only updates this value and skips
     * the address lookup.
     */
    private float mZoomLevel = 15f;
    /**
     * Current polling checker; setting it to null ends the polling, since each run reschedules
     * whatever this field holds.
     */
    private MapChangeChecker mMapChangeChecker;
    /**
     * Pending debounced lookup, kept so the next camera change or onPause can cancel it.
     */
    private Runnable mCamerachangeRunnable;

    /**
     * Shadow alpha while the pin is lifted; while the pin is down, the shadow is drawn at
     * SHADOW_SCALE with full alpha.
     */
    private static final float SHADOW_ALPHA = 0.45f;
    private static final float SHADOW_SCALE = 0.45f;

    /**
     * Counts polling rounds so that EventGetEta is posted once in every six.
     */
    private int mEtaUpdate;

    /**
     * Nearby taxi markers keyed by active vehicle id, kept in step with the driver query by
     * setTaxisOnMap.
     */
    private HashMap<String, Marker> mTaxis;
    /**
     * One polling step; it is posted again after 5 s when a round succeeds, after 10 s when it
     * fails, and after 2 s when it is skipped.
     */
    private Runnable mTaxiRunnable = () -> setTaxisOnMap(false);

    /**
     * mDontDrawTaxis pauses fetching while the polling loop keeps ticking; mIsLooping stops a
     * second loop from being started.
     */
    private boolean mDontDrawTaxis, mIsLooping;

    /**
     * Moves the marker to toPosition over 1000 ms. Property.of reaches the marker through its
     * getPosition and setPosition methods, and interpolate supplies each frame's point. A null
     * marker or target leaves the marker unchanged.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition) {

        TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);
        if (typeEvaluator != null && marker != null && toPosition != null) {

            Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
            ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, toPosition);
            animator.setDuration(1000);
            animator.start();
        }
    }

    /**
     * Blends two points at a fraction from 0 to 1, moving latitude linearly and longitude the
     * short way round. Returns null if either point is null.
     */
    private LatLng interpolate(float fraction, LatLng a, LatLng b) {

        if(a != null && b != null)
        {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;

            double difLng = b.longitude - a.longitude;
            // A gap wider than 180 degrees is replaced by its complement with the opposite sign.
            // For a.longitude 170 and b.longitude -170, the raw -340 becomes 20, so at fraction
            // 0.5 the longitude is 180 rather than 0.
            if (Math.abs(difLng) > 180) {
                difLng = -1 * Math.signum(difLng) * (360 - Math.abs(difLng));
            }
            double lng = a.longitude + fraction * difLng;
            return new LatLng(lat, lng);
        } else {
            return null;
        }
    }

    /**
     * Runs on the main thread every interval milliseconds and compares the camera with the
     * previous sample while the pin is visible. It lifts the pin when movement starts and drops it
     * when movement stops.
     */
    private class MapChangeChecker implements Runnable {

        /**
         * Starts false, so the first still sample calls animateMarkerDown, which returns at once
         * unless the pin is up.
         */
        private boolean wasStatic;
        private CameraPosition oldPos;

        protected long interval = 100;

        @Override
        public void run() {

            if (mMap != null && mImgMarker != null && mImgMarker.getVisibility() == View.VISIBLE) {
                CameraPosition currentPos = null;
                // A failed read leaves currentPos null, which counts as still and clears oldPos,
                // so the next sample also has nothing to compare against.
                try {
                    currentPos = mMap.getCameraPosition();
                } catch (Exception ex) {
                }

                boolean isStatic = true;

                // Movement needs two samples. The thresholds are 0.01 zoom levels, or 0.0001
                // degrees of latitude or longitude, between samples 100 ms apart.
                if (currentPos != null && oldPos != null && currentPos.target != null && oldPos.target != null) {
                    float zoomDiff = Math.abs(currentPos.zoom - oldPos.zoom);
                    double longDiff = Math.abs(currentPos.target.longitude - oldPos.target.longitude);
                    double latDiff = Math.abs(currentPos.target.latitude - oldPos.target.latitude);

                    if (zoomDiff > 0.01f) {
                        isStatic = false;
                    }
                    if (longDiff > 0.0001) {
                        isStatic = false;
                    }
                    if (latDiff > 0.0001) {
                        isStatic = false;
                    }
                }

                // Only a change of state animates, so a long pan lifts the pin once.
                if (wasStatic != isStatic) {
                    if (isStatic)
                        animateMarkerDown();
                    else
                        animateMarkerUp();
                }

                oldPos = currentPos;
                wasStatic = isStatic;
            }

            // Posts the checker held in the field rather than this instance, so clearing the field
            // in onPause ends the loop, even while the pin is hidden.
            if (mMapChangeChecker != null)
                BackgroundExecutor.executeOnMainThread(mMapChangeChecker, interval);

        }
    }

    /**
     * Lifts the pin by medium_padding and grows its shadow to full size at SHADOW_ALPHA over 150
     * ms. The flag is set before the work is posted, so a second call while it waits does nothing.
     * Off the main thread, the animation is posted there because views animate on the main thread.
     */
    private void animateMarkerUp() {

        if (currentlyUp)
            return;
        currentlyUp = true;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

            mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(1.0f).scaleY(1.0f).alpha(SHADOW_ALPHA).setDuration(150).start();
            return;
        }

        BackgroundExecutor.executeOnMainThread(() -> {
            mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(1.0f).scaleY(1.0f).alpha(SHADOW_ALPHA).setDuration(150).start();
        });
    }

    /**
     * Reverse of animateMarkerUp: the pin returns to zero offset and the shadow shrinks to
     * SHADOW_SCALE at full alpha, the resting look set in onCreateView.
     */
    private void animateMarkerDown() {

        if (!currentlyUp)
            return;
        currentlyUp = false;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

            // Animate marker down
            mImgMarker.animate().translationY(0f).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1.0f).setDuration(150).start();
            return;
        }

        BackgroundExecutor.executeOnMainThread(() -> {
            // Animate marker down
            mImgMarker.animate().translationY(0f).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1.0f).setDuration(150).start();
        });
    }

    /**
     * No arguments are set, so onCreate treats the map as functional.
     */
    public static MapFragment getInstance() {
        return new MapFragment();
    }

    /**
     * Debounces camera moves. Only a move at unchanged zoom, with the pin visible and no search
     * just made, schedules a lookup 250 ms later, and each new move cancels the previous one. The
     * runnable reverse-geocodes the centre in the background, refreshes taxis once and posts the
     * address.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // A zoom change returns before mDidJustSearch is cleared, so a search's flag survives zoom
        // steps until the first move at steady zoom.
        if (mZoomLevel != cameraPosition.zoom ) {
            mZoomLevel = cameraPosition.zoom;
            return;
        }else if(!mDidJustSearch && mImgMarker.getVisibility() == View.VISIBLE){

            if (mHandler == null)
                mHandler = new Handler();

            // Centre of the root view in pixels, turned into a map point; for example, a 1080 by
            // 1920 view gives pixel 540, 960.
            Point p = new Point();
            p.set(mRootView.getWidth() / 2, mRootView.getHeight() / 2);
            currentLatLng = mMap.getProjection().fromScreenLocation(p);

            mHandler.removeCallbacks(mCamerachangeRunnable);
            mCamerachangeRunnable = () -> {
                // No lookup runs while the finger is still on the map; only a later camera change
                // schedules another.
                if(null != mRootView && !((InterceptingRelativeLayout)mRootView).isDragging) {
                    // The point is taken now, as a later camera move changes currentLatLng.
                    final LatLng latLng = currentLatLng;
                    BackgroundExecutor.executeOnBackground(() -> {
                        Address address = getAddress(latLng);
                        if (address != null) {
                            // The result gets the exact pin coordinates instead of the geocoder's
                            // own point for the address.
                            address.setLatitude(latLng.latitude);
                            address.setLongitude(latLng.longitude);
                        }
                        // A single taxi refresh around the new centre that does not reschedule the
                        // loop; getAddress has already moved currentLatLng to this point.
                        setTaxisOnMap(true);
                        if (address != null){
                            EventBus.getDefault().post(new OrderAddressEvent(address));
                        } else {
                            // Messages are shown from the main thread.
                            BackgroundExecutor.executeOnMainThread(() -> showMessage(getString("no_address_found")));
                        }
                    });
                }
            };
            mHandler.postDelayed(mCamerachangeRunnable, 250);
        }
        mDidJustSearch = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The locale keeps only the language of the default locale and drops its country.
        mGeocoder = new Geocoder(getActivity(), new Locale(Locale.getDefault().getLanguage()));

        mEtaUpdate = 0;

        mPolyLineList = new ArrayList<>();

        // Missing arguments or functionalMap set to true both give a functional map.
        if (getArguments() != null && !getArguments().getBoolean("functionalMap")) {
            mFunctionalMap = getArguments().getBoolean("functionalMap");
            Log.d("map", "arguments: functionalmap " + mFunctionalMap);
        } else {
            mFunctionalMap = true;
        }

        if (mFunctionalMap) {
            // Called before any view exists; setCurrentLocation retries every second until the
            // activity's API client is connected.
            setCurrentLocation();
        }

        mTaxis = new HashMap<>();
        mDontDrawTaxis = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Cancels the pending taxi polling step so the loop stops, and forwards onDestroy to the
     * MapView, which must receive every lifecycle call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mRootView = null;
        mImgMarker = null;
        if(null != mTaxiRunnable){
            BackgroundExecutor.cancel(mTaxiRunnable);
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }

    }

    /**
     * Inflates the layout, forwards onCreate to the MapView and prepares the centre pin; the map
     * itself arrives later, in onActivityCreated.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);
        mMapView = mRootView.findViewById(R.id.map_container);

        mMapView.onCreate(savedInstanceState);

        mImgMarker = mRootView.findViewById(R.id.location_marker);

        // The pickup pin image is used only inside MainFragment; otherwise the layout's own image
        // stays.
        if (mFunctionalMap && getParentFragment() instanceof MainFragment)
            mImgMarker.setImageResource(R.drawable.marker_pickup);

        mImgMarkerShadow = mRootView.findViewById(R.id.location_marker_shadow);
        // The shadow starts in the down state, matching currentlyUp being false.
        mImgMarkerShadow.setScaleX(SHADOW_SCALE);
        mImgMarkerShadow.setScaleY(SHADOW_SCALE);
        mImgMarkerShadow.setAlpha(1f);

        if (!mFunctionalMap) {
            mImgMarker.setVisibility(View.GONE);
            mImgMarkerShadow.setVisibility(View.GONE);
        }

        return mRootView;

    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Nothing is set up for a finishing activity or a missing view.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Display size is read once and kept; fitZoomMap and getBounds use it.
        if (metrics == null) {
            metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        // Map setup, marker restore, the start of the taxi loop and route drawing all wait for the
        // map; getMapAsync calls back on the main thread.
        mMapView.getMapAsync( map -> {

            if (map != null && getActivity() != null) {

                mMap = map;

                TypedValue typedValue = new TypedValue();
                // The maximum zoom is read as a float dimension resource; the minimum is fixed at
                // 5.
                getResources().getValue(R.dimen.max_zoom_level, typedValue, true);
                mMap.setMaxZoomPreference(typedValue.getFloat());
                mMap.setMinZoomPreference(5.0f);

                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); //normal map type
                if ( mFunctionalMap) {
                    float topPadding, bottomPadding;

                    float buttonHeight = getResources().getDimension(R.dimen.min_height_button);
                    float normalPadding = getResources().getDimension(R.dimen.default_margin);
                    float largePadding =  getResources().getDimension(R.dimen.medium_margin);

                    // Top padding is one button height plus default_margin, and bottom padding is
                    // one button height plus medium_margin. The padding moves the camera's centre
                    // and fitted bounds inside these insets.
                    topPadding = (buttonHeight + normalPadding);
                    bottomPadding = (buttonHeight + largePadding);

                    mMap.setPadding(0, (int) topPadding, 0, (int) bottomPadding);

                }

                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.setOnCameraChangeListener(this);

                mMap.setOnMapClickListener(latLng -> {
                    EventBus.getDefault().post(new SearchClearFocusEvent());
                });


                // Returning true consumes marker taps, so no info window or centring follows.
                mMap.setOnMarkerClickListener(marker -> true);
            }

            // Re-add markers that already exist on the new map
            if (mPickupMarker != null) {
                // The field must be cleared first, because addMarker only creates a marker when
                // its field is null.
                LatLng latLng = mPickupMarker.getPosition();
                mPickupMarker = null;
                addMarker(latLng, true);
            }
            if (mDestinationMarker != null) {
                LatLng latLng = mDestinationMarker.getPosition();
                mDestinationMarker = null;
                addMarker(latLng, false);
            }

            // Marker list from the arguments: index 0 is the pickup and index 1 the destination,
            // and both are read.
            if (getArguments() != null && getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
                ArrayList<LatLng> latLngList = (ArrayList) getArguments().getSerializable(getString(R.string.bundle_marker_list));
                addMarker(latLngList.get(0), true);
                addMarker(latLngList.get(1), false);
            }

            if (savedInstanceState != null && getActivity() != null) {


                // Same list that onSaveInstanceState writes: pickup, destination and taxi, each
                // possibly null.
                ArrayList<LatLng> latLngList = (ArrayList) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));

                if (latLngList.get(0) != null) {
                    addMarker(latLngList.get(0), true);
                }
                if (latLngList.get(1) != null) {
                    addMarker(latLngList.get(1), false);
                }
                if (latLngList.get(2) != null) {
                    addMarkerTaxi(latLngList.get(2));
                }

            }


            // mIsLooping makes sure only one polling loop starts, even when the map is delivered
            // again.
            if(!mDontDrawTaxis && !mIsLooping) {
                mIsLooping = true;
                setTaxisOnMap(false);
            }

            // Redraws cached route lines on this map, or asks for directions if both markers now
            // exist.
            addRoute();
        });

        ((InterceptingRelativeLayout)mRootView).setDraggingListener(isDragging -> {
            // Lifts the pin while the finger drags and drops it on release, without waiting for
            // the checker's next sample.
            if(isDragging) {
                animateMarkerUp();
            } else {
                animateMarkerDown();
            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();
        if(getActivity() != null && !getActivity().isFinishing()) {
            // A fresh checker replaces the one cleared in onPause and starts after 10 ms.
            mMapChangeChecker = new MapChangeChecker();
            BackgroundExecutor.executeOnMainThread(mMapChangeChecker, 10);
        }

        // Checked first because EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mMapView != null) {
            mMapView.onResume();
            // After 125 ms, if only a pickup marker exists, the camera recentres on it at
            // zoom_level.
            BackgroundExecutor.executeOnMainThread(() -> {
                if (mPickupMarker != null && mDestinationMarker == null) {
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), typedValue.getFloat()));
                }
            }, 125);
        }

        // Lets the polling loop, which kept ticking every 2 s while paused, fetch again.
        mDontDrawTaxis = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (mMapView != null) {
            mMapView.onPause();
        }

        // A queued lookup could otherwise run after the fragment is paused, so it is cancelled.
        if (mHandler != null)
            mHandler.removeCallbacks(mCamerachangeRunnable);
        // The taxi loop keeps rescheduling but skips fetching until onResume.
        mDontDrawTaxis = true;
        removeRoute();
        // Stops the checker at its next run.
        mMapChangeChecker = null;
        // A fix still awaited is asked for again by the SetMyLocationEvent that the order screen
        // posts when it resumes on its first step, the only step that takes the fix.
        LocationServices.FusedLocationApi.removeLocationUpdates(((MainActivity) getActivity()).getGoogleApiClient(), this);
    }

    /**
     * If the first requested permission is granted, the queued retry is dropped and
     * setCurrentLocation runs again at once, now passing the permission check. A refusal stores
     * false in shared_pref_location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                BackgroundExecutor.cancel(retry);
                BackgroundExecutor.executeOnMainThread(retry);
            } else {

                Application.setPrefBoolean(R.string.shared_pref_location, false);

            }

        }
    }

    /**
     * Takes one location. With the map ready, it posts a BoundsEvent, recentres the camera and,
     * from a background lookup, posts an OrderAddressEvent that may carry null when nothing is
     * found, then ends the updates. Without a map, it retries setCurrentLocation after 250 ms,
     * which asks for updates again. A null location with a map does nothing.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (location != null && mMap != null) {

                EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(), location.getLongitude())));

                TypedValue typedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, typedValue, true);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                        location.getLongitude()), typedValue.getFloat());
                mMap.animateCamera(cameraUpdate, getResources().getInteger(R.integer.camera_anim_time), null);

                // The Geocoder call blocks, so it runs in the background.
                final LatLng fix = new LatLng(location.getLatitude(), location.getLongitude());
                BackgroundExecutor.executeOnBackground(() -> EventBus.getDefault().post(new OrderAddressEvent(getAddress(fix))));

                // Updates stop after the first usable location.
                LocationServices.FusedLocationApi.removeLocationUpdates(((MainActivity) getActivity()).getGoogleApiClient(),
                        this);

                // Without a centre yet, the fix becomes the centre at once. The lookup above moves
                // the centre there too, as does the camera.
                if(currentLatLng == null) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                }

            } else if (mMap == null) {
                BackgroundExecutor.executeOnMainThread(retry, 250);
            }
        }
    }

    /**
     * Saves pickup, destination and taxi positions in that order, with null for a missing marker;
     * onActivityCreated reads the same indices.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<LatLng> latLngList = new ArrayList<>();
        latLngList.add(mPickupMarker != null ? mPickupMarker.getPosition() : null);
        latLngList.add(mDestinationMarker != null ? mDestinationMarker.getPosition() : null);
        latLngList.add(mTaxiMarker != null ? mTaxiMarker.getPosition() : null);
        outState.putSerializable(getString(R.string.bundle_marker_list), latLngList);
    }

    /**
     * Asks the fused location provider for updates once the activity's API client is connected and
     * a location permission is held. A missing or disconnected client is told to connect, and the
     * method retries itself after 1 s. Without permission it asks for both permissions and
     * continues in onRequestPermissionsResult.
     */
    @SuppressWarnings("MissingPermission")
    private void setCurrentLocation() {
        retry = () -> setCurrentLocation();
        if (getActivity() == null || getActivity().isFinishing() || ((MainActivity) getActivity()).getGoogleApiClient() == null || !((MainActivity) getActivity()).getGoogleApiClient().isConnected()) {
            if(!Utils.isNull(getActivity()) && ((MainActivity) getActivity()).getGoogleApiClient() != null){
                ((MainActivity) getActivity()).getGoogleApiClient().connect();
            }
            BackgroundExecutor.executeOnMainThread(retry, 1000);
            return;
        }

        // Either permission is enough; the request only goes out when both are missing.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ) {

            // Runtime permission requests exist from Android M on; on older releases nothing is
            // asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(mPermissions, REQUEST_LOCATION_PERMISSION);
            }

        } else {
            if(null != mMap){
                // The map's own location dot is turned off; the camera follows the location
                // through onLocationChanged instead.
                mMap.setMyLocationEnabled(false);
            }

            // Uses a default LocationRequest and a null looper, which delivers updates on the
            // calling thread's looper.
            LocationServices.FusedLocationApi.requestLocationUpdates(((MainActivity) getActivity()).getGoogleApiClient(),
                    new LocationRequest(), this, null);

        }
    }

    // The map is zoomed depending on the amount of markers
    private void fitZoomMap() {
        // Collects every marker present plus one mirrored point and animates the camera onto their
        // bounds. LatLngBounds.Builder.build fails with no points, and both callers here only call
        // it with a marker in place.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng pickupPos = null;
        LatLng destinationPos = null;
        LatLng centerPos = null;
        if(mPickupMarker != null) {
            pickupPos = mPickupMarker.getPosition();
        }else if(null != mTaxiMarker && null != mDestinationMarker){
            pickupPos = mTaxiMarker.getPosition();
        }
        if(mDestinationMarker != null) {
            destinationPos = mDestinationMarker.getPosition();
        }else if(null != mTaxiMarker && null != mPickupMarker){
            destinationPos = mTaxiMarker.getPosition();
        }
        if (pickupPos != null && destinationPos != null) {
            // Extra point mirrored below the lower marker, at the eastern longitude
            double centerLat;
            if (pickupPos.latitude < destinationPos.latitude) {
                // Example: pickup latitude 52.0 and destination 52.2 give 51.8, so both markers
                // land in the upper half of the fitted box.
                centerLat = pickupPos.latitude - (destinationPos.latitude - pickupPos.latitude);
            } else {
                centerLat = destinationPos.latitude - (pickupPos.latitude - destinationPos.latitude);
            }
            // The larger of the two longitudes is used.
            double centerLng = pickupPos.longitude < destinationPos.longitude ? destinationPos.longitude : pickupPos.longitude;
            centerPos = new LatLng(centerLat, centerLng);
        }

        if (mPickupMarker != null) {
            builder.include(mPickupMarker.getPosition());
        }
        if (mDestinationMarker != null) {
            builder.include(mDestinationMarker.getPosition());
        }
        if (null != mTaxiMarker) {
            builder.include(mTaxiMarker.getPosition());
        }
        if(null != centerPos) {
            builder.include(centerPos);
        }
        LatLngBounds bounds = builder.build();

        if (mFunctionalMap) {
            // Bounds are fitted in a box 80 percent of the display width and 85 percent of its
            // height, with no padding; a non-functional map uses 30 percent of the height.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    (int) (metrics.widthPixels * 0.8), (int) (metrics.heightPixels * 0.85), 0));

        } else {

            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    (int) (metrics.widthPixels * 0.8), (int) (metrics.heightPixels * 0.3), 0));

        }

    }

    // Add marker to map, if pickup or destination is already added, we only add one of them
    public void addMarker(LatLng latLng, boolean isPickupLocation) {

        // Only an empty slot gets a marker, so a call while that marker exists does not move it.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false);
        markerOptions.position(latLng);

        if (isPickupLocation && mPickupMarker == null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
            mPickupMarker = mMap.addMarker(markerOptions);
        } else if (!isPickupLocation && mDestinationMarker == null)  {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
            mDestinationMarker = mMap.addMarker(markerOptions);
        }

        // Once any marker exists, the centre pin is hidden and the location button turned off;
        // having both markers also fits the camera.
        if (mPickupMarker != null || mDestinationMarker != null) {

            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);

            if (mFunctionalMap) {
                // May start a GetDirection request when both markers exist and no route is cached.
                addRoute();
            }

            if(mPickupMarker != null && mDestinationMarker != null) {
                fitZoomMap();
            }

        }
    }

    // Add the taxi marker to the map, or move it if it already exists
    public void addMarkerTaxi(LatLng latLng) {

        // An existing taxi marker glides to the new point over 1000 ms instead of being recreated.
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false);
        markerOptions.position(latLng);

        if (mTaxiMarker == null && null != mMap) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
            mTaxiMarker = mMap.addMarker(markerOptions);
        } else {

            animateMarker(mTaxiMarker, latLng);

        }

        // With a pickup or destination present, the camera refits around all markers, the taxi
        // included.
        if( mTaxiMarker != null) {
            if (mPickupMarker != null || mDestinationMarker != null){

                mMap.getUiSettings().setMyLocationButtonEnabled(false);

                mImgMarker.setVisibility(View.INVISIBLE);
                mImgMarkerShadow.setVisibility(View.INVISIBLE);

                fitZoomMap();
            }
        }

    }

    @Subscribe
    public void onEvent(AddMarkerEvent addMarkerEvent) {
        addMarker(addMarkerEvent.latLng, addMarkerEvent.mIsPickupLocation);
    }

    @Subscribe
    public void onEvent(RemoveMarkerEvent removeMarkerEvent) {
        removeMarker(removeMarkerEvent.mPickupLocation);
    }

    /**
     * On a functional map, zooms to the marker being removed at zoom_level over 250 ms, then
     * removes it and clears its slot. The centre pin and location button come back on a functional
     * map, and the route is always cleared.
     */
    public void removeMarker(boolean isPickupLocation) {

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (isPickupLocation) {
                if (mFunctionalMap && mPickupMarker != null) {
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), typedValue.getFloat());

                    mMap.animateCamera(cameraUpdate, 250, null);

                }
                if (mPickupMarker != null) {
                    mPickupMarker.remove();

                }
                mPickupMarker = null;
            } else {
                if (mFunctionalMap && mDestinationMarker != null) {
                    TypedValue typedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, typedValue, true);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mDestinationMarker.getPosition(), typedValue.getFloat());
                    mMap.animateCamera(cameraUpdate, 250, null);
                }

                if (mDestinationMarker != null) {

                    mDestinationMarker.remove();
                }
                mDestinationMarker = null;

            }
            // After a removal one slot is always null, so this depends only on the pin being
            // hidden and the map being functional.
            if ((mDestinationMarker == null || mPickupMarker == null) && mImgMarker.getVisibility() != View.VISIBLE && mFunctionalMap) {
                mImgMarker.setVisibility(View.VISIBLE);
                mImgMarkerShadow.setVisibility(View.VISIBLE);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            }

            removeRoute();
        }
    }

    /**
     * Walks backwards so that removal by index does not shift the entries still to visit; clearing
     * isGettingDirections lets addRoute request directions again.
     */
    public void removeRoute() {
        if (mPolyLineList != null) {
            for (int i = mPolyLineList.size()-1; i >= 0; i--) {
                mPolyLineList.get(i).remove();
                mPolyLineList.remove(i);
            }
            isGettingDirections = false;
        }
    }

    /**
     * Clears the single taxi marker; while the activity is finishing, the field stays set.
     */
    public void removeMarkerTaxi() {

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mTaxiMarker != null) {
                mTaxiMarker.remove();
            }
            mTaxiMarker = null;
        }

    }

    // Add route event contains the polyline options of a route between two markers
    @Subscribe
    public void onEvent(AddPolyLineEvent addRouteEvent) {
        // The in-flight flag is cleared only while the activity is alive; the lines are drawn
        // regardless, as long as the map exists.
        if (getActivity() != null && !getActivity().isFinishing()) {
            isGettingDirections = false;
        }

        mPolyLineList = new ArrayList<>();

        // Lines are added only when the map exists; without it, the new list stays empty.
        for (PolylineOptions lineOpts : addRouteEvent.mLineList) {
            if (mMap != null) {
                Polyline polyline = mMap.addPolyline(lineOpts);
                mPolyLineList.add(polyline);
            }
        }
    }

    // If there are two markers, add route between markers, polyline is available on event
    public void addRoute() {

        // Cached lines are rebuilt from their points on mMap, with each old line removed from the
        // map; with no cached lines, directions are requested instead.
        if (mPolyLineList != null && mPolyLineList.size() > 0) {
            // Each line is replaced by its redrawn copy, which removeRoute then removes.
            List<Polyline> redrawn = new ArrayList<>();
            for (Polyline polyline : mPolyLineList) {
                // Each line is rebuilt from its own points with the route width and colour, drawn
                // as geodesic segments.
                PolylineOptions polyLineOptions = new PolylineOptions()
                        .addAll(polyline.getPoints())
                        .width(getActivity().getResources().getInteger(R.integer.route_line_width))
                        .color(ContextCompat.getColor(getActivity(), R.color.route_color))
                        .geodesic(true);

                polyline.remove();
                redrawn.add(mMap.addPolyline(polyLineOptions));
            }
            mPolyLineList = redrawn;
        } else if (mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) {
            isGettingDirections = true;
            //isGettingDirections is set to false on AddPolyLineEvent
            new GetDirection(getActivity(), mPickupMarker.getPosition(), mDestinationMarker.getPosition()).execute();
        }
    }

    /**
     * Sticky, so a setting posted before registration is still delivered; it is then removed so it
     * applies only once. dontDraw pauses fetching, and removetaxis pauses fetching, clears
     * mIsLooping and removes every taxi marker. Otherwise an idle fragment starts the polling
     * loop, while a running or paused one resumes drawing with a single refresh.
     */
    @Subscribe(sticky = true)
    public void onEvent(EventMapTaxiSettings taxiSettings) {

        if(taxiSettings.dontDraw()){
            mDontDrawTaxis = true;
        }else if(taxiSettings.removetaxis()) {
            mDontDrawTaxis = true;
            mIsLooping = false;
            // Keys are copied into an array first, so entries can be deleted while their markers
            // are removed.
            String[] keys = new String[mTaxis.size()];
            mTaxis.keySet().toArray(keys);
            for (int i = mTaxis.size() - 1; i >= 0; i--) {
                Marker m = mTaxis.get(keys[i]);
                m.remove();
                mTaxis.remove( keys[i]);
            }
        }else if (!mDontDrawTaxis && !mIsLooping) {
            mIsLooping = true;
            setTaxisOnMap(false);
        }else{
            mDontDrawTaxis = false;
            setTaxisOnMap(true);
        }

        EventBus.getDefault().removeStickyEvent(taxiSettings);
    }

    // Loads nearby taxis and keeps their markers on the map in sync
    public void setTaxisOnMap(final boolean singleUpdate) {

        // With singleUpdate true the method fetches once; with false it is one polling step that
        // schedules the next. Without a map or a centre, or while drawing is paused, a polling
        // step only waits 2 s.
        if (mMap == null || currentLatLng == null || mDontDrawTaxis ) {
            if (!singleUpdate) {
                BackgroundExecutor.executeOnMainThread(mTaxiRunnable, 2000);
            }
        } else {

            DriverManager.DriverRepository driverRepository = Backend.getDefault().getDriverManager().getDriverRepository();
            // Queries drivers around currentLatLng, passing 10000 and 30 as the repository's
            // further arguments; the callback updates the markers in place.
            driverRepository.getTaxis(currentLatLng.latitude, currentLatLng.longitude, 10000, 30, new ListCallback<Driver>() {
                @Override
                public void onSuccess(List<Driver> drivers) {

                    // Only polling rounds increment the counter, so the post goes out on rounds 1,
                    // 7, 13 and so on: the counter is 0 on round 1, resets after posting, then
                    // climbs 1 to 6 before the next post.
                    if(mEtaUpdate % 6 == 0) {
                        mEtaUpdate = 0;
                        EventBus.getDefault().post(new EventGetEta(currentLatLng.latitude, currentLatLng.longitude));
                    }
                    List<String> usedtaxis = new ArrayList<>();
                    // Visible area taken from the screen corners; markers outside it are removed
                    // below.
                    final LatLngBounds bounds = getBounds();
                    // An empty result clears every taxi marker.
                    if(drivers.isEmpty() && mTaxis != null) {
                        String[] keys = new String[mTaxis.size()];
                        mTaxis.keySet().toArray(keys);
                        for (int i = mTaxis.size() - 1; i >= 0; i--) {
                            Marker m = mTaxis.get(keys[i]);
                            m.remove();
                            mTaxis.remove( keys[i]);
                        }
                    }
                    for(Driver d: drivers) {
                        // A vehicle missing its own id gets the driver's active vehicle id, which
                        // then keys its marker.
                        if(!Utils.isNull(d.getActiveVehicleId()) && Utils.isNull(d.getActiveVehicle().getId())){
                            d.getActiveVehicle().setId(d.getActiveVehicleId());
                        }
                        // Only vehicles with a position inside the visible area are shown or kept.
                        if(null != bounds && null != d.getActiveVehicle().getGps() &&
                                bounds.contains(d.getActiveVehicle().getGps())){
                            usedtaxis.add(d.getActiveVehicle().getId());
                            if(mTaxis.containsKey(d.getActiveVehicle().getId())){
                                // A known vehicle turns to its bearing and glides to its new
                                // position.
                                mTaxis.get(d.getActiveVehicle().getId()).setRotation((float)d.getActiveVehicle().getBearing());
                                animateMarker(mTaxis.get(d.getActiveVehicle().getId()), d.getActiveVehicle().getGps());
                            }else{
                                MarkerOptions markerOptionsTaxi = new MarkerOptions();
                                markerOptionsTaxi.draggable(false);
                                markerOptionsTaxi.position(d.getActiveVehicle().getGps());
                                markerOptionsTaxi.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)).flat(true);
                                markerOptionsTaxi.rotation((float)d.getActiveVehicle().getBearing());
                                // New markers are added in a posted main-thread task, so they are
                                // not yet in mTaxis when the sweep below runs.
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    Marker m = mMap.addMarker(markerOptionsTaxi);
                                    m.setTag(d.getActiveVehicle().getId());
                                    mTaxis.put(d.getActiveVehicle().getId(), m);
                                });
                            }
                        }

                    }
                    if(mTaxis != null){
                        String[] keys = new String[mTaxis.size()];
                        mTaxis.keySet().toArray(keys);
                        for (int i = mTaxis.size() - 1; i >= 0; i--) {
                            // Removes markers whose vehicle was missing from this result or whose
                            // marker now lies outside the visible area.
                            if(!usedtaxis.contains(keys[i]) || !bounds.contains(mTaxis.get(keys[i]).getPosition())){
                                Marker m = mTaxis.get(keys[i]);
                                m.remove();
                                mTaxis.remove( keys[i]);
                            }
                        }
                    }
                    // Only polling rounds count toward the ETA cycle and reschedule, after 5 s.
                    if (!singleUpdate) {
                        mEtaUpdate++;
                        BackgroundExecutor.executeOnMainThread(mTaxiRunnable, 5000);
                    }

                }

                @Override
                public void onError(Throwable t) {
                    // A failed round is shown and, when polling, retried after 10 s.
                    showError(t);
                    if (!singleUpdate)
                        BackgroundExecutor.executeOnMainThread(mTaxiRunnable, 10 * 1000);
                }
            });

        }
    }


    /**
     * Maps the display's bottom-left and top-right pixels to the south-west and north-east
     * corners; with rotation and tilt off, those are the true extremes. Uses the full display size
     * rather than the view's size, and returns null before the map or the metrics exist.
     */
    public LatLngBounds getBounds(){
        if(null != mMap && null != metrics){
            LatLng southWest = mMap.getProjection().fromScreenLocation(
                    new Point(0, metrics.heightPixels));
            LatLng northEast = mMap.getProjection().fromScreenLocation(
                    new Point(metrics.widthPixels,0));
            return new LatLngBounds(southWest, northEast);
        }
        return null;
    }

    /**
     * Blocking reverse lookup, run from background tasks in this class, which also moves
     * currentLatLng to the given point. Returns the first result only if it has coordinates plus a
     * locality, sub-locality or first address line. Otherwise it shows a toast and returns null.
     * No result or an IO error also gives null.
     */
    public Address getAddress(LatLng latLng){

        currentLatLng = latLng;
        List<Address> addresses = null;
        try {
            addresses = mGeocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if(addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address.hasLatitude() && address.hasLongitude()
                        && ((address.getLocality() != null && !address.getLocality().isEmpty())
                        || (address.getSubLocality() != null && !address.getSubLocality().isEmpty())
                        || address.getAddressLine(0) != null)) {
                    return address;
                }
                BackgroundExecutor.executeOnMainThread(() -> Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show());
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException ne){
            ne.printStackTrace();
        }

        return null;
    }

    /**
     * Blocking forward lookup of a place name. A hit moves currentLatLng to the found coordinates
     * and returns the first result; otherwise the method returns null.
     */
    public Address getAddress(String location){

        List<Address> addresses;
        try {
            addresses = mGeocoder.getFromLocationName(location, 1);
            if(addresses.size() > 0) {
                Address address = addresses.get(0);
                currentLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                return address;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException ne){
            ne.printStackTrace();
        }

        return null;
    }

    /**
     * The map is handed out as an Object and is null until it has loaded.
     */
    public Object getMap(){
        return mMap;
    }

    /**
     * A resource id only swaps the pin image and leaves visibility unchanged; otherwise hideMarker
     * decides whether the pin and shadow are hidden or shown.
     */
    @Subscribe
    public void onEvent(SetMarkerImgEvent setMarkerImgEvent) {
        if(setMarkerImgEvent.resId != null){
            mImgMarker.setImageResource(setMarkerImgEvent.resId);
        }else if(setMarkerImgEvent.hideMarker){
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
        }else{
            mImgMarker.setVisibility(View.VISIBLE);
            mImgMarkerShadow.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Asks for a location again, as onCreate does.
     */
    @Subscribe
    public void onEvent(SetMyLocationEvent myLocationEvent) {
        setCurrentLocation();
    }

    /**
     * Delivered on the main thread and queued behind other main-thread work. With a point, it
     * moves the camera there at once; with only a place name, it geocodes in the background first
     * and also posts the found address. Both paths set mDidJustSearch so the camera move does not
     * trigger another reverse lookup. Both also lift the pin for the flight and drop it when the
     * animation ends or is cancelled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(MapCameraEvent mapCameraEvent) {

        TypedValue typedValue = new TypedValue();

        // The zoom is read here, on the main thread, and reused by the background path.
        getResources().getValue(R.dimen.zoom_level, typedValue, true);

        final LatLng latlng = mapCameraEvent.mLatLng;
        if(null == latlng){
            BackgroundExecutor.executeOnBackground(() -> {
                Address address = getAddress(mapCameraEvent.mLocation);
                if (address != null) {
                    final LatLng latlngToUse = new LatLng(address.getLatitude(), address.getLongitude());
                    // Set before the camera task is posted, so it is already in place when the
                    // move's camera change arrives.
                    mDidJustSearch = true;
                    BackgroundExecutor.executeOnMainThread(() -> {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlngToUse, typedValue.getFloat());
                        animateMarkerUp();
                        mMap.animateCamera(cameraUpdate,
                                getResources().getInteger(R.integer.camera_anim_time),
                                new GoogleMap.CancelableCallback() {
                                    @Override public void onCancel() {
                                        animateMarkerDown();
                                    }
                                    @Override public void onFinish() {
                                        animateMarkerDown();
                                    }
                                });
                    });

                    // Posted from the background thread right after the camera task is queued, not
                    // after the flight ends.
                    EventBus.getDefault().post(new OrderAddressEvent(address));
                }
            });
        }

        if (null != latlng) {
            mDidJustSearch = true;
            // Sets the centre directly, as getAddress does on the place-name path.
            currentLatLng = latlng;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, typedValue.getFloat());
            animateMarkerUp();
            mMap.animateCamera(cameraUpdate,
                    getResources().getInteger(R.integer.camera_anim_time),
                    new GoogleMap.CancelableCallback() {
                        @Override public void onCancel() {
                            animateMarkerDown();
                        }
                        @Override public void onFinish() {
                            animateMarkerDown();
                        }
                    });
        }
    }
}
