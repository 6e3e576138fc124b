// Stand-in for the Google Maps SDK's map object (GoogleMap, handed over by SupportMapFragment): it keeps the map type, camera, lines, markers and info-window adapter
// it is given, and SupportMapFragment's view shows them. No map is rendered.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    /** Stand-in for the map's info-window adapter: the whole window, else the contents. */
    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Runnable onChange;
    private final UiSettings uiSettings;
    private final List<PolylineOptions> lines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = 1;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
        this.uiSettings = new UiSettings(onChange);
    }

    /** Sets the map type: 0 none, 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public void setMapType(int type) {
        mapType = type;
        onChange.run();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addPolyline(PolylineOptions line) {
        lines.add(line);
        onChange.run();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        onChange.run();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
        onChange.run();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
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

    List<PolylineOptions> getLines() {
        return Collections.unmodifiableList(lines);
    }

    List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The view an info window for the marker shows: the adapter's getInfoWindow(marker), else its
     * getInfoContents(marker), else the marker's title.
     */
    View infoWindowFor(Marker marker, Context context) {
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            TextView title = new TextView(context);
            title.setText(marker.getTitle());
            view = title;
        }
        return view;
    }
}
