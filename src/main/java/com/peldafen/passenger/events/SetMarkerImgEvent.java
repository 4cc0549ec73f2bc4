package com.peldafen.passenger.events;

/**
 * Gives the centre pin another image, or hides or shows it.
 */
public class SetMarkerImgEvent {

    public final Integer resId;
    public final boolean hideMarker;

    public SetMarkerImgEvent(int resId) {
        this.resId = resId;
        hideMarker = false;
    }

    public SetMarkerImgEvent(boolean hideMarker) {
        resId = null;
        this.hideMarker = hideMarker;
    }
}
