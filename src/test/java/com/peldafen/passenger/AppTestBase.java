package com.peldafen.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server and the app as a user would, and waits for the main thread and the
 * background calls to settle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The middle of the stub data's service area. */
    public static final double LAT = -26.195203, LNG = 28.034220;

    protected StubServer server;
    protected final Posted posted = new Posted();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() {
        Application app = RuntimeEnvironment.getApplication();
        server = StubServer.start(Uri.parse(app.getString(R.string.backend_url)).getPort());
        EventBus.getDefault().removeAllStickyEvents();
        // Animations take their time, as on a phone, instead of ending within one idle.
        ShadowChoreographer.setPaused(true);
        EventBus.getDefault().register(posted);
    }

    /** The events that the screens post to others. */
    public static class Posted {
        public final List<Object> events = new ArrayList<>();
        /** When each arrival time was asked for, on the main thread's clock. */
        public final List<Long> etaTimes = new ArrayList<>();

        @Subscribe
        public void onEvent(NavigationEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onEvent(EventGetEta event) {
            etaTimes.add(SystemClock.uptimeMillis());
        }

        @Subscribe
        public void onEvent(EmptyViewEvent event) {
            events.add(event);
        }

        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }
    }

    @After
    public void closeApp() {
        EventBus.getDefault().unregister(posted);
        if (controller != null && !activity.isDestroyed()) {
            // Paused screens start no calls; those under way answer before the screens go.
            controller.pause();
            runFor(500);
            controller.stop().destroy();
        }
    }

    /** Grants the location permission and gives the device a fix at lat, lng. */
    public static void setDeviceLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Starts MainActivity and waits until the order screen has its ride. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> ReflectionHelpers.getField(order(), "mRide") != null);
        return activity;
    }

    /** The activity goes and comes back from its saved state, as after a rotation. */
    protected void recreate() {
        Bundle state = new Bundle();
        controller.pause();
        runFor(300);
        controller.stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        runFor(300);
    }

    protected MapFragment map() {
        return (MapFragment) mainFragment().getChildFragmentManager().findFragmentByTag("map");
    }

    protected OrderFragment order() {
        return (OrderFragment) mainFragment().getChildFragmentManager().findFragmentById(R.id.order_frame);
    }

    private Fragment mainFragment() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The geocoder of the map screen answers with these addresses, as the phone's would. */
    protected void setGeocoderResults(List<Address> addresses) {
        PhoneGeocoder.setAddresses(ReflectionHelpers.getField(map(), "mGeocoder"), addresses);
    }

    /** An address as the phone's geocoder gives it. */
    public static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        address.setThoroughfare(line.split(" ")[0] + " Road");
        address.setLocality("Johannesburg");
        address.setCountryCode("ZA");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** The user moves the map until the pin is over lat, lng, which the geocoder knows as line. */
    protected void movePinTo(String line, double lat, double lng) {
        setGeocoderResults(Collections.singletonList(address(line, lat, lng)));
        ((GoogleMap) map().getMap()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        waitFor(() -> line.equals(searchText()));
    }

    protected String searchText() {
        return ((TextView) order().getView().findViewById(R.id.search_location)).getText().toString();
    }

    /** Runs the main thread in steps of 50 ms until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out");
    }

    /** Lets the app run for the given time, main thread and background calls alike. */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the views that are shown, depth first. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
