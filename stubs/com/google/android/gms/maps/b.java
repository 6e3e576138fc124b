// Stand-in for the Google Maps SDK's camera update factory (obfuscated name maps.b):
// a(LatLng) moves the camera to a point, a(float) sets the zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b {

    private b() {
    }

    public static CameraUpdate a(LatLng target) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        return new CameraUpdate(target, null);
    }

    public static CameraUpdate a(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
