/*
 * Drives the map screen the way a user or the other screens would, then checks the result through
 * the map's private fields, the pin view and the toasts. Each test starts the app through
 * launch(), changes the camera, the touches, the fake geocoder's answers or the event bus, and
 * then runs the main looper until the effect is visible. Camera moves and animations need runFor
 * or waitFor before their results can be checked, because the base class pauses the Choreographer.
 * Events on the bus, in contrast, are checked straight after posting.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.fragments.MapFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class MapScreenTest extends AppTestBase {

    private static final LatLng PICKUP = new LatLng(-26.1960, 28.0355), DESTINATION = new LatLng(-26.2030, 28.0370);

    private GoogleMap googleMap() {
        return (GoogleMap) map().getMap();
    }

    private ImageView pin() {
        return map().getView().findViewById(R.id.location_marker);
    }

    /**
     * Reads a private Marker field of the map screen by its name; the result is null once that
     * marker has been removed.
     */
    private Marker marker(String field) {
        return ReflectionHelpers.getField(map(), field);
    }

    /**
     * Sends one touch event at the centre of the map's root view, with the down time equal to the
     * event time and no meta state; a DOWN without a matching UP leaves the finger on the map.
     */
    private void touchMap(int action) {
        View root = map().getView();
        root.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                root.getWidth() / 2f, root.getHeight() / 2f, 0));
    }

    /** The part of the world that the map view shows. */
    private LatLngBounds visibleRegion() {
        // Screen y grows downwards, so (0, height) is the south-west corner and (width, 0) the
        // north-east one, which is the order the LatLngBounds constructor expects.
        View view = map().getView().findViewById(R.id.map_container);
        return new LatLngBounds(googleMap().getProjection().fromScreenLocation(new Point(0, view.getHeight())),
                googleMap().getProjection().fromScreenLocation(new Point(view.getWidth(), 0)));
    }

    @Test
    public void appStartsWithMapAndOrderScreenAndBackOnFirstStepClosesIt() {
        launch();
        assertNotNull(map());
        assertNotNull(order());
        assertTrue(map().getView().isShown() && order().getView().isShown());

        // On the first order step the back press is expected to finish the activity instead of
        // stepping back; 100 ms lets the press be handled.
        activity.onBackPressed();
        runFor(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapComesUpWithZoomLimitsAndPollsTaxis() {
        setDeviceLocation(LAT, LNG);
        launch();
        Map<String, Marker> taxis = ReflectionHelpers.getField(map(), "mTaxis");
        waitFor(() -> !taxis.isEmpty());

        // Asking for zoom 25 must come back as 19 and asking for zoom 1 as 5, so the map clamps
        // the zoom to the range 5 to 19.
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(PICKUP, 25));
        assertEquals(19f, googleMap().getCameraPosition().zoom, 0);
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(PICKUP, 1));
        assertEquals(5f, googleMap().getCameraPosition().zoom, 0);

        // The polling ends with the screen.
        closeApp();
        // Here closeApp runs by hand; the @After call to it then finds the activity destroyed and
        // does nothing. After 2.5 s the main looper must have no task left (Duration.ZERO), so no
        // poll reschedules itself after the screens are gone.
        runFor(2500);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void pinLiftsWhileAFingerDragsOrTheCameraMovesAndDropsWhenStill() {
        launch();
        // The pin is raised by exactly the medium padding, upwards, so it is negative. The 0.5 px
        // tolerance absorbs the float ends of the animation.
        float lifted = -RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.medium_padding);

        touchMap(MotionEvent.ACTION_DOWN);
        runFor(300);
        assertEquals(lifted, pin().getTranslationY(), 0.5);
        touchMap(MotionEvent.ACTION_UP);
        runFor(300);
        assertEquals(0f, pin().getTranslationY(), 0.5);

        // A 2 s camera animation: at 500 ms the camera is still moving and the pin must be up, and
        // at 2.5 s it has stopped and the pin must be down again.
        googleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(PICKUP, 15), 2000, null);
        runFor(500);
        assertEquals(lifted, pin().getTranslationY(), 0.5);
        runFor(2000);
        assertEquals(0f, pin().getTranslationY(), 0.5);
    }

    @Test
    public void pointUnderThePinIsGeocodedIntoTheOrderScreen() {
        launch();
        movePinTo("Station Road 1, 2001 Johannesburg", PICKUP.latitude, PICKUP.longitude);

        // This is the app's own Address model, not android.location.Address, hence the full name;
        // 0.001 degrees is roughly 100 m.
        com.peldafen.passenger.data.models.Address pickup = ReflectionHelpers.getField(order(), "mPickupAddress");
        assertEquals(PICKUP.latitude, pickup.getLatitude(), 0.001);
        assertEquals(PICKUP.longitude, pickup.getLongitude(), 0.001);
    }

    @Test
    public void pointWithoutAddressShowsNoAddressFound() {
        launch();
        // An empty geocoder result must lead to the "No address found" toast.
        setGeocoderResults(Collections.emptyList());
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(PICKUP, 15));
        waitFor(() -> "No address found".equals(ShadowToast.getTextOfLatestToast()));

        // A point the geocoder knows only by its country is no place to be picked up at.
        android.location.Address country = new android.location.Address(java.util.Locale.ENGLISH);
        country.setCountryCode("ZA");
        country.setLatitude(DESTINATION.latitude);
        country.setLongitude(DESTINATION.longitude);
        setGeocoderResults(Collections.singletonList(country));
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(DESTINATION, 15));
        waitFor(() -> ShadowToast.showedToast("Please choose a valid place"));
    }

    @Test
    public void grantedLocationMovesTheMapToTheFixAndFillsTheAddress() {
        launch();
        // On launch without the permission, the map asks for it. Robolectric records that request
        // as a started activity with the REQUEST_PERMISSIONS action.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        setGeocoderResults(Collections.singletonList(address("Market Street 2", PICKUP.latitude, PICKUP.longitude)));
        setDeviceLocation(PICKUP.latitude, PICKUP.longitude);

        // The permission answer is handed to the fragment directly, as the system would deliver it
        // after the dialog.
        map().onRequestPermissionsResult(11, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> "Market Street 2".equals(searchText()));
        // The search text can be filled before the camera has finished moving to the fix, so 600
        // ms more are run before the camera target is compared to within 1e-6 degrees.
        runFor(600);
        assertEquals(PICKUP.latitude, googleMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(PICKUP.longitude, googleMap().getCameraPosition().target.longitude, 1e-6);
        // The fake geocoder records whether it was called on the main thread; the lookup must have
        // run elsewhere.
        assertFalse(PhoneGeocoder.usedOnMainThread(ReflectionHelpers.getField(map(), "mGeocoder")));
    }

    @Test
    public void deniedLocationIsStoredInThePreferences() {
        launch();
        map().onRequestPermissionsResult(11, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The default passed is true, so reading false proves that the denial was written to the
        // preferences.
        assertFalse(activity.getSharedPreferences("passenger", Context.MODE_PRIVATE).getBoolean("pref_location", true));
    }

    @Test
    public void markersComeAndGoByEventsAndTheCameraFitsBoth() {
        launch();
        // The assertions follow the post with no idle in between, so the subscriber must run
        // during post() on this thread. The true flag makes the marker the pickup marker, and
        // while that marker stands the centre pin is hidden.
        EventBus.getDefault().post(new AddMarkerEvent(PICKUP, true));
        assertEquals(PICKUP, marker("mPickupMarker").getPosition());
        assertEquals(View.INVISIBLE, pin().getVisibility());

        EventBus.getDefault().post(new AddMarkerEvent(DESTINATION, false));
        // The second marker makes the camera fit both points; 700 ms lets that move finish before
        // the visible region is measured.
        runFor(700);
        assertTrue(visibleRegion().contains(PICKUP) && visibleRegion().contains(DESTINATION));

        EventBus.getDefault().post(new RemoveMarkerEvent(true));
        assertNull(marker("mPickupMarker"));
        assertEquals(View.VISIBLE, pin().getVisibility());
    }

    @Test
    public void cameraEventsMoveTheMapToAPointOrToTheFoundPlace() {
        launch();
        // MapCameraEvent takes either a point, which is used as it is, or a text, which the map
        // screen looks up through its geocoder.
        EventBus.getDefault().post(new MapCameraEvent(PICKUP));
        runFor(700);
        assertEquals(PICKUP.latitude, googleMap().getCameraPosition().target.latitude, 1e-6);

        setGeocoderResults(Collections.singletonList(address("Market Square", DESTINATION.latitude, DESTINATION.longitude)));
        EventBus.getDefault().post(new MapCameraEvent("Market Square"));
        waitFor(() -> "Market Square".equals(searchText()));
        runFor(700);
        assertEquals(DESTINATION.latitude, googleMap().getCameraPosition().target.latitude, 1e-6);
        assertEquals(DESTINATION.longitude, googleMap().getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void markerImageEventsChangeHideAndShowThePin() {
        launch();
        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
        // The drawable set on the pin is identified by the resource it was created from. The
        // boolean form of the event then hides the pin on true and shows it on false.
        assertEquals(R.drawable.marker_destination, shadowOf(pin().getDrawable()).getCreatedFromResId());
        EventBus.getDefault().post(new SetMarkerImgEvent(true));
        assertEquals(View.INVISIBLE, pin().getVisibility());
        EventBus.getDefault().post(new SetMarkerImgEvent(false));
        assertEquals(View.VISIBLE, pin().getVisibility());
    }

    @Test
    public void publicCallsServeOtherScreens() {
        launch();
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(PICKUP, 15));
        // getBounds is the region of the current camera, so it must contain the point the camera
        // was just centred on.
        assertTrue(map().getBounds().contains(PICKUP));

        setGeocoderResults(Collections.singletonList(address("Station Road 1", PICKUP.latitude, PICKUP.longitude)));
        // getAddress works in both directions through the same fake geocoder: point to address
        // line, and line to latitude.
        assertEquals("Station Road 1", map().getAddress(PICKUP).getAddressLine(0));
        assertEquals(PICKUP.latitude, map().getAddress("Station Road 1").getLatitude(), 0);

        // The pickup marker is added before the taxi marker; only the taxi marker's field is
        // checked, for its position and then for null after removal.
        map().addMarker(PICKUP, true);
        map().addMarkerTaxi(DESTINATION);
        assertEquals(DESTINATION, marker("mTaxiMarker").getPosition());
        map().removeMarkerTaxi();
        assertNull(marker("mTaxiMarker"));
    }

    @Test
    public void markersComeFromTheArgumentsOfANonFunctionalMap() {
        launch();
        Bundle arguments = new Bundle();
        arguments.putBoolean("functionalMap", false);
        arguments.putSerializable("marker_list", new ArrayList<>(Arrays.asList(PICKUP, DESTINATION)));
        MapFragment fragment = MapFragment.getInstance();
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        runFor(300);

        assertEquals(PICKUP, ((Marker) ReflectionHelpers.getField(fragment, "mPickupMarker")).getPosition());
        assertEquals(DESTINATION, ((Marker) ReflectionHelpers.getField(fragment, "mDestinationMarker")).getPosition());
        assertFalse(fragment.getView().findViewById(R.id.location_marker).isShown());
    }

    @Test
    public void markersAreKeptAcrossRecreation() {
        launch();
        EventBus.getDefault().post(new AddMarkerEvent(PICKUP, true));
        EventBus.getDefault().post(new AddMarkerEvent(DESTINATION, false));
        map().addMarkerTaxi(PICKUP);

        // recreate saves the state, destroys the activity and builds a new one from that state, so
        // the markers checked below come from the saved state or from the resume.
        recreate();
        // On the first order step, resuming clears the pickup marker; the others come back.
        assertEquals(DESTINATION, marker("mDestinationMarker").getPosition());
        assertEquals(PICKUP, marker("mTaxiMarker").getPosition());
    }
}
