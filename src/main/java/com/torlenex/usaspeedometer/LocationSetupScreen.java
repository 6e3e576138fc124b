/*
 * Setup step that asks for fine location permission and then moves on. On API 33 and above it
 * opens NotificationSetupScreen; below that it opens Main and sets app_setup_complete. The button
 * either raises the permission prompt, whose answer arrives in onRequestPermissionsResult under
 * request code 90, or advances at once if the permission is already held. The result handler
 * advances whether or not the permission was granted. On a grant it first tries to refresh GPS
 * aiding data, unless Main.isServiceRunning reports SpeedometerService as running.
 */
package com.torlenex.usaspeedometer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import preference.AppPreferences;

public class LocationSetupScreen extends androidx.appcompat.app.AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_setup_screen);

		Button onButton = findViewById(R.id.button);
		onButton.setOnClickListener((view) -> onLocationButtonClicked(view));
    }


	private void onLocationButtonClicked(View view) {
		Intent intent;

		// Without the permission, the click only raises the system prompt; advancing is left to
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission();
			return;
		}

		// On API 33 and above the setup flag is not set here, because the notification step still
		// follows and sets it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			intent = new Intent(this, NotificationSetupScreen.class);
		} else {
			intent = new Intent(this, Main.class);

			// Mark app configuration as complete
			SharedPreferences preferences = AppPreferences.getPreferences(this);
			// commit writes the flag to disk synchronously, so the splash routing on a later
			// launch sees setup as complete.
			preferences.edit().putBoolean("app_setup_complete", true).commit();
		}
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		finish();
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {

			// 90 is the request code passed in requestLocationPermission.
			case 90:
				if (grantResults != null) {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// A failed aiding refresh has its exception swallowed so that navigation
						// below still happens.
						if (!Main.isServiceRunning(SpeedometerService.class, this)) {
							try {
								enableGpsAiding();
							} catch (Exception e) {}
						}
					}
				}

				// This navigation runs even when the permission was denied or the result array is
				// empty, so the user always leaves this screen.
				Intent intent = new Intent();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
					// The target is named by a string, so this string has to match the activity's
					// fully qualified class name.
					intent.setClassName(getApplicationContext(),
							"com.torlenex.usaspeedometer.NotificationSetupScreen");
				} else {
					intent.setClassName(getApplicationContext(),
							"com.torlenex.usaspeedometer.Main");

					// Mark app configuration as complete
					SharedPreferences preferences = AppPreferences.getPreferences(this);
					preferences.edit().putBoolean("app_setup_complete", true).commit();
				}

				this.startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				this.finish();
		}
	}	


	public void requestLocationPermission() {
		final int requestCode = 90;

		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		ActivityCompat.requestPermissions(this,
				new String[]{permission}, requestCode);
	}



	/**
	 * Clears stale GPS aiding data and requests fresh XTRA and time injections,
	 * but only while a network connection is available.
	 */
	public void enableGpsAiding() {
		// Without a network the injections below could not download data, so nothing is sent, not
		// even the delete.
		if (!isNetworkConnected()) {
			return;
		}

		LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		// Start aGPS by first clearing stale extras
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

		Bundle extras = new Bundle();
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", extras);
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", extras);
	}

	public boolean isNetworkConnected(){
		ConnectivityManager connManager =
				(ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// disconnected here.
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		if ((networkInfo != null) && (networkInfo.isConnected()))
				return true;

		return false;
	}
}
