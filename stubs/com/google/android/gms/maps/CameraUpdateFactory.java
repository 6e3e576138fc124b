// Stand-in for the Google Maps SDK's camera update factory: newLatLng moves the camera to a
// point, zoomTo sets the zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        return new CameraUpdate(target, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
