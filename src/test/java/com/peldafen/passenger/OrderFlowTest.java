/*
 * Walks the order screen through its steps as a user would: ordering now from the pinned pickup,
 * or prebooking through the time dialog, the destination and the vehicle choice. The tests check
 * the step held in mCurrentStep, the texts of the summary rows, the NavigationEvents the screen
 * posts and the ride the stub server stores. Helpers change the stub server's driver list to steer
 * the arrival times, the taxi markers and vehicle availability. Each test moves the screen forward
 * only through clicks, back presses and pin moves, and it waits on the step or on the server after
 * each one, because the server calls answer asynchronously.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.PickTimeDialog;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

public class OrderFlowTest extends AppTestBase {

    /** Central Station, near taxis of both types, and City Library. */
    private static final LatLng PICKUP = new LatLng(-26.1960, 28.0355), DESTINATION = new LatLng(-26.2010, 28.0400);

    /**
     * Looks the view up inside the order screen only, so ids that are also used elsewhere cannot
     * match another screen.
     */
    private View view(int id) {
        return order().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The cast to Object makes Java pick String.valueOf(Object). With the generic return type
     * alone the compiler could choose the char[] overload and fail at run time. A null step
     * becomes the text "null".
     */
    private String step() {
        return String.valueOf((Object) ReflectionHelpers.getField(order(), "mCurrentStep"));
    }

    private PickTimeDialog dialog() {
        return ReflectionHelpers.getField(order(), "mDialog");
    }

    private Ride ride() {
        return ReflectionHelpers.getField(order(), "mRide");
    }

    private JSONObject storedRide() {
        return server.ride(ride().getId());
    }

    /**
     * Compares by text, so the step can be an enum or any type whose toString gives the step's
     * name.
     */
    private void waitForStep(String step) {
        waitFor(() -> step.equals(step()));
    }

    /**
     * Takes the newest NavigationEvent; it throws if none has been posted, so callers wait for one
     * first.
     */
    private NavigationEvent lastNavigation() {
        List<NavigationEvent> navigations = posted.of(NavigationEvent.class);
        return navigations.get(navigations.size() - 1);
    }

    private void prebook() {
        view(R.id.prebook_button).performClick();
    }

    private void pickupAndTimeDialog() {
        launch();
        movePinTo("Central Station", PICKUP.latitude, PICKUP.longitude);
        prebook();
        // The time dialog opens only after the screen has handled the prebook click, so it is
        // polled until it exists and is showing.
        waitFor(() -> dialog() != null && dialog().isShowing());
    }

    private void pickupTimeAndDestination() {
        pickupAndTimeDialog();
        dialog().findViewById(R.id.pick_time_continue).performClick();
        waitForStep("DESTINATION");
        movePinTo("City Library", DESTINATION.latitude, DESTINATION.longitude);
        prebook();
        waitForStep("VEHICLE");
        // Waits until no ride update is under way, so the next click does not overlap an update of
        // the ride on the server.
        waitFor(() -> !(boolean) ReflectionHelpers.getField(order(), "mUpdatingRide"));
    }

    /** Puts the only taxi so far north of the pickup that it needs the given seconds (at 30 km/h). */
    private void onlyTaxiAt(double seconds) throws JSONException {
        // Keeps only the first driver in the stub list, so exactly one taxi can answer the
        // arrival-time request.
        JSONArray drivers = server.drivers();
        while (drivers.length() > 1) {
            drivers.remove(1);
        }
        // The distance at 30 km/h is seconds × 30 / 3.6 metres, and dividing it by the earth's
        // radius in metres gives radians. For example, 150 s gives 1250 m, or 1.96e-4 rad, which
        // is about 0.0112 degrees added to LAT.
        double latitude = LAT + Math.toDegrees(seconds * 30 / 3.6 / 6371000);
        drivers.getJSONObject(0).getJSONObject("activeVehicle").put("gps", new JSONObject().put("latitude", latitude).put("longitude", LNG));
    }

    /**
     * Searches from the newest shown dialog back to the oldest, and skips ProgressDialog because
     * it is itself an AlertDialog. The empty string means that no alert has been shown.
     */
    private String latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage());
            }
        }
        return "";
    }

    @Test
    public void taxisNearTheMapCentreArePolledShownMovedAndPruned() throws JSONException {
        setDeviceLocation(LAT, LNG);
        launch();
        Map<String, Marker> taxis = ReflectionHelpers.getField(map(), "mTaxis");
        // At the first zoom only taxis in the visible bounds are polled, so v5 must be missing
        // while v1 is already there.
        waitFor(() -> taxis.containsKey("v1"));
        assertFalse("outside the visible bounds", taxis.containsKey("v5"));
        runFor(1500);

        ((GoogleMap) map().getMap()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LAT, LNG), 13));
        // Zoom 13 widens the view; 5.1 s is a little more than one poll period (30 s over six
        // polls gives 5 s), so the next poll sees all six taxis.
        runFor(5100);
        waitFor(() -> taxis.size() == 6);
        assertTrue("the driver's vehicle id", taxis.containsKey("v6"));

        JSONObject moved = server.drivers().getJSONObject(0).getJSONObject("activeVehicle");
        // The first driver moves and turns to 180 degrees, and the sixth one, v6, is removed. Over
        // 6.2 s at least one poll must move its marker and drop v6.
        moved.put("gps", new JSONObject().put("latitude", -26.1940).put("longitude", 28.0370)).put("bearing", 180);
        server.drivers().remove(5);
        posted.events.clear();
        runFor(6200);
        assertEquals(-26.1940, taxis.get("v1").getPosition().latitude, 1e-9);
        assertEquals(28.0370, taxis.get("v1").getPosition().longitude, 1e-9);
        assertEquals(180f, taxis.get("v1").getRotation(), 0);
        assertFalse(taxis.containsKey("v6"));

        // One poll in six asks for an arrival time: about every 30 s.
        List<Long> etaTimes = posted.etaTimes;
        etaTimes.clear();
        runFor(65000);
        assertTrue(etaTimes.size() >= 2);
        for (int i = 1; i < etaTimes.size(); i++) {
            // Gaps between arrival-time requests must each be 30 s, give or take 1 s; over 65 s at
            // least two requests must have been made.
            assertEquals(30000, etaTimes.get(i) - etaTimes.get(i - 1), 1000);
        }

        // Posted sticky, so the setting also holds for subscribers that register later. With it
        // on, the markers go at once and no poll brings them back; with it off, the five remaining
        // taxis return.
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(true));
        assertTrue(taxis.isEmpty());
        runFor(5100);
        assertTrue(taxis.isEmpty());
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));
        waitFor(() -> taxis.size() == 5);
    }

    @Test
    public void arrivalTimeEnablesOrderingNowUpToThirtyMinutes() throws JSONException {
        launch();
        View asap = view(R.id.asap_button);
        // A 150 s drive is expected to be shown as "Arrival 4 min", with the now button at full
        // opacity and clickable.
        onlyTaxiAt(150);
        order().getEta(new LatLng(LAT, LNG));
        waitFor(() -> text(R.id.arrival_time).startsWith("Arrival"));
        assertEquals("Arrival 4 min", text(R.id.arrival_time));
        assertEquals(1f, asap.getAlpha(), 0);
        assertTrue(view(R.id.asap_button_container).hasOnClickListeners());

        // A drive of 29 minutes and 1 second already counts as no available car: the now button
        // fades to 0.3 and loses its click listener.
        onlyTaxiAt(29 * 60 + 1);
        order().getEta(new LatLng(LAT, LNG));
        waitFor(() -> text(R.id.arrival_time).equals("No available cars"));
        assertEquals(0.3f, asap.getAlpha(), 0);
        assertFalse(view(R.id.asap_button_container).hasOnClickListeners());

        onlyTaxiAt(120);
        order().getEta(new LatLng(LAT, LNG));
        waitFor(() -> text(R.id.arrival_time).startsWith("Arrival"));
        // Removing the last driver must also give "No available cars", not keep the previous
        // arrival time.
        server.drivers().remove(0);
        order().getEta(new LatLng(LAT, LNG));
        waitFor(() -> text(R.id.arrival_time).equals("No available cars"));
        assertEquals(0.3f, asap.getAlpha(), 0);
    }

    @Test
    public void orderingNowSavesThePickupAndOpensTheSummary() throws JSONException {
        launch();
        movePinTo("Central Station", PICKUP.latitude, PICKUP.longitude);
        waitFor(() -> view(R.id.asap_button_container).hasOnClickListeners());
        view(R.id.asap_button_container).performClick();
        waitFor(() -> !posted.of(NavigationEvent.class).isEmpty());

        NavigationEvent summary = lastNavigation();
        assertEquals(R.string.nav_ordersummary_fragment, summary.mFragmentName);
        assertEquals(ride().getId(), summary.mBundle.getString("ride_id"));
        assertEquals(ride().getOrderId(), summary.mBundle.getString("order_id"));
        assertTrue(summary.mBundle.getBoolean("is_asap_booking") && summary.mBundle.getBoolean("is_instant_order"));
        // 4 here, and 2 vehicles in the prebooking test, are what the stub data's vehicles give;
        // the test only compares them.
        assertEquals(4, summary.mBundle.getInt("vehicle_max"));
        assertTrue(storedRide().getBoolean("onDemand"));
        assertEquals(PICKUP.latitude, storedRide().getJSONObject("departure").getDouble("latitude"), 1e-3);
    }

    @Test
    public void orderingNowBeforeTheRideArrivedCreatesItOnTheWay() {
        launch();
        movePinTo("Central Station", PICKUP.latitude, PICKUP.longitude);
        waitFor(() -> view(R.id.asap_button_container).hasOnClickListeners());
        // As when the ride's creation has not answered yet.
        ReflectionHelpers.setField(order(), "mRide", null);
        view(R.id.asap_button_container).performClick();
        waitFor(() -> !posted.of(NavigationEvent.class).isEmpty());
        assertEquals(R.string.nav_ordersummary_fragment, lastNavigation().mFragmentName);
        assertEquals(ride().getId(), lastNavigation().mBundle.getString("ride_id"));
    }

    @Test
    public void prebookingWalksPickupTimeDestinationAndVehicle() throws JSONException {
        pickupAndTimeDialog();
        // Opening the time dialog already stores the ride as not on demand, with the pinned pickup
        // as departure.
        assertFalse(storedRide().getBoolean("onDemand"));
        assertEquals(PICKUP.longitude, storedRide().getJSONObject("departure").getDouble("longitude"), 1e-3);
        dialog().findViewById(R.id.pick_time_continue).performClick();
        waitForStep("DESTINATION");
        // The time row shows the dialog's selectedDate, while the server receives its
        // requestedDate, which is a different format.
        assertEquals(dialog().selectedDate, text(R.id.loc_time_content));
        waitFor(() -> storedRide().optString("requestedDate").equals(dialog().requestedDate));

        movePinTo("City Library", DESTINATION.latitude, DESTINATION.longitude);
        prebook();
        waitForStep("VEHICLE");
        waitFor(() -> storedRide().has("destination"));
        assertEquals("City Library", text(R.id.loc_dest_content));

        prebook();
        waitFor(() -> !posted.of(NavigationEvent.class).isEmpty());
        assertEquals(R.string.nav_vehicle_fragment, lastNavigation().mFragmentName);
        assertEquals(2, lastNavigation().mBundle.getParcelableArrayList("vehicles").size());
    }

    @Test
    public void vehicleAvailabilityDecidesWhereTheOrderGoes() throws JSONException {
        pickupTimeAndDestination();
        JSONArray drivers = server.drivers();
        // Removes the van drivers from the end towards the start, so a removal never shifts an
        // index that is still to be visited.
        for (int i = drivers.length() - 1; i >= 0; i--) {
            if ("van".equals(drivers.getJSONObject(i).getJSONObject("activeVehicle").getString("typeId"))) {
                drivers.remove(i);
            }
        }
        prebook();
        waitFor(() -> !posted.of(NavigationEvent.class).isEmpty());
        Bundle summary = lastNavigation().mBundle;
        assertEquals(R.string.nav_ordersummary_fragment, lastNavigation().mFragmentName);
        assertEquals("Sedan", summary.getString("vehicle_type"));
        assertEquals("sedan", summary.getString("vehicle_type_id"));
        assertEquals(4, summary.getInt("vehicle_max"));
        // With only sedans left, the vehicle step skips the choice and goes straight to the
        // summary, with a fixed price of more than 500.
        assertTrue(summary.getBoolean("fixed_price"));
        assertTrue(summary.getLong("price") > 500);

        while (drivers.length() > 0) {
            drivers.remove(0);
        }
        prebook();
        waitFor(() -> latestAlert().equals("This vehicle is not available right now"));

        // Each case below leaves an alert with its own message, in the order: no drivers, then a
        // destination far south of the area, then a ride without departure.
        storedRide().put("destination", new JSONObject().put("latitude", -27.0).put("longitude", LNG));
        prebook();
        waitFor(() -> latestAlert().equals("This vehicle does not serve this area"));

        storedRide().remove("departure");
        prebook();
        waitFor(() -> latestAlert().equals("No vehicles available for this ride"));
    }

    @Test
    public void finishingFromTheTimeDialogOrdersWithoutDestination() throws JSONException {
        pickupAndTimeDialog();
        dialog().findViewById(R.id.pick_time_finish).performClick();
        waitFor(() -> !posted.of(NavigationEvent.class).isEmpty());
        assertEquals(R.string.nav_vehicle_fragment, lastNavigation().mFragmentName);
        assertEquals(dialog().requestedDate, storedRide().getString("requestedDate"));
        assertFalse(storedRide().has("destination"));
    }

    @Test
    public void tooEarlyTimesTakeTheBackendsNextPossibility() throws JSONException {
        launch();
        movePinTo("Central Station", PICKUP.latitude, PICKUP.longitude);
        // A requested time of now is too early, so after the prebook click the ride must carry the
        // backend's next possible time, more than 29 minutes ahead, both in the app and on the
        // server.
        ride().setRequestedDate(new DateTime().toString(BaseFragment.sReadFormat));
        prebook();
        waitFor(() -> dialog() != null && dialog().isShowing());
        DateTime next = DateTime.parse(ride().getRequestedDate(), BaseFragment.sDateFormat);
        assertTrue(next.isAfter(new DateTime().plusMinutes(29)));
        assertEquals(ride().getRequestedDate(), storedRide().getString("requestedDate"));

        // Moving the dialog's minimum back to now lets a too early time through to the backend,
        // which answers with the alert.
        dialog().setmMinimalDate(new DateTime());
        dialog().findViewById(R.id.pick_time_continue).performClick();
        waitFor(() -> latestAlert().startsWith("The earliest possible time is"));
        ((AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog) && d instanceof AlertDialog)
                .reduce((a, b) -> b).get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog().isShowing());
        assertEquals("TIMESELECTION", step());
        // The reopened dialog asks the backend again; its minimum is the alert's time, or one
        // minute on when the clock passed a minute in between.
        DateTime minimum = ReflectionHelpers.getField(dialog(), "mMinimalDate");
        assertTrue(latestAlert(), latestAlert().endsWith(minimum.toString(BaseFragment.sDateFormat))
                || latestAlert().endsWith(minimum.minusMinutes(1).toString(BaseFragment.sDateFormat)));
    }

    @Test
    public void summaryRowsEditPickupTimeAndDestinationAndBackRestores() throws JSONException {
        pickupTimeAndDestination();
        view(R.id.loc_pickup_button).performClick();
        waitForStep("EDITPICKUP");
        // The company's third place, at position 2, is expected to be Convention Centre; its
        // latitude is compared exactly because it comes unchanged from the stub data.
        pickOurPlace(2);
        prebook();
        waitForStep("VEHICLE");
        waitFor(() -> storedRide().optJSONObject("departure").optDouble("latitude") == -26.1880);
        assertEquals("Convention Centre", text(R.id.loc_pickup_content));

        view(R.id.loc_time_button).performClick();
        waitFor(() -> dialog().isShowing());
        assertEquals("EDITTIME", step());
        dialog().findViewById(R.id.pick_time_continue).performClick();
        waitForStep("VEHICLE");
        waitFor(() -> storedRide().optString("requestedDate").equals(dialog().requestedDate));

        Address destination = ReflectionHelpers.getField(order(), "mDestinationAddress");
        view(R.id.loc_dest_button).performClick();
        waitForStep("EDITDESTINATION");
        pickOurPlace(3);
        // Back from an edited destination returns to the vehicle step and keeps the old
        // destination instead of the one just picked.
        activity.onBackPressed();
        waitForStep("VEHICLE");
        assertEquals(destination, ReflectionHelpers.getField(order(), "mDestinationAddress"));

        // From the vehicle step, back goes to the destination step, and from there back to the
        // time dialog in TIMESELECTION.
        activity.onBackPressed();
        waitForStep("DESTINATION");
        activity.onBackPressed();
        waitFor(() -> dialog().isShowing());
        assertEquals("TIMESELECTION", step());
    }

    @Test
    public void stepAndRowsSurviveRecreation() {
        pickupTimeAndDestination();
        String time = text(R.id.loc_time_content);
        // The step and all three rows must come back from the saved state, including the
        // destination row's visibility.
        recreate();
        waitFor(() -> ride() != null);
        assertEquals("VEHICLE", step());
        assertEquals("Central Station", text(R.id.loc_pickup_content));
        assertEquals(time, text(R.id.loc_time_content));
        assertEquals("City Library", text(R.id.loc_dest_content));
        assertEquals(View.VISIBLE, view(R.id.group_loc_dest).getVisibility());
    }

    @Test
    public void backAfterRecreationInTimeSelectionReturnsToPickup() {
        pickupAndTimeDialog();
        recreate();
        waitFor(() -> ride() != null);
        assertEquals("TIMESELECTION", step());
        activity.onBackPressed();
        waitForStep("PICKUPLOCATION");
    }

    @Test
    public void placesOutsideTheServiceAreaAreRefused() {
        launch();
        // This latitude is about 45 km south of the service area's middle.
        movePinTo("Far Away Farm", -26.6, 28.0342);
        prebook();
        waitFor(() -> "We do not pick up at this location".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("PICKUPLOCATION", step());
        assertEquals(View.VISIBLE, view(R.id.asap_button_container).getVisibility());
        // A refused pickup keeps the first step and creates no time dialog at all.
        assertNull(dialog());
    }

    @Test
    public void recentAddressesAreKeptNewestFirstAtMostTwenty() throws JSONException {
        JSONArray recent = new JSONArray();
        // Twenty recent entries, spaced 0.001 degrees apart in latitude, fill the list to its
        // limit before the app starts.
        for (int i = 0; i < 20; i++) {
            recent.put(new JSONObject().put("internationalAlias", "Recent " + i).put("latitude", -26.19 - i / 1000.0).put("longitude", 28.03));
        }
        activityPreferences().edit().putString("pref_recent", recent.toString()).commit();
        pickupAndTimeDialog();

        JSONArray stored = new JSONArray(activityPreferences().getString("pref_recent", ""));
        assertEquals(20, stored.length());
        assertEquals("Central Station", stored.getJSONObject(0).getString("internationalAlias"));
        // Central Station goes to the front and the oldest entry, Recent 19, drops out, so index
        // 19 now holds Recent 18 and the length stays 20.
        assertEquals("Recent 18", stored.getJSONObject(19).getString("internationalAlias"));

        dialog().dismiss();
        order().backPressed();
        waitForStep("PICKUPLOCATION");
        view(R.id.filter_2).performClick();
        ListView list = (ListView) view(R.id.filter_result_list);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Central Station", ((Address) list.getAdapter().getItem(0)).getAddressLine());
    }

    /** Opens the company's places (Filter3) and picks the one at position. */
    private void pickOurPlace(int position) {
        view(R.id.filter_3).performClick();
        ListView list = (ListView) view(R.id.filter_result_list);
        // The company list has five places; the item click is only made once the adapter holds all
        // of them.
        waitFor(() -> list.getAdapter().getCount() == 5);
        list.performItemClick(null, position, position);
    }

    private android.content.SharedPreferences activityPreferences() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("passenger", Context.MODE_PRIVATE);
    }
}
