/*
 * Runs a ride-ordering screen as a state machine. The user confirms a pickup, picks a time in a
 * dialog when prebooking, confirms a destination, and then moves on to a vehicle or order-summary
 * screen; edit steps reopen one row and return to the step they left. mCurrentStep and
 * mPreviousStep hold the state, and nextStep and backPressed move it forward or back. Most moves
 * save mRide to the backend and slide a row between the search bar's position and its own slot.
 * The map and navigation are reached through EventBus events, and replies such as addresses, ETA
 * requests, map bounds and back presses come in through the onEvent subscribers while the fragment
 * is resumed. The lifecycle runs onCreate, onCreateView, then onActivityCreated, which creates the
 * ride and only after that calls initRide to wire the search field.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.JsonUtil;
import com.strongloop.android.remoting.adapters.Adapter;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetNearbyPlaces;
import com.peldafen.passenger.data.GetPlace;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FilterResultAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;
import com.peldafen.passenger.views.PickTimeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fused-location LocationListener so that the Nearby filter tab can receive device
 * fixes through onLocationChanged. The rest of the order flow uses map events rather than location
 * callbacks.
 */
public class OrderFragment extends BaseFragment implements LocationListener {
    private final static String TAG = "OrderFragment";
    private ViewGroup mRootView;
    /**
     * mPickup, mDestination and mTime are the summary rows that stack up as steps are confirmed.
     * mSearch is the search bar, which is animated together with a row whenever that row moves
     * into or out of the search position.
     */
    ViewGroup mDestination, mPickup, mSearch;
    private ViewGroup mTime, mOrderDetails;
    ImageButton mEditPickup, mEditDestination, mEditTime;
    private ImageButton mClearText, mMyLocation;
    private ViewGroup mArrivalContainer;
    private TextView mArrivalText;
    TextView mDestinationText, mPickupText;
    private TextView mTimeText;
    TextView mSearchedTitle;
    CustomAutoComplete mSearchText;
    TextView mAsapButton, mPreBook;
    private ViewGroup mAsapButtonContainer;
    MenuToolbar mMenuToolbar;
    private View mTimeDivider, mDestinationDivider;
    /**
     * Set to true by the prebook button and to false by the ASAP button. It decides whether
     * confirming a pickup opens the time dialog or jumps straight to the order summary, and
     * whether the time row can be edited.
     */
    boolean mIsPrebooking;
    /**
     * Created through the order manager in onActivityCreated, or on demand by nextStep when still
     * null. Every confirmed step writes its departure, destination or requested date into this
     * object and saves it.
     */
    Ride mRide;
    /**
     * mPreviousAddress and mPreviousPlace are snapshots taken when an edit starts. backPressed
     * restores them into the pickup or destination fields when the edit is cancelled.
     */
    Address mDestinationAddress, mPickupAddress, mPreviousAddress;
    Place mDestinationPlace, mPickupPlace, mPreviousPlace;
    /**
     * mCurrentStep selects the branch taken by nextStep, backPressed and the click handlers.
     * mPreviousStep records the step that was active when an edit began, so that confirming or
     * cancelling the edit can return to it.
     */
    Step mPreviousStep, mCurrentStep;
    private ViewGroup mPreBookContainer;
    /**
     * Map centre taken from the latest BoundsEvent. It is passed only when the shared filter
     * adapter is first constructed, so later bounds changes do not reach an adapter that already
     * exists.
     */
    private LatLng mLoc;
    /**
     * FILTER VIEWS*
     */
    private ViewGroup mFilter1, mFilter2, mFilter3, mFilter4;
    private TextView mFilterName;
    private ListView mFilterList;
    /**
     * END FILTER VIEWS*
     */

    private float mSearchY, mDestinationY, mPickupY;
    private ImageView mClock, mClockPointer;
    private View.OnClickListener mAsapClickListener;
    private InputMethodManager mInputMethodManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Recently used pickups and destinations, newest first, capped at 20 by recentAdd and stored
     * as a JSON array in preferences under R.string.recent. onCreate reloads them and the Recent
     * filter tab displays them.
     */
    private ArrayList<Object> mRecentItems;
    private AutoCompleteAdapter mAdapter;
    /**
     * FILTER OBJECTS
     */
    private ViewGroup mSelectedFilter;
    /**
     * A single adapter shared by all four filter tabs. Whichever tab is opened first creates it,
     * and the other tabs only switch its Filter mode.
     */
    private FilterResultAdapter mFilterAdapter;
    private ViewGroup mAutocompleteFilters;
    /**
     * POIs fetched from the company repository's cache in onCreate. The list is passed to the
     * filter adapter and is searched by POI code to label address results.
     */
    ArrayList<POI> mPoiList;
    private PickTimeDialog mDialog;
    /**
     * The earliest date the time dialog may offer. It starts as now, is replaced by the server's
     * minimal request date, and after a 409 conflict it is set to the next possible date the
     * server returned.
     */
    DateTime mMinimalDate;
    /**
     * The date string that PickTimeDialog reports on dismissal. It is copied onto mRide before the
     * time-related saves.
     */
    private String mRequestedDate;
    /**
     * True while a destination, pickup, time or edit save is in flight. While it is set, the
     * VEHICLE step shows an updating loader instead of navigating, so the next screen never starts
     * from a half-saved ride.
     */
    boolean mUpdatingRide;


    /**
     * The steps in order are pickup, time (prebooking only), destination and vehicle. The three
     * EDIT values are temporary steps entered from the summary rows, and they return to
     * mPreviousStep.
     */
    enum Step {
        PICKUPLOCATION, TIMESELECTION, DESTINATION, VEHICLE, EDITPICKUP, EDITTIME, EDITDESTINATION
    }

