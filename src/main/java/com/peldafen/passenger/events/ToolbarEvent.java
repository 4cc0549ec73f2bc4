package com.peldafen.passenger.events;

import com.peldafen.passenger.data.ToolbarMode;

/**
 * For the activity's toolbar: a logo and mode, or whether it shows.
 */
public class ToolbarEvent {

    public final int mLogo;
    public final ToolbarMode mMode;
    public final boolean mShow;

    public ToolbarEvent(int logo, ToolbarMode mode) {
        mLogo = logo;
        mMode = mode;
        mShow = true;
    }

    public ToolbarEvent(boolean show) {
        mLogo = 0;
        mMode = null;
        mShow = show;
    }
}
