// Stand-in for the Google Maps SDK's camera update (made by CameraUpdateFactory): a move of the camera to a
// target, or to a zoom level, which the map applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
