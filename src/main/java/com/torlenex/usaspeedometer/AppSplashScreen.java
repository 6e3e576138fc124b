/*
 * Sends the user at launch to the next screen based on two stored flags. If the terms are not
 * accepted it opens TOSAgreement, if they are accepted but setup is incomplete it opens
 * LocationSetupScreen, and if both are set it opens Main. On API 21 and above this choice is made
 * at once in onCreate, after the library splash screen is installed. Below API 21, onCreate only
 * sizes and fills a custom splash layout, and onResume posts a DelayedStartTask that makes the
 * same choice 1300 ms later. The handler and delayedStart fields link onResume, onKeyDown and the
 * task, so Back can cancel a pending start.
 */
package com.torlenex.usaspeedometer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import preference.AppPreferences;
import androidx.core.splashscreen.SplashScreen;

public class AppSplashScreen extends androidx.appcompat.app.AppCompatActivity {

	@TargetApi(21)
	private Handler handler = new Handler();
	@TargetApi(21)
	public int screenHeight;
	@TargetApi(21)
	private Runnable delayedStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

			// Install Splash Screen
			SplashScreen.installSplashScreen(this);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_splash_screen);
			
			// Determine action based on
			// if TOS is accepted AND if app is configured.
			SharedPreferences preferences = AppPreferences.getPreferences(getApplicationContext());
			// A missing key reads as false, so a fresh install always lands on the terms screen
			// first.
			boolean is_tos_accepted = preferences.getBoolean("tos_accepted", false);

			Intent startIntent = null;
			if (is_tos_accepted) {
				boolean app_setup_complete = preferences.getBoolean("app_setup_complete", false);
				if (app_setup_complete) {
					startIntent = new Intent(this, Main.class);
				} else {
					startIntent = new Intent(this, LocationSetupScreen.class);
				}
			} else {
				startIntent = new Intent(this, TOSAgreement.class);
			}

			this.startActivity(startIntent);
			// Finishing right after starting the target keeps this screen off the back stack, so
			// Back from the next screen does not return here.
			finish();

		} else {
			// Below API level 21 use the dedicated layout for the splash screen.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.onCreate(savedInstanceState);

			setContentView(R.layout.splash);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
			ImageView logoImage = (ImageView) this.findViewById(R.id.logo);
			ViewGroup.LayoutParams logoSize = logoImage.getLayoutParams();
			// The logo becomes a square whose side is 36% of the screen height. For example, a
			// 1280 px tall display gives 1280 × 0.36 = 460.8, which the int cast truncates to 460
			// px.
			logoSize.height = logoSize.width = (int) (screenHeight * .36);

			PackageManager manager = this.getPackageManager();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(
						"com.torlenex.usaspeedometer", 0);

				String version = info.versionName;

				TextView versionText = (TextView) this.findViewById(R.id.version);
				// This text is set only when the package lookup succeeds; if any exception is
				// thrown, the version view keeps its layout content.
				versionText.setText("Version " + version);

			} catch (Exception e) {

			}
		}
	}

	@Override
	public boolean onKeyDown(int code, android.view.KeyEvent event) {
		// Back is intercepted only below API 21, the only path where a delayed routing task can be
		// pending.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (code == KeyEvent.KEYCODE_BACK) {
				// Removing the pending task before finishing stops it from opening another screen
				// after the user has backed out.
				handler.removeCallbacks(delayedStart);
				this.finish();
				return true;
			}
		}
		return super.onKeyDown(code, event);
	}

	@Override	
	public void onResume() {
		super.onResume();
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Start Main class after some time delay if below SDK 21; a task from an earlier
			// resume is dropped first.
			handler.removeCallbacks(delayedStart);
			delayedStart = new DelayedStartTask(this);
			// The routing runs 1300 ms after each resume unless a Back press or a later resume
			// removes it first.
			handler.postDelayed(delayedStart, 1300);
			
			ViewGroup extrasHolder = (ViewGroup) findViewById(R.id.extras_holder);
			// The extras holder and top divider are hidden and made non-clickable on every pre-21
			// resume, so they neither show nor take taps while the splash waits.
			extrasHolder.setVisibility(ViewGroup.INVISIBLE);
			extrasHolder.setClickable(false);
			
			View topDivider = findViewById(R.id.top_divider);
			topDivider.setVisibility(ViewGroup.INVISIBLE);
			topDivider.setClickable(false);
		}
	}

	/**
	 * Repeats the flag-based routing of the API 21+ branch of onCreate for the delayed pre-21
	 * path, and adds a slide transition.
	 */
	private static class DelayedStartTask implements Runnable {	
		/**
		 * Held weakly so a pending task does not keep a finished activity alive; run returns
		 * without doing anything once the reference is cleared.
		 */
		private WeakReference<AppSplashScreen> screenRef;

		@Override
		public void run() {
			AppSplashScreen splashActivity = screenRef.get();
			if (splashActivity == null) {
				return;
			}
			
			Intent startIntent = null;
			try {	
				SharedPreferences preferences = AppPreferences.getPreferences(splashActivity.getApplicationContext());
				boolean is_tos_accepted = preferences.getBoolean("tos_accepted", false);

				if (is_tos_accepted) {
					boolean app_setup_complete = preferences.getBoolean("app_setup_complete", false);
					if (app_setup_complete) {
						startIntent = new Intent(splashActivity, Main.class);
					} else {
						startIntent = new Intent(splashActivity, LocationSetupScreen.class);
					}
				} else {
					startIntent = new Intent(splashActivity, TOSAgreement.class);
				}

				splashActivity.startActivity(startIntent);
				splashActivity.finish();
				// Called right after startActivity and finish, so the slide animation applies to
				// this switch of screens.
				splashActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} catch (Exception e) {

			}
		}

		private DelayedStartTask(AppSplashScreen screen) {
			screenRef = new WeakReference<AppSplashScreen>(screen);
		}
	}
}
