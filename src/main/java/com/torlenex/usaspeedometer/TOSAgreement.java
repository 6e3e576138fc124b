/*
 * Terms screen with two buttons: one opens TermsOfService, the other records acceptance and moves
 * on. On acceptance it stores tos_accepted and, unless the app is marked purchased, starts Mobile
 * Ads with the same test-device setup as the application class. It then opens LocationSetupScreen
 * or Main depending on app_setup_complete. The application class starts ads only when tos_accepted
 * was already set, so on first acceptance ads are started here.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

import preference.AppPreferences;

public class TOSAgreement extends androidx.appcompat.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tosagreement);

		Button viewTermsButton = findViewById(R.id.button_1);
		viewTermsButton.setOnClickListener((view) -> onViewTermsClicked(view));

		Button acceptButton = findViewById(R.id.button_2);
		acceptButton.setOnClickListener((view) -> onAcceptClicked(view));
	}


	private void onViewTermsClicked(View view) {
		Intent intent = new Intent(this, TermsOfService.class);
		// The terms screen opens on top of this one without finishing it, so going back from it
		// returns here.
		startActivity(intent);
	}


	private void onAcceptClicked(View view) {
		// Record that the terms were accepted.
		SharedPreferences preferences = AppPreferences.getPreferences(getApplicationContext());
		// commit writes synchronously, so the flag is on disk before the splash routing and the
		// application class read it on the next launch.
		preferences.edit().putBoolean("tos_accepted", true).commit();

		Intent intent;
		// Skip initializing for ads if app was purchased
        SharedPreferences purchasePrefs = this.getSharedPreferences("purchase_pref",
                Context.MODE_PRIVATE);
        boolean appIsPurchased = purchasePrefs.getBoolean("appIsPurchased", false);

        if (!appIsPurchased) {
            //Only initialize ads after consent has been given
            RequestConfiguration.Builder configBuilder = new RequestConfiguration.Builder();

            List<String> kwList = new ArrayList<>();
            kwList.add("DFA2C8D21138BE1F73CFC42EA75DDEC1");
            kwList.add("FF93803647274AF8F983E9640B4AF9F0");
            kwList.add("9DA97922E10F5A60115849BC58C373FC");
            kwList.add("BCAC185E656170B94D0F50937318DB73");

            configBuilder.setTestDeviceIds(kwList);
            // The configuration is set globally before MobileAds.initialize, matching the setup in
            // the application class.
            MobileAds.setRequestConfiguration(configBuilder.build());

            MobileAds.initialize(this, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }

            });
        }

		// Skip to the next screen depending on whether app configuration
		// steps have been completed.
        boolean app_setup_complete = preferences.getBoolean("app_setup_complete", false);
        // A missing flag counts as incomplete, so a first-time user goes through the location
        // setup step.
        if (!app_setup_complete) {
        	intent = new Intent(this, LocationSetupScreen.class);
        } else {
        	intent = new Intent(this, Main.class);
        }

		startActivity(intent);
		// Called after startActivity so the slide animation applies to this switch of screens.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}
}
