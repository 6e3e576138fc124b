// Stand-in for the Google Maps SDK's marker (obfuscated name model.f): a marker placed on the map
// from marker options; a() is its title.
package com.google.android.gms.maps.model;

public final class f {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    public f(g options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public String a() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
