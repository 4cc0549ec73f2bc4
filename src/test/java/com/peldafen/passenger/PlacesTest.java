/*
 * Robolectric tests that drive the order screen's search field, filter tiles and map, then check
 * the outcome by reading private fields with ReflectionHelpers: the order's pickup address, the
 * map wrapper's route list and the stub GoogleMap's drawn polylines. The small helpers find views
 * on the order screen and turn each kind of list item into its shown text, so a whole adapter can
 * be compared with one expected list. Each test sets preferences, geocoder results or the device
 * location before or after launch(), posts EventBus events or clicks views, and lets the app's
 * background work finish with waitFor polls and runFor clock advances before asserting.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlacesTest extends AppTestBase {

    /**
     * The two ends of the drawn route; DESTINATION also serves as the geocoder's answer in the
     * keyboard test.
     */
    private static final LatLng PICKUP = new LatLng(-26.1960, 28.0355), DESTINATION = new LatLng(-26.2010, 28.0400);

    private View view(int id) {
        return order().getView().findViewById(id);
    }

    private ListView filterList() {
        return (ListView) view(R.id.filter_result_list);
    }

    private GoogleMap googleMap() {
        return (GoogleMap) map().getMap();
    }

    private Address pickup() {
        // A private field read by name, so renaming it in the order screen breaks these tests only
        // when they run, not when they compile.
        return ReflectionHelpers.getField(order(), "mPickupAddress");
    }

    /**
     * POI and FilterPlace give their name and Address its address line; any other item is cast to
     * AutocompletePrediction, so an item of another type throws ClassCastException.
     */
    private String name(Object item) {
        return item instanceof POI ? ((POI) item).getName() : item instanceof FilterPlace ? ((FilterPlace) item).getName()
                : item instanceof Address ? ((Address) item).getAddressLine() : ((AutocompletePrediction) item).getFullText(null).toString();
    }

    private List<String> names(ListAdapter adapter) {
        // The array is sized by getCount(), so each position from 0 to count - 1 is read once, in
        // adapter order.
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = name(adapter.getItem(i));
        }
        return Arrays.asList(names);
    }

    @Test
    public void routeIsDrawnBetweenPickupAndDestinationAndGoesWithAMarker() {
        launch();
        EventBus.getDefault().post(new AddMarkerEvent(PICKUP, true));
        EventBus.getDefault().post(new AddMarkerEvent(DESTINATION, false));
        // The route appears only once both markers are in; the poll waits until exactly one
        // polyline is in the app's list.
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(map(), "mPolyLineList")).size() == 1);
        List<Polyline> route = ReflectionHelpers.getField(map(), "mPolyLineList");
        assertEquals(Arrays.asList(PICKUP, DESTINATION), route.get(0).getPoints());
        assertEquals(ContextCompat.getColor(activity, R.color.route_color), route.get(0).getColor());
        // Width is compared with a delta of 0, so the route must be exactly 8 pixels wide.
        assertEquals(8f, route.get(0).getWidth(), 0);

        // A marker added again redraws the route in place of the old one.
        EventBus.getDefault().post(new AddMarkerEvent(PICKUP, true));
        List<Polyline> drawn = ReflectionHelpers.getField(googleMap(), "mPolylines");
        assertEquals(1, drawn.size());
        assertEquals(Arrays.asList(PICKUP, DESTINATION), drawn.get(0).getPoints());

        EventBus.getDefault().post(new RemoveMarkerEvent(false));
        assertTrue(((List<?>) ReflectionHelpers.getField(map(), "mPolyLineList")).isEmpty());
        assertTrue(drawn.isEmpty());
    }

    @Test
    public void searchOffersOurPlacesRecentAddressesAndPredictions() throws JSONException {
        // One recent address is written with commit(), which writes synchronously, before
        // launch(), so it is already stored when the screen starts.
        JSONArray recent = new JSONArray().put(new JSONObject().put("internationalAlias", "Central Avenue 5")
                .put("latitude", -26.19).put("longitude", 28.03));
        RuntimeEnvironment.getApplication().getSharedPreferences("passenger", Context.MODE_PRIVATE).edit()
                .putString("pref_recent", recent.toString()).commit();
        launch();
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.search_location);
        search.requestFocus();
        search.setText("central");
        // Three entries are expected, in the order asserted next: one of the app's places, the
        // stored recent address, then a prediction.
        waitFor(() -> search.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Central Bus Terminal", "Central Avenue 5", "Central Station, Station Road 1, Johannesburg"),
                names(search.getAdapter()));

        // Our place: its address, code and position become the pickup, and the map goes there.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("P1", pickup().getPoiCode());
        // 700 ms outlasts the stub map's 500 ms default camera animation, so the target read next
        // is where the camera ends.
        runFor(700);
        assertEquals(-26.1975, googleMap().getCameraPosition().target.latitude, 1e-6);

        // A prediction is resolved into an address first.
        search.setText("park");
        waitFor(() -> search.getAdapter().getCount() == 2);
        // Position 1 is the second of the two entries, the prediction, which must be looked up
        // before the pickup is set.
        search.getOnItemClickListener().onItemClick(null, null, 1, 0);
        waitFor(() -> "Park Clinic, Park Avenue 21, 2001 Johannesburg".equals(searchText()));
        assertEquals("pl4", pickup().getPlaceId());
        assertEquals("21", pickup().getHouseNumber());
        runFor(700);
        assertEquals(-26.1895, googleMap().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void doneOnTheKeyboardLooksTheTypedTextUpOnTheMap() {
        launch();
        AutoCompleteTextView search = (AutoCompleteTextView) view(R.id.search_location);
        setGeocoderResults(Collections.singletonList(address("Market Square", DESTINATION.latitude, DESTINATION.longitude)));
        // The typed text has spaces around it, yet the field must end up showing "Market Square"
        // with none.
        search.setText("  Market Square ");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> "Market Square".equals(searchText()));
        runFor(700);
        assertEquals(DESTINATION.latitude, googleMap().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void nearbyFilterListsPlacesAroundTheFixWithALoaderMeanwhile() {
        setDeviceLocation(LAT, LNG);
        launch();
        runFor(1500);
        // Events posted during startup are dropped, so the two EmptyViewEvents checked below come
        // from the tile click alone: the first shows the loader, the second hides it.
        posted.events.clear();
        view(R.id.filter_1).performClick();
        waitFor(() -> filterList().getAdapter().getCount() == 7);
        assertEquals(Arrays.asList(true, false), Arrays.asList(posted.of(EmptyViewEvent.class).get(0).isShowLoader(),
                posted.of(EmptyViewEvent.class).get(1).isShowLoader()));
        assertEquals(View.GONE, view(R.id.emptyview_loader).getVisibility());
        assertEquals("Central Station", name(filterList().getAdapter().getItem(0)));

        // Picking the first nearby place sets it as pickup and must hide the list.
        filterList().performItemClick(null, 0, 0);
        waitFor(() -> "Central Station, Station Road 1, 2001 Johannesburg".equals(searchText()));
        assertEquals("pl1", pickup().getPlaceId());
        assertEquals(View.GONE, filterList().getVisibility());

        // The same tile toggles its list: open, then closed, and closing also clears the adapter.
        view(R.id.filter_1).performClick();
        assertEquals(View.VISIBLE, filterList().getVisibility());
        view(R.id.filter_1).performClick();
        assertEquals(View.GONE, filterList().getVisibility());
        assertNull(filterList().getAdapter());
    }

    @Test
    public void nearbySearchesFollowTheDeviceOnlyWhileItsListIsOpenOnScreen() {
        setDeviceLocation(LAT, LNG);
        launch();
        runFor(1500);
        // The list is opened and closed at once, so the device moves while it is closed and no
        // search should run.
        view(R.id.filter_1).performClick();
        view(R.id.filter_1).performClick();
        posted.events.clear();
        moveDeviceLater(-26.189, 28.039);
        assertTrue(posted.of(EmptyViewEvent.class).isEmpty());

        // Reopened after the move, the list must start with the place near the new position.
        view(R.id.filter_1).performClick();
        waitFor(() -> filterList().getAdapter().getCount() > 0 && "Park Clinic".equals(name(filterList().getAdapter().getItem(0))));
        // While paused no search may follow the device; after resume the list must catch up with
        // the old position.
        controller.pause();
        posted.events.clear();
        moveDeviceLater(LAT, LNG);
        assertTrue(posted.of(EmptyViewEvent.class).isEmpty());
        controller.resume();
        waitFor(() -> filterList().getAdapter().getCount() > 0 && "Central Station".equals(name(filterList().getAdapter().getItem(0))));
    }

    /** The device is somewhere else when the fused provider next reports, minutes later. */
    private void moveDeviceLater(double lat, double lng) {
        // Eleven minutes on the main looper's clock go past the stub LocationRequest's ten-minute
        // fastest interval, so the stub provider lets the next fix through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        setDeviceLocation(lat, lng);
        runFor(1000);
    }

    @Test
    public void anEmptyRecentListClosesOnBackAfterItsEmptyViewWentAway() {
        launch();
        view(R.id.filter_2).performClick();
        // 1600 ms pass before back is pressed, so the tile's list has settled; the asserts then
        // check that back hid both the list and the filter name.
        runFor(1600);
        activity.onBackPressed();
        assertEquals(View.GONE, filterList().getVisibility());
        assertEquals(View.GONE, view(R.id.filter_name).getVisibility());
    }

    @Test
    public void nearbyAfterAnotherTileListsThePlacesAroundTheFixAndAClosedListStaysClosedWhenTheDeviceMoves() {
        setDeviceLocation(LAT, LNG);
        launch();
        runFor(1500);
        // Opening and closing the fourth tile first checks that the nearby list still fills after
        // another tile was used.
        view(R.id.filter_4).performClick();
        view(R.id.filter_4).performClick();
        view(R.id.filter_1).performClick();
        waitFor(() -> filterList().getAdapter().getCount() == 7);
        assertEquals("Central Station", name(filterList().getAdapter().getItem(0)));

        filterList().performItemClick(null, 0, 0);
        assertEquals(View.GONE, filterList().getVisibility());
        // The device moves while the list is closed after a pick; the list must stay hidden until
        // the tile is clicked again.
        setDeviceLocation(-26.189, 28.039);
        runFor(1500);
        assertEquals(View.GONE, filterList().getVisibility());

        view(R.id.filter_1).performClick();
        waitFor(() -> "Park Clinic".equals(name(filterList().getAdapter().getItem(0))));
    }

    @Test
    public void ourPlacesNearestFirstAndThoseOnTheMap() {
        setDeviceLocation(LAT, LNG);
        launch();
        runFor(1500);
        view(R.id.filter_3).performClick();
        // Five places are expected, in the order asserted next.
        waitFor(() -> filterList().getAdapter().getCount() == 5);
        assertEquals(Arrays.asList("Central Bus Terminal", "Convention Centre", "University Gate", "City Hall", "Airport Terminal A"),
                names(filterList().getAdapter()));

        // After the camera moves to the point near the airport, the fourth tile lists just one
        // place; after it moves to central Johannesburg, the same tile lists two.
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-26.1400, 28.1650), 15));
        view(R.id.filter_4).performClick();
        assertEquals(Collections.singletonList("Airport Terminal A"), names(filterList().getAdapter()));

        // The first click closes the open list, so the click after the camera move opens it again
        // with fresh results.
        view(R.id.filter_4).performClick();
        googleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-26.1975, 28.0370), 15));
        view(R.id.filter_4).performClick();
        assertEquals(Arrays.asList("Central Bus Terminal", "City Hall"), names(filterList().getAdapter()));
    }
}
