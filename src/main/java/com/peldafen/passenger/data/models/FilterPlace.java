/*
 * Holds a place's id, name, types and address, all set once in the constructor and only read after
 * that.
 */
package com.peldafen.passenger.data.models;

import java.util.List;

/**
 * A place that Google found near the device, for the nearby filter.
 */
public class FilterPlace {

    private final String placeId, name, address;
    private final List<String> types;

    public FilterPlace(String placeId, String name, List<String> types, String address) {
        this.placeId = placeId;
        this.name = name;
        // The list is kept as given, so later changes to it by the caller show through getTypes.
        this.types = types;
        this.address = address;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }

    public String getAddress() {
        return address;
    }
}
