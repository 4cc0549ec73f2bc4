/*
 * A model of a vehicle kind with its amount, seat count, fixed-amount flag, icon, tag and
 * availability. It is Parcelable so it can travel in a Bundle or Intent. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order: id, amount, max people, the
 * flag as an int, then icon, tag and availability. Changing one without the other shifts every
 * later read.
 */
package com.peldafen.passenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.strongloop.android.loopback.Model;

/**
 * A kind of vehicle offered for a ride: its price (in cents), seats, icon, tag and availability.
 */
public class VehicleType extends Model implements Parcelable {

    private long amount;
    private int maxPeople;
    private boolean fixedAmount;
    private String icon, tag, availability;

    public VehicleType() {
    }

    protected VehicleType(Parcel in) {
        // Always read back as a String, because writeToParcel writes String.valueOf of the id; a
        // numeric id 7 returns as "7".
        setId(in.readString());
        amount = in.readLong();
        maxPeople = in.readInt();
        // 1 means true; any other value reads as false.
        fixedAmount = in.readInt() == 1;
        icon = in.readString();
        tag = in.readString();
        availability = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR field; Android finds it by name to rebuild
     * instances.
     */
    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null id is written as a null string, so readString in the constructor gives null back.
        dest.writeString(getId() == null ? null : String.valueOf(getId()));
        dest.writeLong(amount);
        dest.writeInt(maxPeople);
        dest.writeInt(fixedAmount ? 1 : 0);
        dest.writeString(icon);
        dest.writeString(tag);
        dest.writeString(availability);
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public int getMaxPeople() {
        return maxPeople;
    }

    public void setMaxPeople(int maxPeople) {
        this.maxPeople = maxPeople;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }
}
