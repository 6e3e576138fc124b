// Stand-in for the Mobile Ads SDK's initialization status: handed to the listener once
// MobileAds.initialize has completed. No ad networks exist here, so it carries nothing more.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {

    public InitializationStatus() {
    }
}
