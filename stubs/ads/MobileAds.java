// Stand-in for the Mobile Ads SDK's MobileAds: keeps the request configuration and completes
// initialisation at once, telling the listener on the main thread. No ads are loaded, no network.
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import initialization.InitializationStatus;
import initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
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
