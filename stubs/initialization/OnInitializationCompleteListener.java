// Stand-in for the Mobile Ads SDK's initialization listener: told when MobileAds.initialize is done.
package initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
