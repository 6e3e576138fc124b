// Stand-in for the Google Maps SDK's SupportMapFragment: an AndroidX fragment that owns one map
// object (GoogleMap) and hands it to getMapAsync callbacks once its view exists. Instead of rendering a map,
// its view lists what the map was given: map type, camera, each line (point count) and each
// marker's title; tapping a marker's row opens its info window below the list.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's class also has static newInstance factories, one taking GoogleMapOptions; this stub
 * has only the no-argument constructor.
 */
public class SupportMapFragment extends Fragment {

    private static final String[] MAP_TYPE_NAMES = {"none", "normal", "satellite", "terrain", "hybrid"};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this::showMap);
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private LinearLayout contents;
    private FrameLayout infoWindowHolder;

    public SupportMapFragment() {
    }

    /** Hands the map to the callback on the main thread once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync must be called on the main thread");
        }
        waitingCallbacks.add(callback);
        if (getView() != null) {
            handOverMap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        contents = new LinearLayout(context);
        contents.setOrientation(LinearLayout.VERTICAL);
        root.addView(contents);
        infoWindowHolder = new FrameLayout(context);
        root.addView(infoWindowHolder);
        showMap();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handOverMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contents = null;
        infoWindowHolder = null;
    }

    private void handOverMap() {
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(waitingCallbacks);
        waitingCallbacks.clear();
        for (final OnMapReadyCallback callback : callbacks) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        callback.onMapReady(map);
                    }
                }
            });
        }
    }

    /** Rewrites the list of what the map holds. */
    private void showMap() {
        if (contents == null) {
            return;
        }
        Context context = contents.getContext();
        contents.removeAllViews();

        int type = map.getMapType();
        String typeName = type >= 0 && type < MAP_TYPE_NAMES.length ? MAP_TYPE_NAMES[type] : "unknown";
        addRow(context, "Map type: " + type + " (" + typeName + ")");
        LatLng target = map.getCameraTarget();
        addRow(context, String.format(Locale.US, "Camera: %.6f, %.6f zoom %.1f",
                target.latitude, target.longitude, map.getCameraZoom()));
        addRow(context, "Zoom controls: " + (map.getUiSettings().isZoomControlsEnabled() ? "on" : "off"));

        int number = 1;
        for (PolylineOptions line : map.getLines()) {
            addRow(context, String.format(Locale.US, "Line %d: %d points, colour #%08X, width %.1f",
                    number++, line.getPoints().size(), line.getColor(), line.getWidth()));
        }
        for (final Marker marker : map.getMarkers()) {
            TextView row = addRow(context, "Marker: " + marker.getTitle());
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWindow(marker);
                }
            });
        }
    }

    private TextView addRow(Context context, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        contents.addView(row);
        return row;
    }

    private void showInfoWindow(Marker marker) {
        if (infoWindowHolder == null) {
            return;
        }
        infoWindowHolder.removeAllViews();
        View window = map.infoWindowFor(marker, infoWindowHolder.getContext());
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        infoWindowHolder.addView(window);
    }
}
