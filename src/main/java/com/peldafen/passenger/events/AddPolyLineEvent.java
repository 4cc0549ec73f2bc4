package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * The lines of a route between the pickup and the destination.
 */
public class AddPolyLineEvent {

    public final List<PolylineOptions> mLineList;

    public AddPolyLineEvent(List<PolylineOptions> lineList) {
        mLineList = lineList;
    }
}
