// Stand-in for the Mobile Ads SDK's MobileAds: keeps the request configuration and completes
// initialisation at once, telling the listener on the main thread. No ads are loaded, no network.
// getInitializationStatus is null until initialize is called, as in the SDK; a test puts it back
// to null with the static reset.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private static InitializationStatus initializationStatus;

    private MobileAds() {
    }

    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    /** For tests: back to not initialised, with the default request configuration. */
    public static void reset() {
        initializationStatus = null;
        requestConfiguration = new RequestConfiguration.Builder().build();
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        final InitializationStatus status = new InitializationStatus();
        initializationStatus = status;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(status);
            }
        });
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration");
        }
        requestConfiguration = configuration;
    }
}
