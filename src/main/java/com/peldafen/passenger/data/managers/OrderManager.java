/*
 * Holds three repositories bound to one adapter: rides, addresses and orders. It also holds the
 * current order and current ride that callers share. The Order object is made once, empty, and
 * only its id changes afterwards: newRide saves a fresh ride on the backend, then makes it current
 * and copies the ride's order id onto it. setCurrentRideId swaps in a ride that carries only an id
 * and leaves the order's id unchanged. RideRepository keeps a VehicleType repository under the
 * same "rides" name, so a ride's vehicle types are read from a path under that ride.
 */
package com.peldafen.passenger.data.managers;

import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.adapters.Adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The current order and its ride.
 */
public class OrderManager {

    private final RideRepository mRideRepository = new RideRepository();
    private final ModelRepository<Address> mAddressRepository = new ModelRepository<>("addresses", Address.class);
    private final ModelRepository<Order> mOrderRepository = new ModelRepository<>("orders", Order.class);
    /**
     * Final and never replaced, so everyone holding it from getCurrentOrder sees the id that
     * newRide sets.
     */
    private final Order mCurrentOrder;
    private Ride mCurrentRide;

    OrderManager(Adapter adapter) {
        mRideRepository.setAdapter(adapter);
        mAddressRepository.setAdapter(adapter);
        mOrderRepository.setAdapter(adapter);
        // Starts with no id; it has one only after a newRide save succeeds.
        mCurrentOrder = mOrderRepository.createObject(new HashMap<>());
    }

    /**
     * Answers the current ride, or with forceNew or without one, creates a ride and its order on
     * the backend and makes them current.
     */
    public void newRide(final ObjectCallback<Ride> callback, boolean forceNew) {
        if (!forceNew && mCurrentRide != null) {
            final Ride ride = mCurrentRide;
            // Posted rather than called directly, so in this branch the callback never runs inside
            // newRide itself.
            BackgroundExecutor.executeOnMainThread(() -> callback.onSuccess(ride));
            return;
        }
        // Nothing becomes current until the save succeeds, so a failed save keeps the previous
        // ride and order id.
        final Ride ride = mRideRepository.createObject(new HashMap<>());
        ride.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                // State is set before the callback, so the callback already sees this ride as
                // current.
                mCurrentRide = ride;
                mCurrentOrder.setId(ride.getOrderId());
                callback.onSuccess(ride);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /** Makes the ride with this id the current one. */
    public void setCurrentRideId(String id) {
        // The same id keeps the existing object and its fields; for example, current "12" and id
        // "12" change nothing. Any other id, such as "13", or no current ride, gives a ride
        // holding only that id. A null id throws here when a ride is current.
        if (mCurrentRide == null || !id.equals(mCurrentRide.getId())) {
            mCurrentRide = mRideRepository.createObject(Collections.singletonMap("id", id));
        }
    }

    public Order getCurrentOrder() {
        return mCurrentOrder;
    }

    public RideRepository getRideRepository() {
        return mRideRepository;
    }

    public ModelRepository<Address> getAddressRepository() {
        return mAddressRepository;
    }

    public static class RideRepository extends ModelRepository<Ride> {

        /**
         * It shares the "rides" name with this repository, so vehicle types are fetched per ride
         * rather than from a model name of their own.
         */
        private final ModelRepository<VehicleType> mVehicleTypes = new ModelRepository<>("rides", VehicleType.class);

        public RideRepository() {
            super("rides", Ride.class);
        }

        @Override
        public void setAdapter(Adapter adapter) {
            // Also binding the inner repository keeps both on one adapter; without this,
            // mVehicleTypes would have none.
            super.setAdapter(adapter);
            mVehicleTypes.setAdapter(adapter);
        }

        /** Whether the backend allows the point as the ride's prop (departure or destination). */
        public void validateLocation(double latitude, double longitude, String prop, Adapter.JsonObjectCallback callback) {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("lat", latitude);
            parameters.put("lng", longitude);
            parameters.put("prop", prop);
            // The raw JSON answer goes to the caller; no model is built from it.
            invoke("GET", "/validateLocation", parameters, callback);
        }

        public void getVehicleTypes(String rideId, ListCallback<VehicleType> callback) {
            // Ride "42" gives the path "/42/vehicleTypes"; a null id gives "/null/vehicleTypes".
            mVehicleTypes.findAll("/" + rideId + "/vehicleTypes", null, callback);
        }
    }
}
