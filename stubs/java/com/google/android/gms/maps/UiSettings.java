// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
// The stand-in draws no map controls, so these settings have nothing to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
