// Stand-in for the Google Maps SDK's polyline options: colour, width and points; the map draws
// what it keeps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's add, geodesic, pattern and zIndex options are absent; only colour, width and addAll
 * exist here.
 */
public final class PolylineOptions {

    private int color = 0xff000000;
    private float width = 10f;
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions() {
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }
}
