package com.peldafen.passenger.events;

/**
 * Switches the empty view of the filter list between its loader and its text.
 */
public class EmptyViewEvent {

    private final boolean mShowLoader;

    public EmptyViewEvent(boolean showLoader) {
        mShowLoader = showLoader;
    }

    public boolean isShowLoader() {
        return mShowLoader;
    }
}
