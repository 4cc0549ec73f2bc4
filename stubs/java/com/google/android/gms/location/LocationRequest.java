// Stand-in for Google Play services location (not served here; the real client needs the Play services app).
// Fixes come as often as Android's location providers give them.
package com.google.android.gms.location;

public class LocationRequest {
}
