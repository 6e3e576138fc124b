// Stand-in for the Google Maps SDK's map-ready callback: onMapReady receives the map once
// SupportMapFragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
