/*
 * Last setup step, shown on API 33 and above. It asks for notification permission, then opens Main
 * and sets app_setup_complete. The button either raises the prompt, whose answer arrives under
 * request code 91, or advances at once if the permission is already held. The result handler
 * advances whether the permission was granted or denied.
 */
package com.torlenex.usaspeedometer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import preference.AppPreferences;

public class NotificationSetupScreen extends androidx.appcompat.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_setup_screen);

		Button onButton = findViewById(R.id.button);
		onButton.setOnClickListener((view) -> onNotificationButtonClicked(view));
	}


	private void onNotificationButtonClicked(View view) {
		// Without the permission, the click only raises the prompt, and onRequestPermissionsResult
		// does the navigation.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) {
			requestNotificationPermission();
			return;
		}
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		// Mark app configuration as complete
		SharedPreferences preferences = AppPreferences.getPreferences(this);
		// commit writes synchronously, so the splash routing on the next launch sends the user
		// straight to Main.
		preferences.edit().putBoolean("app_setup_complete", true).commit();

		this.finish();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {

			// 91 is the request code passed in requestNotificationPermission.
			case 91:
				if (grantResults != null) {
					// Granting or denying does not change the path taken below.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					}
				}

				Intent intent = new Intent();

				// The target is named by a string, so this string has to match Main's fully
				// qualified class name.
				intent.setClassName(getApplicationContext(),
						"com.torlenex.usaspeedometer.Main");

				this.startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

				// Mark app configuration as complete
				SharedPreferences preferences = AppPreferences.getPreferences(this);
				preferences.edit().putBoolean("app_setup_complete", true).commit();

				this.finish();
		}
	}


	public void requestNotificationPermission() {
		final int requestCode = 91;

		String permission = Manifest.permission.POST_NOTIFICATIONS;
		ActivityCompat.requestPermissions(this,
				new String[]{permission}, requestCode);
	}

}
