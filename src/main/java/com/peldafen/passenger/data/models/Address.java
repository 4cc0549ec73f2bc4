/*
 * A model of an address: coordinates, street parts, an alias and place codes, with getters and
 * setters; latitude and longitude also take text. getAddressLine builds the one line shown for it.
 * It uses the alias when that passes Utils.isNull, and otherwise joins street with house number
 * and postal code with city, putting a comma only when both halves have text.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.Utils;
import com.strongloop.android.loopback.Model;

/**
 * An address of a ride, a POI or the recent list.
 */
public class Address extends Model {

    /**
     * Boxed, so an unknown coordinate stays null instead of reading as 0.
     */
    private Double latitude, longitude;
    private String streetName, houseNumber, postalCode, city, countryCode;
    private String internationalAlias, poiCode, placeId;

    public Address() {
    }

    /** A place found by Google: its coordinates, its id and its formatted address. */
    public Address(Double latitude, Double longitude, String placeId, String alias) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeId = placeId;
        // Stored as the alias, so getAddressLine shows this formatted text ahead of any street
        // fields.
        internationalAlias = alias;
    }

    /** The alias, else street, house number, postal code and city. */
    public String getAddressLine() {
        if (!Utils.isNull(internationalAlias)) {
            return internationalAlias;
        }
        // Null parts become "" and trim drops the leftover space, so streetName "Dam" with no
        // house number gives "Dam".
        String street = ((streetName == null ? "" : streetName) + " " + (houseNumber == null ? "" : houseNumber)).trim();
        String place = ((postalCode == null ? "" : postalCode) + " " + (city == null ? "" : city)).trim();
        // "Dam 1" and "1012 Amsterdam" give "Dam 1, 1012 Amsterdam"; with only city "Utrecht" the
        // result is "Utrecht"; with every part null it is "".
        return street.isEmpty() || place.isEmpty() ? street + place : street + ", " + place;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLatitude(String latitude) {
        // Null stays null; text that is not a number, such as "abc", throws NumberFormatException.
        this.latitude = latitude == null ? null : Double.valueOf(latitude);
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLongitude(String longitude) {
        // Same parsing as for latitude: null stays null and non-numeric text throws.
        this.longitude = longitude == null ? null : Double.valueOf(longitude);
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getInternationalAlias() {
        return internationalAlias;
    }

    public void setInternationalAlias(String internationalAlias) {
        this.internationalAlias = internationalAlias;
    }

    public String getPoiCode() {
        return poiCode;
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }
}
