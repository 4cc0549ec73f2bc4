package com.peldafen.passenger.events;

import android.location.Address;

/**
 * An address for the current order step: from the geocoder, or a ready-made model.
 */
public class OrderAddressEvent {

    public final Address mAddress;
    public final com.peldafen.passenger.data.models.Address mAddressModel;

    public OrderAddressEvent(Address address) {
        mAddress = address;
        mAddressModel = null;
    }

    public OrderAddressEvent(com.peldafen.passenger.data.models.Address address) {
        mAddress = null;
        mAddressModel = address;
    }
}
