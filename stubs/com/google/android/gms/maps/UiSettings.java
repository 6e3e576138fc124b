// Stand-in for the Google Maps SDK's UI settings (returned by GoogleMap.getUiSettings()):
// setZoomControlsEnabled turns the map's zoom controls on or off; SupportMapFragment shows it.
package com.google.android.gms.maps;

public final class UiSettings {

    private final Runnable onChange;
    private boolean zoomControlsEnabled;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        onChange.run();
    }

    boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
