// Stand-in for the Google Maps SDK's map-ready callback (obfuscated name maps.f):
// a(c) receives the map once SupportMapFragment has it ready.
package com.google.android.gms.maps;

public interface f {

    void a(c map);
}
