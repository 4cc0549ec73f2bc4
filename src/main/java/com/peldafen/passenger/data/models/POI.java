/*
 * A model of a point of interest with a code, a name, a position and an Address, with getters and
 * setters. Its nested LatLng is the plain latitude and longitude pair the backend sends, kept
 * apart from Google's class. Driver.Vehicle stores its position in this nested type too.
 */
package com.peldafen.passenger.data.models;

import com.strongloop.android.loopback.Model;

/**
 * A point of interest of the company: a code, a name, its position and its address.
 */
public class POI extends Model {

    private String code, name;
    /**
     * This is the nested POI.LatLng, not the Google Maps type.
     */
    private LatLng gps;
    private Address address;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LatLng getGps() {
        return gps;
    }

    public void setGps(LatLng gps) {
        this.gps = gps;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /** A position as the backend sends it. */
    public static class LatLng {

        /**
         * Primitives, so a missing coordinate reads as 0, not null.
         */
        private double latitude, longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
