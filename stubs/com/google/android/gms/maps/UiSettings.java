// Stand-in for the Google Maps SDK's UI settings (returned by c.c()): a(boolean) turns the map's
// on-screen controls on or off; the setting is kept and shown by SupportMapFragment.
package com.google.android.gms.maps;

public final class UiSettings {

    private final Runnable onChange;
    private boolean controlsEnabled;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void a(boolean enabled) {
        controlsEnabled = enabled;
        onChange.run();
    }

    boolean isControlsEnabled() {
        return controlsEnabled;
    }
}
