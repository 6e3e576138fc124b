/*
 * Starts the application. After the base application initializes, Mobile Ads is configured and
 * started, but only when no purchase flag is stored and the terms were already accepted; before
 * acceptance, TOSAgreement starts ads instead. It then runs the services initializer and ignores
 * any exception it throws. Last, it sets the http.agent system property, which java.net HTTP
 * connections use as their default User-Agent.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import application.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import preference.AppPreferences;

public class DSSpeedometerCustom extends BaseApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The purchase flag lives in its own "purchase_pref" file, which PurchaseApp writes once a
        // purchase is found; a missing key reads as false.
        SharedPreferences purchasePrefs = this.getSharedPreferences("purchase_pref",
                Context.MODE_PRIVATE);
        boolean appIsPurchased = purchasePrefs.getBoolean("appIsPurchased", false);

        if (!appIsPurchased) {
            SharedPreferences preferences = AppPreferences.getPreferences(getApplicationContext());
            if (preferences.getBoolean("tos_accepted", false)) {
                // Only initialize ads after consent has been given and when purchase wasn't made
                RequestConfiguration.Builder configBuilder = new RequestConfiguration.Builder();

                List<String> kwList = new ArrayList<>();
                kwList.add("DFA2C8D21138BE1F73CFC42EA75DDEC1");
                kwList.add("FF93803647274AF8F983E9640B4AF9F0");
                kwList.add("9DA97922E10F5A60115849BC58C373FC");
                kwList.add("BCAC185E656170B94D0F50937318DB73");

                // These IDs are registered as test devices in a global request configuration,
                // which is set before MobileAds.initialize runs.
                configBuilder.setTestDeviceIds(kwList);
                MobileAds.setRequestConfiguration(configBuilder.build());

                MobileAds.initialize(this, new OnInitializationCompleteListener() {

                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }

                });
            }
        }

        try {
            startup.ServicesInitializer.initialize(this);
        } catch (Exception e) {}

        // Add custom user-agent for http requests
        System.setProperty("http.agent", "com.torlenex.usaspeedometer");
    }
}
