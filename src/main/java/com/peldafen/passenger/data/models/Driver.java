/*
 * A model of a driver with the id and data of his active vehicle. The nested Vehicle keeps its
 * position in the backend's POI.LatLng shape and gives it out as a Google Maps LatLng, along with
 * a bearing.
 */
package com.peldafen.passenger.data.models;

import com.google.android.gms.maps.model.LatLng;
import com.strongloop.android.loopback.Model;

/**
 * A driver on duty and the vehicle he drives.
 */
public class Driver extends Model {

    private String activeVehicleId;
    private Vehicle activeVehicle;

    public String getActiveVehicleId() {
        return activeVehicleId;
    }

    public void setActiveVehicleId(String activeVehicleId) {
        this.activeVehicleId = activeVehicleId;
    }

    public Vehicle getActiveVehicle() {
        return activeVehicle;
    }

    public void setActiveVehicle(Vehicle activeVehicle) {
        this.activeVehicle = activeVehicle;
    }

    public static class Vehicle {

        private String id;
        private POI.LatLng gps;
        /**
         * A primitive, so it reads 0 when the answer has none.
         */
        private double bearing;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public LatLng getGps() {
            // A new Google LatLng each call, null when there is no position; the Google class
            // clamps latitude to -90..90 and wraps longitude, so out-of-range values come back
            // changed.
            return gps == null ? null : new LatLng(gps.getLatitude(), gps.getLongitude());
        }

        public void setGps(POI.LatLng gps) {
            this.gps = gps;
        }

        public double getBearing() {
            return bearing;
        }

        public void setBearing(double bearing) {
            this.bearing = bearing;
        }
    }
}
