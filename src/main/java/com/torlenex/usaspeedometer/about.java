/*
 * Shows the About screen: the app name with the installed version name, and a tappable line built
 * from an HTML anchor around the localized watch string. showInventory opens OtherAppsBanners. The
 * lifecycle overrides only call through to super.
 */
package com.torlenex.usaspeedometer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class about extends androidx.appcompat.app.AppCompatActivity {

	public static String pendingText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView version = (TextView) findViewById(R.id.version);
		String ver, name;
		// If the package lookup fails, the exception is swallowed and the version view keeps the
		// text from its layout.
		try {
			ver = getPackageManager().
			getPackageInfo(getPackageName(), 0).versionName;
			name = getString(R.string.app_name);
			version.setText(name + "\nV." + ver);
		} 
		catch (PackageManager.NameNotFoundException e) {  
		}

		TextView atext = (TextView) findViewById(R.id.ad);
		String htmSnippet1 = "<a href=\"https://www.youtube.com/watch?v=8-qcrnkR2_Y&feature=youtu.be\">";
		String watchRTVideo = getApplicationContext().getResources().getString(R.string.watch);
		String htmSnippet2 = "</a>";
		// Html.fromHtml turns the anchor into a link span, and the LinkMovementMethod set next
		// makes that span respond to taps.
		atext.setText(Html.fromHtml(htmSnippet1 + watchRTVideo + htmSnippet2));
		atext.setMovementMethod(LinkMovementMethod.getInstance());
		// ARGB value with alpha 0xFF, so the link colour is fully opaque.
		atext.setLinkTextColor(0xFF0092FF);

	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	

	/**
	 * Takes a View so it can serve as a click handler; starts OtherAppsBanners with no extras.
	 */
	public void showInventory(View v) {
		Intent intent = new Intent(this, OtherAppsBanners.class);
		startActivity(intent);
	}




}
