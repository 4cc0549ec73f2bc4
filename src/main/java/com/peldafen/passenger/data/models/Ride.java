package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.OrderManager;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.ListCallback;

/**
 * A ride of an order: where from, where to and when, now (on demand) or booked for later.
 */
public class Ride extends Model {

    private Address departure, destination;
    private String requestedDate, orderId;
    private boolean onDemand = true;

    @Override
    public String getId() {
        return super.getId() == null ? null : String.valueOf(super.getId());
    }

    /** The vehicle types that can drive this ride, with their price and availability. */
    public void getVehicleTypes(ListCallback<VehicleType> callback) {
        ((OrderManager.RideRepository) getRepository()).getVehicleTypes(getId(), callback);
    }

    public Address getDeparture() {
        return departure;
    }

    public void setDeparture(Address departure) {
        this.departure = departure;
    }

    public Address getDestination() {
        return destination;
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    public String getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public boolean getOnDemand() {
        return onDemand;
    }

    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
