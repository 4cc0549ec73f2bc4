// Stand-in for Google Play services maps (not served here; the real client needs the Play services app).
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
