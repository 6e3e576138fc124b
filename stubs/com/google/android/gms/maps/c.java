// Stand-in for the Google Maps SDK's map object (obfuscated name maps.c, handed over by
// SupportMapFragment): it keeps the map type, camera, lines, markers and info-window adapter
// it is given, and SupportMapFragment's view shows them. No map is rendered.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c {

    /** Stand-in for the map's info-window adapter (obfuscated name c.b). */
    public interface b {

        View a(com.google.android.gms.maps.model.f marker);

        View b(com.google.android.gms.maps.model.f marker);
    }

    private final Runnable onChange;
    private final UiSettings uiSettings;
    private final List<com.google.android.gms.maps.model.k> lines = new ArrayList<>();
    private final List<com.google.android.gms.maps.model.f> markers = new ArrayList<>();
    private int mapType = 1;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private b infoWindowAdapter;

    c(Runnable onChange) {
        this.onChange = onChange;
        this.uiSettings = new UiSettings(onChange);
    }

    /** Sets the map type: 0 none, 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public void a(int type) {
        mapType = type;
        onChange.run();
    }

    public UiSettings c() {
        return uiSettings;
    }

    public void a(com.google.android.gms.maps.model.k line) {
        lines.add(line);
        onChange.run();
    }

    public com.google.android.gms.maps.model.f a(com.google.android.gms.maps.model.g options) {
        com.google.android.gms.maps.model.f marker = new com.google.android.gms.maps.model.f(options);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public void a(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
        onChange.run();
    }

    public void a(b adapter) {
        infoWindowAdapter = adapter;
    }

    int getMapType() {
        return mapType;
    }

    LatLng getCameraTarget() {
        return cameraTarget;
    }

    float getCameraZoom() {
        return cameraZoom;
    }

    List<com.google.android.gms.maps.model.k> getLines() {
        return Collections.unmodifiableList(lines);
    }

    List<com.google.android.gms.maps.model.f> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The view an info window for the marker shows: the adapter's a(marker), else its b(marker),
     * else the marker's title.
     */
    View infoWindowFor(com.google.android.gms.maps.model.f marker, Context context) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.a(marker);
            if (view == null) {
                view = infoWindowAdapter.b(marker);
            }
        }
        if (view == null) {
            TextView title = new TextView(context);
            title.setText(marker.a());
            view = title;
        }
        return view;
    }
}
