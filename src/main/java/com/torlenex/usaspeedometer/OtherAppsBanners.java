/*
 * Shows a PromoFragment in its container, adding it only on a fresh start, since after recreation
 * the fragment manager restores the one it had.
 */
package com.torlenex.usaspeedometer;

import android.os.Bundle;

/**
 * Shows the other apps' banners of PromoFragment.
 */
public class OtherAppsBanners extends androidx.appcompat.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_apps_banners);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.other_apps_container, new PromoFragment()).commit();
		}
	}
}
