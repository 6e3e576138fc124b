// Stand-in for the Google Maps SDK's marker options (obfuscated name model.g):
// a(LatLng) position, a(float, float) anchor, a(String) title, a(BitmapDescriptor) icon.
package com.google.android.gms.maps.model;

public final class g {

    private LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private String title;
    private BitmapDescriptor icon;

    public g() {
    }

    public g a(LatLng position) {
        this.position = position;
        return this;
    }

    public g a(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public g a(String title) {
        this.title = title;
        return this;
    }

    public g a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