    /**
     * Opens an edit. The given row and the search bar both animate their Y from y to y1 while the
     * search bar fades in, and the caller's listener runs when the row's animator ends. Callers
     * pass the row's current Y as y and the search bar's Y as y1, so the row slides up into the
     * search slot.
     */
    private void editAnimation(final Object row, float y, float y1, Animator.AnimatorListener listener) {
        final ObjectAnimator srcObjAnimator = ObjectAnimator.ofFloat(mSearch, "Y", y, y1);
        srcObjAnimator.setDuration(getResources().getInteger(R.integer.animation_normal));
        srcObjAnimator.start();
        ObjectAnimator srcAlphaAnimator = ObjectAnimator.ofFloat(mSearch, "alpha", 0f, 1f);
        srcAlphaAnimator.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The search bar was moved along with the row. Putting it back at mSearchY leaves
                // it in its own slot, visible, once the row has covered it.
                mSearch.setY(mSearchY);
                mSearch.setVisibility(View.VISIBLE);
            }
        });
        srcAlphaAnimator.start();
        // The row is typed as Object because ObjectAnimator drives the "Y" property through
        // reflection, calling setY on whatever view is passed in.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(row, "Y", y, y1);
        animator.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(listener);
        animator.start();
    }

    /**
     * Creates a fresh fragment with no arguments. All of its state is set up in the lifecycle
     * methods.
     */
    public static OrderFragment getInstance() {
        return new OrderFragment();
    }

    /**
     * Wires the search field and restores row visibility for the current step. It runs from the
     * newRide callbacks, so it first checks that the activity and view still exist, because the
     * callback can arrive after the user has left.
     */
    private void initRide() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

            // The adapter is built in onCreate, possibly before mSearchText existed, so it is
            // attached here once the view is present.
            if (mAdapter != null)
                mSearchText.setAdapter(mAdapter);
            // A picked suggestion can be one of three kinds. For a POI, the POI's own address is
            // used and its code and GPS coordinates are written onto it. An Address is used as is.
            // Anything else is treated as a Places prediction and resolved in the background by
            // GetPlace.
            mSearchText.setOnItemClickListener((parent, view, position, id) -> {

                if (mAdapter.getItem(position) instanceof POI) {
                    POI poi = (POI) mAdapter.getItem(position);
                    LatLng latLng = new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
                    EventBus.getDefault().post(new MapCameraEvent(latLng));
                    // Only the pickup steps and the destination steps store the selection; in any
                    // other step a POI pick just moves the camera. The same rule appears in the
                    // filter list click handler and in the OrderAddressEvent handler.
                    if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                        mPickupAddress = poi.getAddress();
                        mPickupAddress.setPoiCode(poi.getCode());
                        // Concatenating with an empty string turns the double coordinates into
                        // strings, because this Address setter takes text. recentContains later
                        // compares these strings with equals.
                        mPickupAddress.setLatitude(poi.getGps().getLatitude() + "");
                        mPickupAddress.setLongitude(poi.getGps().getLongitude() + "");
                    } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                        mDestinationAddress = poi.getAddress();
                        mDestinationAddress.setPoiCode(poi.getCode());
                        mDestinationAddress.setLatitude(poi.getGps().getLatitude() + "");
                        mDestinationAddress.setLongitude(poi.getGps().getLongitude() + "");
                    }
                } else if (mAdapter.getItem(position) instanceof Address) {
                    Address address = (Address) mAdapter.getItem(position);
                    LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    EventBus.getDefault().post(new MapCameraEvent(latLng));
                    if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                        mPickupAddress = address;
                    } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                        mDestinationAddress = address;
                    }
                } else {
                    // The prediction carries only a place id. The full place is fetched off the
                    // main thread by GetPlace, so the pickup and destination fields are not set
                    // here.
                    AutocompletePrediction item = (AutocompletePrediction) mAdapter.getItem(position);
                    BackgroundExecutor.executeOnBackground(new GetPlace(item.getPlaceId()));
                }
                // Hiding the keyboard and clearing focus triggers the focus listener below, which
                // brings the title, the location button and the filter tabs back.
                mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.clearFocus();
            });

            // The dim overlay acts as a two-stage close. While typing, a tap only dismisses the
            // keyboard; otherwise it behaves like the back button, closing an open filter list or
            // unwinding the step.
            mRootView.findViewById(R.id.filter_overlay_bg).setOnClickListener(v -> {
                if (mSearchText.hasFocus()) {
                    mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                    mSearchText.clearFocus();
                } else {
                    backPressed();
                }
            });
            // Focus switches between two modes. Gaining focus hides the filter UI and opens the
            // suggestion drop-down. Losing focus restores the title and the filter tabs, leaving
            // the filter list itself closed.
            mSearchText.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (hasFocus) {
                        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
                        mSearchedTitle.setVisibility(View.GONE);
                        mMyLocation.setVisibility(View.GONE);
                        mClearText.setVisibility(View.VISIBLE);
                        mFilterList.setVisibility(View.GONE);
                        if (mFilterList.getEmptyView() != null)
                            mFilterList.getEmptyView().setVisibility(View.GONE);
                        mFilterName.setVisibility(View.GONE);
                        // The keyboard is forced open so that a tap anywhere on the search row,
                        // which requests focus from its container, shows it at once.
                        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        if (mAutocompleteFilters != null) {
                            if (mFilterList.getEmptyView() != null)
                                mFilterList.getEmptyView().setVisibility(View.GONE);
                            if (mFilterAdapter != null)
                                mFilterAdapter.clear();
                            if (mSelectedFilter != null) {
                                // Each filter tab is a ViewGroup whose child 0 is the icon and
                                // child 1 is the underline. Deselecting a tab means hiding the
                                // underline and removing the icon tint. The same pattern is used
                                // in backPressed and in the tab handlers.
                                mSelectedFilter.getChildAt(1).setVisibility(View.GONE);
                                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                            }
                            mFilterName.setText("");
                            mSelectedFilter = null;
                            mAutocompleteFilters.setVisibility(View.GONE);
                        }
                        // Opens the drop-down immediately, so the existing suggestions, such as
                        // recent items, appear before anything is typed.
                        mSearchText.showDropDown();
                    } else {
                        // The overlay is removed whenever focus leaves the search field, whatever
                        // caused it.
                        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
                        mSearchedTitle.setVisibility(View.VISIBLE);
                        mMyLocation.setVisibility(View.VISIBLE);
                        if (mFilterList != null && mFilterList.getEmptyView() != null)
                            mFilterList.getEmptyView().setVisibility(View.GONE);
                        mClearText.setVisibility(View.INVISIBLE);
                        if (mAutocompleteFilters != null) {
                            mAutocompleteFilters.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Done on the keyboard sends the typed text as a free-text camera search and then
            // closes the keyboard. Returning false reports the action as unhandled, so the default
            // editor handling still runs.
            mSearchText.setOnEditorActionListener((v, actionId, event) -> {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    EventBus.getDefault().post(new MapCameraEvent(mSearchText.getText().toString().trim()));
                    mSearchText.clearFocus();
                    mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                }
                return false;
            });
            // Rebuilds the visible rows for a step restored from saved state. In VEHICLE all three
            // rows show and the search bar is gone; in TIMESELECTION only the pickup row shows,
            // with the map marker image toggled on.
            if (mCurrentStep == Step.VEHICLE) {
                mTime.setVisibility(View.VISIBLE);
                mPickup.setVisibility(View.VISIBLE);
                mDestination.setVisibility(View.VISIBLE);
                mSearch.setVisibility(View.GONE);
                EventBus.getDefault().post(new ToolbarEvent(R.drawable.back_arrow, ToolbarMode.BACK));
            } else if (mCurrentStep == Step.TIMESELECTION) {
                mPickup.setVisibility(View.VISIBLE);
                mSearch.setVisibility(View.INVISIBLE);
                EventBus.getDefault().post(new SetMarkerImgEvent(true));
            }
        }
    }

    /**
     * The reverse of editAnimation. The row and the search bar move from y to y1 while the search
     * bar fades out, and the caller's listener on the row's animator runs the step change. It is
     * used both for confirming a step (from the search slot down to the row slot) and for
     * cancelling one (the other way round).
     */
    private void nextStepAnimation(final Object row, float y, float y1, Animator.AnimatorListener listener) {
        final ObjectAnimator srcObjAnimator = ObjectAnimator.ofFloat(mSearch, "Y", y, y1);
        srcObjAnimator.setDuration(getResources().getInteger(R.integer.animation_normal));
        srcObjAnimator.start();
        ObjectAnimator srcAlphaAnimator = ObjectAnimator.ofFloat(mSearch, "alpha", 1f, 0);
        srcAlphaAnimator.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // After the fade, the search bar is hidden and its position and alpha are reset,
                // so that any later setVisibility(VISIBLE) shows it opaque in its own slot.
                mSearch.setVisibility(View.INVISIBLE);
                mSearch.setY(mSearchY);
                mSearch.setAlpha(1f);
            }
        });
        srcAlphaAnimator.start();
        final ObjectAnimator animator = ObjectAnimator.ofFloat(row, "Y", y, y1);
        animator.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(listener);
        animator.start();
    }

    /**
     * Pushes the item to the front and trims the tail back to 20 entries, then rewrites the whole
     * list to preferences. For example, a 21st entry is inserted at 0 and index 20, the oldest, is
     * removed.
     */
    private void recentAdd(Object item) {
        mRecentItems.add(0, item);
        if (mRecentItems.size() > 20) {
            for (int i = mRecentItems.size() - 1; i >= 20; i--) {
                mRecentItems.remove(i);
            }
        }
        // A serialisation failure is only printed. The in-memory list keeps the new item even
        // though the preference keeps the old JSON.
        try {
            Application.setPrefString(R.string.recent, JsonUtil.toJson(mRecentItems).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean recentContains(Object item) {
        // Reports whether an item with the same coordinates is already stored. A matching address
        // is also moved to the front, but the reordered list is not written back to preferences
        // here.
        for (Object o : mRecentItems) {
            // POIs match on exact equality of their double GPS coordinates, so two points with
            // even slightly different values count as distinct.
            if (o instanceof POI && item instanceof POI) {
                POI oPoi = (POI) o;
                if (oPoi.getGps().getLatitude() == ((POI) item).getGps().getLatitude() && oPoi.getGps().getLongitude() == ((POI) item).getGps().getLongitude()) {
                    return true;
                }
            } else if (o instanceof Address && item instanceof Address) {
                Address address = (Address) o;
                // Entries rebuilt from preferences may hold their coordinates only in the creation
                // parameters. They are copied into the fields so that the string comparison below
                // can work.
                if (address.getLatitude() == null && address.getCreationParameters().get("latitude") != null)
                    address.setLatitude(address.getCreationParameters().get("latitude") + "");
                if (address.getLongitude() == null && address.getCreationParameters().get("longitude") != null)
                    address.setLongitude(address.getCreationParameters().get("longitude") + "");
                if (address.getLatitude().equals(((Address) item).getLatitude()) && address.getLongitude().equals(((Address) item).getLongitude())) {
                    // The list is changed inside the for-each loop, but the method returns at
                    // once, so iteration never resumes over the modified list.
                    mRecentItems.remove(o);
                    mRecentItems.add(0, item);
                    return true;
                }
            }
        }
        return false;
    }

    private void showDialog() {
        // Each call builds a new dialog and wires its listeners. The dialog is shown only after
        // the minimal request date has been fetched, inside the callbacks below.
        mDialog = new PickTimeDialog(getActivity(), R.style.PickTimeDialogStyle);
        // Cancelling while editing the time undoes the edit through backPressed. Cancelling during
        // the normal time step leaves the step unchanged.
        mDialog.setOnCancelListener(dialog -> {
            if (mCurrentStep.equals(Step.EDITTIME)) {
                backPressed();
            }
        });
        mDialog.setOnShowListener(dialog -> {

        });
        // mfinishOrder is a Boolean with three outcomes. False means a time was picked and the
        // flow continues to the destination step. True means the order is finished without a
        // destination. Null means neither, and nothing happens.
        mDialog.setOnDismissListener(dialog -> {
            final PickTimeDialog pickTimeDialog = ((PickTimeDialog) dialog);
            // A picked time goes into the time row and mRequestedDate. nextStep then runs the
            // TIMESELECTION branch, which moves to DESTINATION, or the EDITTIME branch when an
            // edit is active.
            if (pickTimeDialog.mfinishOrder != null && !pickTimeDialog.mfinishOrder) {
                mTimeText.setText(pickTimeDialog.selectedDate);
                mRequestedDate = pickTimeDialog.requestedDate;
                nextStep();
            } else if (pickTimeDialog.mfinishOrder != null && pickTimeDialog.mfinishOrder) {
                // Finishing from an edit resets both the current and the previous step to
                // TIMESELECTION, because the flow leaves this screen from here.
                if (mCurrentStep == Step.EDITTIME) {
                    mPreviousStep = mCurrentStep = Step.TIMESELECTION;
                }
                if (mRide != null) {
                    mRequestedDate = pickTimeDialog.requestedDate;
                    mRide.setRequestedDate(mRequestedDate);
                    if (mRide.getDestination() != null) {

                        // Finishing here skips the destination step, so any destination already on
                        // the ride is removed before the save.
                        mDestinationAddress = null;
                        mRide.setDestination(mDestinationAddress);
                    }
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "onError: " + e);
                            hideLoader("loading");
                        }

                        @Override
                        public void onSuccess() {
                            // The bundle carries the order and ride ids to the next screen. It is
                            // built before the vehicle-type request so that both navigation
                            // branches can add to it.
                            final Bundle bundle = new Bundle();
                            bundle.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                            bundle.putString(getString(R.string.bundle_rideid), mRide.getId());
                            mRide.getVehicleTypes(new ListCallback<VehicleType>() {
                                @Override
                                public void onError(Throwable t) {
                                    hideLoader("loading");
                                    showError(t);
                                }

                                @Override
                                public void onSuccess(List<VehicleType> types) {
                                    hideLoader("loading");
                                    // More than one vehicle type opens the vehicle picker with the
                                    // full list. Exactly one goes straight to the summary with
                                    // that type's price, capacity, fixed-price flag, icon and tag.
                                    // An empty list only hides the loader and navigates nowhere.
                                    if (types.size() > 1) {
                                        bundle.putParcelableArrayList("vehicles", (ArrayList<VehicleType>) types);
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, animlist, true, bundle));
                                    } else if (!types.isEmpty()) {
                                        bundle.putLong(getString(R.string.bundle_price), types.get(0).getAmount());
                                        bundle.putInt(getString(R.string.vehicle_max), types.get(0).getMaxPeople());
                                        bundle.putBoolean(getString(R.string.bundle_fixed_price), types.get(0).isFixedAmount());
                                        bundle.putString(getString(R.string.vehicle_type_id), types.get(0).getIcon());
                                        bundle.putString(getString(R.string.bundle_vehicle_type), types.get(0).getTag());
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, bundle));
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // Until the server answers, the dialog's lower limit is the current time.
        if (mMinimalDate == null)
            mMinimalDate = new DateTime();

        showLoader("loading");
        // Fetches the earliest allowed request date for the current order. That date becomes the
        // dialog's minimum, and the dialog opens only once it is known or the request has failed.
        Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>() {
            @Override
            public void onError(Throwable e) {
                hideLoader("loading");
                if (e instanceof APIError) {
                    // When the APIError message equals this text, a new ride is created and the
                    // date request is retried once. Any other error is only shown, and the dialog
                    // stays closed.
                    if ("must specify an id or data".equalsIgnoreCase(e.getMessage())) {
                        Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                            @Override
                            public void onError(Throwable e) {
                                showError(e);
                            }

                            @Override
                            public void onSuccess(Ride object) {
                                showLoader("loading");
                                Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>() {
                                    @Override
                                    public void onError(Throwable e) {
                                        hideLoader("loading");
                                        showError(e);
                                    }

                                    @Override
                                    public void onSuccess(DateTime object) {
                                        hideLoader("loading");
                                        if (object != null)
                                            mMinimalDate = object;
                                        // A null date from the server keeps the previous minimum,
                                        // which is at least the current time set above.
                                        mDialog.setmMinimalDate(mMinimalDate);
                                        mDialog.show();
                                    }
                                });
                            }
                        }, false);
                    } else {
                        showError(e);
                    }
                } else {
                    showError(e);
                }
            }

            @Override
            public void onSuccess(DateTime object) {
                hideLoader("loading");
                if (object != null)
                    mMinimalDate = object;
                mDialog.setmMinimalDate(mMinimalDate);
                mDialog.show();
            }
        });
    }

    public void backPressed() {
        // An open filter list is closed first. Only when no filter tab is selected does back
        // unwind the order steps.
        if (mSelectedFilter != null) {
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            mFilterList.setVisibility(View.GONE);
            if (mFilterList.getEmptyView() != null)
                mFilterList.getEmptyView().setVisibility(View.GONE);
            mSelectedFilter = null;
            mFilterName.setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
        } else {
            // Each step undoes its own last move. Most branches animate the relevant row back into
            // the search slot and restore the search bar's title, colour and text for the step
            // being re-entered.
            switch (mCurrentStep) {

                // Back from the first step restores the toolbar and asks the host to close the
                // app.
                case PICKUPLOCATION:
                    EventBus.getDefault().post(new ToolbarEvent(true));
                    EventBus.getDefault().post(new CloseAppEvent());
                    break;
                // Back from the vehicle step reopens destination entry. The destination row slides
                // up into the search slot and the previous destination text is put back for
                // editing; the step changes to DESTINATION only in the prebooking flow.
                case VEHICLE:
                    mDestinationDivider.setVisibility(View.GONE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    nextStepAnimation(mDestination, mDestinationY, mSearchY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mMenuToolbar.setTitle(getString("title_destination"));
                            mDestination.setVisibility(View.GONE);
                            if (mIsPrebooking) {
                                mCurrentStep = Step.DESTINATION;
                                mPreBook.setText(getString("button_confirm_destination"));
                            }
                            mSearchedTitle.setText(getString("destination"));
                            mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                            mSearchText.setText(mDestinationText.getText());
                            mSearch.setVisibility(View.VISIBLE);
                            EventBus.getDefault().post(new RemoveMarkerEvent(false));

                        }
                    });
                    break;
                // Back from destination clears the chosen time. When prebooking, the step returns
                // to TIMESELECTION and the dialog reopens; otherwise the pickup row slides back up
                // and the screen returns fully to PICKUPLOCATION, including the hamburger toolbar.
                case DESTINATION:
                    mMenuToolbar.setTitle(getString("pickup_time"));
                    mTimeDivider.setVisibility(View.GONE);
                    mTime.setVisibility(View.GONE);
                    mTimeText.setText("");
                    mSearch.setVisibility(View.GONE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(true));
                    if (mIsPrebooking) {
                        mCurrentStep = Step.TIMESELECTION;
                        showDialog();
                    } else {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mPickup.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.GONE);
                        nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                super.onAnimationEnd(animation);
                                mPreBookContainer.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_pickup"));
                                mCurrentStep = Step.PICKUPLOCATION;
                                mAsapButton.setText(getString("button_confirm_location"));
                                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                mPreBook.setText(getString("prebook_button"));
                                mSearchedTitle.setText(getString("pickup_location"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mSearchText.setText(mPickupText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                mPickup.setVisibility(View.INVISIBLE);
                                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                mMenuToolbar.setCallVisablility(true);
                                // Sent as sticky, so the map side receives the latest taxi setting
                                // even if it subscribes after this point.
                                EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));
                            }
                        });
                    }
                    break;
                case TIMESELECTION:
                    // While the time dialog is showing, back is passed to the dialog. Otherwise
                    // the pickup row animates back up and the pickup step is restored, including
                    // the ASAP button and the arrival info.
                    if (mDialog == null || !mDialog.isShowing()) {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mPickup.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.GONE);
                        nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                super.onAnimationEnd(animation);
                                mMenuToolbar.setTitle(getString("title_pickup"));
                                mCurrentStep = Step.PICKUPLOCATION;
                                mPreBook.setText(getString("prebook_button"));
                                mSearchedTitle.setText(getString("pickup_location"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mSearchText.setText(mPickupText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                mPickup.setVisibility(View.INVISIBLE);
                                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                mMenuToolbar.setCallVisablility(true);
                                EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));
                                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                mAsapButtonContainer.setVisibility(View.VISIBLE);
                                mArrivalContainer.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        mDialog.onBackPressed();
                    }
                    break;
                // Cancels a pickup edit. The row returns from the search slot to its own slot, and
                // the step, place and address taken when the edit started are restored, so any
                // pick made during the edit is dropped.
                case EDITPICKUP:
                    mPickup.setVisibility(View.VISIBLE);
                    mEditDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    mArrivalContainer.setVisibility(View.GONE);
                    mPreBook.setGravity(Gravity.CENTER);
                    nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCurrentStep = mPreviousStep;
                            mPickupPlace = mPreviousPlace;
                            mPickupAddress = mPreviousAddress;
                            // The UI labels are rebuilt for the step the edit interrupted. From
                            // DESTINATION the search bar is reshown empty for destination entry,
                            // and from VEHICLE the summary title and the vehicle button come back.
                            if (mPreviousStep.equals(Step.TIMESELECTION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                mPreBook.setText(getString("button_confirm_time"));
                            } else if (mPreviousStep.equals(Step.DESTINATION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                                mTimeDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_destination"));
                                mPreBook.setText(getString("button_confirm_destination"));
                                mSearchedTitle.setText(getString("destination"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                                mSearchText.setText("");
                                mSearch.setVisibility(View.VISIBLE);
                            } else if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                            // The restored pickup is re-marked on the map, using the address's
                            // coordinates first and the place's coordinates when there is no
                            // address.
                            if (mPickupAddress != null) {
                                LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                            } else if (mPickupPlace != null)
                                EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                        }
                    });
                    break;
                // Cancels a destination edit in the same way as a pickup edit: the row animates
                // back, the snapshot is restored, and the destination marker is re-added.
                case EDITDESTINATION:
                    mDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    mEditPickup.setVisibility(View.VISIBLE);
                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCurrentStep = mPreviousStep;
                            mDestinationPlace = mPreviousPlace;
                            mDestinationAddress = mPreviousAddress;
                            if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                            if (mDestinationAddress != null) {
                                LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                            } else if (mDestinationPlace != null)
                                EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                        }
                    });
                    break;
                // Cancelling a time edit has no animation. The previous step and its labels come
                // back, and the dialog is dismissed if it is still open. The dialog exists here
                // because EDITTIME is entered only through the time button, which calls
                // showDialog.
                case EDITTIME:
                    mCurrentStep = mPreviousStep;
                    mTime.setVisibility(View.VISIBLE);
                    if (mPreviousStep.equals(Step.DESTINATION)) {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                        mTimeDivider.setVisibility(View.VISIBLE);
                        mMenuToolbar.setTitle(getString("title_destination"));
                        mPreBook.setText(getString("button_confirm_destination"));
                        if (mDialog.isShowing())
                            mDialog.dismiss();
                    } else if (mPreviousStep.equals(Step.VEHICLE)) {
                        mTimeDivider.setVisibility(View.VISIBLE);
                        mDestinationDivider.setVisibility(View.VISIBLE);
                        mPreBook.setText(getString("button_select_vehicle"));
                        mMenuToolbar.setTitle(getString("title_order_summary"));
                        mSearch.setVisibility(View.INVISIBLE);
                        if (mDialog.isShowing())
                            mDialog.dismiss();
                    }
                    break;
            }
        }
    }

    public void getEta(final LatLng location) {
        // Updates the ASAP button from the estimated arrival at the given location, and only while
        // a pickup is being chosen. Errors that are not APIError change nothing on screen.
        Backend.getDefault().getEtaManager().getmETARepository().getEta(location, null, new ObjectCallback<Eta>() {
            @Override
            public void onError(Throwable t) {
                if (t instanceof APIError) {
                    APIError error = (APIError) t;
                    // With no cars online, the ASAP area is dimmed to 30% opacity and its click
                    // listener removed, so an on-demand order cannot be started.
                    if ("NO_CARS_ONLINE".equals(error.getCode())) {
                        if (mCurrentStep.equals(Step.EDITPICKUP) || mCurrentStep.equals(Step.PICKUPLOCATION)) {

                            mArrivalContainer.setAlpha(0.3f);
                            mAsapButton.setAlpha(0.3f);
                            mAsapButtonContainer.setOnClickListener(null);
                            mArrivalText.setText(getString("no_available_cars"));
                        }
                    } else {
                        showError(t);
                    }
                }
            }

            @Override
            public void onSuccess(Eta eta) {
                if (mCurrentStep.equals(Step.EDITPICKUP) || mCurrentStep.equals(Step.PICKUPLOCATION)) {

                    // An Eta missing its duration, or the duration's value, is treated like no
                    // cars being available.
                    if (eta != null && eta.getDuration() != null && eta.getDuration().getValue() != null) {

                        final long duration = eta.getDuration().getValue();
                        // duration is in seconds and divided as a double, so Math.ceil rounds
                        // up. For example 150 s gives 2.5, ceil makes 3, and the +1 makes the
                        // arrival text read 4 min.
                        double minutes = Math.ceil(duration / 60.0) + 1;
                        // 30 minutes is the cut-off for ASAP. For example, 1740 s gives
                        // ceil(29.0)+1 = 30 and ASAP is enabled, while 1741 s gives ceil(29.02)+1
                        // = 31 and ASAP is dimmed with its listener removed.
                        if (30 >= minutes) {
                            Utils.logFireBaseEvent("pickup_now_visible", new Bundle());

                            mAsapButton.setAlpha(1f);
                            mArrivalContainer.setAlpha(1f);
                            mAsapButtonContainer.setOnClickListener(mAsapClickListener);
                            // %.0f prints the already-rounded minutes without decimals, between
                            // the localised "arrival" and "min" labels.
                            mArrivalText.setText(String.format("%s %.0f %s", getString("arrival"), minutes, getString("time_min")));
                        } else if (30 < minutes && (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))) {
                            mArrivalContainer.setAlpha(0.3f);
                            mAsapButton.setAlpha(0.3f);
                            mAsapButtonContainer.setOnClickListener(null);
                            mArrivalText.setText(getString("no_available_cars"));
                        }
                        // The first usable ETA reveals the arrival container, which starts hidden
                        // or dimmed, and re-centres the prebook text next to it.
                        if (mArrivalContainer.getVisibility() != View.VISIBLE && (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))) {
                            mArrivalContainer.setVisibility(View.VISIBLE);
                            mPreBook.setGravity(Gravity.CENTER);
                        }
                    } else if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                        // Same dimmed state as for no cars online.
                        mArrivalContainer.setAlpha(0.3f);
                        mAsapButton.setAlpha(0.3f);
                        mAsapButtonContainer.setOnClickListener(null);
                        mArrivalText.setText(getString("no_available_cars"));
                    }
                }
            }
        });
    }


    public void nextStep() {
        // An existing ride without a repository has the order manager's ride repository attached
        // before any of the saves below use it.
        if (mRide != null && mRide.getRepository() == null) {
            mRide.setRepository(Backend.getDefault().getOrderManager().getRideRepository());
        } else if (mRide == null) {
            // Without a ride, one is created and nextStep is called again from the callback, so
            // the current step's branch runs only once a ride exists. The return stops this first
            // call from running the switch with a null ride.
            Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    hideLoader("loading");
                    showError(e);
                }

                @Override
                public void onSuccess(Ride object) {
                    mRide = object;
                    hideLoader("loading");
                    nextStep();
                }
            }, true);
            return;
        }
        switch (mCurrentStep) {
            // Confirms the pickup. It needs a picked place or address; otherwise a wrong-place
            // toast is shown and the step stays the same.
            case PICKUPLOCATION:
                if (mPickupPlace != null || mPickupAddress != null) {
                    mPickupText.setText(mSearchText.getText().toString().trim());
                    // The rows' resting Y positions are captured once, here, before any row is
                    // animated; 0 means not yet captured. A row whose real Y is 0 would simply be
                    // read again on each call.
                    if (mSearchY == 0)
                        mSearchY = mSearch.getY();
                    if (mDestinationY == 0)
                        mDestinationY = mDestination.getY();
                    if (mPickupY == 0)
                        mPickupY = mPickup.getY();

                    // An address from a suggestion, a filter or the map wins. A Places result is
                    // turned into an Address from its coordinates, id and formatted address only
                    // when no address is set.
                    if (mPickupAddress == null && mPickupPlace != null) {
                        mRide.setDeparture(new Address(mPickupPlace.getLatLng().latitude, mPickupPlace.getLatLng().longitude, mPickupPlace.getId(), mPickupPlace.getAddress().toString()));
                    } else if (mPickupAddress != null) {
                        mRide.setDeparture(mPickupAddress);
                    }
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            if (t instanceof APIError) {
                                APIError error = (APIError) t;
                                // A 409 conflict carries the next possible time. It is parsed with
                                // sReadFormat, stored on the ride in sDateFormat, and the pickup
                                // step is retried. A further 409 repeats the loop with the newer
                                // date.
                                if (error.getStatusCode() != null && error.getStatusCode() == 409) {
                                    final DateTime dateTime = DateTime.parse(error.getNextPossibility(), sReadFormat);
                                    mRide.setRequestedDate(dateTime.toString(sDateFormat));
                                    nextStep();
                                } else
                                    showError(t);
                            } else
                                showError(t);
                        }

                        @Override
                        public void onSuccess() {
                            // On a successful save the pickup row slides down from the search slot
                            // into its own slot. The follow-up work happens when that animation
                            // ends.
                            mMenuToolbar.setTitle(getString("pickup_time"));
                            mPickup.setVisibility(View.VISIBLE);
                            mPickup.invalidate();
                            nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                    mArrivalContainer.setVisibility(View.GONE);
                                    mMenuToolbar.setLogo(R.drawable.back_arrow);
                                    mMenuToolbar.setCallVisablility(false);
                                    mMenuToolbar.setMode(ToolbarMode.BACK);
                                    mSearchText.setText("");
                                    if (mPickupAddress != null) {
                                        LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                        EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                                    } else if (mPickupPlace != null)
                                        EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                                    // The confirmed pickup address is added to the recent list
                                    // unless an entry with the same coordinates is already there.
                                    if (!recentContains(mPickupAddress))
                                        recentAdd(mPickupAddress);

                                    // Sticky true tells the map to switch to its taxi settings
                                    // once a pickup is fixed; the back paths post false to undo
                                    // it.
                                    EventBus.getDefault().postSticky(new EventMapTaxiSettings(true));

                                    // Prebooking continues to the time dialog. ASAP skips time and
                                    // destination and goes straight to the summary as an instant
                                    // order, using the default maximum passenger count.
                                    if (mIsPrebooking) {
                                        mCurrentStep = Step.TIMESELECTION;
                                        showDialog();
                                    } else {
                                        final Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                                        bundle.putString(getString(R.string.bundle_rideid), mRide.getId());
                                        bundle.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                                        bundle.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                        bundle.putBoolean(getString(R.string.isinstant_order), true);

                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, bundle));
                                    }
                                }
                            });
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                }
                break;
            case TIMESELECTION:
                // Reached after the dialog is dismissed with a picked time. The UI advances to the
                // destination step first, and then the requested date is saved.
                if (mDialog != null && mDialog.mfinishOrder != null && !mDialog.mfinishOrder) {
                    mTime.setVisibility(View.VISIBLE);
                    mTimeDivider.setVisibility(View.VISIBLE);
                    mMenuToolbar.setTitle(getString("title_destination"));
                    mCurrentStep = Step.DESTINATION;
                    mPreBook.setText(getString("button_confirm_destination"));
                    mSearchedTitle.setText(getString("destination"));
                    mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                    mSearchText.setText(mDestinationText.getText().toString().trim());
                    mSearch.setVisibility(View.VISIBLE);
                    // The marker image is switched off and then set to the destination drawable
                    // for destination picking.
                    EventBus.getDefault().post(new SetMarkerImgEvent(false));
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));

                    showLoader("loading");
                    if (mRide != null) {
                        mRide.setRequestedDate(mRequestedDate);
                        // Marks a save in flight, so that the vehicle step waits for it.
                        mUpdatingRide = true;
                        mRide.save(new VoidCallback() {
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: " + t);
                                hideLoader("loading");
                                if (t instanceof APIError) {
                                    APIError apiError = (APIError) t;
                                    if (apiError.getStatusCode() != null && apiError.getStatusCode() == 409) {
                                        DateTime date = DateTime.parse(apiError.getNextPossibility(), sReadFormat);
                                        // On a 409, the user is told the next possible time.
                                        // Confirming sets that time as the dialog's minimum and
                                        // calls backPressed; because the step is already
                                        // DESTINATION, that reopens the time dialog while
                                        // prebooking.
                                        new AlertDialog.Builder(getActivity()).setMessage(getString("error_next_possibility") + " " + date.toString(sDateFormat)).setPositiveButton(getString("ok"), (dialog, which) -> {
                                            mMinimalDate = date;
                                            backPressed();
                                            dialog.dismiss();
                                        }).setCancelable(false).show();
                                    } else {
                                        showError(t);
                                        mUpdatingRide = false;
                                    }
                                } else {
                                    showError(t);
                                    mUpdatingRide = false;
                                }
                            }

                            @Override
                            public void onSuccess() {
                                Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                hideLoader("loading");
                                mUpdatingRide = false;
                            }
                        });
                    }

                } else {
                    // With no dialog, or no picked time yet, the time dialog is opened.
                    showDialog();
                }
                break;
            // Confirms the destination. The save starts and the destination row animates into
            // place at the same time, so the step becomes VEHICLE before the save finishes;
            // mUpdatingRide holds the vehicle step back until then.
            case DESTINATION:
                if (mDestinationPlace != null || mDestinationAddress != null) {
                    mDestinationText.setText(mSearchText.getText().toString().trim());
                    mDestination.setVisibility(View.VISIBLE);
                    if (mRide != null) {
                        if (mDestinationAddress == null && mDestinationPlace != null) {
                            mRide.setDestination(new Address(mDestinationPlace.getLatLng().latitude, mDestinationPlace.getLatLng().longitude, mDestinationPlace.getId(), mDestinationPlace.getAddress().toString()));
                        } else if (mDestinationAddress != null) {
                            mRide.setDestination(mDestinationAddress);
                        }
                        showLoader("loading");
                        mUpdatingRide = true;
                        mRide.save(new VoidCallback() {
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: " + t);
                                if (isLoaderShowing("loading"))
                                    hideLoader("loading");
                                showError(t);
                                mUpdatingRide = false;
                            }

                            @Override
                            public void onSuccess() {
                                mUpdatingRide = false;
                                Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                // The recent list is updated only while the loader is still up,
                                // that is, when nothing else has hidden it during the save.
                                if (isLoaderShowing("loading")) {
                                    hideLoader("loading");
                                    if (!recentContains(mDestinationAddress))
                                        recentAdd(mDestinationAddress);
                                }
                            }
                        });
                    } else if (mDestinationAddress != null && Utils.isNull(mDestinationAddress.getHouseNumber())) {

                        // Without a ride, a destination address lacking a house number produces a
                        // message. Any other case throws.
                        showMessage(getString("house_number_required"));
                    } else {
                        throw new NullPointerException("je ride is leeg");
                    }
                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mDestinationDivider.setVisibility(View.VISIBLE);
                            // From here, the next press of the main button runs the VEHICLE
                            // branch. The prebooking flow relabels the prebook button and the ASAP
                            // flow relabels the ASAP button.
                            mCurrentStep = Step.VEHICLE;
                            if (mIsPrebooking) {
                                mPreBook.setText(getString("button_select_vehicle"));
                            } else
                                mAsapButton.setText(getString("button_complete_order"));
                            mMenuToolbar.setTitle(getString("title_order_summary"));
                            mSearchText.setText("");
                            if (mDestinationAddress != null) {
                                LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                            } else if (mDestinationPlace != null)
                                EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                }
                break;
            case VEHICLE:
                // While a save is still running, only an "updating ride" loader under its own key
                // is shown, and the user has to press again after the save completes.
                if (!mUpdatingRide) {
                    final Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                    bundle.putString(getString(R.string.bundle_rideid), mRide.getId());

                    showLoader("loading");
                    // An ASAP order goes to the summary with the default capacity and the instant
                    // flags. A prebooked order first asks the ride which vehicle types it allows.
                    if (!mIsPrebooking) {
                        bundle.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                        bundle.putBoolean(getString(R.string.isinstant_order), true);
                        bundle.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, bundle));
                    } else {
                        mRide.getVehicleTypes(new ListCallback<VehicleType>() {
                            @Override
                            public void onError(Throwable t) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    hideLoader("loading");
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                }
                                t.printStackTrace();
                            }

                            @Override
                            public void onSuccess(List<VehicleType> types) {
                                if (!mIsPrebooking) {
                                    bundle.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                }
                                // More than one type opens the picker. A single type goes to the
                                // summary only when its availability is "available", compared
                                // without case. UNAVAILABLE and UNAVAILABLE_AREA show their own
                                // messages, and any other availability value just hides the
                                // loader.
                                if (types.size() > 1) {
                                    bundle.putParcelableArrayList("vehicles", (ArrayList<VehicleType>) types);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, animlist, true, bundle));
                                } else if (!types.isEmpty()) {
                                    final VehicleType type = types.get(0);
                                    if ("available".equalsIgnoreCase(type.getAvailability())) {
                                        bundle.putLong(getString(R.string.bundle_price), types.get(0).getAmount());
                                        bundle.putInt(getString(R.string.vehicle_max), types.get(0).getMaxPeople());
                                        bundle.putBoolean(getString(R.string.bundle_fixed_price), types.get(0).isFixedAmount());
                                        bundle.putString(getString(R.string.vehicle_type_id), types.get(0).getIcon());
                                        bundle.putString(getString(R.string.bundle_vehicle_type), types.get(0).getTag());
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, bundle));
                                    } else if ("UNAVAILABLE".equalsIgnoreCase(type.getAvailability())) {

                                        new AlertDialog.Builder(getActivity()).setMessage(getString("unavailable_vehicle_message")).setPositiveButton(getString("ok"), null).show();
                                    } else if ("UNAVAILABLE_AREA".equalsIgnoreCase(type.getAvailability())) {
                                        new AlertDialog.Builder(getActivity()).setMessage(getString("unavailable_area_message")).setPositiveButton(getString("ok"), null).show();
                                    }
                                } else {
                                    // No vehicle types at all produces a plain message with no
                                    // navigation.
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("no_vehicles")).show();
                                }
                                hideLoader("loading");
                            }
                        });
                    }
                } else {
                    showLoader("updateorder", getString("dialog_updating_ride"));
                }
                break;
            case EDITPICKUP:
                // The address chosen during the edit is captured before the save and the
                // animation, both of which read the fields later.
                final Address selectedPickup = mPickupAddress;
                if (mPickupPlace != null || selectedPickup != null) {
                    mPickupText.setText(mSearchText.getText().toString().trim());
                    mPickup.setVisibility(View.VISIBLE);
                    mEditDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    if (mRide != null) {

                        if (mPickupAddress == null && mPickupPlace != null) {
                            mRide.setDeparture(new Address(mPickupPlace.getLatLng().latitude, mPickupPlace.getLatLng().longitude, mPickupPlace.getId(), mPickupPlace.getAddress().toString()));

                        } else if (mPickupAddress != null) {
                            mRide.setDeparture(mPickupAddress);
                        }
                        // A changed pickup switches the map back to taxi settings before the save.
                        EventBus.getDefault().postSticky(new EventMapTaxiSettings(true));
                        mUpdatingRide = true;
                        showLoader("loading");
                        mRide.save(new VoidCallback() {
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: " + t);
                                hideLoader("loading");

                                showError(t);
                                mUpdatingRide = false;
                            }

                            @Override
                            public void onSuccess() {
                                Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                mUpdatingRide = false;
                                if (isLoaderShowing("loading")) {
                                    hideLoader("loading");
                                    if (!recentContains(mPickupAddress))
                                        recentAdd(mPickupAddress);
                                }
                            }
                        });
                    }

                    // The edited pickup row slides back down, and the step returns to the one the
                    // edit interrupted, with that step's labels. The new pickup is marked on the
                    // map.
                    nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mCurrentStep = mPreviousStep;
                            mArrivalContainer.setVisibility(View.GONE);
                            mPreBook.setGravity(Gravity.CENTER);
                            if (mPickupAddress != null) {
                                LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                            } else if (mPickupPlace != null)
                                EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                            if (mPreviousStep.equals(Step.TIMESELECTION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                mPreBook.setText(getString("button_confirm_time"));
                            } else if (mPreviousStep.equals(Step.DESTINATION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                                mTimeDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_destination"));
                                mPreBook.setText(getString("button_confirm_destination"));
                                mSearchedTitle.setText(getString("destination"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                                mSearchText.setText("");
                                mSearch.setVisibility(View.VISIBLE);
                            } else if (mPreviousStep.equals(Step.VEHICLE)) {
                                mTimeDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                        }
                    });
                } else if (selectedPickup != null && Utils.isNull(selectedPickup.getHouseNumber())) {
                    showMessage(getString("house_number_required"));
                } else
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                break;
            // Reached when the dialog reports a new time during an edit. The previous step's
            // labels are restored at once, and the new date is then saved, with the same 409
            // next-possibility handling as the time step.
            case EDITTIME:
                mTime.setVisibility(View.VISIBLE);
                mCurrentStep = mPreviousStep;
                mTimeDivider.setVisibility(View.VISIBLE);
                if (mPreviousStep.equals(Step.DESTINATION)) {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    mPreBook.setText(getString("button_confirm_destination"));
                    mSearchText.setText("");
                } else if (mPreviousStep.equals(Step.VEHICLE)) {
                    mDestinationDivider.setVisibility(View.VISIBLE);
                    mPreBook.setText(getString("button_select_vehicle"));
                    mMenuToolbar.setTitle(getString("title_order_summary"));
                    mSearch.setVisibility(View.GONE);
                }
                if (mRide != null) {
                    mRide.setRequestedDate(mRequestedDate);
                    mUpdatingRide = true;
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            if (t instanceof APIError) {
                                APIError apiError = (APIError) t;
                                // The OK button sets the server's next possible time as the
                                // minimum and calls backPressed. The step was already put back to
                                // mPreviousStep above, so back acts on that step.
                                if (apiError.getStatusCode() != null && apiError.getStatusCode() == 409) {
                                    DateTime date = DateTime.parse(apiError.getNextPossibility(), sReadFormat);
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("error_next_possibility") + " " + date.toString(sDateFormat)).setPositiveButton(getString("ok"), (dialog, which) -> {
                                        mMinimalDate = date;
                                        backPressed();
                                        dialog.dismiss();
                                    }).setCancelable(false).show();
                                } else {
                                    showError(t);
                                    mUpdatingRide = false;
                                }
                            } else {
                                showError(t);
                                mUpdatingRide = false;
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading"))
                                hideLoader("loading");
                        }
                    });
                }
                break;
            case EDITDESTINATION:
                // Mirrors the pickup edit. The picked destination is saved, the row returns to its
                // slot, and the interrupted step comes back.
                final Address selectedDestination = mDestinationAddress;
                if (mDestinationPlace != null || selectedDestination != null) {
                    mDestinationText.setText(mSearchText.getText().toString().trim());
                    mDestination.setVisibility(View.VISIBLE);
                    mEditPickup.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    if (mRide != null) {

                        if (mDestinationAddress == null && mDestinationPlace != null) {
                            mRide.setDestination(new Address(mDestinationPlace.getLatLng().latitude, mDestinationPlace.getLatLng().longitude, mDestinationPlace.getId(), mDestinationPlace.getAddress().toString()));
                        } else if (mDestinationAddress != null) {
                            mRide.setDestination(mDestinationAddress);
                        }
                        mUpdatingRide = true;
                        showLoader("loading");
                        mRide.save(new VoidCallback() {
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: " + t);
                                hideLoader("loading");

                                showError(t);
                                mUpdatingRide = false;
                            }

                            @Override
                            public void onSuccess() {
                                Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                mUpdatingRide = false;
                                if (isLoaderShowing("loading")) {
                                    hideLoader("loading");
                                    if (!recentContains(mDestinationAddress))
                                        recentAdd(mDestinationAddress);
                                }
                            }
                        });
                    }

                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCurrentStep = mPreviousStep;
                            if (mDestinationAddress != null) {
                                LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                            } else if (mDestinationPlace != null)
                                EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                            if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                        }
                    });
                } else if (selectedDestination != null && Utils.isNull(selectedDestination.getHouseNumber())) {
                    showMessage(getString("house_number_required"));
                } else
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Sticky false resets the map's taxi settings whenever the screen is created.
            EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));
            if (isLoaderShowing("loading"))
                hideLoader("loading");
            if (savedInstanceState != null) {
                // A restored state makes all three rows visible with their saved texts, whatever
                // the step. initRide later hides the ones that step does not use.
                mCurrentStep = (Step) savedInstanceState.getSerializable(getString(R.string.bundle_order_state));
                mPickupText.setText(savedInstanceState.getString(getString(R.string.bundle_pickup)));
                mPickup.setVisibility(View.VISIBLE);

                mTimeText.setText(savedInstanceState.getString(getString(R.string.bundle_time)));
                mTime.setVisibility(View.VISIBLE);

                mDestinationText.setText(savedInstanceState.getString(getString(R.string.bundle_destination)));
                mDestination.setVisibility(View.VISIBLE);
            }
            // Fetched here because the focus listener and the event handlers need it, and
            // initRide, which registers that listener, runs only after this point.
            if (mInputMethodManager == null)
                mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mMenuToolbar.setTitle(getString("title_pickup"));
            // Any step past pickup shows the back arrow and the summary title; the first step
            // shows the menu icon.
            if (mCurrentStep != Step.PICKUPLOCATION) {

                mMenuToolbar.setMode(ToolbarMode.BACK);
                mMenuToolbar.setLogo(R.drawable.back_arrow);
                mMenuToolbar.setTitle(getString("title_order_summary"));

            } else {
                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            }

            if (!isLoaderShowing("loading"))
                showLoader("loading");

            // Asks for a new ride with the second argument false. If that fails, it retries once
            // with true, and only a second failure shows the error.
            Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            hideLoader("loading");
                            showError(e);
                        }

                        @Override
                        public void onSuccess(Ride object) {
                            mRide = object;
                            hideLoader("loading");
                            initRide();
                        }
                    }, true);
                }

                @Override
                public void onSuccess(Ride object) {
                    mRide = object;
                    hideLoader("loading");
                    initRide();
                }
            }, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity. The client it returns is used
        // for location updates by the Nearby filter.
        mGoogleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();

        mAdapter = new AutoCompleteAdapter(getActivity(), true);
        // On a fresh fragment mSearchText is still null here, so initRide attaches the adapter
        // later.
        if (mSearchText != null) {
            if (mSearchText.getAdapter() == null)
                mSearchText.setAdapter(mAdapter);
        }
        mRecentItems = new ArrayList<>(20);
        // Reads the stored JSON array of recent items. A value that does not parse leaves the list
        // empty, and the exception is only printed.
        final String recent = Application.getPrefString(R.string.recent, "");
        try {
            final List<Object> strings = JsonUtil.fromJson(new JSONArray(recent));
            for (int i = 0; i < strings.size(); i++) {
                // Each stored entry is read back as a map and rebuilt as a model object through
                // the address repository's createObject.
                final HashMap<String, Object> objectMap = (HashMap<String, Object>) strings.get(i);
                mRecentItems.add(Backend.getDefault().getOrderManager().getAddressRepository().createObject(objectMap));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mPoiList = new ArrayList<>();
        // The cached POI fetch is started from a background task. Results are added one by one,
        // skipping any the list already contains according to POI.equals, so repeated callbacks do
        // not duplicate entries.
        BackgroundExecutor.executeOnBackground(() -> {
            Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
                @Override
                public void onError(Throwable t) {

                }

                @Override
                public void onSuccess(List<POI> objects) {

                    for (POI poi : objects) {
                        if (!mPoiList.contains(poi))
                            mPoiList.add(poi);
                    }
                }
            });

        });

        mCurrentStep = Step.PICKUPLOCATION;
        // ASAP switches the ride to on-demand: any destination is cleared, the requested date is
        // set to now and prebooking is hidden. Without a ride yet, nextStep creates one.
        mAsapClickListener = view -> {
            mIsPrebooking = false;
            mPreBookContainer.setVisibility(View.GONE);
            if (mRide != null && mRide.getDestination() != null) {

                mDestinationAddress = null;
                mRide.setDestination(mDestinationAddress);
            }
            if (mRide != null && !mRide.getOnDemand()) {
                mRide.setOnDemand(true);
            }
            // ASAP means a pickup time of now, written with sReadFormat onto the ride.
            if (mRide != null)
                mRide.setRequestedDate(new DateTime().toString(sReadFormat));
            if (mCurrentStep == Step.PICKUPLOCATION)
                Utils.logFireBaseEvent("pickup_now_pressed", new Bundle());
            // The time and vehicle steps have no location to check and advance directly. In every
            // other step the selected point is first checked by validateLocation.
            if (mCurrentStep == Step.VEHICLE || mCurrentStep == Step.TIMESELECTION || mCurrentStep == Step.EDITTIME)
                nextStep();
            else
                validateLocation();
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order, container, false);
        mDestination = mRootView.findViewById(R.id.group_loc_dest);
        mTime = mRootView.findViewById(R.id.group_loc_time);
        mPickup = mRootView.findViewById(R.id.group_loc_pickup);
        mSearch = mRootView.findViewById(R.id.group_search);
        mOrderDetails = mRootView.findViewById(R.id.group_order_details);
        mEditPickup = mRootView.findViewById(R.id.loc_pickup_button);
        mArrivalContainer = mRootView.findViewById(R.id.arrival_container);
        mArrivalText = mRootView.findViewById(R.id.arrival_time);
        mDestinationText = mRootView.findViewById(R.id.loc_dest_content);
        mTimeText = mRootView.findViewById(R.id.loc_time_content);
        mPickupText = mRootView.findViewById(R.id.loc_pickup_content);
        mSearchedTitle = mRootView.findViewById(R.id.searched_loc_title);
        mSearchedTitle.setText(getString("pickup_location"));
        mSearchText = mRootView.findViewById(R.id.search_location);
        mSearchText.setHint(getString("search_hint"));
        mMenuToolbar = mRootView.findViewById(R.id.menu_toolbar);
        mEditTime = mRootView.findViewById(R.id.loc_time_button);
        mEditDestination = mRootView.findViewById(R.id.loc_dest_button);
        mPreBook = mRootView.findViewById(R.id.prebook_button);
        mPreBook.setText(getString("prebook_button"));
        mAsapButton = mRootView.findViewById(R.id.asap_button);
        mAsapButton.setText(getString("button_confirm_location"));
        mClearText = mRootView.findViewById(R.id.clearinput_button);
        mTimeDivider = mRootView.findViewById(R.id.time_divider);
        mDestinationDivider = mRootView.findViewById(R.id.destination_divider);
        mMyLocation = mRootView.findViewById(R.id.my_location_button);
        mClock = mRootView.findViewById(R.id.arrival_clock);
        mClockPointer = mRootView.findViewById(R.id.arrival_clock_pointer);
        mPreBookContainer = mRootView.findViewById(R.id.prebook_button_container);
        mAsapButtonContainer = mRootView.findViewById(R.id.asap_button_container);
        // A tap anywhere on the search row focuses the field, which in turn triggers the focus
        // listener in initRide.
        mRootView.findViewById(R.id.search_location_container).setOnClickListener(v -> {
            mSearchText.requestFocus();
        });
        ((TextView) mRootView.findViewById(R.id.emptyview_text)).setText(getString("empty_list"));
        ((TextView) mRootView.findViewById(R.id.loc_dest_title)).setText(getString("destination"));
        ((TextView) mRootView.findViewById(R.id.loc_time_title)).setText(getString("pickup_time"));
        ((TextView) mRootView.findViewById(R.id.loc_pickup_title)).setText(getString("pickup_location"));

        mEditPickup.setOnClickListener(view -> {
            // Only one edit can be active at a time. Starting another while an EDIT step is
            // running shows a toast.
            if (!mCurrentStep.equals(Step.EDITPICKUP) && !mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITTIME)) {
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                mTimeDivider.setVisibility(View.GONE);
                // The pickup row slides from its slot up to the search slot. Once it arrives, the
                // current state is saved as the previous step, place and address, and the step
                // becomes EDITPICKUP.
                editAnimation(mPickup, mPickup.getY(), mSearch.getY(), new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mAsapButton.setText(getString("button_confirm_pickup"));
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mTimeDivider.setVisibility(View.GONE);
                        mPreviousStep = mCurrentStep;
                        mPreviousPlace = mPickupPlace;
                        mPreviousAddress = mPickupAddress;
                        // With nothing picked locally, the marker uses the ride's departure
                        // coordinates, or a fixed fallback coordinate when those are missing. With
                        // only an address set, no marker is posted here.
                        if (mPickupPlace == null && mPickupAddress == null) {
                            LatLng latLng = mRide.getDeparture().getLatitude() != null && mRide.getDeparture().getLongitude() != null ? new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude()) : new LatLng(-26.195203, 28.034220);
                            EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                        } else if (mPickupPlace != null)
                            EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                        mCurrentStep = Step.EDITPICKUP;
                        mMenuToolbar.setTitle(getString("edit_pickup"));
                        mDestination.setVisibility(View.GONE);
                        mTime.setVisibility(View.GONE);
                        mSearchedTitle.setText(getString("pickup_location"));
                        mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        mSearchText.setText(mPickupText.getText());
                        mSearch.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            }
        });

        mEditTime.setOnClickListener(view -> {
            // Editing the time is possible only in the prebooking flow. For an ASAP order the
            // button does nothing.
            if (mIsPrebooking) {
                if (!mCurrentStep.equals(Step.EDITTIME) && !mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                    mPreviousStep = mCurrentStep;
                    mCurrentStep = Step.EDITTIME;
                    mTimeDivider.setVisibility(View.GONE);
                    mDestinationDivider.setVisibility(View.GONE);
                    showDialog();
                    mTime.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Like the pickup edit, but for the destination row and the EDITDESTINATION step. The
        // marker falls back to the ride's stored destination and then to the same fixed
        // coordinate.
        mEditDestination.setOnClickListener(view -> {
            if (!mCurrentStep.equals(Step.EDITDESTINATION) && !mCurrentStep.equals(Step.EDITPICKUP) && !mCurrentStep.equals(Step.EDITTIME)) {
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                mDestinationDivider.setVisibility(View.GONE);
                editAnimation(mDestination, mDestination.getY(), mSearch.getY(), new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mAsapButton.setText(getString("button_confirm_destination"));
                        if (mDestinationPlace == null && mDestinationAddress == null) {
                            if (mRide != null && mRide.getDestination() != null) {
                                LatLng latLng = mRide.getDestination().getLatitude() != null && mRide.getDestination().getLongitude() != null ? new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude()) : new LatLng(-26.195203, 28.034220);
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                            } else {
                                LatLng latLng = new LatLng(-26.195203, 28.034220);
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                            }
                        } else if (mDestinationPlace != null)
                            EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                        mPreviousStep = mCurrentStep;
                        mCurrentStep = Step.EDITDESTINATION;
                        mDestination.setVisibility(View.GONE);
                        mPreviousPlace = mDestinationPlace;
                        mPreviousAddress = mDestinationAddress;
                        mMenuToolbar.setTitle(getString("edit_destination"));
                        mTime.setVisibility(View.GONE);
                        mSearchedTitle.setText(getString("destination"));
                        mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                        mSearchText.setText(mDestinationText.getText());
                        mSearch.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            }

        });
        // The toolbar first shows the app name. The call button is visible only on the pickup
        // step.
        mMenuToolbar.setTitle(getString(R.string.app_name));
        if (mCurrentStep.equals(Step.PICKUPLOCATION))
            mMenuToolbar.setCallVisablility(true);

        // Prebooking turns off on-demand on the ride before advancing. Like ASAP, a chosen place
        // is first checked by validateLocation.
        mPreBook.setOnClickListener(view -> {
            mIsPrebooking = true;
            mAsapButtonContainer.setVisibility(View.GONE);

            if (mRide != null && mRide.getOnDemand()) {
                mRide.setOnDemand(false);
            }
            if (mCurrentStep == Step.PICKUPLOCATION)
                Utils.logFireBaseEvent("prebook_pressed", new Bundle());
            // Same routing as the ASAP button. Steps without a location to check advance directly,
            // and the others go through validateLocation.
            if (mCurrentStep == Step.VEHICLE || mCurrentStep == Step.TIMESELECTION || mCurrentStep == Step.EDITTIME)
                nextStep();
            else
                validateLocation();
        });
        // The ASAP area starts dimmed and is brought to full opacity only when getEta reports a
        // car within 30 minutes.
        mArrivalContainer.setAlpha(0.3f);
        mAsapButton.setAlpha(0.3f);
        mClearText.setOnClickListener(view -> {
            mSearchText.setText("");
        });
        // Jumping to the device's location first closes any open filter list and deselects its
        // tab, then asks the map to recentre.
        mMyLocation.setOnClickListener(view -> {
            if (mFilterName != null)
                mFilterName.setVisibility(View.GONE);
            if (mFilterList != null) {
                mFilterList.setVisibility(View.GONE);
                if (mFilterList.getEmptyView() != null)
                    mFilterList.getEmptyView().setVisibility(View.GONE);
            }
            if (mSelectedFilter != null) {
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            }
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            EventBus.getDefault().post(new SetMyLocationEvent());
        });
        // Frozen texts are kept across view recreation, alongside the copies saved in
        // onSaveInstanceState.
        mPickupText.setFreezesText(true);
        mTimeText.setFreezesText(true);
        mDestinationText.setFreezesText(true);
        mAutocompleteFilters = mRootView.findViewById(R.id.autocomplete_filters);
        mAutocompleteFilters.setVisibility(View.VISIBLE);
        mFilter1 = mRootView.findViewById(R.id.filter_1);
        mFilter2 = mRootView.findViewById(R.id.filter_2);
        mFilter3 = mRootView.findViewById(R.id.filter_3);
        mFilter4 = mRootView.findViewById(R.id.filter_4);
        mFilterName = mRootView.findViewById(R.id.filter_name);
        mFilterList = mRootView.findViewById(R.id.filter_result_list);
        mFilterList.setOnItemClickListener((parent, view, position, id) -> {
            // A picked filter result is applied according to its type. A POI also triggers an ETA
            // request and fills the address from the POI; a FilterPlace is resolved in the
            // background with its name and types; an Address is used directly. In every case the
            // list is then closed and the tab deselected.
            if (mFilterAdapter.getItem(position) instanceof POI) {
                final POI poi = (POI) mFilterAdapter.getItem(position);
                final LatLng latLng = new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
                getEta(latLng);
                EventBus.getDefault().post(new MapCameraEvent(latLng));
                if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                    mPickupAddress = poi.getAddress();
                    mPickupAddress.setPoiCode(poi.getCode());
                    mPickupAddress.setLatitude(poi.getGps().getLatitude() + "");
                    mPickupAddress.setLongitude(poi.getGps().getLongitude() + "");
                } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = poi.getAddress();
                    mDestinationAddress.setPoiCode(poi.getCode());
                    mDestinationAddress.setLatitude(poi.getGps().getLatitude() + "");
                    mDestinationAddress.setLongitude(poi.getGps().getLongitude() + "");
                }
                mSearchText.setText(poi.getName());

            } else if (mFilterAdapter.getItem(position) instanceof FilterPlace) {
                // Only the place id, name and types are known here, so the full place is fetched
                // off the main thread and the search text shows the name meanwhile.
                final FilterPlace item = (FilterPlace) mFilterAdapter.getItem(position);
                BackgroundExecutor.executeOnBackground(new GetPlace(item.getPlaceId(), item.getName(), item.getTypes()));
                mSearchText.setText(item.getName());
            } else if (mFilterAdapter.getItem(position) instanceof Address) {
                final Address address = (Address) mFilterAdapter.getItem(position);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                EventBus.getDefault().post(new MapCameraEvent(latLng));
                // An address linked to a POI is labelled with the POI's name, found by matching
                // codes in mPoiList; if no code matches, the search text is left as it was. An
                // address without a code shows its address line.
                if (address.getPoiCode() != null && !address.getPoiCode().isEmpty()) {
                    for (POI poi : mPoiList) {
                        if (poi.getCode().equals(address.getPoiCode())) {
                            mSearchText.setText(poi.getName());
                            break;
                        }
                    }
                } else {
                    mSearchText.setText(address.getAddressLine());
                }
                if (mCurrentStep == Step.PICKUPLOCATION || mCurrentStep == Step.EDITPICKUP)
                    mPickupAddress = address;
                else if (mCurrentStep == Step.DESTINATION || mCurrentStep == Step.EDITDESTINATION)
                    mDestinationAddress = address;
            }
            // Clearing the adapter empties whichever tab's results were showing before the list is
            // hidden.
            mFilterAdapter.clear();
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            mFilterList.setVisibility(View.GONE);
            if (mFilterList.getEmptyView() != null)
                mFilterList.getEmptyView().setVisibility(View.GONE);
            if (mSelectedFilter != null) {
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            }
            mSelectedFilter = null;
        });
        // Handles the Nearby tab, with three cases. With no tab open, it starts location updates
        // and opens the list. With another tab open, it switches the shared adapter over. When
        // this tab is tapped again, it closes the list and detaches the adapter.
        mFilter1.setOnClickListener(view -> {
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
            // The shared empty view is attached on every tap, so an empty result shows its text or
            // loader, which EmptyViewEvent switches between.
            mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (mSelectedFilter == null) {
                // Fused location updates are requested with a default LocationRequest.
                // onLocationChanged removes them again on the first fix that arrives after this
                // tab has been closed.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this, null);
                if (mFilterAdapter == null) {
                    // The first tab opened creates the shared adapter with the POI list and the
                    // current mLoc.
                    mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Nearby, mLoc);
                } else {
                    mFilterAdapter.setFilter(FilterResultAdapter.Filter.Nearby);
                }

                // The adapter is attached only if it is not already attached. Closing a tab
                // detaches it, so the next tab re-attaches it.
                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_1"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter != view) {

                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this, null);
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Nearby);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

                view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_1"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter == view) {
                mSelectedFilter = null;
                mFilterList.setVisibility(View.GONE);
                // Detaching the adapter is what lets the getAdapter() == null checks attach it
                // again on the next open.
                mFilterList.setAdapter(null);
                mFilterList.getEmptyView().setVisibility(View.GONE);
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
                mFilterName.setVisibility(View.GONE);
                view.findViewById(R.id.underline_1).setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(null);
            }
        });
        // Handles the Recent tab. It follows the same three-way open, switch and close logic as
        // Nearby and passes mRecentItems to the adapter before showing it.
        mFilter2.setOnClickListener(view -> {
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
            mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
            if (mSelectedFilter == null) {
                if (mFilterAdapter == null) {
                    mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Recent, mLoc);
                } else {
                    mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
                }
                if (mRecentItems != null)
                    mFilterAdapter.setmRecent(mRecentItems);
                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_2"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter != view) {

                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                if (mRecentItems != null)
                    mFilterAdapter.setmRecent(mRecentItems);
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_2"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter == view) {
                mSelectedFilter = null;
                mFilterList.setVisibility(View.GONE);
                mFilterList.setAdapter(null);
                mFilterList.getEmptyView().setVisibility(View.GONE);
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
                mFilterName.setVisibility(View.GONE);
                view.findViewById(R.id.underline_2).setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(null);
            }

            // 1500 ms after any tap on this tab, the empty view is detached from the list if the
            // adapter still has no rows.
            BackgroundExecutor.executeOnMainThread(() -> {
                if (mFilterAdapter.getCount() <= 0)
                    mFilterList.setEmptyView(null);
            }, 1500);


        });
        // Handles the third filter tab. On the first attach the adapter is told its data changed,
        // so that the list fills with this mode's rows at once.
        mFilter3.setOnClickListener(view -> {
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
            mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
            if (mSelectedFilter == null) {
                if (mFilterAdapter == null) {
                    mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter3, mLoc);
                } else {
                    mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
                }
                if (mFilterList.getAdapter() == null) {
                    mFilterList.setAdapter(mFilterAdapter);
                    mFilterAdapter.notifyDataSetChanged();
                }
                mFilterList.setVisibility(View.VISIBLE);
                view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_3"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter != view) {

                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_3"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter == view) {
                mSelectedFilter = null;
                mFilterList.setVisibility(View.GONE);
                mFilterList.setAdapter(null);
                mFilterList.getEmptyView().setVisibility(View.GONE);
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
                mFilterName.setVisibility(View.GONE);
                view.findViewById(R.id.underline_3).setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(null);
            }
        });
        // Handles the fourth filter tab. Before opening, it gives the adapter the current visible
        // map bounds, taken from the fragment tagged "map" in the parent fragment's child manager;
        // this requires both the parent fragment and that map fragment to exist.
        mFilter4.setOnClickListener(view -> {
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
            mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
            if (mSelectedFilter == null) {
                if (mFilterAdapter == null) {
                    mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter4, mLoc);
                } else {
                    mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
                }
                mFilterAdapter.setBounds(((MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map")).getBounds());
                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_4"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter != view) {

                if (mFilterList.getAdapter() == null)
                    mFilterList.setAdapter(mFilterAdapter);
                mFilterList.setVisibility(View.VISIBLE);
                mFilterAdapter.setBounds(((MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map")).getBounds());
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                mFilterName.setText(getString("filter_name_4"));
                mFilterName.setVisibility(View.VISIBLE);
                mSelectedFilter = (ViewGroup) view;
            } else if (mSelectedFilter == view) {
                mSelectedFilter = null;
                mFilterList.setVisibility(View.GONE);
                mFilterList.setAdapter(null);
                mFilterList.getEmptyView().setVisibility(View.GONE);
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
                mFilterName.setVisibility(View.GONE);
                view.findViewById(R.id.underline_4).setVisibility(View.INVISIBLE);
                ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(null);
            }
        });

        // Both buttons start visible. Prebooking hides ASAP, and any step past pickup in the ASAP
        // flow hides prebook.
        mAsapButtonContainer.setVisibility(View.VISIBLE);
        mPreBookContainer.setVisibility(View.VISIBLE);
        if (mIsPrebooking) {
            mAsapButtonContainer.setVisibility(View.GONE);
        } else if (mCurrentStep != Step.PICKUPLOCATION) {
            mPreBookContainer.setVisibility(View.GONE);
        }

        // Elevation keeps the pickup row above time, time above destination, and all of them above
        // the search bar, so a row sliding over the search slot covers it. The drop-down anchor is
        // raised above every row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPickup.setZ(3);
            mTime.setZ(2);
            mDestination.setZ(1);
            mSearch.setZ(0);
            if (mFilterList != null)
                mRootView.findViewById(R.id.dropdownanchor).setZ(4);

        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view references are dropped when the fragment is destroyed; any use after this point
        // would hit null fields.
        mRootView = null;
        mDestination = mTime = mPickup = mSearch = null;
        mDestinationText = mTimeText = mPickupText = null;
        mSearchedTitle = null;
        mSearchText = null;
        mMenuToolbar = null;
        mPreBook = null;
        mClearText = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A back press from the host closes the time dialog if it is open. Otherwise it runs
     * backPressed, unless the event says the back has already been handled elsewhere.
     */
    @Subscribe
    public void onEvent(OrderBackEvent event) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        } else if (!event.mDidBack)
            backPressed();
    }

    /**
     * Moves the filter adapter to the new fix and starts a nearby-places search with the
     * coordinates as strings. Once the Nearby list is no longer selected, the next fix ends the
     * updates instead.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mSelectedFilter != mFilter1) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            return;
        }
        // The adapter's location is updated before the background search starts, so results are
        // measured from the same fix.
        mFilterAdapter.setLatitude(location.getLatitude());
        mFilterAdapter.setLongitude(location.getLongitude());
        BackgroundExecutor.executeOnBackground(new GetNearbyPlaces(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
    }

    /**
     * Unregistered while paused, so this fragment receives no events or location fixes until it
     * resumes.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        // An open Nearby list goes on following the device.
        if (mSelectedFilter == mFilter1)
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this, null);

        // Returning to the pickup step clears the markers and recentres the map on the device.
        if (mCurrentStep == Step.PICKUPLOCATION) {
            EventBus.getDefault().post(new RemoveMarkerEvent(true));
            EventBus.getDefault().post(new SetMyLocationEvent());
        }

        // Re-applies the ASAP state only if the arrival container is visible. On the vehicle step
        // with an on-demand ride, ASAP is re-enabled and the arrival info hidden. On the pickup
        // steps, "no available cars" is shown until a new ETA arrives.
        if (mArrivalContainer.getVisibility() == View.VISIBLE) {
            if (mCurrentStep.equals(Step.VEHICLE)) {
                if (mRide != null && mRide.getOnDemand()) {
                    mAsapButtonContainer.setOnClickListener(mAsapClickListener);
                    mAsapButton.setAlpha(1f);
                    mArrivalContainer.setAlpha(1f);
                    mArrivalContainer.setVisibility(View.GONE);
                }
                mAsapButton.setGravity(Gravity.CENTER);
            } else if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mArrivalText.setText(getString("no_available_cars"));
                mArrivalContainer.setVisibility(View.VISIBLE);
            } else {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The step is always saved. The row texts and the button label are saved only while the
        // views still exist, since onDestroy nulls them.
        outState.putSerializable(getString(R.string.bundle_order_state), mCurrentStep);
        if (mPickupText != null) {
            outState.putString(getString(R.string.bundle_pickup), mPickupText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_time), mTimeText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_destination), mDestinationText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_button_text), mPreBook.getText().toString().trim());
        }
    }

    /**
     * Asks the server whether the selected point may be used for the current step. allowed=true
     * advances, otherwise the returned warning is shown. A transport error is shown and, like a
     * step without a selection, does not advance.
     */
    public void validateLocation() {
        final POI.LatLng validateLatLng;
        final String prop;
        // A point is chosen only in the pickup and destination steps. An address is preferred over
        // a Places result, and prop tells the server which end of the ride is being checked.
        if (mCurrentStep == Step.PICKUPLOCATION || mCurrentStep == Step.EDITPICKUP) {
            if (mPickupAddress == null && mPickupPlace != null) {
                validateLatLng = new POI.LatLng();
                validateLatLng.setLatitude(mPickupPlace.getLatLng().latitude);
                validateLatLng.setLongitude(mPickupPlace.getLatLng().longitude);
                prop = "departure";
            } else if (mPickupAddress != null) {
                validateLatLng = new POI.LatLng();
                validateLatLng.setLatitude(mPickupAddress.getLatitude());
                validateLatLng.setLongitude(mPickupAddress.getLongitude());
                prop = "departure";
            } else {
                validateLatLng = null;
                prop = null;
            }
        } else if (mCurrentStep == Step.DESTINATION || mCurrentStep == Step.EDITDESTINATION) {
            if (mDestinationAddress == null && mDestinationPlace != null) {
                validateLatLng = new POI.LatLng();
                validateLatLng.setLatitude(mDestinationPlace.getLatLng().latitude);
                validateLatLng.setLongitude(mDestinationPlace.getLatLng().longitude);
                prop = "destination";
            } else if (mDestinationAddress != null) {
                validateLatLng = new POI.LatLng();
                validateLatLng.setLatitude(mDestinationAddress.getLatitude());
                validateLatLng.setLongitude(mDestinationAddress.getLongitude());
                prop = "destination";
            } else {
                validateLatLng = null;
                prop = null;
            }
        } else {
            validateLatLng = null;
            prop = null;
        }
        if (validateLatLng != null && prop != null) {
            // The check is sent with the chosen coordinates and the "departure" or "destination"
            // property; the reply is handled below.
            Backend.getDefault().getOrderManager().getRideRepository().validateLocation(validateLatLng.getLatitude(), validateLatLng.getLongitude(), prop, new Adapter.JsonObjectCallback() {
                @Override
                public void onError(Throwable throwable) {
                    showError(throwable);
                }

                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        // A missing "allowed" key counts as not allowed. The warning value is used
                        // as a key for a localised message.
                        if (response.has("allowed") && response.getBoolean("allowed")) {
                            nextStep();
                        } else {
                            // The ASAP and prebook clicks each hide the other button before
                            // validating, so a rejected pickup shows both again.
                            if (mCurrentStep == Step.PICKUPLOCATION) {
                                mAsapButtonContainer.setVisibility(View.VISIBLE);
                                mPreBookContainer.setVisibility(View.VISIBLE);
                            }
                            showMessage(getString(response.getString("warning")));
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only printed. The step does not advance and no
                        // message is shown.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delivered on the main thread in posting order. The event carries either a raw geocoded
     * address, which is copied field by field into a new Address, or a ready Address model, which
     * is used as is. In both cases the search text shows the result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(OrderAddressEvent event) {
        if (event.mAddress != null) {
            // This blank Address is only used for the search text when the step is neither pickup
            // nor destination.
            Address address = new Address();
            if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                if (event.mAddress != null) {

                    mPickupAddress = new Address();
                    if (event.mAddress.getLocality() != null) {
                        mPickupAddress.setCity(event.mAddress.getLocality());
                    } else if (event.mAddress.getSubLocality() != null) {
                        mPickupAddress.setCity(event.mAddress.getSubLocality());
                    }
                    if (!Utils.isNull(event.mAddress.getThoroughfare())) {
                        mPickupAddress.setStreetName(event.mAddress.getThoroughfare());
                    }
                    if (!Utils.isNull(event.mAddress.getPostalCode())) {
                        mPickupAddress.setPostalCode(event.mAddress.getPostalCode());
                    }
                    if (!Utils.isNull(event.mAddress.getSubThoroughfare())) {
                        mPickupAddress.setHouseNumber(event.mAddress.getSubThoroughfare());
                    }
                    if (!Utils.isNull(event.mAddress.getCountryCode())) {
                        mPickupAddress.setCountryCode(event.mAddress.getCountryCode());
                    }
                    if (!Utils.isNull(event.mAddress.getLatitude())) {
                        mPickupAddress.setLatitude(event.mAddress.getLatitude());
                    }
                    if (!Utils.isNull(event.mAddress.getLongitude())) {
                        mPickupAddress.setLongitude(event.mAddress.getLongitude());
                    }
                    if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                        mPickupAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                    }
                    address = mPickupAddress;
                }
            } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {

                if (event.mAddress != null) {

                    mDestinationAddress = new Address();
                    if (event.mAddress.getLocality() != null) {
                        mDestinationAddress.setCity(event.mAddress.getLocality());
                    } else if (event.mAddress.getSubLocality() != null) {
                        mDestinationAddress.setCity(event.mAddress.getSubLocality());
                    }
                    if (!Utils.isNull(event.mAddress.getThoroughfare())) {
                        mDestinationAddress.setStreetName(event.mAddress.getThoroughfare());
                    }
                    if (!Utils.isNull(event.mAddress.getPostalCode())) {
                        mDestinationAddress.setPostalCode(event.mAddress.getPostalCode());
                    }
                    if (!Utils.isNull(event.mAddress.getSubThoroughfare())) {
                        mDestinationAddress.setHouseNumber(event.mAddress.getSubThoroughfare());
                    }
                    if (!Utils.isNull(event.mAddress.getCountryCode())) {
                        mDestinationAddress.setCountryCode(event.mAddress.getCountryCode());
                    }
                    if (!Utils.isNull(event.mAddress.getLatitude())) {
                        mDestinationAddress.setLatitude(event.mAddress.getLatitude());
                    }
                    if (!Utils.isNull(event.mAddress.getLongitude())) {
                        mDestinationAddress.setLongitude(event.mAddress.getLongitude());
                    }
                    if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                        mDestinationAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                    }
                    address = mDestinationAddress;
                }
            }


            // Shows the built address's line in the search bar. No camera move is posted for this
            // kind of address.
            mSearchText.setText(address.getAddressLine());
        } else if (event.mAddressModel != null) {


            // A model address is stored for the pickup or destination step in the same way, and
            // the camera moves to its coordinates.
            if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP))
                mPickupAddress = event.mAddressModel;
            else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                mDestinationAddress = event.mAddressModel;

            }
            EventBus.getDefault().post(new MapCameraEvent(new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude())));
            mSearchText.setText(event.mAddressModel.getAddressLine());
        }
    }

    /**
     * Lets other components ask for an ETA at a given coordinate. The UI only changes on the
     * pickup steps.
     */
    @Subscribe
    public void onEvent(EventGetEta eta) {
        getEta(new LatLng(eta.getLatitude(), eta.getLongitude()));
    }

    /**
     * Lets other components close the keyboard and clear search focus, which brings the filter
     * tabs back through the focus listener.
     */
    @Subscribe
    public void onEvent(SearchClearFocusEvent event) {
        mSearchText.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    /**
     * Stores the map centre. Only a filter adapter created after this point receives it.
     */
    @Subscribe
    public void onEvent(BoundsEvent event) {
        mLoc = event.center;
    }

    /**
     * Switches the shared empty view between a loader and the "empty list" text while filter
     * results load.
     */
    @Subscribe
    public void onEvent(EmptyViewEvent event) {
        if (event.isShowLoader()) {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.GONE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.GONE);
        }
    }
}
